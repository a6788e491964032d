/*
 * Forum screen contract on the pagination base: the title, visibility of refresh, new topic,
 * subscription and favorites options, and toasts.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.views.ForumFragment;

public interface ForumInterface extends BasePaginationInterface {

    void setTitle(String text);

    void setRefreshVisible(boolean visible);

    void setStartNewThemeVisible(boolean visible);

    void showToast(String text);

    void setSubscribeOptionVisible(boolean visible);

    void setUnsubscribeOptionVisible(boolean visible);

    void setAddToFavoritesVisible(boolean visible);

    void setDeleteFromFavoritesVisible(boolean visible);

    /**
     * Nested contract for handling a menu click by its id together with a ForumFragment filter
     * type.
     */
    interface PresentView {

        void clickMenu(int id, ForumFragment.TypeFilterMenu filterType);
    }
}
