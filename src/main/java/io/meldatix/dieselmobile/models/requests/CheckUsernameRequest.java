/*
 * Wraps one username, stored exactly as passed to the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class CheckUsernameRequest {

    public String username;

    public CheckUsernameRequest(String username) {
        this.username = username;
    }
}
