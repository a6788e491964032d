package io.meldatix.dieselmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Screen views and user actions. No analytics service is reachable from this build, so every
 * event is written to the log under the "Analytics" tag.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * The screen is named after the activity class, e.g. "PicturePagerActivity".
     */
    public static void openView(Activity activity) {
        openView(activity, activity.getClass().getSimpleName());
    }

    public static void openView(Activity activity, String viewName) {
        Log.i(TAG, "openView: " + viewName);
    }

    public static void openForum(Activity activity, String forumTitle) {
        Log.i(TAG, "openForum: " + forumTitle);
    }

    public static void userAction(Context context, String action) {
        Log.i(TAG, "userAction: " + action);
    }

    public static void facebookUserAction(Context context, String action) {
        Log.i(TAG, "facebookUserAction: " + action);
    }
}
