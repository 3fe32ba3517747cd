/*
 * Posts a notification that opens a given activity when tapped, creating its channel first on
 * Android 8 and later.
 */
package com.quickblox.sample.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {
    private static final String CHANNEL_ID = "chat_messages";
    private static final String CHANNEL_NAME = "Chat messages";

    /** Shows a notification that opens activityClass when tapped. */
    public static void showNotification(Context context, Class<? extends Activity> activityClass,
                                        String title, String message, int icon, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating one that already exists keeps the
        // existing channel, so doing this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, activityClass);
        // NEW_TASK is needed to start an activity from a non-Activity context; CLEAR_TOP brings an
        // existing instance forward and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0, intents for the same activity class match and share one
        // PendingIntent; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Reusing a notificationId replaces the earlier notification instead of adding another.
        notificationManager.notify(notificationId, builder.build());
    }
}
