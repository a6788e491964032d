/*
 * Forum picker view: progress, error show and hide, and a callback carrying the forum id as a
 * string.
 */
package io.meldatix.dieselmobile.interfaces;

public interface SelectForumInterface {

    void setProgressBarVisible(boolean visible);

    void showErrorMessage(CharSequence message);

    void canRefresh(String forumId);

    void hideErrorMessage();
}
