/*
 * Checks a change-password form and, when it is valid, sends the current, new and confirmation
 * passwords to the API, driving the view through ChangePasswordInterface. The view's progress bar
 * is shown before the request and hidden in every callback. On success the returned temp token,
 * the three passwords and the mobile number are written to DataStorage before the view is told.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.ChangePasswordInterface;
import io.meldatix.dieselmobile.models.requests.ChangePasswordRequest;
import io.meldatix.dieselmobile.models.responses.ConfirmResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordPresenter {

    private Context context;
    private ChangePasswordInterface changePasswordInterface;
    private String mobile;

    public ChangePasswordPresenter(Context context, ChangePasswordInterface changePasswordInterface) {
        this.context = context;
        this.changePasswordInterface = changePasswordInterface;
        // The mobile number is read once here, and the success path writes back this copy, not the
        // value current at response time.
        mobile = DataStorage.shared.mobile;
    }

    public void changePassword(String currentPassword, String newPassword, String confirmPassword) {
        // The empty check runs first, so a blank field reports the empty-field error even when new
        // and confirmation also differ; null arguments would throw here.
        if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            changePasswordInterface.showErrorMessage(context.getString(R.string.field_is_empty_error));
        } else if (!newPassword.equals(confirmPassword)) {
            changePasswordInterface.showErrorMessage(context.getString(R.string.confirm_password_error));
        } else {
            changePasswordInterface.setProgressBarVisible(true);
            ApiClient.instance.changePassword(new ChangePasswordRequest(currentPassword, newPassword, confirmPassword), new Callback<ConfirmResponse>() {
                @Override
                public void onResponse(Call<ConfirmResponse> call, Response<ConfirmResponse> response) {
                    changePasswordInterface.setProgressBarVisible(false);
                    // Both the HTTP status and the body's success flag must pass; anything else
                    // goes to ErrorUtils.
                    if (response.isSuccessful() && response.body().success) {
                        DataStorage.setTempToken(response.body().temp_token);
                        DataStorage.setPassword(currentPassword);
                        DataStorage.setNewPassword(newPassword);
                        DataStorage.setConfirmPassword(confirmPassword);
                        DataStorage.setMobile(mobile);
                        changePasswordInterface.changePasswordSuccess();
                    } else {
                        // When ErrorUtils reports the token as invalid, this callback does
                        // nothing, so the view shows no message for that case.
                        ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                            @Override
                            public void tokenIsValid(String message) {
                                changePasswordInterface.showErrorMessage(message);
                            }

                            @Override
                            public void tokenIsInvalid() {
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<ConfirmResponse> call, Throwable t) {
                    changePasswordInterface.setProgressBarVisible(false);
                    // Network or conversion failures reach only here, never onResponse, so the
                    // progress bar must be hidden in both callbacks.
                    changePasswordInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                }
            });
        }
    }

}
