/*
 * Forum node with position, posting and redirect flags; forums holds its child forums, forming a
 * tree.
 */
package io.meldatix.dieselmobile.models;

import java.util.List;

public class ForumModel extends BaseModel {
    public boolean has_sub_forums;
    public int section;
    public int position;
    public boolean can_start_new_thread;
    public String redirect_url;
    public boolean enabled_redirect;

    public List<ForumModel> forums;
}
