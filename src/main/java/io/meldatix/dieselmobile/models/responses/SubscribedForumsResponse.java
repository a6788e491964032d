/*
 * Subscribed forums arrive as SectionModel items in a list named sections.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.SectionModel;

import java.util.List;

public class SubscribedForumsResponse extends BaseErrorResponse
{
	public List<SectionModel> sections;
}
