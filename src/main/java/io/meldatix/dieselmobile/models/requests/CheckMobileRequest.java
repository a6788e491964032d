/*
 * Wraps a mobile number with "+" added in front, so "123" is stored as "+123".
 */
package io.meldatix.dieselmobile.models.requests;

public class CheckMobileRequest {

    public String mobile;

    public CheckMobileRequest(String mobile) {
        this.mobile = "+" + mobile;
    }

}
