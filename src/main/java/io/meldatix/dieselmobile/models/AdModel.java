/*
 * Gson model whose advertising text is read from the "easter_egg" key.
 */
package io.meldatix.dieselmobile.models;

import com.google.gson.annotations.SerializedName;

public class AdModel extends BaseModel {
    @SerializedName("easter_egg")
    public String advertising;
}
