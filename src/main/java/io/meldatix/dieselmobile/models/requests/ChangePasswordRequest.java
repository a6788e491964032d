/*
 * Carries the current password and the new one twice. The fields are package-private and set only
 * by the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class ChangePasswordRequest {

    String current;
    String password1;
    String password2;

    public ChangePasswordRequest(String current, String password1, String password2) {
        this.current = current;
        this.password1 = password1;
        this.password2 = password2;
    }
}
