/*
 * Pairs a topic id with a user id, both set once in the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class AddMemberRequest {
    public int topic_id;
    public int user_id;

    public AddMemberRequest(int topic_id, int user_id) {
        this.topic_id = topic_id;
        this.user_id = user_id;
    }
}
