/*
 * Turns push notification data into an Intent for the screen it concerns. Data arrives as a Bundle
 * or Map carrying only "type" and "id", or as Intent extras that getIntent wrote, which round-trip
 * all eight fields. getType maps the type string to an enum constant. createIntent and
 * createIntentForSplash switch on that constant to pick the target activity, parsing child_id and
 * parent_id as ints, and getRequestCode switches on it as well.
 */
package io.meldatix.dieselmobile.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import io.meldatix.dieselmobile.views.MailMessagesActivity;
import io.meldatix.dieselmobile.views.MainActivity;
import io.meldatix.dieselmobile.views.ServiceInfoActivity;
import io.meldatix.dieselmobile.views.SplashActivity;
import io.meldatix.dieselmobile.views.TopicActivity;
import io.meldatix.dieselmobile.views.WalletActivity;

import java.util.Map;

public class NotificationModel {
    /**
     * Mail and theme notifications get their own request codes; every other type uses 0.
     */
    private static final int REQUEST_CODE_MAIL = 0x31f;
    private static final int REQUEST_CODE_THEME = 0x34f;

    public int count;
    public String date;

    public String child_id;
    public String parent_id;
    public String type;
    public String title;
    public String notificationTitle;
    public String notificationBody;

    /**
     * The Bundle and Map constructors read only "type" and "id", putting id into child_id;
     * parent_id, title and date stay null and count stays 0.
     */
    public NotificationModel(Bundle data) {
        type = (String) data.get("type");
        child_id = (String) data.get("id");
        Log.d("idType", "NotificationModel: " + type + "   " + child_id);
    }

    public NotificationModel(Map<String, String> data) {
        type = data.get("type");
        child_id = data.get("id");
        Log.d("idType", "NotificationModel: " + type + "   " + child_id);
    }

    /**
     * Restores the eight fields under the same keys getIntent uses, with 0 or an empty string for
     * missing ones; a null intent, or one without extras, leaves every field null or 0.
     */
    public NotificationModel(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            this.count = bundle.getInt("count", 0);
            this.date = bundle.getString("date", "");
            this.child_id = bundle.getString("child_id", "");
            this.parent_id = bundle.getString("parent_id", "");
            this.type = bundle.getString("type", "");
            this.title = bundle.getString("title", "");
            this.notificationTitle = bundle.getString("notificationTitle", "");
            this.notificationBody = bundle.getString("notificationBody", "");
        }
    }

    /**
     * A null field is written as null and read back as an empty string by the Intent constructor,
     * because the getString default also covers null values.
     */
    public Intent getIntent() {
        Bundle bundle = new Bundle();
        bundle.putInt("count", count);
        bundle.putString("date", date);
        bundle.putString("child_id", child_id);
        bundle.putString("parent_id", parent_id);
        bundle.putString("type", type);
        bundle.putString("title", title);
        bundle.putString("notificationTitle", notificationTitle);
        bundle.putString("notificationBody", notificationBody);
        return new Intent().putExtras(bundle);
    }

    /**
     * Compares case-insensitively with each constant's name, so "THEME" gives MyTheme; an empty
     * type matches Unrecognized, and null or unknown strings fall through to it too.
     */
    public Type getType() {
        for (Type enumType: Type.values()) {
            if (enumType.name.equalsIgnoreCase(type)) {
                return enumType;
            }
        }
        return Type.Unrecognized;
    }

    /**
     * Builds the intent that opens the notification's screen. For Unrecognized it also starts
     * MainActivity right away as a side effect, then returns that same intent.
     */
    public Intent createIntent(Context context) {
        Intent intent = new Intent();
        switch (getType()) {
            case Mail:
                // An empty child_id opens mail id 0.
                intent = MailMessagesActivity.newInstance(context, !child_id.isEmpty() ? Integer.parseInt(child_id) : 0, title);
                break;
            case MyTheme:
            case SubscribedTheme:
                // Flat push data ("type" and "id") carries no parent_id, so the forum id is then 0.
                // count is passed twice.
                intent = TopicActivity.newTopicInstance(
                        context,
                        !child_id.isEmpty() && !TextUtils.isEmpty(parent_id) ? Integer.parseInt(parent_id) : 0,
                        !child_id.isEmpty() ? Integer.parseInt(child_id) : 0,
                        title, count, count);
                break;
            case SubscribedForum:
                // Flat push data names the forum by its "id" alone, which is child_id.
                intent = MainActivity.newForumInstance(
                        context,
                        false,
                        !child_id.isEmpty() ? Integer.parseInt(TextUtils.isEmpty(parent_id) ? child_id : parent_id) : 0, title
                );
                break;
            case Upper:
                intent = ServiceInfoActivity.newUpInstance(context, count);
                break;
            case Wallet:
                intent = WalletActivity.newInstance(context);
                break;
            case Service:
                intent = MainActivity.newServiceInstance(context);
                break;
            case Unrecognized:
                intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                break;
        }
        // With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task has the
        // activities above it cleared and receives the intent itself.
        intent
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /**
     * Same as createIntent except that mail and topic notifications are routed through
     * MainActivity's factories rather than opening their screens directly.
     */
    public Intent createIntentForSplash(Context context) {
        Intent intent = new Intent();
        switch (getType()) {
            case Mail:
                intent = MainActivity.newMailInstance(context, !child_id.isEmpty() ? Integer.parseInt(child_id) : 0, title);
                break;
            case MyTheme:
            case SubscribedTheme:
                intent = MainActivity.newTopicInstance(
                        context,
                        !child_id.isEmpty() && !TextUtils.isEmpty(parent_id) ? Integer.parseInt(parent_id) : 0,
                        !child_id.isEmpty() ? Integer.parseInt(child_id) : 0,
                        title, count, count);
                break;
            case SubscribedForum:
                intent = MainActivity.newForumInstance(
                        context,
                        false,
                        !child_id.isEmpty() ? Integer.parseInt(TextUtils.isEmpty(parent_id) ? child_id : parent_id) : 0, title
                );
                break;
            case Upper:
                intent = ServiceInfoActivity.newUpInstance(context, count);
                break;
            case Wallet:
                intent = WalletActivity.newInstance(context);
                break;
            case Service:
                intent = MainActivity.newServiceInstance(context);
                break;
            case Unrecognized:
                intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                break;
        }
        intent
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /**
     * Types other than Mail, MyTheme and SubscribedTheme keep 0.
     */
    public int getRequestCode() {
        int requestCode = 0;
        switch (getType()) {
            case Mail:
                requestCode = REQUEST_CODE_MAIL;
                break;
            case MyTheme:
            case SubscribedTheme:
                requestCode = REQUEST_CODE_THEME;
                break;
        }
        return requestCode;
    }

    /**
     * Each constant has an id, the push type name that getType matches, and an activity class.
     * Unrecognized has an empty name and comes first, so it wins for an empty type.
     */
    public enum Type {
        Unrecognized(10000, "", SplashActivity.class),
        Mail(10001, "personalMessage", MailMessagesActivity.class),
        MyTheme(10002, "theme", TopicActivity.class),
        SubscribedTheme(10003, "subscriberTheme", TopicActivity.class),
        SubscribedForum(10004, "subscribedSubForum", MainActivity.class),
        Upper(10005, "upper", ServiceInfoActivity.class),
        Wallet(10006, "payment", WalletActivity.class),
        Service(10007, "service", MainActivity.class);


        public int id;
        public String name;
        public Class activityToStart;

        Type(int id, String name, Class cls) {
            this.id = id;
            this.name = name;
            this.activityToStart = cls;
        }
    }
}
