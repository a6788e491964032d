/*
 * Builds the wallet screen as a fixed list of rows. The rows show the cached profile's balance and
 * account number, then spacer rows, a payment-methods section and a payments section. setupAdapter
 * reads the profile held in DataStorage. When no profile is cached, it calls getProfile instead,
 * which fetches the profile, stores it in DataStorage and calls setupAdapter again. The
 * constructor attaches the adapter and layout manager to the RecyclerView, so rows handed to the
 * adapter later appear in that view.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.WalletAdapter;
import io.meldatix.dieselmobile.adapters.items.WalletAdapterItem;
import io.meldatix.dieselmobile.interfaces.WalletInterface;
import io.meldatix.dieselmobile.models.responses.ProfileResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalletPresenter {

    private Context context;
    private WalletInterface viewInterface;
    private WalletAdapter adapter;

    public WalletPresenter(Context context, RecyclerView recyclerView, LinearLayoutManager layoutManager,
                           WalletInterface walletInterface, WalletAdapter adapter) {

        this.context = context;
        this.viewInterface = walletInterface;
        this.adapter = adapter;
        // Attaching the adapter here means later setItems calls update the visible list with no
        // further wiring.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setupAdapter() {
        // A null profile means nothing is cached yet; the list is left as it is and a fetch starts
        // instead.
        if (DataStorage.get().profile != null) {
            List<WalletAdapterItem> items = new ArrayList<>();
            // The balance value from the profile is formatted into the localized balance_value
            // resource string.
            items.add(new WalletAdapterItem(R.id.up_service_balance, 0, context.getString(R.string.current_balance),
                    String.format(context.getString(R.string.balance_value), DataStorage.get().profile.balance)));
            // The no-argument item is placed between groups of rows, here between the balance and
            // account rows.
            items.add(new WalletAdapterItem());
            // String concatenation turns the account number into text for the second column.
            items.add(new WalletAdapterItem(R.id.up_service_account, 0, context.getString(R.string.account_number),
                    "" + DataStorage.get().profile.personalAccount));
            items.add(new WalletAdapterItem());
            // The header rows pass HeaderItem as their row type; the 0 in the balance and account
            // rows is their icon (none), and those rows are always SimleTwoText.
            items.add(new WalletAdapterItem(R.id.up_service_header, WalletAdapterItem.HeaderItem, context.getString(R.string.payment_types)));
            // Each payment-method row pairs an id, a label and a drawable icon.
            items.add(new WalletAdapterItem(R.id.up_service_choose_payment_demir,
                    context.getString(R.string.demir), R.drawable.ic_visa));
            items.add(new WalletAdapterItem(R.id.up_service_choose_payment_terminal,
                    context.getString(R.string.terminal_payment), R.drawable.ic_pay24));
            items.add(new WalletAdapterItem(R.id.up_service_choose_payment_balance,
                    context.getString(R.string.balance_payment), R.drawable.ic_balance));
            items.add(new WalletAdapterItem(R.id.up_service_choose_payment_o,
                    context.getString(R.string.o_payment), R.drawable.ic_o_logo));
            items.add(new WalletAdapterItem(R.id.up_service_choose_payment_elsom,
                    context.getString(R.string.elsom_payment), R.drawable.ic_elsom_logo));
            items.add(new WalletAdapterItem());
            items.add(new WalletAdapterItem(R.id.up_service_header, WalletAdapterItem.HeaderItem, context.getString(R.string.payments)));
            // The last two rows take only an id and a label, with no icon.
            items.add(new WalletAdapterItem(R.id.wallet_history_faq, context.getString(R.string.payments_faq)));
            items.add(new WalletAdapterItem(R.id.wallet_history, context.getString(R.string.payment_history)));
            // The finished list goes to the adapter in a single call.
            adapter.setItems(items);
        } else {
            getProfile();
        }
    }

    public void getProfile() {
        // Swipe stays off while the request runs; both callbacks turn it back on.
        viewInterface.setSwipeToRefreshEnabled(false);
        ApiClient.instance.getProfile(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
                // success is read only after isSuccessful, since Retrofit leaves body() null for
                // an HTTP error.
                if (response.isSuccessful() && response.body().success) {
                    DataStorage.get().profile = response.body().profile;
                    // A failed fetch before this one hid the list and showed its error.
                    viewInterface.hideErrorMessage();
                    viewInterface.setRecyclerViewVisible(true);
                    // With the profile now stored, setupAdapter builds the rows.
                    setupAdapter();
                } else {
                    // ErrorUtils decides whether the token is still valid; only then is the error
                    // message shown, and the invalid-token branch does nothing here.
                    ErrorUtils.CheckResponseCallback callback = new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String error) {
                            viewInterface.showErrorMessage(error);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    };
                    // Passes true for the flag, where WarningsPresenter passes false.
                    ErrorUtils.checkResponse(context, true, this, call, response, callback);
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                viewInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                // On a network failure the list is hidden so only the error shows; the success
                // path makes it visible again.
                viewInterface.setRecyclerViewVisible(false);
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
            }
        });
    }
}
