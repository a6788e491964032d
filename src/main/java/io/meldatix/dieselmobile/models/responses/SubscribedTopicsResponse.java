/*
 * Subscribed topics, as TopicModel items, with the inherited status fields.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.TopicModel;

import java.util.List;

public class SubscribedTopicsResponse extends BaseErrorResponse
{
	public List<TopicModel> topics;
}
