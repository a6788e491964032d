/*
 * Carries an email, a mobile number and a code. The constructor takes email before mobile.
 */
package io.meldatix.dieselmobile.models.requests;

public class ConfirmNumberRequest {

    public String mobile;
    public String email;
    public String code;

    public ConfirmNumberRequest(String email, String mobile, String code) {
        this.mobile = mobile;
        this.email = email;
        this.code = code;
    }

}
