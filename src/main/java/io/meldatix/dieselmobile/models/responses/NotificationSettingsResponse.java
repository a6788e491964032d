/*
 * Returns one NotificationSettingsModel under settings, next to the success flag and message.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.NotificationSettingsModel;

public class NotificationSettingsResponse extends BaseErrorResponse
{
    public NotificationSettingsModel settings;
}
