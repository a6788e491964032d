package io.meldatix.dieselmobile.models.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A field the forum's topics can be sorted by. The title is the menu entry; the id of the
 * picked entry is what the forum list is then loaded with.
 */
public class SortByModel {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
