/*
 * Drives a registration form: it checks username, mobile and email availability with the API while
 * the user types, and enables the register button from the results. It also submits the
 * registration and can delete a pending profile from stored data. The three fields follow one
 * pattern: the check method stores the latest value, resets its checked/exists flags, cancels any
 * running call and schedules a runnable on that field's Handler after one second. The runnable
 * calls the API, and its callback sets the flags and re-evaluates the button through checkFields.
 * register confirms the submitted values match the last checked ones, then on success saves them
 * with a temp token in DataStorage.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.RegistrationInterface;
import io.meldatix.dieselmobile.models.requests.CheckEmailRequest;
import io.meldatix.dieselmobile.models.requests.CheckMobileRequest;
import io.meldatix.dieselmobile.models.requests.CheckUsernameRequest;
import io.meldatix.dieselmobile.models.requests.RegistrationRequest;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.models.responses.RegistrationResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationPresenter {

    private Context context;
    private RegistrationInterface registrationInterface;

    /**
     * Last value given to checkUsername. The delayed check sends this field, and register compares
     * the submitted username against it.
     */
    private String username;
    /**
     * True only once the server has answered for the current value. usernameExist only matters
     * while this is true; the mobile and email pairs below work the same way.
     */
    private boolean usernameChecked;
    private boolean usernameExist;

    private String mobile;
    private boolean mobileChecked;
    private boolean mobileExist;

    private String email;
    private boolean emailChecked;
    private boolean emailExist;

    /**
     * One Handler per field, so each field's pending delayed check can be removed without touching
     * the others. The no-argument constructor binds each Handler to the looper of the thread that
     * creates the presenter.
     */
    private Handler usernameCheckHandler = new Handler();
    private Handler mobileCheckHandler = new Handler();
    private Handler emailCheckHandler = new Handler();
    
    /**
     * Stored so that newer input can cancel the request still running for an older value.
     */
    private Call<BaseErrorResponse> checkUsernameCall;
    private Call<BaseErrorResponse> checkMobileCall;
    private Call<BaseErrorResponse> checkEmailCall;

    public RegistrationPresenter(Context context, RegistrationInterface registrationInterface) {
        this.context = context;
        this.registrationInterface = registrationInterface;
        
        // The button starts disabled because no field has been checked yet.
        registrationInterface.setRegistrationButtonEnabled(false);
    }

    /**
     * The empty-field test comes first, so the button stays disabled while any field is blank,
     * even if earlier server checks passed. Otherwise the decision goes to the overload that reads
     * only the flags.
     */
    public void checkFields(String username, String password, String confirmPassword, String mobile, String email) {
        if (username.isEmpty() || password.isEmpty() || confirmPassword.isEmpty() || mobile.isEmpty() || email.isEmpty()) {
            registrationInterface.setRegistrationButtonEnabled(false);
        } else {
            checkFields();
        }
    }

    private void checkFields() {
        // Enables the button only when all three fields have a server answer saying the value is
        // free. For example, username and mobile checked and free with the email check still
        // pending (emailChecked false) keeps it disabled.
        if (usernameChecked && !usernameExist && mobileChecked && !mobileExist && emailChecked && !emailExist) {
            registrationInterface.setRegistrationButtonEnabled(true);
        } else {
            registrationInterface.setRegistrationButtonEnabled(false);
        }
    }

    public void checkUsername(String username) {
        this.username = username;

        // The flags are reset at once, so until the new check completes, checkFields and register
        // treat the username as unchecked.
        usernameChecked = false;
        usernameExist = false;

        // Cancelling the older call makes its onFailure run with isCanceled true. That clears the
        // checked flag but skips the error message.
        if (checkUsernameCall != null) {
            checkUsernameCall.cancel();
        }

        registrationInterface.hideCheckUsernameResult();
        registrationInterface.hideUsernameCheckProgress();

        // Removing the pending runnable before posting a new one debounces typing: only a value
        // left unchanged for 1000 ms is sent. Typing "a", "ab", "abc" quickly posts three times,
        // but only the last post runs, and it sends "abc".
        usernameCheckHandler.removeCallbacks(usernameCheckRunnable);

        if (!username.isEmpty()) {
            usernameCheckHandler.postDelayed(usernameCheckRunnable, 1000);
        } else {
            // Clearing the field removes any earlier error instead of checking an empty name.
            registrationInterface.resetUsernameError();
        }
    }

    public void checkMobile(String mobile) {
        this.mobile = mobile;

        mobileChecked = false;
        mobileExist = false;

        if (checkMobileCall != null) {
            checkMobileCall.cancel();
        }

        registrationInterface.hideCheckMobileResult();
        registrationInterface.hideMobileCheckProgress();

        mobileCheckHandler.removeCallbacks(mobileCheckRunnable);

        // Unlike username and email, an empty mobile only cancels and hides; it schedules nothing
        // and resets no error display.
        if (!mobile.isEmpty()) {
            mobileCheckHandler.postDelayed(mobileCheckRunnable, 1000);
        }
    }

    public void checkEmail(String email) {
        this.email = email;

        emailChecked = false;
        emailExist = false;

        if (checkEmailCall != null) {
            checkEmailCall.cancel();
        }

        registrationInterface.hideCheckEmailResult();
        registrationInterface.hideEmailCheckProgress();

        emailCheckHandler.removeCallbacks(emailCheckRunnable);

        if (!email.isEmpty()) {
            // The email is first matched against Android's address pattern. A malformed address is
            // reported at once and never sent, leaving emailChecked false so checkFields and
            // register reject it.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailCheckHandler.postDelayed(emailCheckRunnable, 1000);
            } else {
                registrationInterface.emailNotValid();
            }
        } else {
            registrationInterface.resetEmailError();
        }
    }

    /**
     * Runs on the handler after the delay. It reads the username field at run time, not when
     * posted, and stores the call it creates so the next checkUsername can cancel it.
     */
    private Runnable usernameCheckRunnable = new Runnable() {
        @Override
        public void run() {
            registrationInterface.showUsernameCheckProgress();

            checkUsernameCall = ApiClient.instance.checkUsername(new CheckUsernameRequest(username));

            checkUsernameCall.enqueue(new Callback<BaseErrorResponse>() {
                @Override
                public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                    registrationInterface.hideUsernameCheckProgress();

                    // On an HTTP success, availability is in body.success: true means the name is
                    // free, false means it is taken. Both count as a finished check.
                    if (response.isSuccessful()) {
                        if (response.body().success) {
                            usernameChecked = true;
                            usernameExist = false;

                            registrationInterface.usernameNotExist();
                        } else {
                            usernameChecked = true;
                            usernameExist = true;

                            registrationInterface.usernameExist();
                        }
                    } else {
                        // HTTP 400 is treated as "already taken" and counts as a finished check.
                        // Any other error code leaves the field unchecked and shows the message
                        // ErrorUtils builds from the response.
                        if (response.code() == 400) {
                            usernameChecked = true;
                            usernameExist = true;
                            
                            registrationInterface.usernameExist();
                        } else {
                            usernameChecked = false;

                            registrationInterface.usernameNotChecked();
                            registrationInterface.showError(ErrorUtils.getMessage(context, response));
                        }
                    }

                    // Every outcome re-evaluates the button, so a finished check can enable it
                    // without more typing.
                    checkFields();
                }

                @Override
                public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                    usernameChecked = false;

                    registrationInterface.hideUsernameCheckProgress();
                    registrationInterface.usernameNotChecked();

                    // A cancelled call is the normal result of newer input, so only other failures
                    // show an error.
                    if (!call.isCanceled()) {
                        registrationInterface.showError(ErrorUtils.getMessage(context, t));
                    }

                    checkFields();
                }
            });
        }
    };

    private Runnable mobileCheckRunnable = new Runnable() {
        @Override
        public void run() {
            registrationInterface.showMobileCheckProgress();

            // Same flow as the username runnable, but it reads the mobile field.
            checkMobileCall = ApiClient.instance.checkMobile(new CheckMobileRequest(mobile));

            checkMobileCall.enqueue(new Callback<BaseErrorResponse>() {
                @Override
                public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                    registrationInterface.hideMobileCheckProgress();

                    if (response.isSuccessful()) {
                        if (response.body().success) {
                            mobileChecked = true;
                            mobileExist = false;

                            registrationInterface.mobileNotExist();
                        } else {
                            mobileChecked = true;
                            mobileExist = true;

                            registrationInterface.mobileExist();
                        }
                    } else {
                        if (response.code() == 400) {
                            mobileChecked = true;
                            mobileExist = true;
                            
                            registrationInterface.mobileExist();
                            // For mobile, a 400 also passes the message built from the response to
                            // showErrorMessage, which the username and email checks do not do.
                            registrationInterface.showErrorMessage(ErrorUtils.getMessage(context, response));
                        } else {
                            mobileChecked = false;

                            registrationInterface.mobileNotChecked();
                            registrationInterface.showError(ErrorUtils.getMessage(context, response));
                        }
                    }

                    checkFields();
                }

                @Override
                public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                    mobileChecked = false;

                    registrationInterface.hideMobileCheckProgress();
                    registrationInterface.mobileNotChecked();

                    if (!call.isCanceled()) {
                        registrationInterface.showError(ErrorUtils.getMessage(context, t));
                    }

                    checkFields();
                }
            });
        }
    };

    private Runnable emailCheckRunnable = new Runnable() {
        @Override
        public void run() {
            registrationInterface.showEmailCheckProgress();

            // Same flow as the username runnable, but it reads the email field. It only runs for
            // addresses that passed the local pattern match.
            checkEmailCall = ApiClient.instance.checkEmail(new CheckEmailRequest(email));

            checkEmailCall.enqueue(new Callback<BaseErrorResponse>() {
                @Override
                public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                    registrationInterface.hideEmailCheckProgress();

                    if (response.isSuccessful()) {
                        if (response.body().success) {
                            emailChecked = true;
                            emailExist = false;

                            registrationInterface.emailNotExist();
                        } else {
                            emailChecked = true;
                            emailExist = true;

                            registrationInterface.emailExist();
                        }
                    } else {
                        if (response.code() == 400) {
                            emailChecked = true;
                            emailExist = true;
                            
                            registrationInterface.emailExist();
                        } else {
                            emailChecked = false;

                            registrationInterface.emailNotChecked();
                            registrationInterface.showError(ErrorUtils.getMessage(context, response));
                        }
                    }

                    checkFields();
                }

                @Override
                public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                    emailChecked = false;

                    registrationInterface.hideEmailCheckProgress();
                    registrationInterface.emailNotChecked();

                    if (!call.isCanceled()) {
                        registrationInterface.showError(ErrorUtils.getMessage(context, t));
                    }

                    checkFields();
                }
            });
        }
    };

    public void register(String username, String password, String confirmPassword, String mobile, String email) {

        // Only the password is tested for emptiness here; the other fields are covered by the
        // check state below.
        if (password.isEmpty()) {
            registrationInterface.showError(context.getString(R.string.field_is_empty_error));
            return;
        }

        // The passwords must match exactly. Both are still sent to the server below.
        if (!password.equals(confirmPassword)) {
            registrationInterface.showError(context.getString(R.string.passwords_not_equals));
            return;
        }

        // Each submitted value must equal the last one stored by its check method and must have
        // come back checked and free. For example, if the email is edited after a successful
        // check, emailChecked is reset and registration is refused.
        if (!this.username.equals(username) || !usernameChecked || usernameExist || !this.mobile.equals(mobile) || !mobileChecked || mobileExist || !this.email.equals(email) || !emailChecked || emailExist) {
            registrationInterface.showError("check fields");
            return;
        }

        // The progress indicator replaces the register control until a callback restores both.
        // This keeps the user from submitting twice.
        registrationInterface.setProgressVisible(true);
        registrationInterface.setRegisterVisible(false);

        // The mobile is sent with a "+" in front, while the stored field value has none. For
        // example, "12345" is submitted as "+12345".
        ApiClient.instance.register(new RegistrationRequest(username, password, confirmPassword, "+" + mobile, email), new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                registrationInterface.setProgressVisible(false);
                registrationInterface.setRegisterVisible(true);

                // On success, the raw inputs (including the mobile without "+") and the server's
                // temp_token are saved to DataStorage before gotoConfirm is called.
                if (response.isSuccessful() && response.body().success) {

                    DataStorage.setUsername(username);
                    DataStorage.setPassword(password);
                    DataStorage.setConfirmPassword(confirmPassword);
                    DataStorage.setMobile(mobile);
                    DataStorage.setEmail(email);
                    DataStorage.setTempToken(response.body().temp_token);

                    registrationInterface.gotoConfirm();
                } else {
                    // A non-success HTTP status and a success status whose body reports failure
                    // both end up here with the message from ErrorUtils.
                    registrationInterface.showError(ErrorUtils.getMessage(context, response));
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                registrationInterface.showError(ErrorUtils.getMessage(context, t));
                registrationInterface.setProgressVisible(false);
                registrationInterface.setRegisterVisible(true);
            }
        });
    }

    /**
     * Rebuilds the request from the values register saved in DataStorage.shared, again adding "+"
     * to the mobile. Only a successful response clears the stored data; every other outcome is
     * just logged.
     */
    public void profileDelete() {

        ApiClient.instance.profileDelete(new RegistrationRequest(DataStorage.shared.username, DataStorage.shared.password, DataStorage.shared.confirmPassword, "+" + DataStorage.shared.mobile, DataStorage.shared.email), new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    Log.d("profileDelete ", "isSuccessful");
                    clearStorageRegistration();

                } else {
                    Log.d("profileDelete ", " response.body().false");
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                Log.d("profileDelete ", "onFailure: ");
            }

        });
    }

    /**
     * Sets every value register saved, plus the temp token, to an empty string.
     */
    private void clearStorageRegistration() {
        DataStorage.setUsername("");
        DataStorage.setPassword("");
        DataStorage.setConfirmPassword("");
        DataStorage.setMobile("");
        DataStorage.setEmail("");
        DataStorage.setTempToken("");
    }
}
