/*
 * Holds a caller's integer list by reference, without copying, in ups.
 */
package io.meldatix.dieselmobile.models.requests;

import java.util.List;

public class ThemeIDsRequest
{
	public List<Integer> ups;

	public ThemeIDsRequest(List<Integer> ups)
	{
		this.ups = ups;
	}
}
