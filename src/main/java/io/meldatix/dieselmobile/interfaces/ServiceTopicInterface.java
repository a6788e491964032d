/*
 * Service topic screen: sets the ServiceTopicModel, controls activate button text, visibility,
 * layout and progress, refreshes the adapter, shows action-coded dialogs and toasts, and closes
 * with an action code.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.ServiceTopicModel;

public interface ServiceTopicInterface extends BaseListInterface {

    void setTopic(ServiceTopicModel serviceTopicModel);

    void setActivateButtonText(String text);

    void setActivateButtonVisible(boolean visible);

    void setActivateLayoutVisible(boolean visible);

    void setActivateProgressVisible(boolean visible);

    void updateAdapter();

    void showDialog(String dialog, int action);

    void showToast(String text);

    void closeActivity(int action);
}
