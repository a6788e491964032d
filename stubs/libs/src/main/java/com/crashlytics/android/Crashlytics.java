// Stand-in for the Crashlytics kit: the crash-reporting service cannot be had here. Handed to Fabric.with,
// it only makes Fabric log locally that crash reports stay on the device.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
