package io.meldatix.dieselmobile.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceTopicModel implements Serializable{

    /**
     * The alternate name lets Gson fill this flag from either "active" or "enabled".
     */
    @SerializedName(value = "active", alternate = "enabled")
    public boolean active;
    @SerializedName("time")
    public String time; 
    @SerializedName("topic_id")
    public int topic_id;
    @SerializedName("title")
    public String title;
    @SerializedName("forum_id")
    public int forum_id;
    @SerializedName("duration")
    public int duration;
}
