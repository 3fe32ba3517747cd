// Stand-in for the QuickBlox SDK class QBFcmPushListenerService.
package com.quickblox.messages.services.fcm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class QBFcmPushListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        sendPushMessage(data, remoteMessage.getFrom(), data.get("message"));
    }

    /** Tells the app's open screens about the push with a local "new-push-event" broadcast. */
    protected void sendPushMessage(Map<String, String> data, String from, String message) {
        Intent intent = new Intent("new-push-event");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
