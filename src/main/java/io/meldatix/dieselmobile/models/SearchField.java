package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SearchField implements Parcelable {

    @SerializedName("id")
    public int id;
    @SerializedName("search_value")
    public String searchValue;
    @SerializedName("search_value_from")
    public String searchFrom;
    @SerializedName("search_value_to")
    public String searchTo;
    @SerializedName("content_field_id")
    public int contentFieldId;

    /**
     * Range form is chosen only when the field is a range and both ends hold text. With from "10"
     * and to "" it falls back to getSelectedText as searchValue. contentFieldId is set only in
     * range form and otherwise stays 0.
     */
    public SearchField(TopicField field){
        this.id = field.id;
        if ( field.isRange() && field.searchFrom != null && !field.searchFrom.isEmpty() && field.searchTo != null && !field.searchTo.isEmpty() ){
            this.searchFrom = field.searchFrom;
            this.searchTo = field.searchTo;
            this.contentFieldId = field.contentFieldId;
        } else {
            this.searchValue = field.getSelectedText();
        }
    }

    /**
     * Returns true only when searchValue and both range ends are null or empty. searchFrom "5"
     * alone makes it false.
     */
    public boolean isEmpty(){
        boolean result = true;
        if ( searchValue != null && !searchValue.isEmpty() ){
            result = false;
        } else if ( !isRangeEmpty() ){
            result = false;
        }
        return result;
    }

    /**
     * Either end holding text is enough to make the range non-empty.
     */
    public boolean isRangeEmpty(){
        boolean result = true;
        if ( searchFrom != null && !searchFrom.isEmpty() ){
            result = false;
        } else if ( searchTo != null && !searchTo.isEmpty() ){
            result = false;
        }
        return result;
    }
    protected SearchField(Parcel in) {
        id = in.readInt();
        searchValue = in.readString();
        searchFrom = in.readString();
        searchTo = in.readString();
        contentFieldId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(searchValue);
        dest.writeString(searchFrom);
        dest.writeString(searchTo);
        dest.writeInt(contentFieldId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator< SearchField > CREATOR = new Creator< SearchField >() {
        @Override
        public SearchField createFromParcel(Parcel in) {
            return new SearchField(in);
        }

        @Override
        public SearchField[] newArray(int size) {
            return new SearchField[size];
        }
    };
}
