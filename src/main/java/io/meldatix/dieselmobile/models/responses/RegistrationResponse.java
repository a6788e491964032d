/*
 * Registration result whose only extra field is a temporary token.
 */
package io.meldatix.dieselmobile.models.responses;

public class RegistrationResponse extends BaseErrorResponse
{
	public String temp_token;
}
