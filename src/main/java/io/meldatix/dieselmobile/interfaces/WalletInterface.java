/*
 * Wallet list screen that adds toast messages to the list base.
 */
package io.meldatix.dieselmobile.interfaces;

public interface WalletInterface extends BaseListInterface {

    void showToast(String text);

}
