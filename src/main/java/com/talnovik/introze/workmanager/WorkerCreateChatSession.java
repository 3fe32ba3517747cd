/*
 * Creates a QuickBlox chat user for the signed-in account and records its id with the backend.
 * doWork reads the first and last name from the input data, starts the chain, and returns success
 * without waiting for it. A session is created on the main looper; its success starts the sign-up.
 * The login and email both come from the stored user id, and the password is the stored user
 * token. A successful sign-up posts the new chat id to the backend and stores it as "chat_id" in
 * the "user" preferences. Session and sign-up failures are retried through the two counters.
 */
package com.talnovik.introze.workmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talnovik.introze.QuickBloxCredential;
import com.talnovik.introze.jutil.JUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.Random;

public class WorkerCreateChatSession extends Worker {
    public static final String TAG = "dWorkerCreateChatSes";
    /**
     * These are the input-data keys the enqueuing code must set for the full name.
     */
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    private SharedPreferences spUser;
    private SharedPreferences.Editor editorUser;
    private JUser jUser;
    /** Tries of the session and of the sign-up; each is tried at most 3 times. */
    private int sessionTries, signUpTries;
    public WorkerCreateChatSession(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        jUser = JUser.getInstance(getApplicationContext());
        spUser = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        editorUser = spUser.edit();

        // getString returns null for a missing key, which would make the full name "null null".
        String firstName = getInputData().getString(FIRST_NAME);
        String lastName = getInputData().getString(LAST_NAME);
        callApi(firstName, lastName);
        return Result.success();
    }


    public void callApi(final String firstName, final String lastName){
        // session creation runs on the main looper
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                QBAuth.createSession().performAsync(new QBEntityCallback<QBSession>() {
                    @Override
                    public void onSuccess(QBSession result, Bundle params) {
                        Log.d(TAG, " result "+result);
                        signUp(firstName, lastName);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.d(TAG, " Exception "+e.getErrors());
                        // With the pre-increment, the first two failures bring the counter to 1
                        // and 2 and retry. The third brings it to 3 and stops.
                        if (++sessionTries < 3) {
                            callApi(firstName, lastName);
                        }
                    }

                });
            }
        }.sendEmptyMessage(0);
    }

    private void signUp(final String firstName, final String lastName){
        Random rand = new Random();
        int n = rand.nextInt(9000);
        n += 1000;
        String number = "Alex";
        number = number.replace(" ", "20");

        new QuickBloxCredential().initCredentials(getApplicationContext());

        String userId = spUser.getString("user_id", "");
        String userToken = spUser.getString("user_token", "");
        String credentials = userId + ":" + userToken;
        // This is the Basic header for the add_chat_id call, made in the same way as in the
        // device-registration worker.
        final String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        QBUser qbUser = new QBUser();
        qbUser.setPassword(spUser.getString("user_token", ""));
        qbUser.setFullName(firstName+" "+lastName);
        // Email and login are the same address, built from the stored user id.
        qbUser.setEmail(spUser.getString("user_id", "")+"@gmail.com");
        qbUser.setLogin(spUser.getString("user_id", "")+"@gmail.com");
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        tags.add("myChatRoom");
        qbUser.setTags(tags);

        QBUsers.signUp(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(final QBUser qbUser, Bundle args) {
                Ion.with(getApplicationContext())
                        .load("POST", "https://api.app-backend.example/add_chat_id")
                        .setHeader("Authorization", basicAuth)
                        .setBodyParameter("user_chat_id", qbUser.getId()+"")
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String addChatIdResult) {
                                Log.d(TAG, " addChatIdResult "+addChatIdResult);
                                // The id is stored whenever any reply arrives. The reply's content
                                // is not checked, and a failed request stores nothing.
                                if(addChatIdResult!=null){
                                    editorUser.putInt("chat_id", qbUser.getId());
                                    editorUser.commit();
                                }
                            }
                        });
            }

            @Override
            public void onError(QBResponseException errorQBResponse) {
                Log.d(TAG, " errorQBResponse "+errorQBResponse.getMessage());
                // This uses the same counting as the session retries, with a separate counter, so
                // the sign-up gets three attempts in total.
                if (++signUpTries < 3) {
                    signUp(firstName, lastName);
                }
            }
        });

    }

}
