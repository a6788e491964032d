/*
 * Checks a new phone number with the server and then submits the change. Each edit goes to
 * checkMobile, which resets the check state, cancels any request in flight and, for non-empty
 * input, schedules mobileCheckRunnable after one second, so a run of quick edits sends only the
 * last one. The result is kept in mobileChecked and mobileExist. checkFields turns these into the
 * button state, and changeNumber requires them before it sends anything.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.meldatix.dieselmobile.interfaces.ChangeNumberInterface;
import io.meldatix.dieselmobile.models.ProfileModel;
import io.meldatix.dieselmobile.models.requests.CheckMobileRequest;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeNumberPresenter {
    private ChangeNumberInterface changeNumberInterface;

    private Context context;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the presenter.
     */
    private Handler mobileCheckHandler = new Handler();
    /**
     * Sends the current mobile for checking. A successful response with success true means the
     * number is free, while success false or HTTP 400 means it is taken. Any other status leaves
     * the number unchecked and shows an error. Every response path ends in checkFields.
     */
    private Runnable mobileCheckRunnable = new Runnable() {
        @Override
        public void run() {
            changeNumberInterface.showMobileCheckProgress();
            checkMobileCall = ApiClient.instance.checkMobile(
                    new CheckMobileRequest(mobile)
            );
            checkMobileCall.enqueue(new Callback<BaseErrorResponse>() {
                @Override
                public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                    changeNumberInterface.hideMobileCheckProgress();
                    if (response.isSuccessful()) {
                        if (response.body().success) {
                            mobileChecked = true;
                            mobileExist = false;
                            changeNumberInterface.mobileNotExist();
                        } else {
                            mobileChecked = true;
                            mobileExist = true;
                            changeNumberInterface.mobileExist();
                        }
                    } else {
                        if (response.code() == 400) {
                            mobileChecked = true;
                            mobileExist = true;
                            changeNumberInterface.mobileExist();
                            changeNumberInterface.showErrorMessage(ErrorUtils.getMessage(context, response));
                        } else {
                            mobileChecked = false;
                            changeNumberInterface.mobileNotChecked();
                            changeNumberInterface.showError(ErrorUtils.getMessage(context, response));
                        }
                    }

                    checkFields();
                }

                @Override
                public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                    // A call cancelled by a newer edit shows nothing; checkMobile has reset the state.
                    if (call.isCanceled()) return;
                    mobileChecked = false;
                    changeNumberInterface.hideMobileCheckProgress();
                    changeNumberInterface.mobileNotChecked();
                    changeNumberInterface.showError(ErrorUtils.getMessage(context, t));
                    checkFields();
                }
            });
        }
    };

    String user;
    String email;
    String mobile;
    /**
     * True only after a server answer for the current mobile; checkMobile clears it on every edit.
     */
    private boolean mobileChecked;
    private boolean mobileExist;
    private boolean mobileNotChecked;
    private Call<BaseErrorResponse> checkMobileCall;

    public ChangeNumberPresenter(Context context, ChangeNumberInterface changeNumberInterface) {
        this.context = context;
        this.changeNumberInterface = changeNumberInterface;
        this.email = DataStorage.shared.email;
        this.mobile = DataStorage.shared.mobile;
    }

    public void changeNumber(final String mobile) {
        // Proceeds only when the number passed in is the one last checked and the server reported
        // it free; otherwise it returns without any feedback. The number is sent with a leading
        // plus.
        if (this.mobile.equals(mobile) && mobileChecked && !mobileExist) {
            changeNumberInterface.setProgressBarVisible(true);
            ApiClient.instance.changeNumber(new ProfileModel(user, email, "+" + mobile), new Callback<BaseErrorResponse>() {
                @Override
                public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                    changeNumberInterface.setProgressBarVisible(false);
                    if (response.isSuccessful() && response.body().success) {
                        // The new number is stored only after the server confirms the change.
                        DataStorage.setMobile(mobile);
                        changeNumberInterface.changeNumberSuccess();
                        Log.d("ololo", "change number: " + response);
                    } else {
                        // Non-success answers go to ErrorUtils.checkResponse together with the
                        // call and this callback. Only the valid-token branch shows a message
                        // here.
                        ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                            @Override
                            public void tokenIsValid(String message) {
                                changeNumberInterface.showErrorMessage(message);
                            }

                            @Override
                            public void tokenIsInvalid() {
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                    changeNumberInterface.setProgressBarVisible(false);
                    changeNumberInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
                }
            });
        }
    }

    /**
     * Empty input always disables the button; otherwise the result of the last check decides.
     */
    public void checkFields(String newValue) {
        if (!newValue.isEmpty()) {
            checkFields();
        } else {
            changeNumberInterface.setChangeNumberButtonEnabled(false);
        }
    }

    private void checkFields() {
        if (mobileChecked && !mobileExist) {
            changeNumberInterface.setChangeNumberButtonEnabled(true);
        } else {
            changeNumberInterface.setChangeNumberButtonEnabled(false);
        }
    }

    /**
     * The state is cleared and the old call is cancelled before a new check is scheduled. The
     * cancelled request then ends in onFailure, which returns early on isCanceled. removeCallbacks
     * drops a check that is still waiting, so only the latest value is sent after the 1000 ms
     * delay.
     */
    public void checkMobile(String newValue) {
        mobile = newValue;
        mobileChecked = false;
        mobileExist = false;
        if (checkMobileCall != null) {
            checkMobileCall.cancel();
        }
        changeNumberInterface.hideCheckMobileResult();
        changeNumberInterface.hideMobileCheckProgress();
        mobileCheckHandler.removeCallbacks(mobileCheckRunnable);
        if (!newValue.isEmpty()) {
            mobileCheckHandler.postDelayed(mobileCheckRunnable, 1000);
        }
    }
}
