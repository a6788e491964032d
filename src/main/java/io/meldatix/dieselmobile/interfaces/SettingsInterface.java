/*
 * Settings list screen: swipe-to-refresh state, a progress toggle, SettingsAdapterItem entries to
 * display, list visibility, and error show and hide.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.adapters.items.SettingsAdapterItem;

import java.util.List;

public interface SettingsInterface {

    void setSwipeToRefreshEnabled(boolean enabled);

    void setSwipeToRefreshRefreshing(boolean refreshing);

    void toggleProgressBar(boolean visible);

    void showSettings(List<SettingsAdapterItem> settingsItems);

    void setRecyclerViewVisible(boolean visible);

    void showErrorMessage(String message);

    void hideErrorMessage();
}
