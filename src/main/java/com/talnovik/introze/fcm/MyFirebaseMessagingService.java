/*
 * Handles Firebase Cloud Messaging pushes: it wakes the device briefly and turns a data payload
 * (type, title, message, rel_id) into a system notification. When the stored profile status equals
 * Constant.STATUS_OTP_VERIFIED, tapping the notification opens HomeActivity; otherwise it opens
 * SplashActivity. In both cases the push type and id travel as intent extras. A number taken from
 * the current time serves as each notification's PendingIntent request code and notification id,
 * and on Android O and later as the id of a new channel. onMessageReceived must set jUser before
 * notifyMe reads it.
 */
package com.talnovik.introze.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talnovik.introze.R;
import com.talnovik.introze.SplashActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JUser;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private String TAG = "d" + MyFirebaseMessagingService.class.getSimpleName();
    private NotificationManager mNotificationManager;
    public static int NOTIFICATION_ID = 1;
    /**
     * Recomputed for every notification and shared by the PendingIntent, the builder's channel id,
     * the O+ channel and the notify call.
     */
    int randomNumber;
    private JUser jUser;

    public MyFirebaseMessagingService() {
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // notifyMe reads the profile status from jUser, so this assignment must come before the
        // notifyMe call below.
        jUser = JUser.getInstance(MyFirebaseMessagingService.this);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;

        if (powerManager != null)
            wakeLock = powerManager.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK), "Introze::MyWakelockTag");

        // The 5000 ms timeout makes the lock release itself after five seconds.
        if (wakeLock != null)
            wakeLock.acquire(5000);

        // Only messages with a data payload produce a notification. Missing keys come through as
        // null and are passed on unchanged.
        if (remoteMessage.getData().size() > 0) {
            String type = remoteMessage.getData().get("type");
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String realId = remoteMessage.getData().get("rel_id");

            Log.d(TAG, " remoteMessage.getData() " + remoteMessage.getData());
            Log.d(TAG, " remoteMessage.getData() " + type);
            notifyMe(title, message, type, realId);


        }
    }

    @Override
    public void onNewToken(String s) {
    }

    private void notifyMe(String title, String message, String type, String realId) {

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        int profileStatus = jUser.getProfileStatus();

        // Both branches below replace this empty intent.
        Intent intent = new Intent();
        // status 4 means the profile is complete
        if (Constant.STATUS_OTP_VERIFIED == profileStatus) {
            intent = new Intent(MyFirebaseMessagingService.this, HomeActivity.class);

        } else {
            intent = new Intent(MyFirebaseMessagingService.this, SplashActivity.class);

        }

        intent.putExtra("is_from_push", true);
        intent.putExtra("type", type);
        intent.putExtra("realId", realId);

        // A service has no activity task, so NEW_TASK is needed to start an activity from here;
        // CLEAR_TOP reuses an existing instance of the target by finishing the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The cast keeps only the low 32 bits of the millisecond clock, so the value can be
        // negative, and two pushes in the same millisecond get the same number.
        randomNumber = (int) System.currentTimeMillis();


        // A distinct request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier notification.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                randomNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mNotificationBuilder = null;

        // If building throws, the exception is swallowed, the builder stays null and the null
        // checks below skip posting entirely.
        try {

            mNotificationBuilder = new NotificationCompat.Builder
                    (this, randomNumber + "")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true);


        } catch (Exception ex) {
        }

        if (mNotificationBuilder != null)
            mNotificationBuilder.setContentIntent(contentIntent);


        // On O and later, lights, vibration and sound come from the channel. Each push creates a
        // new channel whose id is the current randomNumber, all with the same display name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    randomNumber + "", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Durations in milliseconds that alternate between off and on, starting with a 100 ms
            // delay.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            mNotificationManager.createNotificationChannel(notificationChannel);

        } else if (mNotificationBuilder != null) {
            mNotificationBuilder.setLights(Color.RED, 3000, 3000);
            mNotificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setAutoCancel(true);
            mNotificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (mNotificationBuilder != null) {
            // A fresh id for every push means each notification is shown separately instead of
            // replacing the previous one.
            mNotificationManager.notify(randomNumber, mNotificationBuilder.build());
        }

    }


}
