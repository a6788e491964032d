/*
 * One mail conversation: title, members, messages, an owner flag, a max_mass_pm limit and whether
 * notifications are ignored.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.MailMessageModel;
import io.meldatix.dieselmobile.models.MemberModel;

import java.util.List;

public class MailMessagesResponse extends BaseErrorResponse
{
    public boolean owner;
    public List<MemberModel> members;
    public List<MailMessageModel> messages;
    public String title;
    public int max_mass_pm;
    public boolean ignore_notifications;
}
