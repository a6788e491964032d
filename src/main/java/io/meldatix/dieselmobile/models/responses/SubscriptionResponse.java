/*
 * Adds a single subscribed flag to the inherited success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

public class SubscriptionResponse extends BaseErrorResponse
{
	public boolean subscribed;
}
