/*
 * Posts found by a search over topic fields, with highlight words; unlike PostsSearchResponse,
 * highlightwords has no default and stays null if absent.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.models.PostModel;

import java.util.List;

public class TopicsFieldsSearchResponse extends BaseErrorResponse
{
	public List<PostModel> posts;
	@SerializedName("highlightwords")
	public String highlightwords;
}
