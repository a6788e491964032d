/*
 * Users matching a search, as UserModel items, with status fields.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.UserModel;

import java.util.List;

public class SearchUserResponse extends BaseErrorResponse
{
	public List<UserModel> users;
}
