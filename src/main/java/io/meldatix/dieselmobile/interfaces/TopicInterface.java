/*
 * Topic screen on the pagination base: title and author, a comment box with input, send, progress,
 * extended editor and blocked states, subscription options, toasts, and opening post create or
 * edit views.
 */
package io.meldatix.dieselmobile.interfaces;

import android.content.Intent;

import io.meldatix.dieselmobile.models.PostModel;

public interface TopicInterface extends BasePaginationInterface {

    void setTitle(String text);

    void setAuthorName(String text);

    void setCommentEnabled(boolean enabled);

    void setSendCommentVisible(boolean visible);

    void clearComment();

    void setCommentProgressVisible(boolean visible);

    void setExtendCommentClickable(boolean clickable);

    void setCommentLayoutVisible(boolean visible);

    /**
     * quickText carries text to start the new post with.
     */
    void showCreatePost(String quickText);

    /**
     * Ends the activity, passing a result code and a data Intent back to the caller.
     */
    void stopActivityWithResult(int result, Intent data);

    void showToast(String message);

    void showEditPost(int topicId, int threadmode, PostModel post);

    void setCommentBlockedLayoutVisible(boolean visible);

    void setSubscribeOptionVisible(boolean visible);

    void setUnsubscribeOptionVisible(boolean visible);
}
