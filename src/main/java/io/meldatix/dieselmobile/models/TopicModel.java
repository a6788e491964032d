/*
 * A forum topic summary with plain public fields, plus a helper that reads the forum id as a
 * number.
 */
package io.meldatix.dieselmobile.models;

public class TopicModel extends BaseModel {
    public int starter_id;
    public int views;
    public String forum_name;
    public String forum_id;
    public int has_attach;
    public String moved_to;
    public String start_date;
    public String last_post_date;
    public String last_poster_name;
    public String author_name;
    public String author_avatar;
    public int posts;
    public boolean colorized;
    public boolean highlighted;

    public TopicModel() {
    }

    /**
     * forum_id is stored as a string: null or empty gives 0, and non-numeric text throws
     * NumberFormatException.
     */
    public int getForumId() {
        return forum_id != null && !forum_id.isEmpty() ? Integer.parseInt(forum_id) : 0;
    }
}
