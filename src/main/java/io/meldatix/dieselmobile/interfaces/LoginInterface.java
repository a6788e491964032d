/*
 * Login screen contract: toggles the form and progress, and reports success, a login error
 * message, or a connection or server failure.
 */
package io.meldatix.dieselmobile.interfaces;

public interface LoginInterface {

    void setLoginVisible(boolean visible);

    void setProgressVisible(boolean visible);

    void successLogin();

    void errorLogin(String message);

    void connectionError();

    void serverError();
}
