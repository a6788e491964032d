/*
 * Lets sections and forums share one list row type. Either constructor copies id and title from
 * its model and records which model it came from in type.
 */
package io.meldatix.dieselmobile.adapters.items;

import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.SectionModel;

public class SectionAdapterItem {
    public static final int Section = 0;
    public static final int Forum = 1;

    public int id;
    public String title;
    public int type;

    public SectionAdapterItem(SectionModel section) {
        type = Section;
        id = section.id;
        title = section.title;
    }

    public SectionAdapterItem(ForumModel forum) {
        type = Forum;
        id = forum.id;
        title = forum.title;
    }
}
