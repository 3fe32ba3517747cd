/*
 * Fetches the user's profile using Basic auth built from the stored user id and token, and waits
 * for the reply so WorkManager can retry. Gson parses the reply into User. When its success flag
 * is set, the object is stored back as JSON in the "user" preferences and the work succeeds. Any
 * other outcome ends with retry.
 */
package com.talnovik.introze.workmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.concurrent.CountDownLatch;

public class WorkerGetUserDetails extends Worker {
    private String TAG = "dWorkerGetUserDetails";
    private JUser jUser;
    private SharedPreferences spUser;

    public WorkerGetUserDetails(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, " insideS3");
        spUser = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        jUser = JUser.getInstance(getApplicationContext());

        String userId = spUser.getString("user_id", "");
        String userToken = spUser.getString("user_token", "");
        String credentials = userId + ":" + userToken;
        // NO_WRAP keeps the Base64 credentials on one line, which a header value needs.
        String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        // The reply is awaited, so a failed fetch is retried by WorkManager.
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] saved = {false};
        Ion.with(getApplicationContext())
                .load("GET", "https://api.app-backend.example/profile_tab")
                .setHeader("Authorization", basicAuth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String userDetailsAccount) {
                        Log.d(TAG, " userDetailsAccount "+userDetailsAccount);
                        // A reply that is not JSON (an error page) or is empty saves nothing.
                        if(userDetailsAccount!=null){
                            try {
                                User user = new Gson().fromJson(userDetailsAccount, User.class);
                                if(user != null && user.success){
                                    // The key is User's fully qualified class name. Re-serialising
                                    // keeps only the fields User declares and drops any others in
                                    // the reply.
                                    spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                                    saved[0] = true;
                                }
                            } catch (JsonParseException f) {

                            }
                        }
                        // The latch opens on every path, so the wait below ends once the callback
                        // runs.
                        done.countDown();
                    }
                });
        try {
            done.await();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        // The work succeeds only when the profile was stored. Otherwise WorkManager retries it.
        return saved[0] ? Result.success() : Result.retry();
    }
}
