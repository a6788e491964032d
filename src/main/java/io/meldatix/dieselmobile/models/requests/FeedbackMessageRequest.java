/*
 * Carries an email, title, content and a list of attachment ids, all stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

import java.util.List;

public class FeedbackMessageRequest {

    public String email;
    public String title;
    public String content;
    public List<Integer> attachments;

    public FeedbackMessageRequest(String email, String title, String content, List<Integer> attachments) {
        this.email = email;
        this.title = title;
        this.content = content;
        this.attachments = attachments;
    }
}
