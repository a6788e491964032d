/*
 * Holds a user's id, name, avatar and group as plain fields.
 */
package io.meldatix.dieselmobile.models;

public class UserModel {
    public int id;
    public String name;
    public String avatar;
    public String group;
}
