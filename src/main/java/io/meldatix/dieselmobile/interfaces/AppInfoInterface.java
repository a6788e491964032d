/*
 * Setters for app info text (phone model, OS version and app version) and for the visibility of an
 * indicator and an update button.
 */
package io.meldatix.dieselmobile.interfaces;

public interface AppInfoInterface {

    void setPhoneModelText(String text);

    void setOsVersionText(String text);

    void updateAppVersionText(String text);

    void setIndicatorVisible(boolean visible);

    void setUpdateButtonVisible(boolean visible);
}
