/*
 * Summary of an important topic: forum, author, dates, post and view counts, and has_attach as an
 * int.
 */
package io.meldatix.dieselmobile.models;

public class ImportantModel extends BaseModel {
    public String forum_name;
    public String author_name;
    public String author_avatar;
    public String start_date;
    public int starter_id;
    public String last_post_date;
    public int posts;
    public int views;
    public int has_attach;
    public String last_poster_name;
}
