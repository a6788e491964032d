/*
 * Runs the code-confirmation screen: it submits an entered code through one of three endpoints and
 * manages two resend channels, SMS and email, each held back by its own 60-second countdown. The
 * constructor copies the mobile, email, temp token and password fields from DataStorage.shared,
 * and every request is built from those copies. Building the presenter starts the SMS countdown at
 * once, while email resend starts enabled. The smsLimitReached flag is shared by both resend
 * paths: once either response sets it, further taps on either resend control open the registration
 * web page instead of calling the API.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Handler;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.ConfirmInterface;
import io.meldatix.dieselmobile.models.requests.ConfirmNumberRequest;
import io.meldatix.dieselmobile.models.requests.ConfirmPasswordRequest;
import io.meldatix.dieselmobile.models.requests.ConfirmRequest;
import io.meldatix.dieselmobile.models.requests.ResendCodeToEmailRequest;
import io.meldatix.dieselmobile.models.requests.ResendSmsRequest;
import io.meldatix.dieselmobile.models.responses.ConfirmResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.utils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmPresenter {
    private Context context;
    private ConfirmInterface viewInterface;
    /**
     * Each timer owns its own hasStarted flag, which the resend methods read to ignore taps while
     * a countdown is running.
     */
    private ResendTimer timer = new ResendTimer();
    private ResendCodeTimer resendCodeTimer = new ResendCodeTimer();
    private String mobile;
    private String username;
    private String email;
    private String tempToken;
    private String current;
    private String newPassword;
    private String confirmPassword;
    /**
     * Set from server responses of either resend call and checked before every resend attempt.
     */
    private boolean smsLimitReached = false;

    public ConfirmPresenter(Context context, ConfirmInterface viewInterface) {
        this.context = context;
        this.viewInterface = viewInterface;
        // The timer is new at this point, so the SMS resend text immediately shows 60 seconds
        // remaining and the control is disabled.
        if(!timer.hasStarted) {
            timer.start();
        }
        // The email timer has not run yet, so the email resend control starts enabled.
        if (!resendCodeTimer.hasStarted){
            viewInterface.setResendCodeText(context.getString(R.string.send_code_to_email), true);
        }
        // These copies are taken once, so values stored in DataStorage after construction are not
        // seen by this presenter.
        mobile = DataStorage.shared.mobile;
        username = DataStorage.shared.username;
        email = DataStorage.shared.email;
        tempToken = DataStorage.shared.tempToken;
        current = DataStorage.shared.password;
        newPassword = DataStorage.shared.newPassword;
        confirmPassword = DataStorage.shared.confirmPassword;
    }

    /**
     * Sends the temp token with the code. On a successful body it stores the returned user name
     * and token, logs the event and notifies the view. A body with success false shows the
     * server's message, and a non-2xx status shows the text that ErrorUtils derives.
     */
    public void confirmCode(String code){
        viewInterface.hideConfirmButton();
        viewInterface.showConfirmProgress();
        ApiClient.instance.confirm(new ConfirmRequest(tempToken, code), new Callback<ConfirmResponse>() {
            @Override
            public void onResponse(Call<ConfirmResponse> call, Response<ConfirmResponse> response) {
                viewInterface.showConfirmButton();
                viewInterface.hideConfirmProgress();
                if (response.isSuccessful()){
                    if (response.body().success){
                        DataStorage.setUsername(response.body().user_name);
                        DataStorage.setToken(response.body().token);
                        // Writes back the temp token copied at construction, not one taken from
                        // the response.
                        DataStorage.setTempToken(tempToken);
                        Analytics.userAction(context, "Confirm SMS");
                        Analytics.facebookUserAction(context, "Confirm SMS");
                        viewInterface.confirmSuccess();
                        viewInterface.showAlert(context.getString(R.string.success_code));
                    } else {
                        viewInterface.showError(response.body().message);
                    }
                } else {
                    viewInterface.showError(ErrorUtils.getMessage(context, response));
                }
            }

            @Override
            public void onFailure(Call<ConfirmResponse> call, Throwable t) {
                viewInterface.showConfirmButton();
                viewInterface.hideConfirmProgress();
                viewInterface.showError(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Completes a password change: the current, new and confirmation passwords saved earlier are
     * sent together with the temp token, the code and the mobile number.
     */
    public void confirmPassword(String code){
        viewInterface.hideConfirmButton();
        viewInterface.showConfirmProgress();
        ApiClient.instance.confirmPassword(new ConfirmPasswordRequest(current, newPassword, confirmPassword, tempToken, code, mobile), new Callback<ConfirmResponse>() {
            @Override
            public void onResponse(Call<ConfirmResponse> call, Response<ConfirmResponse> response) {
                viewInterface.showConfirmButton();
                viewInterface.hideConfirmProgress();
                if (response.isSuccessful()){
                    if (response.body().success){
                        DataStorage.setTempToken(tempToken);
                        Analytics.userAction(context, "Confirm SMS");
                        DataStorage.setToken(response.body().token);
                        viewInterface.confirmPasswordSuccess();
                        viewInterface.showAlert(context.getString(R.string.success_code));
                    } else {
                        viewInterface.showError(response.body().message);
                    }
                } else {
                    viewInterface.showError(ErrorUtils.getMessage(context, response));
                }
            }

            @Override
            public void onFailure(Call<ConfirmResponse> call, Throwable t) {
                viewInterface.showConfirmButton();
                viewInterface.hideConfirmProgress();
                viewInterface.showError(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Confirms a phone number using the email and the stored mobile. A stored mobile of
     * 15551234567 is sent as +15551234567, so the stored value must not already start with a plus
     * sign.
     */
    public void confirmNumber(String code){
        viewInterface.hideConfirmButton();
        viewInterface.showConfirmProgress();
        ApiClient.instance.confrimNumber(new ConfirmNumberRequest(email, "+" + mobile, code), new Callback<ConfirmResponse>() {
            @Override
            public void onResponse(Call<ConfirmResponse> call, Response<ConfirmResponse> response) {
                viewInterface.showConfirmButton();
                viewInterface.hideConfirmProgress();
                if (response.isSuccessful()){
                    if (response.body().success){
                        Analytics.userAction(context, "Confirm SMS");
                        viewInterface.confirmNumberSuccess();
                        viewInterface.showAlert(context.getString(R.string.success_code));
                        // Unlike the other confirm paths, the token is saved after the view has
                        // been notified.
                        DataStorage.setToken(response.body().token);
                    } else {
                        viewInterface.showError(response.body().message);
                    }
                } else {
                    viewInterface.showError(ErrorUtils.getMessage(context, response));
                }
            }

            @Override
            public void onFailure(Call<ConfirmResponse> call, Throwable t) {
                viewInterface.showConfirmButton();
                viewInterface.hideConfirmProgress();
                viewInterface.showError(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * The limit check comes first, so after the limit is hit a tap always opens the web page, even
     * while a countdown is running; otherwise a tap during the countdown does nothing.
     */
    public void resendCode(){
        if (smsLimitReached){
            viewInterface.openRegisterWeb();
        } else if (!timer.hasStarted) {
            viewInterface.showResendProgress();
            // Disables the control while the request is pending, so a second tap cannot send
            // twice.
            viewInterface.setResendText(context.getString(R.string.wait), false);
            ApiClient.instance.resendSms(new ResendSmsRequest("+" + mobile, tempToken), new Callback<ConfirmResponse>() {
                @Override
                public void onResponse(Call<ConfirmResponse> call, Response<ConfirmResponse> response) {
                    viewInterface.hideResendProgress();
                    if (response.isSuccessful()){
                        if (response.body().success){
                            smsLimitReached = false;
                            // Restarting the countdown replaces the resend text and keeps the
                            // control disabled for another 60 seconds.
                            timer.start();
                        } else {
                            // A 2xx response with success false carries the limit flag in its
                            // body; without the limit, the server message is shown and the control
                            // stays disabled.
                            smsLimitReached = response.body().smsLimitReached;
                            if (smsLimitReached){
                                viewInterface.setResendText(StringUtils.urlSpannable(context, context.getString(R.string.sms_limit_text), Constants.forumRegistrationUrl, context.getString(R.string.sms_limit_text_key)), false);
                            } else {
                                viewInterface.setResendText(response.body().message, false);
                            }
                        }
                    } else {
                        // For error statuses, ApiClient decides from the raw response whether the
                        // limit was reached.
                        smsLimitReached = ApiClient.isSmsLimitReached(response);
                        if (smsLimitReached){
                            viewInterface.setResendText(StringUtils.urlSpannable(context, context.getString(R.string.sms_limit_text), Constants.forumRegistrationUrl, context.getString(R.string.sms_limit_text_key)), false);
                        } else {
                            viewInterface.setResendText(context.getString(R.string.cant_send_sms), false);
                            // A rejected send that is not limit-related still starts a full
                            // 60-second wait.
                            timer.start();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ConfirmResponse> call, Throwable t) {
                    viewInterface.hideResendProgress();
                    // A network failure re-enables resend at once, with no countdown.
                    viewInterface.setResendText(context.getString(R.string.resend_code), true);
                    viewInterface.showError(ErrorUtils.getMessage(context, t));
                }
            });
        }
    }

    /**
     * The analytics event is logged on every tap, including taps that send nothing.
     */
    public void resendCodeToEmail(){
        Analytics.userAction(context, "Resend_code_to_Email");
        if (smsLimitReached){
            viewInterface.openRegisterWeb();
        } else if (!resendCodeTimer.hasStarted) {
            viewInterface.showResendCodeProgress();
            viewInterface.setResendCodeText(context.getString(R.string.wait), false);
            ApiClient.instance.resendCodeToEmail(new ResendCodeToEmailRequest(email, tempToken), new Callback<ConfirmResponse>() {
                @Override
                public void onResponse(Call<ConfirmResponse> call, Response<ConfirmResponse> response) {
                    viewInterface.hideResendCodeProgress();
                    if (response.isSuccessful()){
                        if (response.body().success){
                            smsLimitReached = false;
                            resendCodeTimer.start();
                        } else {
                            smsLimitReached = response.body().smsLimitReached;
                            if (smsLimitReached){
                                viewInterface.setResendCodeText(StringUtils.urlSpannable(context, context.getString(R.string.sms_limit_text), Constants.forumRegistrationUrl, context.getString(R.string.sms_limit_text_key)), false);
                            } else {
                                viewInterface.setResendCodeText(response.body().message, false);
                            }
                        }
                    } else {
                        smsLimitReached = ApiClient.isSmsLimitReached(response);
                        if (smsLimitReached){
                            viewInterface.setResendCodeText(StringUtils.urlSpannable(context, context.getString(R.string.sms_limit_text), Constants.forumRegistrationUrl, context.getString(R.string.sms_limit_text_key)), false);
                        } else {
                            viewInterface.setResendCodeText(context.getString(R.string.cant_send_email), false);
                            resendCodeTimer.start();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ConfirmResponse> call, Throwable t) {
                    viewInterface.hideResendCodeProgress();
                    viewInterface.setResendCodeText(context.getString(R.string.resend_code_to_email), true);
                    viewInterface.showError(ErrorUtils.getMessage(context, t));
                }
            });
        }
    }

    /**
     * Each run shows the remaining seconds and reposts itself 1000 ms later on the Handler of the
     * thread that built the presenter. The sequence is: start sets passedSeconds to 0 and shows
     * 60, the next tick shows 59, and so on down to 1. The tick when passedSeconds reaches 60,
     * about a minute after start, clears hasStarted and re-enables the control.
     */
    private class ResendTimer implements Runnable {

        private Handler timerHandler = new Handler();
        private boolean hasStarted = false;
        private int passedSeconds = 0;

        /**
         * Returns false and does nothing while a countdown is running, so two chains of ticks can
         * never run at once.
         */
        public boolean start(){
            if (!hasStarted){
                hasStarted = true;
                passedSeconds = 0;
                // Called directly rather than posted, so the first value appears at once and the
                // rest follow at one-second intervals.
                run();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            if (passedSeconds < 60){
                viewInterface.setResendText(context.getString(R.string.resend_will_available_in, 60 - passedSeconds), false);
                passedSeconds++;
                timerHandler.postDelayed(this, 1000);
            } else {
                hasStarted = false;
                viewInterface.setResendText(context.getString(R.string.resend_code), true);
            }
        }
    }

    /**
     * Same countdown as ResendTimer, but it drives the email resend text and flag, so the two
     * channels count down on their own.
     */
    private class ResendCodeTimer implements Runnable {

        private Handler timerHandler = new Handler();
        private boolean hasStarted = false;
        private int passedSeconds = 0;

        public boolean start(){
            if (!hasStarted){
                hasStarted = true;
                passedSeconds = 0;
                run();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            if (passedSeconds < 60){
                // The remaining time is 60 minus the ticks already taken, so the display runs from
                // 60 down to 1 and never shows 0.
                viewInterface.setResendCodeText(context.getString(R.string.resend_code_will_available_in, 60 - passedSeconds), false);
                passedSeconds++;
                timerHandler.postDelayed(this, 1000);
            } else {
                hasStarted = false;
                viewInterface.setResendCodeText(context.getString(R.string.resend_code_to_email), true);
            }
        }
    }
}
