/*
 * Pairs a uuid string with an app version string; the constructor sets both.
 */
package io.meldatix.dieselmobile.models.requests;

public class VersionInfoRequest
{
    public String uuid;
    public String appVersion;

    public VersionInfoRequest(String uuid, String appVersion)
    {
        this.uuid = uuid;
        this.appVersion = appVersion;
    }
}
