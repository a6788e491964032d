/*
 * Callback with no arguments and no result.
 */
package io.meldatix.dieselmobile.interfaces;

public interface SimpleCallback {
    void onCall();
}
