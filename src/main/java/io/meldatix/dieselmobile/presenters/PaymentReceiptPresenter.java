/*
 * Fetches one payment receipt from the API and shows it as label/value rows in a RecyclerView. The
 * constructor attaches a new adapter and the given layout manager to the view. getReceipt turns
 * off swipe-to-refresh while the request runs. On a usable response, getPaymentReceiptAdapterItems
 * converts the receipt into rows that replace the adapter's contents. On failure, the view gets an
 * error message through ErrorUtils; whenever a request was actually sent, swipe-to-refresh is
 * turned back on.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.PaymentReceiptAdapter;
import io.meldatix.dieselmobile.adapters.items.PaymentReceiptAdapterItem;
import io.meldatix.dieselmobile.interfaces.BaseListInterface;
import io.meldatix.dieselmobile.models.PaymentReceipt;
import io.meldatix.dieselmobile.models.responses.PaymentReceiptResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DateFormatUtils;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentReceiptPresenter {

    private Context context;
    private BaseListInterface viewInterface;
    /**
     * Created once in the constructor and kept for the presenter's whole life; each successful
     * load swaps its items instead of creating a new adapter.
     */
    private PaymentReceiptAdapter adapter;

    public PaymentReceiptPresenter(Context context, RecyclerView recyclerView, LinearLayoutManager layoutManager, BaseListInterface viewInterface) {
        this.context = context;
        this.viewInterface = viewInterface;

        adapter = new PaymentReceiptAdapter();

        // The adapter is attached before any data exists, so the list is empty until getReceipt
        // succeeds.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void getReceipt(int receiptId) {
        // Zero means there is no receipt to load, so nothing is requested. The swipe-to-refresh
        // state is left untouched in this case.
        if (receiptId == 0) {
            return;
        }

        // Turning off the swipe gesture stops a pull from starting a second request while this one
        // is running. Both callbacks below turn it back on.
        viewInterface.setSwipeToRefreshEnabled(false);

        ApiClient.instance.getDemirPaymentReceipt(receiptId, new Callback<PaymentReceiptResponse>() {
            @Override
            public void onResponse(Call<PaymentReceiptResponse> call, Response<PaymentReceiptResponse> response) {
                // The refresh indicator is cleared before the body is inspected, so it stops on
                // both the success and the error branch.
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);

                // All three checks are needed. An HTTP success with no body, or with a body
                // lacking a receipt, falls into the error branch instead of building rows from
                // null.
                if (response.isSuccessful() && response.body() != null && response.body().receipt != null) {
                    List<PaymentReceiptAdapterItem> items = getPaymentReceiptAdapterItems(response.body().receipt);
                    adapter.setItems(items);
                } else {
                    // The call and response go to ErrorUtils together with this callback. Only the
                    // tokenIsValid outcome shows a message here; tokenIsInvalid does nothing in
                    // this presenter.
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String errorMessage) {
                            viewInterface.showErrorMessage(errorMessage);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<PaymentReceiptResponse> call, Throwable t) {
                // A transport-level failure has no response, so the message is built from the
                // throwable instead.
                viewInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
            }
        });
    }

    // Item types: 0 = header, 1 = content row, 2 = total row
    private List<PaymentReceiptAdapterItem> getPaymentReceiptAdapterItems(PaymentReceipt paymentReceipt) {
        // Builds eight rows in a fixed order: one header, six body rows, one footer. For example,
        // a receipt with transactionId 123 gives a header with an empty label and the value "№
        // 123".
        List<PaymentReceiptAdapterItem> items = new ArrayList<>();
        items.add(new PaymentReceiptAdapterItem("", "№ " + paymentReceipt.transactionId, PaymentReceiptAdapterItem.HeaderItem));
        items.add(new PaymentReceiptAdapterItem(context.getString(R.string.date), DateFormatUtils.dateFromRFC3339(context, paymentReceipt.transactionDate), PaymentReceiptAdapterItem.BodyItem));
        items.add(new PaymentReceiptAdapterItem(context.getString(R.string.service), paymentReceipt.reason, PaymentReceiptAdapterItem.BodyItem));
        items.add(new PaymentReceiptAdapterItem(context.getString(R.string.card_number), paymentReceipt.maskedPan, PaymentReceiptAdapterItem.BodyItem));
        items.add(new PaymentReceiptAdapterItem(context.getString(R.string.account_number), paymentReceipt.accountNumber, PaymentReceiptAdapterItem.BodyItem));
        // All three money rows use the balance_value format resource. Sum and commission are body
        // rows, while the paid amount is marked as the footer.
        items.add(new PaymentReceiptAdapterItem(context.getString(R.string.summ), String.format(context.getString(R.string.balance_value), paymentReceipt.totalBeforeTax), PaymentReceiptAdapterItem.BodyItem));
        items.add(new PaymentReceiptAdapterItem(context.getString(R.string.commission), String.format(context.getString(R.string.balance_value), paymentReceipt.estimatedTax), PaymentReceiptAdapterItem.BodyItem));
        items.add(new PaymentReceiptAdapterItem(context.getString(R.string.paid), String.format(context.getString(R.string.balance_value), paymentReceipt.grandTotal), PaymentReceiptAdapterItem.FooterItem));
        return items;
    }
}
