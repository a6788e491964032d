// Stand-in for Fabric: the crash-reporting service cannot be had here, so starting kits only logs locally
// (android.util.Log) which kits were asked for; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, kit.getClass().getSimpleName() + " not started: no crash-reporting service here, "
                    + "crashes stay in the local log of " + context.getPackageName());
        }
        return new Fabric();
    }
}
