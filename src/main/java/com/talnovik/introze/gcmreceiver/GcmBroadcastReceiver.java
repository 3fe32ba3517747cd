/*
 * Wakeful hand-off: onReceive copies the intent, points it at GcmIntentService, and takes a
 * partial wake lock capped at 60 seconds, stored in a static map under a new id sent as an extra.
 * completeWakefulIntent removes that id's entry and releases the lock if still held.
 */
package com.talnovik.introze.gcmreceiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;

/**
 * Hands a GCM message on to GcmIntentService and keeps the device awake until the service calls
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.talnovik.introze.gcmreceiver.wake_lock_id";
    private static final HashMap<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "introze:gcm");
        synchronized (wakeLocks) {
            // Id, lock and map entry are set under the monitor completeWakefulIntent uses, before
            // the service starts.
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            wakeLock.acquire(60 * 1000);
            wakeLocks.put(id, wakeLock);
        }
        context.startService(service);
    }

    public static void completeWakefulIntent(Intent intent) {
        synchronized (wakeLocks) {
            // An intent without the extra reads as 0, an id never issued since nextId starts at 1,
            // so nothing is released.
            PowerManager.WakeLock wakeLock = wakeLocks.remove(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0));
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
