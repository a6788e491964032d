package io.meldatix.dieselmobile.models;

import com.google.gson.annotations.SerializedName;

public class ProfileModel {

    @SerializedName("user_id")
    public int userId;
    public String username;
    public String email;
    public String mobile;
    @SerializedName("avatar_location")
    public String avatarUrl;
    @SerializedName("group_title")
    public String group;
    public String balance = "";
    @SerializedName("personal_account")
    public int personalAccount;
    public int warnings;
    public ProfileModel(){
    }

    public ProfileModel(String  username, String email, String mobile){
        this.username = username;
        this.email = email;
        this.mobile = mobile;
    }

    /**
     * Overwrites five fields at once, with null if null is passed. balance, userId,
     * personalAccount and warnings stay as they were.
     */
    public void updateFields(String avatarUrl, String username, String email, String mobile, String group){
        this.avatarUrl = avatarUrl;
        this.username = username;
        this.email = email;
        this.mobile = mobile;
        this.group = group;
    }
}
