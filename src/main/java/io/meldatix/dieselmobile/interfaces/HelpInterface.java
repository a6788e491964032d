/*
 * Help list screen that declares its own swipe-to-refresh, list, progress and error methods
 * instead of extending BaseListInterface, with a String error message, and receives HelpModel
 * items on success.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.HelpModel;

import java.util.List;

public interface HelpInterface {

    void setSwipeToRefreshEnabled(boolean enabled);

    void setSwipeToRefreshRefreshing(boolean refreshing);

    void setRecyclerViewVisible(boolean visible);

    void setProgressBarVisible(boolean visible);

    void showErrorMessage(String message);

    void hideErrorMessage();

    void onHelpSuccess(List<HelpModel> items);

}
