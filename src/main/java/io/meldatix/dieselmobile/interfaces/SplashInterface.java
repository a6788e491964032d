/*
 * Splash screen contract: launches a given Intent or the screen for a required update.
 */
package io.meldatix.dieselmobile.interfaces;

import android.content.Intent;

public interface SplashInterface {

    void launchIntent(Intent intent);

    void launchUpdateNecessary();
}
