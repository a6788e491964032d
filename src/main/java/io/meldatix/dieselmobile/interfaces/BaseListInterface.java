/*
 * Adds swipe-to-refresh state and RecyclerView visibility to BaseInterface, for the list screens
 * built on it.
 */
package io.meldatix.dieselmobile.interfaces;

public interface BaseListInterface extends BaseInterface {

    void setSwipeToRefreshEnabled(boolean enabled);

    void setSwipeToRefreshRefreshing(boolean refreshing);

    void setRecyclerViewVisible(boolean visible);

}
