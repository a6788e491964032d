/*
 * Describes one warning issued by a moderator. @SerializedName maps snake_case JSON keys such as
 * expire_date and reason_id onto the camelCase fields.
 */
package io.meldatix.dieselmobile.models;

import com.google.gson.annotations.SerializedName;

public class WarningModel {
    public int id;
    @SerializedName("moderator_name")
    public String moderatorName;
    @SerializedName("moderator_username")
    public String moderatorUserName;
    @SerializedName("moderator_avatar")
    public String moderatorAvatar;
    public String date;
    @SerializedName("expire_date")
    public String expireDate;
    public String reason;
    @SerializedName("reason_id")
    public int reasonID;
    public String note;
    public String quote;
    public int points;
}
