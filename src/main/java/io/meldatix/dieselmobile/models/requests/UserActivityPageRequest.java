/*
 * Asks for one page of an owner's activity, given a start position and an item count.
 */
package io.meldatix.dieselmobile.models.requests;

public class UserActivityPageRequest
{
	public String owner;
	public int position;
	public int count;

	public UserActivityPageRequest(String owner, int position, int count)
	{
		this.owner = owner;
		this.position = position;
		this.count = count;
	}
}
