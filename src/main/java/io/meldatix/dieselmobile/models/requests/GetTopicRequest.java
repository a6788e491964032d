/*
 * Pairs a starting position with a posts count, both set by the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class GetTopicRequest {
    public int lastThemePosition;
    public int postsCount;

    public GetTopicRequest(int lastThemePosition, int postsCount) {
        this.lastThemePosition = lastThemePosition;
        this.postsCount = postsCount;
    }
}
