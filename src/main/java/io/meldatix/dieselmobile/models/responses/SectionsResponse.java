/*
 * List of sections with advertising text and the inherited status fields.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.models.SectionModel;

import java.util.List;

public class SectionsResponse extends BaseErrorResponse
{
    public List<SectionModel> sections;
    /**
     * Filled from the JSON key bottom_iframe, as in ForumsResponse.
     */
    @SerializedName("bottom_iframe")
    public String bottomAd;
    public String advertising;
}
