/*
 * Registration form contract: progress, form and button state, errors, and three parallel
 * availability checks for username, email and mobile, each with progress show and hide, result
 * hiding, and not-checked, exists or not-exists outcomes.
 */
package io.meldatix.dieselmobile.interfaces;

public interface RegistrationInterface {

    void setProgressVisible(boolean visible);

    void setRegisterVisible(boolean visible);

    void setRegistrationButtonEnabled(boolean enabled);

    void showError(String message);

    void showErrorMessage(String message);

    void showUsernameCheckProgress();

    void hideCheckUsernameResult();

    void hideUsernameCheckProgress();

    void usernameNotChecked();

    void usernameExist();

    void usernameNotExist();

    void showEmailCheckProgress();

    void hideCheckEmailResult();

    void hideEmailCheckProgress();

    void emailNotChecked();

    void emailExist();

    void emailNotExist();

    /**
     * Clear the error state of the username and email fields.
     */
    void resetUsernameError();

    void resetEmailError();

    /**
     * Separate notices for matching passwords, an invalid email and moving on to confirmation.
     */
    void passwordsMatch();

    void emailNotValid();

    void gotoConfirm();

    void showMobileCheckProgress();

    void hideCheckMobileResult();

    void hideMobileCheckProgress();

    void mobileNotChecked();

    void mobileExist();

    void mobileNotExist();
}
