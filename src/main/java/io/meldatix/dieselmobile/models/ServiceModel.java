package io.meldatix.dieselmobile.models;

import com.google.gson.annotations.SerializedName;

public class ServiceModel {

    public static final int Up = 1;
    public static final int HighLight = 2;
    public static final int Pin = 3;
    public static final int Advertising = 4;

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName( "description" )
    public String description;
    @SerializedName( "icon" )
    public String icon;
    @SerializedName( "url" )
    public String url;
    /**
     * native is a Java keyword, so the JSON key maps to is_native.
     */
    @SerializedName("native")
    public boolean is_native;

    public int type;
    public int resourceIcon;
    public String advertising;

    public ServiceModel(int type, String advertising) {
        this.type = type;
        this.advertising = advertising;
    }
}
