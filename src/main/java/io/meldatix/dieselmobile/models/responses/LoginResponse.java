/*
 * Login result: user ID, user name and token, alongside success and message.
 */
package io.meldatix.dieselmobile.models.responses;

public class LoginResponse extends BaseErrorResponse
{
	public int user_id;
	public String user_name;
	public String token;
}
