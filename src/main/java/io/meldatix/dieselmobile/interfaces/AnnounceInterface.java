/*
 * Display contract for an announcement screen: callers push the title, author name, post date,
 * avatar URL and a list of PostContentItem content, and switch progress and error display.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.PostContentItem;

import java.util.List;

public interface AnnounceInterface {

    void setTitle(String text);

    void setAuthorName(String text);

    void setPostDate(String text);

    void setAuthorAvatar(String url);

    void showAnnounce(List<PostContentItem> items);

    void setProgressVisible(boolean visible);

    void showErrorMessage(String message);

    void hideErrorMessage();
}
