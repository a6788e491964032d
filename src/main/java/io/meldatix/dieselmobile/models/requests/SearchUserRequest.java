/*
 * Wraps one search query, stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class SearchUserRequest {
    public String query;

    public SearchUserRequest(String query) {
        this.query = query;
    }
}
