/*
 * A collapsible help section: a title, body text and an expanded flag, parceled in that order.
 * HelpDescriptionModel creates these for Section blocks and parcels them inside itself.
 */
package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class HelpSectionModel implements Parcelable {
    public boolean expanded;
    public CharSequence title;
    public CharSequence text;

    protected HelpSectionModel(Parcel in) {
        // expanded travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        expanded = in.readByte() != 0;
        title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    }

    /**
     * A new section starts collapsed because expanded is left false.
     */
    public HelpSectionModel(CharSequence title, CharSequence text) {
        this.title = title;
        this.text = text;
    }

    public static final Creator<HelpSectionModel> CREATOR = new Creator<HelpSectionModel>() {
        @Override
        public HelpSectionModel createFromParcel(Parcel in) {
            return new HelpSectionModel(in);
        }

        @Override
        public HelpSectionModel[] newArray(int size) {
            return new HelpSectionModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (expanded ? 1 : 0));
        // Title is written before text, matching the read order in the parcel constructor.
        TextUtils.writeToParcel(title, dest, 0);
        TextUtils.writeToParcel(text, dest, 0);
    }
}
