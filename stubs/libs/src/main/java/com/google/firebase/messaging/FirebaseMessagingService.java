// Stand-in for Firebase Cloud Messaging's service base: the push service cannot be had here. A host hands a
// message in by calling onMessageReceived(new RemoteMessage(data)) on the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
