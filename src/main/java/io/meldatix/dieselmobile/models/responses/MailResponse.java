/*
 * List of MailModel items plus the inherited success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.MailModel;

import java.util.List;

public class MailResponse extends BaseErrorResponse
{
    public List<MailModel> messages;
}
