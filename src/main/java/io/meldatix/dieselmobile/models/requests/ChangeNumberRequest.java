/*
 * Carries a new mobile number together with an email. @SerializedName fixes the JSON keys to
 * mobile and email.
 */
package io.meldatix.dieselmobile.models.requests;

import com.google.gson.annotations.SerializedName;

public class ChangeNumberRequest {

    @SerializedName("mobile")
    public String mobile;
    @SerializedName("email")
    public String email;

    public ChangeNumberRequest(String mobile, String email) {
        this.mobile = mobile;
        this.email = email;
    }

}
