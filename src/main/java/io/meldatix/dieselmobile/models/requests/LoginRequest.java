/*
 * Carries the username and password passed to the constructor, kept in public fields that callers
 * can still reassign.
 */
package io.meldatix.dieselmobile.models.requests;

/**
 * Body for logging in.
 */
public class LoginRequest {

    public String username;
    public String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
