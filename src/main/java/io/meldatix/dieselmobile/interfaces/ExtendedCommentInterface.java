/*
 * Comment editor callbacks: a toast from a string resource, closing with a result code and comment
 * id, errors, and a notice that a report was sent.
 */
package io.meldatix.dieselmobile.interfaces;

import android.support.annotation.StringRes;

public interface ExtendedCommentInterface {

    void showToast(@StringRes int text);

    void closeActivity(int resultCode, int commentId);

    void commentError(String message);

    void reportSent();
}
