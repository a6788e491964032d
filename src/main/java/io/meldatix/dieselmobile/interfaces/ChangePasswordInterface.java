/*
 * Password change screen contract: progress, an error message, or a success notice.
 */
package io.meldatix.dieselmobile.interfaces;

public interface ChangePasswordInterface {

    void setProgressBarVisible(boolean visible);

    void showErrorMessage(String message);

    void changePasswordSuccess();
}
