/*
 * Loads the user's notification settings into the view and saves edited ones, hiding the settings
 * layout behind a progress indicator while each request runs. Error text comes from
 * ErrorUtils.getMessage instead of checkResponse, so this screen has no token callback.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;

import io.meldatix.dieselmobile.interfaces.NotificationsInterface;
import io.meldatix.dieselmobile.models.NotificationSettingsModel;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.models.responses.NotificationSettingsResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsPresenter {
    private Context context;
    private NotificationsInterface notificationsInterface;

    public NotificationsPresenter(Context context, NotificationsInterface notificationsInterface) {
        this.context = context;
        this.notificationsInterface = notificationsInterface;
    }

    /**
     * A failed load leaves the layout hidden and only shows the error, so nothing can be edited on
     * this load.
     */
    public void getNotificationSettings() {
        notificationsInterface.setProgressVisible(true);
        notificationsInterface.setLayoutVisible(false);
        ApiClient.instance.getNotificationSettings(new Callback<NotificationSettingsResponse>() {
            @Override
            public void onResponse(Call<NotificationSettingsResponse> call, Response<NotificationSettingsResponse> response) {
                notificationsInterface.setProgressVisible(false);
                if (response.isSuccessful() && response.body().success) {
                    notificationsInterface.setLayoutVisible(true);
                    notificationsInterface.updateNotificationSettings(response.body().settings);
                } else {
                    notificationsInterface.showErrorMessage(ErrorUtils.getMessage(context, response));
                }
            }

            @Override
            public void onFailure(Call<NotificationSettingsResponse> call, Throwable t) {
                notificationsInterface.setProgressVisible(false);
                notificationsInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * request is captured by the callback and, on success, handed back to the view as the new
     * settings, since the reply carries none. The activity is then closed.
     */
    public void updateNotificationSettings(final NotificationSettingsModel request) {
        notificationsInterface.setProgressVisible(true);
        notificationsInterface.setLayoutVisible(false);
        ApiClient.instance.updateNotificationSettings(request, new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, Response<BaseErrorResponse> response) {
                notificationsInterface.setProgressVisible(false);
                notificationsInterface.setLayoutVisible(true);
                // A toast appears for every reply, success or not, with text ErrorUtils derives
                // from the response.
                notificationsInterface.showToast(ErrorUtils.getMessage(context, response));
                if (response.isSuccessful() && response.body().success) {
                    notificationsInterface.updateNotificationSettings(request);
                    notificationsInterface.closeActivity();
                }
            }

            // On failure the layout is shown again with the edits still in it, ready for another
            // try.
            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) {
                notificationsInterface.setProgressVisible(false);
                notificationsInterface.setLayoutVisible(true);
                notificationsInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }
}
