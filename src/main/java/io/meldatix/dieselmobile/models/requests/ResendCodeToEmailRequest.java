/*
 * Pairs an email with a temp_token, both stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class ResendCodeToEmailRequest {
    public String email;
    public String temp_token;

    public ResendCodeToEmailRequest(String email, String temp_token) {
        this.email = email;
        this.temp_token = temp_token;
    }
}
