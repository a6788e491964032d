/*
 * Progress bar and error message controls shared by the screen interfaces that extend it.
 */
package io.meldatix.dieselmobile.interfaces;

public interface BaseInterface {

    void setProgressBarVisible(boolean visible);

    void showErrorMessage(CharSequence message);

    void hideErrorMessage();

}
