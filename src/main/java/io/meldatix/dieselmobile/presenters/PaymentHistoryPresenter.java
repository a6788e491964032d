/*
 * Shows the user's payment history in a list with dividers and fetches it with one request per
 * getPayments call. The swipe-to-refresh indicator is the only loading feedback. The recycler view
 * is wired in the constructor and not kept; later updates go through the adapter.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.PaymentAdapter;
import io.meldatix.dieselmobile.interfaces.BaseListInterface;
import io.meldatix.dieselmobile.models.responses.PaymentsResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.utils.views.DividerItemDecoration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentHistoryPresenter {
    private Context context;
    private BaseListInterface viewInterface;
    private PaymentAdapter adapter;

    public PaymentHistoryPresenter(Context context, RecyclerView recyclerView,
                                   LinearLayoutManager linearLayoutManager,
                                   BaseListInterface viewInterface,
                                   PaymentAdapter adapter) {
        this.context = context;
        this.viewInterface = viewInterface;
        this.adapter = adapter;
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(context, R.drawable.divider)));
    }

    /**
     * Swipe is disabled while the request runs so a pull cannot start an overlapping fetch. Each
     * callback stops the refresh animation and re-enables it.
     */
    public void getPayments() {
        viewInterface.setSwipeToRefreshEnabled(false);
        ApiClient.instance.getPaymentHistory(new Callback<PaymentsResponse>() {
            @Override
            public void onResponse(Call<PaymentsResponse> call, Response<PaymentsResponse> response) {
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
                if (response.isSuccessful() && response.body().success) {
                    // The adapter is handed the payments list exactly as the server returned it.
                    adapter.setItems(response.body().payments);
                } else {
                    // Error replies show text only when ErrorUtils reports a valid token; the
                    // items already shown stay on screen.
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            viewInterface.showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            // A failure keeps the current items and shows the error before restoring the swipe
            // controls.
            @Override
            public void onFailure(Call<PaymentsResponse> call, Throwable t) {
                viewInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
            }
        });
    }
}
