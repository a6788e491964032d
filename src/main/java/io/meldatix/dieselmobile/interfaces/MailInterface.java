/*
 * Mail list screen with its own swipe-to-refresh, list, progress and error methods, plus a request
 * to update a badge.
 */
package io.meldatix.dieselmobile.interfaces;

public interface MailInterface {

    void setSwipeToRefreshEnabled(boolean enabled);

    void setSwipeToRefreshRefreshing(boolean refreshing);

    void setRecyclerViewVisible(boolean visible);

    void setProgressBarVisible(boolean visible);

    void showErrorMessage(String message);

    void hideErrorMessage();

    void updateBadge();
}
