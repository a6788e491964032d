/*
 * Checks a typed payment amount and, depending on type, asks the server for Demir payment data or
 * a Mobilnik JWT, then passes the result to DemirPrepareInterface to open the pay view.
 * checkPaymentSum is the entry point; it calls getPaymentUrl or getMobilnikJWT only for a positive
 * amount. Both request methods show the progress bar first and hide it on any reply or failure.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.DemirPrepareInterface;
import io.meldatix.dieselmobile.models.responses.DemirResponseModel;
import io.meldatix.dieselmobile.models.responses.MobilnikResponseModel;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.views.PaymentPrepareActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DemirPreparePresenter {
    private DemirPrepareInterface viewInterface;
    /**
     * Chooses the route in checkPaymentSum; it defaults to DEMIR, and any other value sends the
     * amount to Mobilnik.
     */
    public int type = PaymentPrepareActivity.DEMIR;
    Context context;

    public DemirPreparePresenter(DemirPrepareInterface viewInterface, Context context) {
        this.viewInterface = viewInterface;
        this.context = context;
    }

    /**
     * Only up to 9 digits (the field's length) are parsed, so Integer.valueOf always fits in int.
     * Null, empty, zero, negative, decimal and other non-digit amounts get the "sum empty" message.
     */
    public void checkPaymentSum(String paymentSum) {
        if (paymentSum == null || !paymentSum.matches("\\d{1,9}") || Integer.valueOf(paymentSum) <= 0) {
            viewInterface.showErrorMessage(context.getString(R.string.summ_empty));
        } else {
            // The Demir route applies Constants.minSum and Constants.maxSum; a sum equal to either
            // bound is accepted.
            if (type == PaymentPrepareActivity.DEMIR) {
                if (Integer.valueOf(paymentSum) < Constants.minSum) {
                    viewInterface.showErrorMessage(String.format(context.getString(R.string.summ_not_enough), Constants.minSum));
                } else if (Integer.valueOf(paymentSum) > Constants.maxSum) {
                    viewInterface.showErrorMessage(String.format(context.getString(R.string.summ_not_enough2), Constants.maxSum));
                } else {
                    getPaymentUrl(Integer.valueOf(paymentSum));
                }
            } else {
                if (Integer.valueOf(paymentSum) < 0) {
                    viewInterface.showErrorMessage(String.format(context.getString(R.string.summ_not_enough), 0));
                } else {
                    // Any other route sends any positive amount to Mobilnik with no upper bound.
                    getMobilnikJWT(Integer.valueOf(paymentSum));
                }
            }

        }
    }

    /**
     * Succeeds only when the reply body and its data are present. Otherwise the repeat alert
     * receives the message together with the same sum, which is also the case on a connection
     * failure.
     */
    public void getPaymentUrl(final int sum) {
        viewInterface.setProgressBarVisible(true);
        ApiClient.instance.getDemirSettings(sum, new Callback<DemirResponseModel>() {
            @Override
            public void onResponse(Call<DemirResponseModel> call, Response<DemirResponseModel> response) {
                viewInterface.setProgressBarVisible(false);
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    viewInterface.showPayView(response.body().data);
                } else {
                    viewInterface.showGetPaymentUrlRepeatAlert(R.string.failed_load_payment_details, sum);
                }
            }

            @Override
            public void onFailure(Call<DemirResponseModel> call, Throwable t) {
                viewInterface.setProgressBarVisible(false);
                viewInterface.showGetPaymentUrlRepeatAlert(R.string.connection_error, sum);
            }
        });
    }

    /**
     * Opens the pay view only for a non-empty JWT. A missing body, payment or token and a network
     * failure all show the same Mobilnik alert, which receives no sum.
     */
    public void getMobilnikJWT(final int sum) {
        viewInterface.setProgressBarVisible(true);
        ApiClient.instance.getMobilnikSettings(sum, new Callback<MobilnikResponseModel>() {
            @Override
            public void onResponse(Call<MobilnikResponseModel> call, Response<MobilnikResponseModel> response) {
                viewInterface.setProgressBarVisible(false);
                if (response.isSuccessful() && response.body() != null && response.body().payment != null && response.body().payment.jwt != null && !response.body().payment.jwt.isEmpty()) {
                    viewInterface.showPayView(response.body().payment.jwt);
                } else {
                    viewInterface.showMobilnikAlert();
                }
            }

            @Override
            public void onFailure(Call<MobilnikResponseModel> call, Throwable t) {
                viewInterface.setProgressBarVisible(false);
                viewInterface.showMobilnikAlert();
            }
        });
    }
}
