/*
 * Decides where the app starts. On launch it checks four contact and storage permissions and asks
 * for any that are missing. Once all four are granted, it waits one second and sends the user to
 * the screen that matches the stored profile status. Requests for storage credentials, the device
 * token and user details are queued through WorkManager, and a first contact sync service starts
 * while a stored flag says none has run. For a user whose OTP is verified, it first opens a
 * QuickBlox chat session and push subscription, then goes home whether or not those succeed. The
 * shared handler holds the delayed routing step, and onDestroy clears it.
 */
package com.talnovik.introze;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talnovik.introze.Introduction.IntroActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JSimpleBuilderVertical;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.services.ManualContactSyncService;
import com.talnovik.introze.workmanager.WorkDeviceToken;
import com.talnovik.introze.workmanager.WorkerGetS3Credential;
import com.talnovik.introze.workmanager.WorkerGetUserDetails;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.Utils;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.sample.ui.activity.BaseActivity;
import com.quickblox.sample.utils.SharedPrefsHelper;
import com.quickblox.sample.utils.chat.ChatHelper;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity {
    private String TAG = "dSplashActivity";
    JUser jUser;
    /**
     * Request code sent with the permission request; the result handler never compares against it.
     */
    final int PERMISSION_REQUEST_CODE = 12345;
    /**
     * Assigned in checkRedirection. restoreChatSession and the subscription callbacks read it, and
     * they are only reached from there, so it is always set by then.
     */
    SharedPreferences spUser;
    private AlertDialog adErrorOk;
    private JSimpleBuilderVertical builderErrorVertical;
    QBChatService chatService;
    /**
     * Built during construction on the main thread, so it uses the main looper; it runs the
     * one-second routing delay.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        jUser = JUser.getInstance(this);

        // With all four permissions already granted, routing starts now. Otherwise the system
        // dialog opens and routing waits for onRequestPermissionsResult.
        if (checkPermission()) {
            checkRedirection();
        } else {
            requestPermission();
        }

        // The dialog setup and the credential request do not depend on the permission outcome.
        // They run on every launch, even while the permission dialog is still open.
        initDialog();
        getS3Credential();
    }

    @Override
    protected void onDestroy() {
        // a recreated screen routes again on its own
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(SplashActivity.this,
                new String[]{Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,},
                PERMISSION_REQUEST_CODE);

    }

    /**
     * Returns true only when each of the four permissions is granted; a single denial gives false.
     */
    private boolean checkPermission() {
        int rCont = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        int wCont = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
        int wStorage = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int rStorage = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        return rCont == PackageManager.PERMISSION_GRANTED
                && wCont == PackageManager.PERMISSION_GRANTED
                && wStorage == PackageManager.PERMISSION_GRANTED
                && rStorage == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Seeds the first contact sync. It stores a fresh key made from the current millisecond count
     * (for example 12345 becomes 12345.txt), marks the model as not created, saves the user and
     * starts ManualContactSyncService.
     */
    private void insertIntoDBFirstTime() {
        String s3Key = System.currentTimeMillis() + ".txt";
        jUser.setS3Key(s3Key);
        jUser.setModelCreated(false);
        jUser.save(SplashActivity.this);
        Log.d(TAG, " s3Key " + jUser.getS3Key());

        startService(new Intent(SplashActivity.this, ManualContactSyncService.class));
    }

    /**
     * Walks every running service the system reports (up to Integer.MAX_VALUE entries) and returns
     * true on the first whose class name equals the given class. An empty list gives false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks all four permissions instead of reading grantResults. A partial grant
        // therefore still counts as a denial, and the request code does not change the outcome.
        if (checkPermission()) {
            checkRedirection();
        } else {
            requestPermissionDeny();
        }
    }

    /**
     * Routes by profile status after a one-second pause. Each branch except the OTP one starts its
     * next screen and finishes this one.
     */
    private void checkRedirection() {
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        // The status is read once, before the delay, so a change made during that second is not
        // seen by the runnable.
        final int profileStatus = JUser.getInstance(this).getProfileStatus();
        // onDestroy removes this runnable if the screen goes away before the second passes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: on a first launch with neither flag stored, is_first_time reads true
                // and is_contact_sync_db reads false. The sync is seeded, is_first_time becomes
                // false, the Facebook login is cleared and IntroActivity opens. A later launch
                // with the same status goes straight to IntroActivity. A status that matches no
                // branch starts nothing and leaves this screen up.
                if (Constant.STATUS_FIRST_TIME == profileStatus) {
                    if (spUser.getBoolean("is_first_time", true)) {
                        Log.d("insertIntoDB ", " isFirstTimeTrue ");
                        // This class only reads is_contact_sync_db and never writes it, so the
                        // seed step repeats on every launch until the flag is set elsewhere.
                        if (!spUser.getBoolean("is_contact_sync_db", false)) {
                            insertIntoDBFirstTime();
                        }
                        // commit writes synchronously, so the flag is stored before the activity
                        // finishes.
                        spUser.edit().putBoolean("is_first_time", false).commit();
                        // Clears the Facebook SDK login state before the intro screen opens.
                        LoginManager.getInstance().logOut();
                    }
                    startActivity(new Intent(SplashActivity.this, IntroActivity.class));
                    finish();
                } else if (Constant.STATUS_NOT_FIRST_TIME == profileStatus) {
                    Log.d("insertIntoDB ", " isFirstTimeFalse ");
                    if (!spUser.getBoolean("is_contact_sync_db", false)) {
                        insertIntoDBFirstTime();
                    }
                    // Clears the Facebook SDK login state before the login screen opens.
                    LoginManager.getInstance().logOut();
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();

                } else if (Constant.STATUS_EMAIL_NOT_VERIFIED == profileStatus) {
                    startActivity(new Intent(SplashActivity.this, EmailVerificationActivity.class));
                    finish();
                } else if (Constant.STATUS_SIGNUP_DONE == profileStatus) {
                    startActivity(new Intent(SplashActivity.this, PhoneVerificationActivity.class));
                    finish();

                } else if (Constant.STATUS_PHONE_NUMBER == profileStatus) {
                    startActivity(new Intent(SplashActivity.this, OtpActivity.class));
                    finish();

                } else if (Constant.STATUS_OTP_VERIFIED == profileStatus) {
                    if (!spUser.getBoolean("is_contact_sync_db", false)) {
                        insertIntoDBFirstTime();
                    }

                    // This branch does not finish itself. restoreChatSession's callbacks open
                    // HomeActivity and finish once the chat login and push subscription complete.
                    registerToken();
                    getUserDetails();
                    restoreChatSession();
                } else if (Constant.STATUS_SYNC_DONE == profileStatus) {
                    if (!spUser.getBoolean("is_contact_sync_db", false)) {
                        insertIntoDBFirstTime();
                    }

                    // The token and details requests are queued before leaving, and the workers
                    // run without this activity.
                    registerToken();
                    getUserDetails();
                    startActivity(new Intent(SplashActivity.this, ContactSyncConfigrationScreen.class));
                    finish();
                }
            }
        }, 1000);
    }

    /**
     * Each of the three enqueue methods sends a one-time request with empty input data, so the
     * worker gets no parameters from here. The enqueue is skipped when WorkManager.getInstance()
     * returns null, and each call queues a separate request.
     */
    private void registerToken() {
        Data inputData = new Data.Builder()
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkDeviceToken.class)
                .setInputData(inputData)
                .build();

        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(workRequest);
        }

    }

    private void getUserDetails() {
        Data inputData = new Data.Builder()
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerGetUserDetails.class)
                .setInputData(inputData)
                .build();

        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(workRequest);
        }

    }

    /**
     * Called from onCreate, so every launch queues a new credential request, whatever the
     * permission state.
     */
    private void getS3Credential() {
        Data inputData = new Data.Builder()
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerGetS3Credential.class)
                .setInputData(inputData)
                .build();

        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(workRequest);
        }

    }

    /**
     * Sends the user to PermissionActivity. finishAffinity closes this activity and those below it
     * in the task, so Back does not return here.
     */
    private void requestPermissionDeny() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.READ_CONTACTS)
                || ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.WRITE_CONTACTS)
                || ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
            finishAffinity();
        } else {
            startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
            finishAffinity();
        }
    }

    /**
     * A dialog the user cannot cancel. The negative button leads to PermissionActivity and closes
     * the task. The positive button asks for the four permissions again, and the answer returns
     * through onRequestPermissionsResult.
     */
    public void alertViewDenyCameraGalleryPermission(Context ctx, String title, String message, String negativeText, final String positiveText, final String isFinish) {
        new android.app.AlertDialog.Builder(ctx).setTitle(title)
                .setInverseBackgroundForced(true).setCancelable(false)
                .setMessage(message)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
                        finishAffinity();
                    }
                })

                .setPositiveButton(positiveText, (dialog, whichButton) -> {
                    dialog.dismiss();
                    requestPermission();

                }).show();
    }

    /**
     * Builds the permission error dialog once, so the click handler can dismiss it through
     * adErrorOk; nothing here shows it.
     */
    private void initDialog() {
        builderErrorVertical = new JSimpleBuilderVertical(SplashActivity.this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.btnCancel:
                        adErrorOk.dismiss();
                        startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
                        finishAffinity();
                        break;

                    case R.id.btnSettings:
                        adErrorOk.dismiss();
                        // Opens this app's system details page, identified by package name, then
                        // closes the task instead of waiting for a result.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finishAffinity();
                        break;
                }
            }
        });
        adErrorOk = builderErrorVertical.create();

        adErrorOk.setCancelable(false);
        // A transparent window background lets only the custom layout's own shape show.
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    // QuickBlox
    private void restoreChatSession() {
        // The chat login is the stored user_id plus a fixed mail suffix, with the stored
        // user_token as password. Missing values become empty strings.
        QBUser currentUserLocal = new QBUser(spUser.getString("user_id", "") + "@gmail.com", spUser.getString("user_token", ""));
        createSessionWithUser(currentUserLocal);
    }

    public static final String USER_DEFAULT_PASSWORD = com.talnovik.introze.jutil.Constant.CHAT_PASSWORD;

    private void createSessionWithUser(final QBUser qbUserLocal) {
        // The session call uses a fresh user built the same way. qbUserLocal gets the session's
        // user id on success and carries it into the subscription step.
        final QBUser qbUser = new QBUser(spUser.getString("user_id", "") + "@gmail.com", spUser.getString("user_token", ""));
        QBAuth.createSession(qbUser).performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                qbUserLocal.setId(session.getUserId());
                QbSubscription(qbUserLocal);
            }

            @Override
            public void onError(QBResponseException e) {
                // the home screen makes its own chat session
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    /**
     * Registers this device for push on the production environment through the GCM channel, then
     * opens HomeActivity on either outcome.
     */
    private void QbSubscription(final QBUser qbUser) {
        qbUser.setPassword(spUser.getString("user_token", ""));

        QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
        subscription.setEnvironment(QBEnvironment.PRODUCTION);
        String deviceId = Utils.generateDeviceId(this);
        // A null device id falls back to one fixed string, so all such devices share that UDID.
        if (deviceId == null) {
            deviceId = "UniversalDeviceId";
        }

        // FirebaseInstanceId.getToken returns null when no token has been issued yet, and that
        // value is passed on as is.
        final String regId = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, " deviceToken : " + regId);
        subscription.setDeviceUdid(deviceId);
        subscription.setRegistrationID(regId);


        // The subscription id is set to the user id that came from the session.
        subscription.setId(qbUser.getId());


        QBPushNotifications.createSubscription(subscription).performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {

            @Override
            public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle args) {

                // The chat service is fetched only once per activity instance, and debug logging
                // is switched on before first use.
                if (chatService == null) {
                    QBChatService.setDebugEnabled(true); // enable chat logging
                    chatService = QBChatService.getInstance();
                }
                Log.v(TAG + " Sam", "instance sharepreference " + regId);
                // Both outcomes save the user, with its id and password, into SharedPrefsHelper
                // before HomeActivity opens.
                SharedPrefsHelper.getInstance().saveQbUser(qbUser);
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));

                finish();
            }

            @Override
            public void onError(QBResponseException e) {
                // the chat session stands without push notifications
                SharedPrefsHelper.getInstance().saveQbUser(qbUser);
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    // QuickBlox
    private QBUser getUserFromSession() {
        // Pairs the saved chat user with the live session's user id. If either the session
        // parameters or the saved user is absent, the chat helper is destroyed and null is
        // returned.
        QBUser user = SharedPrefsHelper.getInstance().getQbUser();
        QBSessionManager qbSessionManager = QBSessionManager.getInstance();

        if (qbSessionManager.getSessionParameters() == null || user == null) {
            ChatHelper.getInstance().destroy();
            return null;
        } else {
            user.setId(qbSessionManager.getSessionParameters().getUserId());
        }
        return user;
    }
}
