/*
 * Starts a QuickBlox login for the stored user in the background. onHandleIntent opens the "user"
 * preferences, clears the fetch-contacts-from-DB flag on the JUser instance and saves it. It then
 * calls quickbloxLogin with the user_id plus "@gmail.com" and the mode "login".
 */
package com.talnovik.introze.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.quickblox.QuickBloxRequestMethod;

import java.util.ArrayList;

public class QuicBloxSyncService extends IntentService {

    private SharedPreferences spUser;
    private String TAG = "dManualContactSyncService";
    private ArrayList<String> userEmails = new ArrayList();
    private String userPhone;
    private int firstSyncCount;
    private SharedPreferences spIntroze;
    private JUser jUser;
    private SharedPreferences.Editor editorUser;

    public QuicBloxSyncService() {
        super(QuicBloxSyncService.class.getName());

    }

    protected void onHandleIntent(Intent intent) {
        spIntroze = getSharedPreferences("user", MODE_PRIVATE);
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        editorUser = spUser.edit();
        jUser = JUser.getInstance(getApplicationContext());
        // The flag is saved before the login starts, so it stays false whatever the login outcome
        // is.
        jUser.setFetchContactFromDB(false);
        jUser.save(QuicBloxSyncService.this);
        quickBloxService();

    }

    private void quickBloxService() {
        QuickBloxRequestMethod quickBloxLogin=new QuickBloxRequestMethod();
        quickBloxLogin.quickbloxLogin(spUser.getString("user_id","")+"@gmail.com",getApplicationContext(),null,"login","", null);
    }
}
