/*
 * Fills the app info screen with the OS codename and release, the device maker and model, and
 * whether Firebase Remote Config lists a newer app version. The constructor casts the Context to
 * AppInfoInterface, so it must be given an activity that implements it, and it starts
 * checkForUpdates at once. That call shows a busy indicator, hides the update button and fetches
 * the config asynchronously. When the fetch succeeds, checkVersion compares the remote
 * "androidVersion" string with BuildConfig.VERSION_NAME number by number and reveals the update
 * button only when the remote version is higher. updateClick opens the store listing.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.meldatix.dieselmobile.BuildConfig;
import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.AppInfoInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AppInfoPresenter {
    AppInfoInterface infoInterface;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    Context context;

    public AppInfoPresenter(Context context) {
        // Throws ClassCastException when the context does not implement AppInfoInterface.
        infoInterface = (AppInfoInterface) context;
        this.context = context;
        infoInterface.setOsVersionText(osCodename() + " " + Build.VERSION.RELEASE);
        infoInterface.setPhoneModelText(Build.MANUFACTURER + " " + Build.MODEL);

        checkForUpdates();

    }

    public void checkForUpdates() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The XML defaults give getString a value even before any fetched config has been
        // activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        getVersionCode();
        // The indicator stays visible and the update button stays hidden until checkVersion
        // decides the outcome.
        infoInterface.setIndicatorVisible(true);
        infoInterface.setUpdateButtonVisible(false);
    }

    public void updateClick() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /** The release codename: the name of the VERSION_CODES field whose value is SDK_INT. */
    public static String osCodename() {
        String codename = "";
        // Scans the public fields of VERSION_CODES and keeps the name of the last static field
        // whose int equals SDK_INT, for example 23 gives "M". If nothing matches, the result stays
        // empty and the OS text begins with a space.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    codename = field.getName();
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return codename;
    }

    public void getVersionCode() {
        // The argument is a cache expiration in seconds, so a config fetched less than 300 seconds
        // ago is reused instead of being requested again.
        mFirebaseRemoteConfig.fetch(300)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                            // Read after activation, so the newly fetched value is compared.
                            checkVersion(mFirebaseRemoteConfig.getString("androidVersion"));
                        } else {
                            // On failure only a debug log is written: the indicator stays visible
                            // and no version text is set.
                            Log.d("FirebaseRemoteConfig  ", "Failed");

                        }
                    }
                });

    }

    private void checkVersion(String version) {
        // An empty string skips the comparison entirely, which leaves the indicator showing and no
        // version text set.
        if (!version.isEmpty()) {
            String[] cloudVersion = version.split("\\.");
            String[] currentVersion = BuildConfig.VERSION_NAME.split("\\.");

            if (cloudVersion.length < 3 || currentVersion.length < 3) return;

            int cloudMajor = Integer.parseInt(cloudVersion[0]);
            int cloudMinor = Integer.parseInt(cloudVersion[1]);
            int cloudPatch = Integer.parseInt(cloudVersion[2]);

            int currentMajor = Integer.parseInt(currentVersion[0]);
            int currentMinor = Integer.parseInt(currentVersion[1]);
            int currentPatch = Integer.parseInt(currentVersion[2]);

            // Compares numerically, from major down to patch. For example, remote 1.3.10 against
            // current 1.3.9 gives equal major, equal minor and 10 > 9, so it counts as newer,
            // although a plain string comparison would rank it lower.
            if (cloudMajor > currentMajor ||
                    (cloudMajor == currentMajor && cloudMinor > currentMinor) ||
                    (cloudMajor == currentMajor && cloudMinor == currentMinor && cloudPatch > currentPatch)) {

                infoInterface.updateAppVersionText(String.format(context.getString(R.string.app_version_is), BuildConfig.VERSION_NAME));
                infoInterface.setUpdateButtonVisible(true);
                infoInterface.setIndicatorVisible(false);
            } else {
                // Same version text as the newer-version branch; the only difference is that the
                // update button stays hidden.
                infoInterface.updateAppVersionText(String.format(context.getString(R.string.app_version_is), BuildConfig.VERSION_NAME));
                infoInterface.setIndicatorVisible(false);
            }

        }
    }
}
