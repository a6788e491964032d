/*
 * Names a topic plus, optionally, a duration or a time. Each constructor sets at most one of
 * these, leaving the others at 0 or null.
 */
package io.meldatix.dieselmobile.models.requests;

public class ServiceTopicRequest {
    public int topic_id;
    public int duration;
    public String time;

    public ServiceTopicRequest(int topic_id) {
        this.topic_id = topic_id;
    }

    public ServiceTopicRequest(int topic_id, int duration) {
        this.topic_id = topic_id;
        this.duration = duration;
    }

    public ServiceTopicRequest(int topic_id, String time) {
        this.topic_id = topic_id;
        this.time = time;
    }
}
