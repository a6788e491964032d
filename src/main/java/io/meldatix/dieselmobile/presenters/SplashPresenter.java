/*
 * Decides on the splash screen whether the app must be updated. It compares a version string from
 * Firebase Remote Config with the local version, and otherwise launches or stores the intent to
 * open. checkForceUpdate must run first, because it creates the Remote Config instance and sets
 * the defaults that getVersionCode reads.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.SplashInterface;
import io.meldatix.dieselmobile.views.MainActivity;

public class SplashPresenter {
    private SplashInterface splashInterface;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private Context context;
    public Intent intent;

    public SplashPresenter(Context context, SplashInterface splashInterface) {
        this.context = context;
        this.splashInterface = splashInterface;
    }

    /**
     * If an intent is already stored, that one is launched and the argument is ignored. Otherwise
     * the argument is stored for checkVersion to launch later.
     */
    public void setIntent(Intent intent) {
        if (this.intent!= null) {
            splashInterface.launchIntent(this.intent);
        } else {
            this.intent = intent;
        }
    }

    public void checkForceUpdate() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        getVersionCode();
    }

    /**
     * The value is read before fetch is called. It is passed unchanged to checkVersion once the
     * fetch completes, whether the fetch succeeded or failed.
     */
    public void getVersionCode() {
        final String version = mFirebaseRemoteConfig.getString("androidCriticalAppKey");
        mFirebaseRemoteConfig.fetch(1000).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activateFetched();
                } else {
                    Log.d("FirebaseRemoteConfig  ", "Failed");
                }
                checkVersion(version);
            }
        });
    }

    /**
     * Compares major, minor and patch numbers, left to right, with the local "0.3.27". For
     * example, remote "0.4.0" wins on the second part, while "0.3.27" and "0.3.9" do not. Each
     * part must be an integer or parseInt throws. A value with fewer than three parts never forces
     * an update, and an empty key launches nothing at all.
     */
    private void checkVersion(String androidCriticalAppKey) {
        boolean update = false;
        if (!androidCriticalAppKey.isEmpty()) {
            String [] remoteParts = androidCriticalAppKey.split("\\.");
            String [] localParts = "0.3.27".split("\\.");
            if(remoteParts.length >=3 && localParts.length >=3) {
                int remote1 = Integer.parseInt(remoteParts[0]);
                int remote2 = Integer.parseInt(remoteParts[1]);
                int remote3 = Integer.parseInt(remoteParts[2]);
                int local1 = Integer.parseInt(localParts[0]);
                int local2 = Integer.parseInt(localParts[1]);
                int local3 = Integer.parseInt(localParts[2]);
                update = ((remote1>local1) ||
                        (remote1==local1 && remote2 > local2) ||
                        (remote1==local1 && remote2 == local2 && remote3 > local3));
            }
            if (update) {
                splashInterface.launchUpdateNecessary();
            } else {
                // With no stored intent, a MainActivity intent is stored rather than launched, so
                // a later setIntent call launches it.
                if (intent!=null) {
                    splashInterface.launchIntent(intent);
                } else {
                    intent = new Intent(context, MainActivity.class);
                }
            }
        }
    }
}
