/*
 * Wraps one token string, stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class SendTokenRequest {
    public String token;

    public SendTokenRequest(String token) {
        this.token = token;
    }
}
