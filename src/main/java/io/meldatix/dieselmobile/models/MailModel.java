/*
 * Mail list entry; the id-only constructor leaves the other fields at their defaults.
 */
package io.meldatix.dieselmobile.models;

public class MailModel {
    public int id;
    public String title;
    public String sender_name;
    public String send_date;
    public String avatar;
    public boolean unread;

    public MailModel(int id) {
        this.id = id;
    }
}
