/*
 * Listener told when the soft keyboard is shown or hidden.
 */
package io.meldatix.dieselmobile.interfaces;

public interface KeyboardInterface {

    void onKeyboardShow();

    void onKeyboardHide();
}
