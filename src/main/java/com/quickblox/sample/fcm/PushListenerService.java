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
        // A refreshed FCM token re-registers the device for pushes.
        SubscribeService.subscribeToPushes(this, true);
    }

    protected void showNotification(String message, String senderId) {
        NotificationUtils.showNotification(App.getInstance(), SplashActivity.class,
                App.getInstance().getString(R.string.notification_title), message, R.mipmap.ic_launcher,
                Integer.parseInt(senderId));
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
        // A notification is shown only while the app is in the background; in the foreground the
        // message is just logged.
        if (ActivityLifecycle.getInstance().isBackground()) {
            // Throws if the payload has no "otherID" key or it is not an integer, since
            // showNotification parses it.
            showNotification(message, data.get("otherID").toString());
        }
    }
}
