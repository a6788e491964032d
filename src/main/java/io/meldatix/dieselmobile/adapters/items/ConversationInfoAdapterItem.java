/*
 * Builds the rows of a conversation info screen: headers, member rows, and action rows for adding
 * a user, notifications and leaving. The MemberModel constructor maps a member onto type, id,
 * image, title and description. isUserType lets callers tell member rows from the other kinds.
 */
package io.meldatix.dieselmobile.adapters.items;

import android.content.Context;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.MemberModel;
import io.meldatix.dieselmobile.utils.DateFormatUtils;

public class ConversationInfoAdapterItem {
    public static final int Header       = 0;
    public static final int ActiveUser   = 1;
    public static final int BlockedUser  = 2;
    public static final int LeavedUser   = 3;
    public static final int AddUser     = 4;
    public static final int Notifications = 5;
    public static final int Leave       = 6;

    public int type;
    public int id;
    public String image;
    public String title;
    public String description;
    public boolean check;

    public ConversationInfoAdapterItem(int type) {
        this.type = type;
    }

    /**
     * This constructor is only for the notifications row, and check holds its on or off state.
     */
    public ConversationInfoAdapterItem(boolean check) {
        this.type = Notifications;
        this.check = check;
    }

    public ConversationInfoAdapterItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    /**
     * Banned takes precedence when choosing the type. Active and not banned gives ActiveUser,
     * banned gives BlockedUser whether active or not, and inactive and not banned gives
     * LeavedUser.
     */
    public ConversationInfoAdapterItem(Context context, MemberModel user) {
        if (user.active && !user.banned) {
            type = ActiveUser;
        } else if (user.banned) {
            type = BlockedUser;
        } else {
            type = LeavedUser;
        }

        id = user.id;
        image = user.avatar;
        title = user.username;
        // check mirrors the unread flag. When the member has unread messages, description is a
        // fixed string resource. Otherwise it is read_time converted from RFC 3339 by
        // DateFormatUtils.
        check = user.has_unread;
        if (user.has_unread)
            description = context.getString(R.string.did_not_read);
        else
            description = DateFormatUtils.dateFromRFC3339(context, user.read_time);
    }

    public ConversationInfoAdapterItem(int type, String image, String title, String description, boolean check) {
        this.type = type;
        this.image = image;
        this.title = title;
        this.description = description;
        this.check = check;
    }

    /**
     * True for exactly the three member types that the MemberModel constructor can produce.
     */
    public boolean isUserType() {
        return type == ActiveUser || type == BlockedUser || type == LeavedUser;
    }
}
