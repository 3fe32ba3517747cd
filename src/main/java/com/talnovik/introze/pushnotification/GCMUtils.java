package com.talnovik.introze.pushnotification;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Fetches this installation's push token in the background as soon as it is created, then hands
 * it to getGCMId on the main thread. Callers subclass it to receive the token.
 */
public abstract class GCMUtils {

    protected Context context;

    /**
     * The fetch starts here. getGCMId is posted to the main thread, so for a main-thread caller it
     * runs after the subclass constructor finishes.
     */
    public GCMUtils(Context context) {
        this.context = context;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return FirebaseInstanceId.getInstance().getToken();
            }

            @Override
            protected void onPostExecute(String token) {
                // The token may be null if none has been issued yet, so getGCMId must accept null.
                getGCMId(token);
            }
        }.execute();
    }

    public abstract void getGCMId(String gcmToken);
}
