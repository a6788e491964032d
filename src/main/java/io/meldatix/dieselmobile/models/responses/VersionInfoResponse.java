/*
 * Same uuid and appVersion fields as VersionInfoRequest, plus success and message.
 */
package io.meldatix.dieselmobile.models.responses;

public class VersionInfoResponse extends BaseErrorResponse
{
	public String uuid;
	public String appVersion;
}
