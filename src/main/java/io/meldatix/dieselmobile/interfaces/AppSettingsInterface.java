/*
 * Adds a toast message to the progress and error methods inherited from BaseInterface.
 */
package io.meldatix.dieselmobile.interfaces;

public interface AppSettingsInterface extends BaseInterface {

    void showToast(String text);
}
