/*
 * Routes an incoming dynamic link to the next screen. The activity shows the splash layout and
 * asks the dynamic-links library to resolve the launching intent. It copies the link's type, id
 * and any invite code or reset token into the shared JUser object, saves it, and then picks a
 * destination from the type and the saved profile status. Every branch that navigates starts its
 * target in a cleared new task and finishes the whole affinity, so back never returns here. The
 * helper that calls the server builds its credentials from the private "user" preferences opened
 * in initView.
 */
package com.talnovik.introze;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.recoverypassword.RecoveryPasswordActivity;
import com.talnovik.introze.workmanager.WorkerGetUserDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class DeepLinkingActivity extends AppCompatActivity {

    private String TAG = "dDeepLinkingActivity";
    /**
     * Opened in initView; in this class only callEmailVerify reads it, for the user_id and
     * user_token pair.
     */
    private SharedPreferences spUser;

    JUser jUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Fetched before initView, so the success listener below can write link data into it.
        jUser = JUser.getInstance(DeepLinkingActivity.this);
        initView();
    }

    private void initView() {

        //spUser stores basic information of a user like user_id, unique_token, intiated to store login data
        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);

        checkDeepLink();
    }

    private void checkDeepLink() {

        // The listener is bound to this activity, so it is removed if the activity stops before
        // the link resolves. No failure listener is attached, so a failed lookup leaves the splash
        // layout on screen.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    // A launch without link data, or a link without a URI, does nothing further.
                    if (pendingDynamicLinkData != null && pendingDynamicLinkData.getLink() != null) {

                        Uri deepLinkUri = pendingDynamicLinkData.getLink();
                        // For example, a link with ?type=invite&id=42 gives screen "invite" and
                        // deepLinkId "42", and the invite branch below also saves "42" as the
                        // invite code.
                        String screen = deepLinkUri.getQueryParameter("type");
                        String deepLinkId = deepLinkUri.getQueryParameter("id");
                        String inviteCode, token;
                        if (TextUtils.equals("introze", screen)) {
                            inviteCode = deepLinkUri.getQueryParameter("invite_code");
                            jUser.setInviteCode(inviteCode);
                        }
                        if (TextUtils.equals("updatepassword", screen)) {
                            token = deepLinkUri.getQueryParameter("token");
                            jUser.setResetToken(token);
                        }
                        if (TextUtils.equals("invite", screen)) {
                            inviteCode = deepLinkUri.getQueryParameter("id");
                            jUser.setInviteCode(inviteCode);
                        }

                        // A missing or empty type matched none of the checks above, so nothing is
                        // saved and no screen opens.
                        if (screen != null && screen.length() > 0) {
                            // Read before the save, because the updatepassword and first-time
                            // branches below overwrite the status afterwards.
                            int profileStatus = jUser.getProfileStatus();

                            jUser.setDeepLinkId(deepLinkId);
                            jUser.setForDeepLinking(true);

                            jUser.setDeepLinkScreen(screen);
                            jUser.save(DeepLinkingActivity.this);

                            // profile status 4: registration is complete
                            if (profileStatus == Constant.STATUS_OTP_VERIFIED) {
                                // Every type, listed or not, ends in the same call, so a verified
                                // user reaches the home screen for any link, including
                                // updatepassword.
                                if (TextUtils.equals("invite", screen)) {
                                    switchToHomeActivity(deepLinkId, screen);
                                } else if (TextUtils.equals("emailverification", screen)) {
                                    switchToHomeActivity(deepLinkId, screen);
                                } else if (TextUtils.equals("introze", screen)) {
                                    switchToHomeActivity(deepLinkId, screen);
                                } else if (TextUtils.equals("matches", screen)) {
                                    switchToHomeActivity(deepLinkId, screen);
                                } else {
                                    switchToHomeActivity(deepLinkId, screen);

                                }

                            } else if (TextUtils.equals("updatepassword", screen)) {
                                // Reached only by users who are not verified. Their status is
                                // forced to not-first-time and saved before recovery opens, using
                                // the reset token stored above.
                                jUser.setProfileStatus(Constant.STATUS_NOT_FIRST_TIME);
                                jUser.save(DeepLinkingActivity.this);
                                Intent intent = new Intent(this, RecoveryPasswordActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finishAffinity();
                            } else if (profileStatus == Constant.STATUS_FIRST_TIME || Constant.STATUS_NOT_FIRST_TIME == profileStatus) {
                                // First-time users are saved as not-first-time before the splash
                                // screen starts.
                                jUser.setProfileStatus(Constant.STATUS_NOT_FIRST_TIME);
                                jUser.save(DeepLinkingActivity.this);
                                Intent intent = new Intent(this, SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finishAffinity();
                            } else if (TextUtils.equals("invite", screen)) {
                                // The invite branch and the final fallback both restart at the
                                // splash screen with the stored status unchanged.
                                Intent intent = new Intent(this, SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finishAffinity();
                            } else {
                                Intent intent = new Intent(this, SplashActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finishAffinity();
                            }
                        }
                    }

                });
    }


    /**
     * Calls the email-verify endpoint for the given id with Basic auth built from
     * "user_id:user_token"; for example, id 7 and token abc encode "7:abc". Any parsed reply opens
     * home, and a success first queues the user-details worker. A null result, as on a network
     * error, does nothing.
     */
    private void callEmailVerify(String type, String id) {
        String unique_token, userId, auth_key;
        unique_token = spUser.getString("user_token", "");
        userId = spUser.getString("user_id", "");
        auth_key = userId + ":" + unique_token;
        final String base64 = Base64.encodeToString(auth_key.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("GET", "https://api.service.example/email/verify/" + id)
                .setHeader("Authorization", "Basic " + base64)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " emailVerification " + result);
                        if (result != null) {
                            Gson gson = new Gson();
                            SuccessModelServer successModelServer = gson.fromJson(result, SuccessModelServer.class);
                            if (successModelServer.success) {
                                getUserDetails();
                                switchToHomeActivity(id, type);
                            } else {
                                switchToHomeActivity(id, type);
                            }
                        }

                    }
                });
    }

    /**
     * Opens home in a fresh task and finishes every activity in this task's affinity.
     */
    public void switchToHomeActivity(String deepLinkId, String type) {
        Intent intent = new Intent(DeepLinkingActivity.this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Queues a one-off user-details job with empty input. Nothing waits on it, so the caller
     * navigates at once.
     */
    private void getUserDetails() {
        Data inputData = new Data.Builder()
                .build();
        OneTimeWorkRequest getUserDetails = new OneTimeWorkRequest.Builder(WorkerGetUserDetails.class)
                .setInputData(inputData)
                .build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(getUserDetails);
        }
    }
}
