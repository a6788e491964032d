package io.meldatix.dieselmobile.models;

import java.io.Serializable;

/**
 * Defaults: id 0, no new threads allowed, and has_sub_forum true until the JSON says otherwise.
 */
public class SelectForumModel implements Serializable{

    public String title;
    public boolean can_start_new_thread = false;
    public int id = 0;
    public boolean has_sub_forum = true;

    public SelectForumModel(){
    }
}
