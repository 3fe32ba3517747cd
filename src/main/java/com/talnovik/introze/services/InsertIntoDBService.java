package com.talnovik.introze.services;

import android.app.IntentService;
import android.content.Intent;

/**
 * Copies the phone contacts into the local tables through ManualContactSyncService when they are
 * not there yet ("is_contact_sync_db" false), so rows already marked by a sync are kept.
 */
public class InsertIntoDBService extends IntentService {

    public InsertIntoDBService() {
        super(InsertIntoDBService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag defaults to false, so on a fresh install the copy runs. Once the flag is set,
        // this service does nothing.
        if (!getSharedPreferences("user", MODE_PRIVATE).getBoolean("is_contact_sync_db", false)) {
            // Only starts the copy. onHandleIntent returns without waiting for it.
            startService(new Intent(this, ManualContactSyncService.class));
        }
    }
}
