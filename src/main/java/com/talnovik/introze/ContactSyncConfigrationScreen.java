/*
 * Runs a contact-sync onboarding screen: it writes the stored home data to a file, uploads it to
 * S3 under a "contact_sync/" key, asks the server to process that key, waits five seconds, then
 * fetches matched users, merges them into the local contacts table and opens HomeActivity. Every
 * step reports through updateSyncProcess, and any failure switches the screen to a retry state
 * with btnSyncFailed visible and the progress dialog dismissed. Flags kept in JUser (model
 * created, file uploaded, S3 key) decide where a retry resumes. While resumed, a
 * "load_contacts_from_db_and_model" broadcast restarts the flow from the local database read, and
 * a failed upload also queues a WorkManager job that fetches S3 credentials.
 */
package com.talnovik.introze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.database.DatabaseHelper;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.LogX;
import com.talnovik.introze.jutil.WriteFile;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.quickblox.QuickBloxRequestMethod;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.s3Upload.RxS3Upload;
import com.talnovik.introze.services.InsertIntoDBService;
import com.talnovik.introze.services.ManualContactSyncService;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.workmanager.WorkerGetS3Credential;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactSyncConfigrationScreen extends AppCompatActivity  implements View.OnClickListener{

    /**
     * Prefix shared by Log output and the LogX.writeExternal entries, so both logs can be searched
     * by the same tag.
     */
    private String TAG = "dContactSyncConfigrationScreen";
    /**
     * ivConfig shows the current step icon and ivConfig1 the resync icon; updateSyncProcess
     * toggles them so that at most one is visible at a time.
     */
    private ImageView ivConfig,ivConfig1;
    private JUser jUser;
    private SharedPreferences spUser;
    private TextView tvConfiguration;
    /**
     * Reassigned each time a sync attempt starts; every dismissal checks for null and isShowing
     * first, so it can be dismissed more than once without error.
     */
    CustomProgress customProgress;
    Button btnSyncFailed;
    LinearLayout llConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_sync_configration_screen);
        jUser = JUser.getInstance(this);
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        // The profile status is set to STATUS_SYNC_DONE and saved as soon as the screen is
        // created; getRFIntrozeUser later moves it to STATUS_OTP_VERIFIED on success.
        jUser.setProfileStatus(Constant.STATUS_SYNC_DONE);
        jUser.save(this);
        // The chat login id is the stored user_id followed by a fixed mail-style suffix; an empty
        // user_id leaves only the suffix.
        new QuickBloxRequestMethod().quickbloxLogin(spUser.getString("user_id", "") + "@gmail.com", getApplicationContext(), this, "login", "", null);
        // The views must be looked up in initView before initDialog and any status update, because
        // updateSyncProcess writes to tvConfiguration, ivConfig and btnSyncFailed.
        initHeader();
        initView();
        initDialog();
    }

    private void initHeader() {
        TextView txtHeader = findViewById( R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.header_getting_started));
    }


    private void initView() {
        ivConfig = findViewById(R.id.ivConfig);
        ivConfig1 = findViewById(R.id.ivConfig1);
        btnSyncFailed = findViewById(R.id.btnSyncFailed);
        tvConfiguration = findViewById(R.id.tvConfiguration);
        llConfig = findViewById(R.id.llConfig);
        btnSyncFailed.setOnClickListener(this);
        // The first status and the progress dialog are shown straight away; the flow starts here
        // only when a model already exists, and otherwise the receiver registered in onResume can
        // start the local database read.
        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        customProgress = CustomProgress.show(ContactSyncConfigrationScreen.this, "", false, false, null);
        LogX.writeExternal(TAG + " onCreate ");
        if (jUser.isModelCreated()) {
            LogX.writeExternal(TAG + " success True ");
            getModelFromLocalDB();
        } else {
            LogX.writeExternal(TAG + " success false ");
        }
    }



    @Override
    public void onClick(View view) {
        // Retry handler. It resumes at the last unfinished step: model created but not uploaded
        // redoes the file write and upload, already uploaded goes straight to the server request
        // with the saved key, and no model yet creates a new key and starts
        // ManualContactSyncService.
        ivConfig1.setVisibility(View.GONE);
        btnSyncFailed.setVisibility(View.GONE);
        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        customProgress = CustomProgress.show(ContactSyncConfigrationScreen.this, "", false, false, null);

        if (jUser.isModelCreated()) {
           updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
            if(!jUser.isS3FileUploaded()){
                getModelFromLocalDB();
            }else{
                callApiForManual();
            }
        } else {
            updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
            insertIntoDBFirstTime();
        }
    }

    private JSimpleBuilderNew builderErrorOk;
    private AlertDialog adErrorOk;
    private boolean isFromPopup;

    /**
     * Shows a progress dialog on the UI thread, then hides the retry button and starts
     * ManualContactSyncService from doInBackground.
     */
    private class SyncServiceTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            customProgress = CustomProgress.show(ContactSyncConfigrationScreen.this, "", false, false, null);


        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            btnSyncFailed.setVisibility(View.GONE);
            callSyncService();
            return null;
        }
    }
    private void insertIntoDBFirstTime() {
        // The key is the current epoch milliseconds plus ".txt", for example 1700000000000 becomes
        // "1700000000000.txt".
        String fileName = System.currentTimeMillis() + ".txt";
        // The key is saved before the service starts, so getModelFromLocal later writes the file
        // under this name and callApi uploads it as "contact_sync/" plus the same name.
        jUser.setS3Key(fileName);
        jUser.save(this);
        Log.d(TAG, " s3Key "+ jUser.getS3Key());
            startService(new Intent(ContactSyncConfigrationScreen.this, ManualContactSyncService.class));
    }


    // Loading contacts from local DB
    private void getModelFromLocalDB() {
        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        // If home_data has no row, the method returns without changing the status, so the screen
        // stays on config_first with the progress dialog showing.
        if (databaseHelper.ifTableContainsRow("home_data")) {
            String strResponse = databaseHelper.getHomeDataFromTable("home_data");
            // The helper returns the sentinel text "No data found!" instead of data, and it is
            // treated as a sync failure.
            if (TextUtils.equals(strResponse,"No data found!")) {
                Log.d(TAG, " insideBroadCast  noDataFound ");
                updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
            } else {
                Log.d(TAG, " insideLocalDB "+new Gson().toJson(strResponse));

                LogX.writeExternal(TAG + " getFromLocal ");
                getModelFromLocal(strResponse);
            }
        }

    }



    /**
     * Starts ManualContactSyncService with whatever key is already saved; unlike
     * insertIntoDBFirstTime, it does not create a new S3 key.
     */
    public void callSyncService() {
        startService(new Intent(this, ManualContactSyncService.class));
    }


    private void getModelFromLocal(String strResponse) {
        String filePathName = jUser.getS3Key();
        // The response text is written to storage under a file name equal to the saved S3 key, and
        // that file's path becomes the upload source.
        File file = WriteFile.writeFileIntoStorage(strResponse, filePathName);
        String path = file.getPath();
        File  seKeyPath = new File(path);

        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        performS3Upload(jUser.getS3Key(), seKeyPath.toString(), 0);
    }


    private void performS3Upload(String s3Key, String seKeyPath, int isBackGroundService) {
        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        LogX.writeExternal(TAG + " performS3Upload ");
        // The uploaded flag is cleared and persisted before the upload, so a retry after a failed
        // or interrupted upload goes back to getModelFromLocalDB instead of skipping to the server
        // request.
        jUser.setS3FileUploaded(false);
        jUser.save(ContactSyncConfigrationScreen.this);
        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        callApi(s3Key, seKeyPath, 0);
    }

    public void callApi(String s3Key, String seKeyPath, int isBackGroundService) {
        updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
        // The object key is "contact_sync/" plus s3Key; callApiForManual sends the same prefixed
        // string, so both must be built from the same saved key.
        Single<String> stringSingle = RxS3Upload.start(this, "contact_sync/" + s3Key, seKeyPath, isBackGroundService);
        stringSingle.subscribe(new io.reactivex.SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String s) {
                // An empty result counts as a failure just like onError: both show the retry state
                // and queue the credential worker, while the upload itself waits for the user to
                // retry.
                if (TextUtils.isEmpty(s)) {
                    Log.d(TAG, "Uploading Failed " + s);
                    LogX.writeExternal(TAG + " S3UploadFailed onSuccess ");
                    updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
                    getS3Credential();
                } else {
                    Log.d(TAG, "Uploading Success " + s);
                    LogX.writeExternal(TAG + " S3UploadSuccess onSuccess ");
                    // Saving the key, the path and uploaded=true lets a later retry go straight to
                    // callApiForManual without uploading again.
                    jUser.setS3Key(s3Key);
                    jUser.setSeKeyPath(seKeyPath);
                    jUser.setS3FileUploaded(true);
                    jUser.save(ContactSyncConfigrationScreen.this);
                    callApiForManual();
                }
            }

            @Override
            public void onError(Throwable e) {


                Log.d(TAG, "ERRORUploading Failed " + e.getMessage());
                updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);

                getS3Credential();
            }
        });
    }


    public void callApiForManual() {
        // The key is read from JUser rather than passed in, so this only works after a key has
        // been saved by insertIntoDBFirstTime or a successful upload.
        String s3Key = jUser.getS3Key();
        Call<SuccessModelServer> responseCall = RFClient.getClient().create(RFService.class).manualSync(JUtils.getHeader(spUser), "contact_sync/" + s3Key);
        responseCall.enqueue(new Callback<SuccessModelServer>() {
            @Override
            public void onResponse(Call<SuccessModelServer> call, Response<SuccessModelServer> response) {
                Log.d(TAG, " responseManual inside");
                // Three outcomes: a 2xx response with success true moves to config_second with the
                // feed icon and schedules the user fetch; success false or a non-2xx response
                // shows the retry state.
                if (response != null && response.isSuccessful()) {

                    if (response.body().success) {
                        updateSyncProcess(getResources().getString(R.string.config_second), true, ImageTypeCons.TYPE_FEED);
                        LogX.writeExternal(TAG + " Manual Success ");
                        // Give the server time to process the uploaded contacts before fetching users
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getRFIntrozeUser();
                            }
                        },5000);
                    } else {
                        updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
                        LogX.writeExternal(TAG + " Manual Failed sFalse");
                    }
                } else {
                    updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
                    LogX.writeExternal(TAG + " Manual Failed rFalse");
                }
            }

            @Override
            public void onFailure(Call<SuccessModelServer> call, Throwable t) {
                Log.d(TAG, " responseManualFailure " + t.getMessage());
                updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
                LogX.writeExternal(TAG + " Manual Failed onFailure");

            }
        });
    }


    /**
     * First resets the normal style (regular font, 16sp, dark blue text, resync icon hidden), then
     * picks the step icon by type, and for a failure overrides everything with the light font,
     * 18sp, the resync icon, the retry button and a dismissed progress dialog.
     */
    private void updateSyncProcess(String text, boolean isSuccess,String imageType) {
        Typeface typeFaceRegular = ResourcesCompat.getFont(this, R.font.avenir_roman);
        Typeface typeFaceLight = ResourcesCompat.getFont(this, R.font.avenir_light);
        tvConfiguration.setText(text);
        ivConfig1.setVisibility(View.GONE);
        tvConfiguration.setTypeface(typeFaceRegular);
        tvConfiguration.setTextColor(getResources().getColor(R.color.color_23477F));
        // setTextSize with a bare float uses scaled pixels (sp).
        tvConfiguration.setTextSize(16);
        LogX.writeExternal(TAG + " Manual sync --- " + text);
        ivConfig.setVisibility(View.VISIBLE);


        // TYPE_FAILED matches none of these branches, so it hides the step icon; the failed look
        // itself comes from isSuccess being false, not from the type.
        if(TextUtils.equals(ImageTypeCons.TYPE_PROFILE,imageType)){
            ivConfig.setImageResource(R.drawable.ic_config_profile_svg);
        }else if(TextUtils.equals(ImageTypeCons.TYPE_FEED,imageType)){
            ivConfig.setImageResource(R.drawable.ic_config_feed_svg);

        }else if(TextUtils.equals(ImageTypeCons.TYPE_WAIT,imageType)){
            ivConfig.setImageResource(R.drawable.ic_config_wait_svg);

        }else {
            ivConfig.setVisibility(View.GONE);
        }



        // This method only ever shows btnSyncFailed; callers hide it again before a new attempt.
        if (!isSuccess) {
            ivConfig1.setVisibility(View.VISIBLE);
            ivConfig.setVisibility(View.GONE);

            tvConfiguration.setTypeface(typeFaceLight);
            ivConfig1.setImageResource(R.drawable.ic_sync_resync);
            tvConfiguration.setTextColor(getResources().getColor(R.color.color_1E1E1E));
            tvConfiguration.setTextSize(18);
            btnSyncFailed.setVisibility(View.VISIBLE);
            if (customProgress != null && customProgress.isShowing()) {
                customProgress.dismiss();
            }
        }


    }
    @Override
    public void onResume() {
        super.onResume();

        // The receiver is active only between onResume and onPause, so a broadcast sent while the
        // screen is paused does not restart the flow.
        registerReceiver(mBroadcastReceiver, new IntentFilter("load_contacts_from_db_and_model"));
    } @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Each broadcast restarts the flow from the local database read, which writes the file and
     * uploads it again.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                Log.d(TAG, " insideBroadCast ");
                updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
                getModelFromLocalDB();

            }
    };



    private void getRFIntrozeUser() {
        updateSyncProcess(getResources().getString(R.string.config_third), true,ImageTypeCons.TYPE_WAIT);
        // Server identifiers carry the prefix "<user_id>_". For example, user_id "42" gives "42_",
        // so "42_1057" becomes "1057".
        String repUserId = spUser.getString("user_id", "") + "_";
        Call<ResponseBody> responseCall = RFClient.getClient().create(RFService.class).getIntrozeUser(JUtils.getHeader(spUser));
        responseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String body = response.body().string();
                        Log.d(TAG, " getIntrozeUserList " + body);
                        JSONObject jSon = new JSONObject(body);
                        // A missing is_contact_sync or result key throws JSONException, which is
                        // caught below and shows the retry state.
                        boolean isContactSync = jSon.getBoolean("is_contact_sync");
                        String result = jSon.getString("result");
                        if (TextUtils.equals("success", result)) {
                            updateSyncProcess(getResources().getString(R.string.config_third), true,ImageTypeCons.TYPE_WAIT);
                            jUser.setProfileStatus(Constant.STATUS_OTP_VERIFIED);
                            jUser.save(ContactSyncConfigrationScreen.this);
                            JSONArray dataArray = jSon.optJSONArray("data");
                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject jsonObject = dataArray.getJSONObject(i);
                                    // Identifiers come prefixed with "<user_id>_"; strip it to get the local contact identifier
                                    String identifier = jsonObject.getString("identifier").replace(repUserId, "");
                                    try {
                                        // An identifier that is not numeric after stripping throws
                                        // NumberFormatException, which skips only that entry.
                                        long identifierLong = Long.parseLong(identifier);
                                        List<TableContacts> usersContactsList = new Select().from(TableContacts.class).where("Identifier =?", identifierLong).execute();
                                        // Only the first matching row is updated; an identifier
                                        // with no local row is ignored, and no new row is created.
                                        if (usersContactsList.size() > 0) {
                                            TableContacts tableContacts = usersContactsList.get(0);
                                            // contactId takes the server's contact_id when the
                                            // entry has one and otherwise keeps its stored value.
                                            tableContacts.contactId = jsonObject.optInt("contact_id", tableContacts.contactId);
                                            tableContacts.introzeUserId = jsonObject.getInt("introze_user_id");
                                            tableContacts.isIntroze = true;
                                            // matched is true only when the value is exactly 1; a
                                            // missing value reads as 0 and gives false.
                                            tableContacts.isMatched = jsonObject.optInt("matched") == 1;
                                            tableContacts.isBlock = jsonObject.getBoolean("is_block");
                                            tableContacts.isMute = jsonObject.getBoolean("is_mute");
                                            String fileUrl = jsonObject.optString("file_url");
                                            // getString throws if fb_id is missing, which aborts
                                            // the loop through the outer JSONException handler;
                                            // rows saved before that point stay saved.
                                            String fbId = jsonObject.getString("fb_id");

                                            // The picture source is chosen in order: a non-empty
                                            // file_url first, then a URL built from fb_id when it
                                            // is not "0"; fb_id "0" with no file_url leaves urlPic
                                            // unchanged.
                                            if (TextUtils.isEmpty(fileUrl)) {
                                                if (!TextUtils.equals("0", fbId)) {
                                                    String facebookProfilePictureUrl = JUtils.getFacebookProfilePictureUrl(fbId);
                                                    tableContacts.urlPic = facebookProfilePictureUrl;
                                                }
                                            } else {
                                                tableContacts.urlPic = fileUrl;
                                            }
                                            // A missing chat_id stores 0.
                                            tableContacts.chatId = jsonObject.optInt("chat_id");
                                            tableContacts.save();
                                        }
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }

                            // When the server reports that contacts are not synced, another manual
                            // sync request is sent, but the code still continues to HomeActivity
                            // without waiting for its result.
                            if(!isContactSync){
                                callApiForManual();
                            }
                                // This action differs from the one this screen listens for, so
                                // sending it does not trigger this activity's own receiver.
                                Intent intent = new Intent("load_contacts_from_db");
                                sendBroadcast(intent);
                                updateSyncProcess(getResources().getString(R.string.config_third), true,ImageTypeCons.TYPE_WAIT);
                                callSyncAdapter();
                                // The dialog is dismissed only while the activity is between
                                // onStart and onStop.
                                if (active) {
                                    if (customProgress != null && customProgress.isShowing())
                                        customProgress.dismiss();
                                }
                                Intent ii = new Intent(ContactSyncConfigrationScreen.this, HomeActivity.class);
                                // CLEAR_TASK together with NEW_TASK clears the current task and
                                // makes HomeActivity its new root; finishAffinity then closes this
                                // screen and the activities below it in the task.
                                ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(ii);
                                finishAffinity();
                        } else {

                                if (active) {
                                    if (customProgress != null && customProgress.isShowing())
                                        customProgress.dismiss();
                                }

                            try {
                                // A result other than "success" still counts as done when
                                // is_contact_sync is true; otherwise the manual sync repeats, and
                                // on success it schedules this fetch again after five seconds, so
                                // the cycle continues until one of the two conditions holds.
                                if (isContactSync) {
                                    jUser.setProfileStatus(Constant.STATUS_OTP_VERIFIED);
                                    jUser.save(ContactSyncConfigrationScreen.this);
                                    Intent ii = new Intent(ContactSyncConfigrationScreen.this, HomeActivity.class);
                                    ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(ii);
                                    finishAffinity();
                                }else {
                                    callApiForManual();
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (IOException e) {
                        if (customProgress != null && customProgress.isShowing())
                            customProgress.dismiss();
                        updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
                    } catch (JSONException e) {
                        if (customProgress != null && customProgress.isShowing())
                            customProgress.dismiss();
                        updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
                    }
                } else {
                    if (customProgress != null && customProgress.isShowing())
                        customProgress.dismiss();
                    updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) { updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false,ImageTypeCons.TYPE_FAILED);
            }
        });
    }
    private void callSyncAdapter() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes setup_complete=false synchronously, so the flag is already stored when
        // InsertIntoDBService starts.
        editor.putBoolean("setup_complete", false).commit();

        startService(new Intent(this, InsertIntoDBService.class));
    }

    /**
     * Set by onStart and cleared by onStop; getRFIntrozeUser reads it before dismissing the
     * progress dialog.
     */
    boolean active = false;
    @Override
    public void onStart() {
        super.onStart();
        active = true;
    } @Override
    public void onStop() {
        super.onStop();
        active = false;
    }



    private void getS3Credential() {
        // The worker is enqueued as a one-time request with empty input data; this method does not
        // retry the upload itself.
        Data.Builder builder = new Data.Builder();
        Data inputData = builder.build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerGetS3Credential.class).setInputData(inputData).build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(oneTimeWorkRequest);
        }

    }
    private void initDialog() {

        // The dialog's button repeats the retry logic of onClick, except that it does not hide
        // ivConfig1 and shows config_first only in the branch where no model exists yet.
        builderErrorOk = new JSimpleBuilderNew(ContactSyncConfigrationScreen.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isFromPopup = true;
                adErrorOk.dismiss();

                btnSyncFailed.setVisibility(View.GONE);
                customProgress = CustomProgress.show(ContactSyncConfigrationScreen.this, "", false, false, null);
                if (jUser.isModelCreated()) {
                if(!jUser.isS3FileUploaded()){
                        getModelFromLocalDB();
                    }else{
                        callApiForManual();
                    }
                } else {
                    updateSyncProcess(getResources().getString(R.string.config_first), true,ImageTypeCons.TYPE_PROFILE);
                    insertIntoDBFirstTime();
                }
            }
        });

        adErrorOk = builderErrorOk.create();
        // The dialog cannot be closed with back or an outside tap; the only way to close it is its
        // button, which calls dismiss.
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


    }


    /**
     * Image type keys compared with TextUtils.equals in updateSyncProcess; any value other than
     * profile, feed or wait hides the step icon.
     */
    public interface ImageTypeCons{
        String TYPE_PROFILE = "profile";
        String TYPE_FEED = "feed";
        String TYPE_WAIT = "wait";
        String TYPE_FAILED = "Failed";

    }


}
