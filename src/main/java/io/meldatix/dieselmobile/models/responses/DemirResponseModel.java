/*
 * Settings data plus an array of error strings; it does not extend BaseErrorResponse.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.DemirSettingsModel;

public class DemirResponseModel
{
	public DemirSettingsModel data;
	public String[] errors;
}
