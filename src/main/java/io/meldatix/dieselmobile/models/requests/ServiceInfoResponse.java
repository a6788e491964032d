/*
 * Extends BaseErrorResponse with a float balance, price_info text and a list of ServiceTopicModel
 * topics.
 */
package io.meldatix.dieselmobile.models.requests;

import io.meldatix.dieselmobile.models.ServiceTopicModel;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;

import java.util.List;

public class ServiceInfoResponse extends BaseErrorResponse {
    public float balance;
    public String price_info;
    public List<ServiceTopicModel> topics;
}
