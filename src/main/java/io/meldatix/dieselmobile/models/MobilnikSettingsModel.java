/*
 * Holds a single jwt string setting.
 */
package io.meldatix.dieselmobile.models;

public class MobilnikSettingsModel {
    public String jwt;
}
