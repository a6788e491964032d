/*
 * Shown by SplashActivity instead of the app when remote config's androidCriticalAppKey is newer
 * than this version: it tells the user that an update is needed and opens the app's store page.
 */
package io.meldatix.dieselmobile.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.utils.Analytics;

public class UpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        Analytics.openView(this);

        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store app first; without one, the store's web page of the same package.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }
}
