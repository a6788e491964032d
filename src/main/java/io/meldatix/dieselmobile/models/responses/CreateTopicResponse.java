/*
 * New topic's ID and whether it awaits premoderation, plus success and message.
 */
package io.meldatix.dieselmobile.models.responses;

public class CreateTopicResponse extends BaseErrorResponse
{
	public int topic_id;
	public boolean premoderation;
}
