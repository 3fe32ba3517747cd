/*
 * Handles incoming cloud messages that a wakeful broadcast receiver hands to this IntentService,
 * which runs them on its worker thread. onHandleIntent checks the GCM message type and passes
 * non-empty extras to sendNotification only for ordinary messages, then releases the wake lock.
 * sendNotification parses the payload and takes one of two routes. If the app is reported in the
 * foreground it broadcasts the message to the open screen; otherwise it posts a system
 * notification that opens HomeActivity. Notification ids come from a static counter that lasts
 * across intents for the life of the process.
 */
package com.talnovik.introze.gcmreceiver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talnovik.introze.R;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GcmIntentService";
    /**
     * Trace of the ids: the first notification uses 1, and each later one takes the next number up
     * to 101. After posting with 101, the wrap check resets the counter to 1 and the increment
     * makes the next id 2. Ids then cycle 2 through 101, so a new notification replaces an old one
     * only after 100 more have been posted.
     */
    public static int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "============$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Message types other than the three checked below fall through with no action, but the
        // wake lock is still released.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted-message notices are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Notification ... ");
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Reads "from", "title", "message" and a JSON string under "custom". A missing "from" or
     * "title" makes getString return null, which replaces the empty defaults; a missing message
     * stays "" and a missing "custom" reads as an empty object.
     */
    private void sendNotification(Bundle extras) {
        Log.i(TAG, " Notification Bundle " + extras);
        NotificationCompat.Builder builder = null;
        String msg = "";
        String from = "";
        String title = "";
        String fromNotification = null;
        int relId = 0;
        if (extras != null) {

            from = extras.getString("from");
            title = extras.getString("title");
            msg = extras.getString("message", msg);
            try {
                // The custom payload is a JSON string. If it has both keys, thank_you_id takes
                // precedence over rel_id. relId stays 0 when neither key is present, and getInt
                // throws JSONException when the value is not numeric.
                JSONObject json = new JSONObject(extras.getString("custom", "{}"));

                if (json.has("thank_you_id")) {
                    relId = json.getInt("thank_you_id");
                } else if (json.has("rel_id")) {
                    relId = json.getInt("rel_id");
                }
                // getString throws when category is absent, so fromNotification stays null. A
                // relId already read is kept, because the catch only logs.
                fromNotification = json.getString("category");
            } catch (JSONException e) {
                Log.d(TAG, "JsonException " + e.getMessage());
            }


        }

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (JUtils.getAppStatus(GcmIntentService.this)) {
            // App is in the foreground: let the open screen show the message
            Intent pushNotificationDialog = new Intent("push_messages_dialog");
            pushNotificationDialog.putExtra("message", msg);
            pushNotificationDialog.putExtra("from_notification", fromNotification);
            pushNotificationDialog.putExtra("rel_id", relId);
            // Any receiver registered for the push_messages_dialog action gets the message. This
            // branch posts no notification, so the id counter does not move.
            sendBroadcast(pushNotificationDialog);

        } else {
            Intent showIntent = new Intent(this, HomeActivity.class);
            Log.d(TAG, "My new category" + fromNotification);
            showIntent.putExtra("from_notification", fromNotification);
            showIntent.putExtra("rel_id", relId);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP finishes
            // the activities above an existing HomeActivity so it receives the intent.
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent. Its extras are overwritten by the latest message, so tapping an older
            // notification delivers the newest category and rel_id.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // The message is rendered as HTML in both the expanded and collapsed text. The
                // vibration pattern alternates 1000 ms of waiting and vibrating, and the light
                // blinks red for 3000 ms on and 3000 ms off.
                builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Introze")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(Html.fromHtml(msg)))
                        .setContentText(Html.fromHtml(msg))
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLights(Color.RED, 3000, 3000)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
            // Wrap check runs after notify and before the increment, which gives the 2 to 101
            // cycle traced on the field.
            if (NOTIFICATION_ID > 100) {
                NOTIFICATION_ID = 1;
            }
            NOTIFICATION_ID++;
        }
    }
}
