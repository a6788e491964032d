/*
 * Adds the uploaded avatar's URL to the inherited success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

public class AvatarUploadResponse extends BaseErrorResponse
{
	public String avatar_url;
}
