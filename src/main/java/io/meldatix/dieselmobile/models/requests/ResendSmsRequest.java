/*
 * Pairs a mobile number with a temp_token, both stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class ResendSmsRequest {

    public String mobile;
    public String temp_token;

    public ResendSmsRequest(String mobile, String temp_token) {
        this.mobile = mobile;
        this.temp_token = temp_token;
    }
}
