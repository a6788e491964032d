/*
 * Two-outcome callback reporting whether the user is authorized.
 */
package io.meldatix.dieselmobile.interfaces;

public interface LoginCallback {

    void userAuthorized();

    void userNotAuthorized();

}
