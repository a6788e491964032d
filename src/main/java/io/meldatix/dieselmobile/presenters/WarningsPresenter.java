/*
 * Fetches the warning list and passes it to the view, driving the view's progress bar,
 * swipe-to-refresh and error message. getWarnings clears any old error, starts the request, then
 * shows the progress bar and turns swipe off. The success callback and onError both hide the bar
 * and turn swipe back on. HTTP errors go through ErrorUtils and network failures through
 * ErrorUtils.getMessage; both reach onError, except when the token is reported invalid.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;

import io.meldatix.dieselmobile.interfaces.WarningsInterface;
import io.meldatix.dieselmobile.models.responses.WarningListResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WarningsPresenter {

    private WarningsInterface viewInterface;
    private Context context;

    public WarningsPresenter(Context context, WarningsInterface warningsInterface) {
        this.viewInterface = warningsInterface;
        this.context = context;
    }

    public void getWarnings() {
        viewInterface.hideErrorMessage();
        ApiClient.instance.getWarnings(new Callback<WarningListResponse>() {
            @Override
            public void onResponse(Call<WarningListResponse> call, Response<WarningListResponse> response) {
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setProgressBarVisible(false);
                viewInterface.setSwipeToRefreshEnabled(true);
                // success is read only after isSuccessful, since Retrofit leaves body() null for
                // an HTTP error.
                if (response.isSuccessful() && response.body().success) {
                    viewInterface.setRecyclerViewVisible(true);
                    viewInterface.showWarnings(response.body().warnings);
                } else {
                    // ErrorUtils decides whether the token is still valid; only then does onError
                    // show the message, and the invalid-token branch does nothing.
                    ErrorUtils.CheckResponseCallback callback = new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String error) {
                            onError(error);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    };
                    // Passes false for the flag, where WalletPresenter passes true.
                    ErrorUtils.checkResponse(context, false, this, call, response, callback);
                }
            }

            @Override
            public void onFailure(Call<WarningListResponse> call, Throwable t) {
                onError(ErrorUtils.getMessage(context, t));
            }
        });
        // The progress bar shows and swipe stays off while loading; the callbacks undo both.
        viewInterface.setProgressBarVisible(true);
        viewInterface.setSwipeToRefreshEnabled(false);

    }

    /**
     * Shared error path: it stops the refresh, turns swipe back on and hides the progress bar
     * before showing the message, but leaves the list's visibility unchanged.
     */
    void onError(String error) {
        viewInterface.setSwipeToRefreshRefreshing(false);
        viewInterface.setSwipeToRefreshEnabled(true);
        viewInterface.setProgressBarVisible(false);
        viewInterface.showErrorMessage(error);
    }
}
