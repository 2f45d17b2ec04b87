// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging),
// written from the app's callers. A push arrives as the Intent that starts the service: its extras
// become the message's data, handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
            // This runs on the main thread, unlike Firebase, which delivers messages on a
            // background thread.
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
