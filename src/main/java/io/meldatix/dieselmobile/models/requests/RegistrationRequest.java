/*
 * Carries a new account's username, the password twice, a mobile number and an email, all stored
 * exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class RegistrationRequest {

    public String username;
    public String password1;
    public String password2;
    public String mobile;
    public String email;

    public RegistrationRequest(String username, String password1, String password2, String mobile, String email) {
        this.username = username;
        this.password1 = password1;
        this.password2 = password2;
        this.mobile = mobile;
        this.email = email;
    }
}
