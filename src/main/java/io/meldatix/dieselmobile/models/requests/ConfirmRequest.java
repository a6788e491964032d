/*
 * Pairs a temp_token with a code, both set by the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class ConfirmRequest {

    public String temp_token;
    public String code;

    public ConfirmRequest(String temp_token, String code) {
        this.temp_token = temp_token;
        this.code = code;
    }
}
