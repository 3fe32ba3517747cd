/*
 * Receives Firebase pushes through the QuickBlox listener base class. A new FCM token
 * re-subscribes the device to QuickBlox pushes. sendPushMessage, a hook of the base class, first
 * runs the inherited handling and then logs the push. It posts a notification only while
 * ActivityLifecycle reports the app in the background; tapping it opens SplashActivity. The
 * notification id comes from the push's "otherID" value.
 */
package com.quickblox.sample.fcm;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.talnovik.introze.R;
import com.talnovik.introze.SplashActivity;
import com.quickblox.messages.services.SubscribeService;
import com.quickblox.messages.services.fcm.QBFcmPushListenerService;
import com.quickblox.sample.App;
import com.quickblox.sample.utils.ActivityLifecycle;
import com.quickblox.sample.utils.NotificationUtils;

import java.util.Map;

public class PushListenerService extends QBFcmPushListenerService {
    private final static String TAG = "d" + PushListenerService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(String s) {
        SubscribeService.subscribeToPushes(this, true);
    }

    /** A sender id that is missing or not a number posts under NOTIFICATION_ID. */
    protected void showNotification(String message, String senderId) {
        int notificationId = NOTIFICATION_ID;
        try {
            // Example: "otherID" = "42" gives id 42. A missing key becomes the text "null" through
            // String.valueOf, fails to parse, and falls back to 1.
            notificationId = Integer.parseInt(senderId);
        } catch (NumberFormatException e) {
            // keeps NOTIFICATION_ID
        }
        NotificationUtils.showNotification(App.getInstance(), SplashActivity.class,
                App.getInstance().getString(R.string.notification_title), message, R.mipmap.ic_launcher,
                notificationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, " onMessageReceived " + remoteMessage.getData());
    }

    @Override
    protected void sendPushMessage(Map data, String from, String message) {
        super.sendPushMessage(data, from, message);
        Log.v(TAG, "From: " + from);
        Log.v(TAG, "Message: " + message);
        Log.v(TAG, "Message:Data " + data.values().toString());
        // In the foreground nothing is posted here; the push is only logged.
        if (ActivityLifecycle.getInstance().isBackground()) {
            // Without a numeric "otherID" the notification takes NOTIFICATION_ID.
            showNotification(message, String.valueOf(data.get("otherID")));
        }
    }
}
