/*
 * Code confirmation screen contract: progress and text for two separate resend actions and for a
 * confirm button, alerts and errors, and distinct success outcomes for confirmation, number
 * change, password change and opening web registration.
 */
package io.meldatix.dieselmobile.interfaces;

public interface ConfirmInterface {

    void showResendProgress();
    void hideResendProgress();
    /**
     * clickable is a boxed Boolean, so implementations receive an object that can be null rather
     * than a primitive.
     */
    void setResendText(CharSequence text, Boolean clickable);
    void showResendCodeProgress();
    void hideResendCodeProgress();
    void setResendCodeText(CharSequence text, Boolean clickable);
    void showConfirmProgress();
    void hideConfirmProgress();
    void hideConfirmButton();
    void showConfirmButton();
    void showAlert(CharSequence text);
    void showError(String message);
    void confirmSuccess();
    void openRegisterWeb();
    void confirmNumberSuccess();
    void confirmPasswordSuccess();

}
