/*
 * Wraps one posts count, set once in the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class FindPostPageRequest {
    public int postsCount;

    public FindPostPageRequest(int postsCount) {
        this.postsCount = postsCount;
    }
}
