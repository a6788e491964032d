/*
 * Topics matching a search, with highlight words that stay null when the JSON omits them.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.models.TopicModel;

import java.util.List;

public class TopicsSearchResponse extends BaseErrorResponse
{
	public List<TopicModel> topics;
	@SerializedName("highlightwords")
	public String highlightwords;
}
