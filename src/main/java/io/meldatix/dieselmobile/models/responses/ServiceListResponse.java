/*
 * List of ServiceModel entries plus the inherited success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.ServiceModel;

import java.util.List;

public class ServiceListResponse extends BaseErrorResponse
{
	public List<ServiceModel> services;
}
