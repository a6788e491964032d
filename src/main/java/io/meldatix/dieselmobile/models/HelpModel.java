/*
 * Groups a help page's title and its list of description blocks under an id, and parcels the whole
 * list with them. equals matches on id alone, so an id-only instance passed to List.indexOf or
 * contains finds the full model that has that id.
 */
package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IdRes;

import java.util.List;

public class HelpModel implements Parcelable {
    public int id;
    public String title;
    public List<HelpDescriptionModel> helpDescription;

    public HelpModel(String title, List<HelpDescriptionModel> helpDescription, @IdRes int id) {
        this.id = id;
        this.title = title;
        this.helpDescription = helpDescription;
    }

    /**
     * Leaves title and helpDescription null; this instance only carries an id for comparison.
     */
    public HelpModel(int id) {
        this.id = id;
    }

    protected HelpModel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // Paired with writeTypedList: a null list is written as a marker and read back as null,
        // not as an empty list.
        helpDescription = in.createTypedArrayList(HelpDescriptionModel.CREATOR);
    }

    public static final Creator<HelpModel> CREATOR = new Creator<HelpModel>() {
        @Override
        public HelpModel createFromParcel(Parcel in) {
            return new HelpModel(in);
        }

        @Override
        public HelpModel[] newArray(int size) {
            return new HelpModel[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        // Two models are equal whenever their ids match; the super.equals fallback only adds the
        // same-instance case.
        HelpModel o = ((HelpModel)obj);
        return o.id == id || super.equals(obj);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeTypedList(helpDescription);
    }
}
