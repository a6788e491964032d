/*
 * Notification settings screen: toggles progress and the settings layout, shows errors and toasts,
 * closes itself, and receives a NotificationSettingsModel to display.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.NotificationSettingsModel;

public interface NotificationsInterface {


    void setProgressVisible(boolean visible);

    void setLayoutVisible(boolean visible);

    void showErrorMessage(String message);

    void hideErrorMessage();

    void showToast(String message);

    void closeActivity();

    void updateNotificationSettings(NotificationSettingsModel settingsModel);
}
