/*
 * Warning list with the inherited success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.WarningModel;

import java.util.ArrayList;
import java.util.List;

public class WarningListResponse extends BaseErrorResponse
{
	/**
	 * Starts empty, so a missing warnings key leaves an empty list, not null.
	 */
	public List<WarningModel> warnings = new ArrayList<>();
}
