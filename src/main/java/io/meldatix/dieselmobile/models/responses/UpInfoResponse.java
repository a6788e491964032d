/*
 * Carries one UpInfoProfileModel beside the status fields.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.models.UpInfoProfileModel;

public class UpInfoResponse extends BaseErrorResponse
{
	/**
	 * Read from the JSON key profile, not upInfo.
	 */
	@SerializedName("profile")
	public UpInfoProfileModel upInfo;
}
