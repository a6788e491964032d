/*
 * Carries one update time as an unparsed string, set through the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class UpdateTimeRequest
{
	public String update_time;

	public UpdateTimeRequest(String update_time)
	{
		this.update_time = update_time;
	}
}
