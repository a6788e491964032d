/*
 * Describes one block of a help page as a tagged value: type holds one of six codes and decides
 * which other fields are filled. Each static factory sets type and the matching fields. Content
 * holds the text for title, text, attention, image and bullet blocks, url adds a link to text,
 * bullet holds the marker, and sectionContent holds a section. Instances travel as Parcelables,
 * and HelpModel parcels lists of them.
 */
package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;

public class HelpDescriptionModel implements Parcelable {
    /**
     * Type codes 0 to 3 use only content, plus url for linked text; Section uses sectionContent
     * and Bullet also uses bullet.
     */
    public static final int Title = 0;
    public static final int Text = 1;
    public static final int Attention = 2;
    public static final int Image = 3;

    public static final int Section = 4;
    public static final int Bullet = 5;

    public int type;
    public CharSequence content;
    public String url;
    public HelpSectionModel sectionContent;
    public String bullet;

    /**
     * Leaves every field at its default, so type reads as Title until a factory or caller sets it.
     */
    public HelpDescriptionModel() {
    }

    /**
     * Reads type, url, sectionContent, then content, the order writeToParcel writes them; bullet
     * is not part of the parcel, so a restored instance has bullet null.
     */
    protected HelpDescriptionModel(Parcel in) {
        type = in.readInt();
        url = in.readString();
        // The HelpSectionModel class loader lets readParcelable find its CREATOR; a null
        // sectionContent written by writeParcelable comes back as null.
        sectionContent = in.readParcelable(HelpSectionModel.class.getClassLoader());
        // The CharSequence creator keeps the text's parcelable style spans, which a plain string
        // read would drop.
        content = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeParcelable(sectionContent, flags);
        TextUtils.writeToParcel(content, dest, 0);
    }

    public static final Creator<HelpDescriptionModel> CREATOR = new Creator<HelpDescriptionModel>() {
        @Override
        public HelpDescriptionModel createFromParcel(Parcel in) {
            return new HelpDescriptionModel(in);
        }

        @Override
        public HelpDescriptionModel[] newArray(int size) {
            return new HelpDescriptionModel[size];
        }
    };

    /**
     * Attention, Title and the one-argument Text factory set only type and content.
     */
    public static HelpDescriptionModel Attention(CharSequence content) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Attention;
        model.content = content;
        return model;
    }

    public static HelpDescriptionModel Title(CharSequence content) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Title;
        model.content = content;
        return model;
    }

    public static HelpDescriptionModel Text(CharSequence content) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Text;
        model.content = content;
        return model;
    }

    /**
     * Keeps a url alongside the text, leaving the other fields null.
     */
    public static HelpDescriptionModel Text(CharSequence content, String url) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Text;
        model.content = content;
        model.url = url;
        return model;
    }

    public static HelpDescriptionModel Image(@DrawableRes int id) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Image;
        // The drawable resource id is stored as its decimal text in content, so id 7 becomes "7";
        // url and sectionContent stay null.
        model.content = id + "";
        return model;
    }

    /**
     * A section keeps its title and text in sectionContent and leaves content null; it starts
     * collapsed because expanded defaults to false.
     */
    public static HelpDescriptionModel Section(CharSequence title, CharSequence text) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Section;
        model.sectionContent = new HelpSectionModel(title, text);
        return model;
    }

    public static HelpDescriptionModel Bullet(CharSequence content) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Bullet;
        // The marker is the bullet character, used for unnumbered items.
        model.bullet = "\u2022";
        model.content = content;
        return model;
    }

    public static HelpDescriptionModel Bullet(int num, CharSequence content) {
        HelpDescriptionModel model = new HelpDescriptionModel();
        model.type = HelpDescriptionModel.Bullet;
        // A numbered marker: num 3 gives "3)".
        model.bullet = num + ")";
        model.content = content;
        return model;
    }
}
