package io.meldatix.dieselmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ActivityUtils {

    /**
     * Opens the link through the system chooser, so the user picks the browser each time.
     */
    public static void showBrowserPicker(Context context, Uri uri) {
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), null);
        // Starting from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
