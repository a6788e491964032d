/*
 * Receives push messages, turns their data payload into a NotificationModel and either hands it to
 * the running app by local broadcast or posts a system notification. The model is built from a
 * JSON "custom_data" entry when there is one, else from the data map when it has a "type" key;
 * messages with neither are only logged. Title and body from the notification part, when present,
 * overwrite the model's. A Mail-type message raises the unread count in DataStorage before
 * delivery. sendNotification runs only when no local receiver took the broadcast.
 */
package io.meldatix.dieselmobile.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.NotificationModel;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.DataStorage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action set on the in-app broadcast; a LocalBroadcastManager receiver must filter on it to
     * get push events while the app is running.
     */
    public static final String BroadcastAction = "FirebaseBroadcastAction";
    public static final String TAG = "FirebaseMessaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The notification fields are only logged here; they reach the model further down only
        // when a data payload is also present.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Tag: " + remoteMessage.getNotification().getTag());
            Log.d(TAG, "Message Notification Sound: " + remoteMessage.getNotification().getSound());
            Log.d(TAG, "Message Notification Icon: " + remoteMessage.getNotification().getIcon());
            Log.d(TAG, "Message Notification Icon: " + remoteMessage.getNotification().getClickAction());
        }

        // Only a data payload leads to further handling; a notification-only message ends after
        // logging.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "onMessageReceived: " + remoteMessage.getData());
            for (String key : remoteMessage.getData().keySet()) {
                Log.d(TAG, "key: " + key + " data: " + remoteMessage.getData().get(key));
            }
            NotificationModel model;
            // custom_data wins over type when both keys are present.
            if (remoteMessage.getData().get("custom_data") != null) {
                model = new Gson().fromJson(remoteMessage.getData().get("custom_data"),
                        NotificationModel.class);
            } else if (remoteMessage.getData().get("type") != null) {
                model = new NotificationModel(remoteMessage.getData());
            } else return;
            // Gson returns null for an empty JSON string, which this check skips.
            if (model != null) {
                if (remoteMessage.getNotification() != null) {
                    Log.d(TAG, "onMessageReceived " + remoteMessage.getNotification());
                    model.notificationTitle = remoteMessage.getNotification().getTitle();
                    model.notificationBody = remoteMessage.getNotification().getBody();
                }
                if (model.getType() == NotificationModel.Type.Mail) {
                    // The unread count rises for Mail pushes whether or not an in-app receiver
                    // takes the broadcast.
                    DataStorage.setUnreadMessages(DataStorage.shared.unreadMessages + 1);
                }
                // sendBroadcast returns false when no registered receiver matched, so the system
                // notification is the fallback when no screen is listening.
                if (!LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(model.getIntent().setAction(BroadcastAction))) {
                    sendNotification(model);
                }
            }
        }

    }


    private void sendNotification(final NotificationModel model) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The type's id serves as both the PendingIntent request code and the notification id, so
        // a newer push of the same type replaces the earlier notification and, through
        // FLAG_UPDATE_CURRENT, its intent; FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, model.getType().id, model.createIntent(this),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Timings in milliseconds: no delay, vibrate 100, pause 200, vibrate 300.
        long[] pattern = {0, 100, 200, 300};

        // Notification channels exist only from Android O; creating a channel that already exists
        // is allowed and leaves the user's settings for it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel mChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_DEFAULT,
                    getString(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(getString(R.string.notif_channel_name));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setVibrationPattern(pattern);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        // On versions before O the builder's own vibration and sound apply; from O the channel's
        // settings govern them.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVibrate(pattern)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(model.notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(model.notificationBody))
                .setContentText(model.notificationBody)
                .setTicker(model.notificationTitle + ": " + model.notificationBody);

        // With no NotificationManager the notification is dropped.
        if (notificationManager != null)
            notificationManager.notify(model.getType().id, builder.build());


    }

    /**
     * Cancels every notification this app has posted, not only those from this service.
     */
    public static void hideAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        notificationManager.cancelAll();
    }
}
