/*
 * Makes the app wait for the contacts and storage permissions, then routes the user to the screen
 * that matches the saved profile status. onCreate routes at once when all four permissions are
 * held and requests them otherwise; onRequestPermissionsResult routes if all are now granted and
 * otherwise shows the settings prompt. Routing runs one second later through a handler that
 * onDestroy clears. For some statuses it first starts the contact sync service and enqueues
 * device-token and user-detail work. An S3 credential work request is enqueued on every creation,
 * whatever the permission state.
 */
package com.talnovik.introze;

import android.Manifest;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.login.LoginManager;
import com.talnovik.introze.Introduction.IntroActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JSimpleBuilderVertical;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.services.ManualContactSyncService;
import com.talnovik.introze.workmanager.WorkDeviceToken;
import com.talnovik.introze.workmanager.WorkerGetS3Credential;
import com.talnovik.introze.workmanager.WorkerGetUserDetails;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnGoToSetting;
    private TextView tvConfiguration;
    private ImageView ivImage;
    final int PERMISSION_REQUEST_CODE = 12345;
    private String TAG = "dPermissionActivity";
    private AlertDialog adErrorOk;
    private JSimpleBuilderVertical builderErrorVertical;
    /**
     * True when the system will show a rationale for none of the four permissions; the button then
     * opens app settings instead of asking again.
     */
    boolean isDeny = false;
    JUser jUser;
    /**
     * Created on the main thread during construction, so the delayed routing runs on the main
     * looper and can start activities.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        jUser = JUser.getInstance(this);
        initHeader();
        btnGoToSetting = findViewById(R.id.btnGoToSetting);
        tvConfiguration = findViewById(R.id.tvConfiguration);
        ivImage = findViewById(R.id.ivImage);
        btnGoToSetting.setOnClickListener(this);
        initDialog();

        // With every permission already held, no request dialog appears and routing starts right
        // away.
        if (checkPermission()) {
            checkRedirection();
        } else {
            requestPermission();
        }
        // Enqueued before the permission outcome is known, so it runs on both branches above.
        getS3Credential();

    }

    @Override
    protected void onDestroy() {
        // a recreated screen routes again on its own
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void requestPermission() {
        // All four are requested together; the answer arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGoToSetting:
                // Opens this app's details page in system settings, then finishes this activity
                // and those below it in the task.
                if(isDeny){
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    finishAffinity();
                }else{
                    requestPermission();
                }
                break;
            default:
                break;
        }
    }

    // Opens the screen matching the stored profile status after a short delay
    private void checkRedirection() {
        final SharedPreferences spUser = getSharedPreferences("user", MODE_PRIVATE);
        // Read now and captured, so the status used is the one at call time, not at the time the
        // delayed run happens.
        final int profileStatus = JUser.getInstance(this).getProfileStatus();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (profileStatus == Constant.STATUS_FIRST_TIME) {
                    // is_first_time defaults to true, so on a fresh install the sync check, the
                    // flag reset and the Facebook logout happen once; the intro screen opens
                    // either way.
                    if (spUser.getBoolean("is_first_time", true)) {
                        Log.d("insertIntoDB ", " isFirstTimeTrue ");
                        // The contact sync service starts only while is_contact_sync_db is false
                        // or missing; the same guard repeats for the other statuses that sync.
                        if (!spUser.getBoolean("is_contact_sync_db", false)) {
                            insertIntoDBFirstTime();
                        }
                        spUser.edit().putBoolean("is_first_time", false).commit();
                        LoginManager.getInstance().logOut();
                    }
                    startActivity(new Intent(PermissionActivity.this, IntroActivity.class));
                } else if (Constant.STATUS_NOT_FIRST_TIME == profileStatus) {
                    Log.d("insertIntoDB ", " isFirstTimeFalse ");
                    if (!spUser.getBoolean("is_contact_sync_db", false)) {
                        insertIntoDBFirstTime();
                    }
                    LoginManager.getInstance().logOut();
                    startActivity(new Intent(PermissionActivity.this, LoginActivity.class));
                } else if (Constant.STATUS_EMAIL_NOT_VERIFIED == profileStatus) {
                    startActivity(new Intent(PermissionActivity.this, EmailVerificationActivity.class));
                } else if (Constant.STATUS_SIGNUP_DONE == profileStatus) {
                    startActivity(new Intent(PermissionActivity.this, PhoneVerificationActivity.class));
                } else if (Constant.STATUS_PHONE_NUMBER == profileStatus) {
                    startActivity(new Intent(PermissionActivity.this, OtpActivity.class));
                } else if (Constant.STATUS_OTP_VERIFIED == profileStatus) {
                    // OTP-verified users get device-token and user-detail work enqueued before
                    // they land on the home screen.
                    if (!spUser.getBoolean("is_contact_sync_db", false)) {
                        insertIntoDBFirstTime();
                    }
                    registerToken();
                    getUserDetails();
                    startActivity(new Intent(PermissionActivity.this, HomeActivity.class));
                } else if (Constant.STATUS_SYNC_DONE == profileStatus) {
                    if (!spUser.getBoolean("is_contact_sync_db", false)) {
                        insertIntoDBFirstTime();
                    }
                    registerToken();
                    getUserDetails();
                    startActivity(new Intent(PermissionActivity.this, ContactSyncConfigrationScreen.class));
                }
                // Runs for every status; if the status matches no branch, this screen closes
                // without opening another.
                finish();
            }
        }, 1000);
    }

    private void registerToken(){
        // The worker gets an empty Data object, since no inputs are passed.
        Data data = new Data.Builder().build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkDeviceToken.class).setInputData(data).build();

        if (WorkManager.getInstance() != null) WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    private void getUserDetails(){
        Data data = new Data.Builder().build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerGetUserDetails.class).setInputData(data).build();
        if (WorkManager.getInstance() != null) WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    private void getS3Credential(){
        Data data = new Data.Builder().build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerGetS3Credential.class).setInputData(data).build();
        if (WorkManager.getInstance() != null) WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Returns true only when all four permissions are granted; a single missing one makes it
     * false.
     */
    private boolean checkPermission() {
        int readContacts = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        int writeContacts = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
       int writeStorage = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
       int readStorage = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean isAllContactPermissionGranted = readContacts == PackageManager.PERMISSION_GRANTED && writeContacts == PackageManager.PERMISSION_GRANTED;
        boolean isAllStoragePermissionGranted = writeStorage == PackageManager.PERMISSION_GRANTED && readStorage == PackageManager.PERMISSION_GRANTED;
        return isAllContactPermissionGranted && isAllStoragePermissionGranted;
    }

    private void insertIntoDBFirstTime() {
        // The key is the current time in milliseconds plus ".txt", e.g. 1234567890123 gives
        // "1234567890123.txt".
        String s3Key = System.currentTimeMillis() + ".txt";
        jUser.setS3Key(s3Key);
        jUser.setModelCreated(false);
        // Saved, with the model marked as not created, before the service starts.
        jUser.save(PermissionActivity.this);
        Log.d(TAG, " s3Key " + jUser.getS3Key());
        Intent intent = new Intent(this, ManualContactSyncService.class);
        startService(intent);

    }

    private void initHeader(){
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.header_getting_started));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks all four permissions again, whatever requestCode or grantResults hold, so a
        // partial grant counts as a denial.
        if (checkPermission()) {
            checkRedirection();
        } else {
            requestPermissionDeny();
        }
    }

    private void requestPermissionDeny(){

        // A rationale is false for all four only when the system will not show the request dialog
        // again; only then does the button switch to opening settings. Both branches show the same
        // three views.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)
                 && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Shows the settings button, the explanation text and the image that stay hidden until
            // a denial.
            btnGoToSetting.setVisibility(View.VISIBLE);
            tvConfiguration.setVisibility(View.VISIBLE);
            ivImage.setVisibility(View.VISIBLE);
            isDeny = true;
        } else {
            isDeny = false;
            btnGoToSetting.setVisibility(View.VISIBLE);
            tvConfiguration.setVisibility(View.VISIBLE);
            ivImage.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Builds a platform dialog with no cancel option; both the negative and the positive button
     * dismiss it and ask for the permissions again.
     */
    public void alertViewDenyCameraGalleryPermission(Context context, String title, String message, String negativeText, String positiveText, String neutralText){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(title).setInverseBackgroundForced(true).setCancelable(false).setMessage(message).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestPermission();
            }
        }).setPositiveButton(positiveText,(dialog, which) -> {
            dialog.dismiss();
            requestPermission();
        }).show();
    }

    private void initDialog(){
        // btnCancel asks for the permissions again; btnSettings opens this app's details in system
        // settings and finishes this activity and those below it in the task.
        builderErrorVertical = new JSimpleBuilderVertical(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnCancel:
                        adErrorOk.dismiss();
                        requestPermission();
                        break;
                    case R.id.btnSettings:
                        adErrorOk.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finishAffinity();
                        break;
                    default:
                        break;
                }

            }
        });
        adErrorOk = builderErrorVertical.create();
        // Not cancelable, so one of the two buttons must be chosen and its action always runs.
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
