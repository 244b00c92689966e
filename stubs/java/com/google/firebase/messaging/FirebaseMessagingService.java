/*
 * Stand-in for firebase-messaging's FirebaseMessagingService: a Service to which a caller hands
 * the messages that Firebase Cloud Messaging would deliver.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
