/*
 * Result of posting a comment: its ID, post position and premoderation flag.
 */
package io.meldatix.dieselmobile.models.responses;

public class CommentResponse extends BaseErrorResponse
{
	public int postPosition;
	public int comment_id;
	public boolean premoderation;
}
