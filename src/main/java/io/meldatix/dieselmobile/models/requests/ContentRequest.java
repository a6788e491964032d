/*
 * Wraps one content string, stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class ContentRequest {

    public String content;

    public ContentRequest(String content) {
        this.content = content;
    }
}
