/*
 * Service list screen on the list base: toggles an add option and an up button with its layout and
 * progress, shows toasts, and opens a ServiceTopicModel or a buy screen.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.ServiceTopicModel;

public interface ServiceInterface extends BaseListInterface {

    void setAddOptionVisible(boolean visible);

    void setUpButtonVisible(boolean visible);

    void setUpButtonLayoutVisible(boolean visible);

    void setUpProgressVisible(boolean visible);

    void showToast(String text);

    void showServiceTopic(ServiceTopicModel serviceTopicModel);

    void showBuyUps();
}
