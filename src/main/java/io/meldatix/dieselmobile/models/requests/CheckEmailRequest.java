/*
 * Wraps one email address, stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class CheckEmailRequest {

    public String email;

    public CheckEmailRequest(String email) {
        this.email = email;
    }
}
