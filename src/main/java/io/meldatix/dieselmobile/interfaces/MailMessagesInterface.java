/*
 * Mail conversation screen: list refresh, visibility, progress and error methods, a title,
 * MailMessageModel items on success, and a comment box whose input, send button, progress,
 * extended editor access and layout are each switched separately, plus toasts, a sent notice and
 * closing the activity.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.MailMessageModel;

import java.util.List;

public interface MailMessagesInterface {

    void setSwipeToRefreshEnabled(boolean enabled);

    void setSwipeToRefreshRefreshing(boolean refreshing);

    void setRecyclerViewVisible(boolean visible);

    void setProgressBarVisible(boolean visible);

    void showErrorMessage(String message);

    void hideErrorMessage();

    void setTitle(String title);

    void onMailMessagesSuccess(List<MailMessageModel> items);

    void setCommentEnabled(boolean enabled);

    void setSendCommentVisible(boolean visible);

    void clearComment();

    void setCommentProgressVisible(boolean visible);

    void setExtendCommentClickable(boolean clickable);

    void setCommentLayoutVisible(boolean visible);

    void showToast(String message);

    void commentSent();

    void closeActivity();
}
