/*
 * Topic ID and page number where a requested post is found.
 */
package io.meldatix.dieselmobile.models.responses;

public class FindPostPageResponse extends BaseErrorResponse
{
	public int topic_id;
	public int page;
}
