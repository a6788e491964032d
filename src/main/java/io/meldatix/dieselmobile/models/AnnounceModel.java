/*
 * Announcement record that adds author, content items, post and start date to id and title.
 */
package io.meldatix.dieselmobile.models;

import java.util.List;

public class AnnounceModel extends BaseModel {
    public String author_name;
    public String author_avatar;
    public List<PostContentItem> announce_content;
    public String post;
    public int starter_id;
    public String start_date;
}
