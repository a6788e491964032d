/*
 * Custom field form for posts and topics: shows TopicField entries, toggles progress and the next
 * action, shows errors and action-coded dialogs, and reports add or update success for a post or a
 * topic.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.TopicField;

import java.util.List;

public interface CustomFieldsInterface {

    void setProgressVisible(boolean visible);

    void showError(String message);

    void setNextEnabled(boolean enabled);

    void showFields(List<TopicField> fields);

    void postAddSuccess(int id);

    void topicCreateSuccess(int forumId, String prefixId, boolean isEditing);

    void postUpdateSuccess();

    void topicUpdateSuccess(String prefixId);

    void showDialog(String message, int action);
}
