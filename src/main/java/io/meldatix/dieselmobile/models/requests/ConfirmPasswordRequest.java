/*
 * Carries the current password, the new one twice, a temp_token, a code and a mobile number. The
 * constructor order differs from the field order: temp_token is the fourth argument, not the
 * second.
 */
package io.meldatix.dieselmobile.models.requests;

public class ConfirmPasswordRequest {

    String current;
    String temp_token;
    String password1;
    String password2;
    String code;
    String mobile;

    public ConfirmPasswordRequest(String current, String password1, String password2, String temp_token, String code, String mobile) {
        this.current = current;
        this.temp_token = temp_token;
        this.password1 = password1;
        this.password2 = password2;
        this.code = code;
        this.mobile = mobile;
    }
}
