/*
 * Uploaded file's stored name and attachment ID, with success and message.
 */
package io.meldatix.dieselmobile.models.responses;

public class UploadFileResponse extends BaseErrorResponse
{
	public String filename;
	public int attach_id;
}
