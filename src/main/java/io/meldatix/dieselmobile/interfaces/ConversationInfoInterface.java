/*
 * Conversation info screen contract built on BaseInterface: toasts, the notification-ignore state,
 * member ban and unban by list position, leaving, and adding a UserModel member.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.UserModel;

public interface ConversationInfoInterface extends BaseInterface {

    void showToast(String text);

    void ignoreNotificationsChanged(boolean isIgnored);

    void memberBanned(int position);

    void memberUnbanned(int position);

    void leavedConversation();

    void memberAdded(UserModel model);
}
