/*
 * Carries a private message, either to a user by name with a title or into an existing topic by
 * id.
 */
package io.meldatix.dieselmobile.models.requests;

import java.util.List;

public class PrivateMessageRequest {

    public int topic_id;
    public String username;
    public String title;
    public String content;
    public List<Integer> attachments;

    /**
     * Used when addressing a user by name; topic_id stays 0.
     */
    public PrivateMessageRequest(String username, String title, String content, List<Integer> attachments) {
        this.username = username;
        this.title = title;
        this.content = content;
        this.attachments = attachments;
    }

    /**
     * Used when posting into an existing topic; username and title stay null.
     */
    public PrivateMessageRequest(int topic_id, String content, List<Integer> attachments) {
        this.topic_id = topic_id;
        this.content = content;
        this.attachments = attachments;
    }
}
