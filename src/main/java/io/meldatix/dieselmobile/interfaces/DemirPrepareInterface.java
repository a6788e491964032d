/*
 * Payment preparation view: opens the payment view either from a DemirSettingsModel or from a URL,
 * and shows alerts, including a repeat prompt with a message and an attempt number.
 */
package io.meldatix.dieselmobile.interfaces;

import android.support.annotation.StringRes;

import io.meldatix.dieselmobile.models.DemirSettingsModel;

public interface DemirPrepareInterface extends BaseInterface {

    void showPayView(DemirSettingsModel settings);

    void showPayView(String url);

    void showMobilnikAlert();

    void showGetPaymentUrlRepeatAlert(@StringRes int messageId, int attempt);

}
