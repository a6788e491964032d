/*
 * A forum member's id, name, avatar and status flags, made Parcelable so it can travel between
 * components. The three booleans are written as single bytes between the strings. Reads must
 * follow the write order exactly.
 */
package io.meldatix.dieselmobile.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MemberModel implements Parcelable {
    public int id;
    public String username;
    public String avatar;
    public boolean active;
    public String read_time;
    public boolean banned;
    public boolean has_unread;

    /**
     * Members built here start active, not banned, with an empty read_time and has_unread set to
     * true.
     */
    public MemberModel(int id, String username, String avatar) {
        this.id = id;
        this.username = username;
        this.avatar = avatar;
        this.active = true;
        this.read_time = "";
        this.banned = false;
        this.has_unread = true;
    }

    /**
     * Mirrors writeToParcel field by field; a boolean byte that is nonzero reads back as true.
     */
    protected MemberModel(Parcel in) {
        id = in.readInt();
        username = in.readString();
        avatar = in.readString();
        active = in.readByte() != 0;
        read_time = in.readString();
        banned = in.readByte() != 0;
        has_unread = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(avatar);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(read_time);
        dest.writeByte((byte) (banned ? 1 : 0));
        dest.writeByte((byte) (has_unread ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MemberModel> CREATOR = new Creator<MemberModel>() {
        @Override
        public MemberModel createFromParcel(Parcel in) {
            return new MemberModel(in);
        }

        @Override
        public MemberModel[] newArray(int size) {
            return new MemberModel[size];
        }
    };
}
