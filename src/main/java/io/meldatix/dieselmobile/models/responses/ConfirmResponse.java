/*
 * Confirmation result with user ID, name, token, temp token and password; Gson fills
 * smsLimitReached from the JSON key sms_limit_reached.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

public class ConfirmResponse extends BaseErrorResponse
{
	public int user_id;
	public String user_name;
	public String token;
	public String temp_token;
	public String password;
	@SerializedName("sms_limit_reached")
	public boolean smsLimitReached;
}
