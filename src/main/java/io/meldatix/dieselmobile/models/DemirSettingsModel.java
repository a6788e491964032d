/*
 * Carries sixteen string settings and an int refresh time between Android components as a
 * Parcelable. writeToParcel and the protected constructor, which CREATOR calls, walk the same
 * seventeen fields in one fixed order. Any field added or moved must change in both places, or
 * values after it are read into the wrong fields.
 */
package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DemirSettingsModel implements Parcelable {
    public String islemtipi;
    public String oid;
    public String clientid;
    public String rnd;
    public String currency;
    public String store_key;
    public String lang;
    public String taksit;
    public String hash;
    public String failUrl;
    public String okUrl;
    public String bank_base_url;
    public String amount;
    public String transaction_type;
    public String storetype;
    public String account_number;
    public int refreshtime;

    /**
     * Reads each field at the position writeToParcel wrote it, strings first and then the one int.
     */
    protected DemirSettingsModel(Parcel in) {
        islemtipi = in.readString();
        oid = in.readString();
        clientid = in.readString();
        rnd = in.readString();
        currency = in.readString();
        store_key = in.readString();
        lang = in.readString();
        taksit = in.readString();
        hash = in.readString();
        failUrl = in.readString();
        okUrl = in.readString();
        bank_base_url = in.readString();
        amount = in.readString();
        transaction_type = in.readString();
        storetype = in.readString();
        account_number = in.readString();
        // refreshtime is the only int and comes last, so readInt yields it only when exactly
        // sixteen strings were read before it.
        refreshtime = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(islemtipi);
        dest.writeString(oid);
        dest.writeString(clientid);
        dest.writeString(rnd);
        dest.writeString(currency);
        dest.writeString(store_key);
        dest.writeString(lang);
        dest.writeString(taksit);
        dest.writeString(hash);
        dest.writeString(failUrl);
        dest.writeString(okUrl);
        dest.writeString(bank_base_url);
        dest.writeString(amount);
        dest.writeString(transaction_type);
        dest.writeString(storetype);
        dest.writeString(account_number);
        dest.writeInt(refreshtime);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Used by Parcel and Intent extras to rebuild instances; newArray only allocates an empty
     * typed array.
     */
    public static final Creator<DemirSettingsModel> CREATOR = new Creator<DemirSettingsModel>() {
        @Override
        public DemirSettingsModel createFromParcel(Parcel in) {
            return new DemirSettingsModel(in);
        }

        @Override
        public DemirSettingsModel[] newArray(int size) {
            return new DemirSettingsModel[size];
        }
    };
}
