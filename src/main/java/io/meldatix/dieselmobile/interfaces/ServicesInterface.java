/*
 * Services list screen with its own swipe-to-refresh, list, progress and error methods, taking
 * String error messages.
 */
package io.meldatix.dieselmobile.interfaces;

public interface ServicesInterface {

    void setSwipeToRefreshEnabled(boolean enabled);

    void setSwipeToRefreshRefreshing(boolean refreshing);

    void setRecyclerViewVisible(boolean visible);

    void setProgressBarVisible(boolean visible);

    void showErrorMessage(String message);

    void hideErrorMessage();
}
