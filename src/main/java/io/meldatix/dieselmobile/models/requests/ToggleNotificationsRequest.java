/*
 * Carries a single topic ID, set once through the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class ToggleNotificationsRequest
{
	public int topic_id;

	public ToggleNotificationsRequest(int topic_id)
	{
		this.topic_id = topic_id;
	}
}
