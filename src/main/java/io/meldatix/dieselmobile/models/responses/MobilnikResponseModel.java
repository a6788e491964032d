/*
 * Wraps a MobilnikSettingsModel in the field payment, with inherited status fields.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.MobilnikSettingsModel;

public class MobilnikResponseModel extends BaseErrorResponse
{
	public MobilnikSettingsModel payment;
}
