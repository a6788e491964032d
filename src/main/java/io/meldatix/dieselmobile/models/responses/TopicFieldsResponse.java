/*
 * List of TopicField entries plus the inherited success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.TopicField;

import java.util.List;

public class TopicFieldsResponse extends BaseErrorResponse
{
	public List<TopicField> fields;
}
