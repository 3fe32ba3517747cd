package com.talnovik.introze.mysyncadapter;

import android.content.Context;
import android.content.Intent;

import com.quickblox.sample.App;
import com.talnovik.introze.services.ManualSyncService;

/**
 * Re-syncs the contacts in the background. ManualSyncService refills the local tables and
 * broadcasts load_contacts_from_db, on which the contact lists reload.
 */
public class SyncUtils {

    /**
     * Starts the service through the App instance, so callers need no Context of their own.
     */
    public static void TriggerRefresh() {
        Context context = App.getInstance();
        context.startService(new Intent(context, ManualSyncService.class));
    }
}
