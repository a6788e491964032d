/*
 * One ProfileModel plus the inherited success and message fields.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.ProfileModel;

public class ProfileResponse extends BaseErrorResponse
{
	public ProfileModel profile;
}
