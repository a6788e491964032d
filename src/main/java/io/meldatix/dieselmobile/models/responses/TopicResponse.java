/*
 * One topic: title, author name, starter ID, posts, and whether commenting is allowed.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.PostModel;

import java.util.List;

public class TopicResponse extends BaseErrorResponse
{
	public String author_name;
	public int starter_id;
	public List<PostModel> posts;
	public boolean can_comment;
	public String title;
}
