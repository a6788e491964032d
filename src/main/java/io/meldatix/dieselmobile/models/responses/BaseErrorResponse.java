/*
 * Success flag and message string shared by most response classes in this package.
 */
package io.meldatix.dieselmobile.models.responses;

public class BaseErrorResponse
{
	public boolean success;
	public String message;
}
