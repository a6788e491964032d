/*
 * Posts matching a search, with the words to highlight.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.models.PostModel;

import java.util.List;

public class PostsSearchResponse extends BaseErrorResponse
{
    public List<PostModel> posts;
    /**
     * Defaults to a single space, which stays when the JSON omits the key.
     */
    @SerializedName("highlightwords")
    public String highlightwords = " ";
}
