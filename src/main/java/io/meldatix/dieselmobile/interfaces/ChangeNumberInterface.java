/*
 * Display contract for changing a phone number: progress, button enabling, success, toast and
 * error messages, and the state of an availability check on the entered mobile number, with
 * progress, result hiding and not-checked, exists or not-exists outcomes.
 */
package io.meldatix.dieselmobile.interfaces;

public interface ChangeNumberInterface {

    void setProgressBarVisible(boolean visible);

    void setChangeNumberButtonEnabled(boolean enabled);

    void changeNumberSuccess();

    void showToast(String message);

    void showError(String message);

    void showErrorMessage(String message);

    void mobileExist();

    void mobileNotExist();

    void showMobileCheckProgress();

    void hideCheckMobileResult();

    void hideMobileCheckProgress();

    void mobileNotChecked();
}
