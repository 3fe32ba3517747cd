/*
 * Rebuilds the local contact tables from the device phone book and pushes them to the server in a
 * chain of steps, each reporting a percentage to a progress bar. A background task clears every
 * TableContacts, TablePhone and TableEmail row, reads the phone book, stores it, turns it into an
 * add-only sync payload and writes that to a local file named by the per-run key from createS3Key.
 * The file is uploaded under "contact_sync/<key>" and the server is asked to process it. After a
 * delay the server's matches are merged back into the local rows and the activity finishes with
 * RESULT_OK. Each network step retries through its own counter; after the last failure a retry
 * button appears, which starts the whole chain again with a new key.
 */
package com.talnovik.introze;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.LogX;
import com.talnovik.introze.jutil.Utils;
import com.talnovik.introze.jutil.WriteFile;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.repository.server.rf.model.user.Email;
import com.talnovik.introze.s3Upload.RxS3Upload;
import com.talnovik.introze.services.InsertIntoDBService;
import com.talnovik.introze.sync.Add;
import com.talnovik.introze.sync.Contacts;
import com.talnovik.introze.sync.Delete;
import com.talnovik.introze.sync.SyncModel;
import com.talnovik.introze.sync.Update;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs one manual contact sync as soon as it opens, and again each time the retry button is
 * pressed; it handles that button's clicks itself.
 */
public class CallManualSyncActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used as the progress bar: updateSyncProcess sets its value from 10 to 100 and hides it when
     * a step fails.
     */
    SeekBar seekBar;
    Button btnSyncFailed;
    private TextView tvConfiguration;
    /**
     * Error dialog built in onCreate; its button dismisses it and closes the screen.
     */
    private JSimpleBuilder builderError;
    private AlertDialog adError;
    private final String TAG = "dCallManualSyncActivity";
    CustomProgress customProgress;
    private SharedPreferences spUser;
    /**
     * Number of phone-book contacts read in the latest run; set in callManualSync and reset to 0
     * once the upload succeeds.
     */
    private int firstSyncCount;
    private JUser jUser;
    /**
     * Filled from the stored user profile while the phone book is read, and emptied again before
     * getContactsFromPhoneBook returns.
     */
    private ArrayList<String> userEmails = new ArrayList<>();
    private String userPhone;
    private SharedPreferences spIntroze;
    LinearLayout llConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_manual_sync);
        // The user holder and preferences are loaded first because the sync steps and key creation
        // below read them.
        jUser = JUser.getInstance(this);
        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        initHeader();
        spIntroze = getSharedPreferences("user", Context.MODE_PRIVATE);
        seekBar = findViewById(R.id.seekBar);
        btnSyncFailed = findViewById(R.id.btnSyncFailed);
        tvConfiguration = findViewById(R.id.tvConfiguration);
        llConfig = findViewById(R.id.llConfig);
        btnSyncFailed.setOnClickListener(this);
        // Clears the external log folder before this run's first log line is written below.
        LogX.deleteFolder();
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
                finish();
            }
        });
        // Not cancellable, so the dialog's button is the only way out, and that button also ends
        // the activity.
        adError = builderError.create();
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LogX.writeExternal("Manual sync --- onCreate");
        // A fresh key must exist before the task starts, since rfSyncFirst names the local file
        // and the remote object after it.
        createS3Key();
        ManualSyncTask asyncTask = new ManualSyncTask();
        asyncTask.execute();
    }

    /**
     * Sets the title and shows a back button that only calls finish.
     */
    private void initHeader() {
        final TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_manage_contacts));
        final ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Moves the database and phone-book work off the main thread. Only the first part of the chain
     * runs in doInBackground; the upload, server calls and merge go on in asynchronous callbacks,
     * so the end of the task does not mean the sync is done.
     */
    private class ManualSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread before the work: shows 10%, opens the progress dialog and swaps
         * the retry button for the progress bar.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateSyncProcess("Syncing contacts\n10%", true, 10);
            customProgress = CustomProgress.show(CallManualSyncActivity.this, "", false, false, null);
            btnSyncFailed.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Adds nothing, because completion and failure are reported later by the network
            // callbacks through updateSyncProcess.
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... args) {
            callManualSync();
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the retry button is handled. A retry creates a new key and a new task; the s3Upload
        // and callManual counters keep their values from earlier runs.
        switch (v.getId()) {
            case R.id.btnSyncFailed:
                createS3Key();
                ManualSyncTask asyncTask = new ManualSyncTask();
                asyncTask.execute();
                break;
        }
    }


    /**
     * Runs on the background thread. Every stored contact, phone and email row is deleted one at a
     * time, so the tables are rebuilt entirely from the current phone book instead of being merged
     * with the old rows.
     */
    private void callManualSync() {
        List<TableEmail> tableEmail = new Select().from(TableEmail.class).execute();
        List<TablePhone> tablePhones = new Select().from(TablePhone.class).execute();
        List<TableContacts> tableContacts = new Select().from(TableContacts.class).execute();
        for (TableEmail tbEmail : tableEmail) {
            tbEmail.delete();
        }
        for (TablePhone tbPhone : tablePhones) {
            tbPhone.delete();
        }
        for (TableContacts tbContact : tableContacts) {
            tbContact.delete();
        }

        updateSyncProcess("Syncing contacts\n15%", true, 15);
        final ArrayList<CModel> contacts = getContactsFromPhoneBook();
        updateSyncProcess("Syncing contacts\n20%", true, 20);
        // All inserts share one transaction. insertContact opens nested transactions inside it, so
        // nothing is committed until endTransaction here, and an exception for any contact rolls
        // back the whole batch.
        ActiveAndroid.beginTransaction();
        try {
            for (CModel cModel : contacts) {
                insertContact(cModel);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        updateSyncProcess("Syncing contacts\n25%", true, 25);
        // Tells receivers of "load_contacts_from_db" that the fresh local rows can be read.
        Intent intent1 = new Intent("load_contacts_from_db");
        sendBroadcast(intent1);
        firstSyncCount = contacts.size();
        // Both lists stay empty in this flow, so the payload holds only add entries.
        List<CModel> listCUpdate = new ArrayList<>();
        List<CModel> listCDelete = new ArrayList<>();

        updateSyncProcess("Syncing contacts\n30%", true, 30);
        // The payload is built as JSON, parsed back into a SyncModel here and serialized again in
        // rfSyncFirst.
        SyncModel syncModels = new Gson().fromJson(convertToJsonS3(contacts, listCUpdate, listCDelete), SyncModel.class);
        rfSyncFirst(syncModels);
    }

    /**
     * Fills the add, update and delete lists of a new Contacts object through the three helpers
     * and returns the whole SyncModel as JSON. The helpers append directly to the lists that
     * Contacts exposes.
     */
    private String convertToJsonS3(List<CModel> cAdd, List<CModel> cUpdate, List<CModel> cDelete) {
        Contacts contacts = new Contacts();
        List<Add> adds = contacts.add;
        List<Update> updates = contacts.update;
        List<Delete> deletes = contacts.delete;
        SyncModel syncModels = new SyncModel();
        syncModels.contacts = contacts;
        updateContact(updates, cDelete);
        deleteContact(deletes, cUpdate);
        addContact(adds, cAdd);
        return new Gson().toJson(syncModels);
    }

    /**
     * Builds one Update per given contact. The identifier is the stored user id, an underscore and
     * the contact id; for example, user id "42" and contact id "17" give "42_17".
     */
    private void updateContact(List<Update> updates, List<CModel> cDelete) {
        if (cDelete.size() > 0) {
            for (CModel cModel : cDelete) {
                Update update = new Update();
                List<String> emails = update.email;
                List<String> phones = update.phone;

                // Ids go through Integer.parseInt, so an id that is not a number or does not fit
                // in an int throws NumberFormatException and stops the run.
                long identifier = Integer.parseInt(cModel.id);
                update.identifier = spUser.getString("user_id", "") + "_" + identifier;
                update.contact_id = cModel.contactId;

                String name = cModel.displayName;
                // The last space-separated word becomes the last name and the rest the first name,
                // so "Alpha Beta Gamma" gives "Alpha Beta" and "Gamma". A single word goes wholly
                // into the first name, with an empty last name. The same split is used in
                // addContact and insertContact.
                String[] split = name.split(" ");
                if (split.length > 1) {
                    update.last_name = split[split.length - 1];
                    String first_name = split[0];
                    for (int i = 1; i < split.length - 1; i++) {
                        first_name += (" " + split[i]);
                    }
                    update.first_name = first_name;
                } else {
                    update.first_name = cModel.displayName;
                    update.last_name = "";
                }

                for (String p : cModel.phones) {
                    phones.add(p);
                }

                for (String e : cModel.emails) {
                    emails.add(e);
                }
                updates.add(update);
            }
        }

    }

    /**
     * A removal carries only its identifier, prefixed with the stored user id in the same way as
     * in updateContact.
     */
    private void deleteContact(List<Delete> deletes, List<CModel> cUpdate) {
        if (cUpdate.size() > 0) {
            for (CModel cModel : cUpdate) {
                Delete delete = new Delete();
                delete.identifier = spUser.getString("user_id", "") + "_" + cModel.id;
                deletes.add(delete);
            }
        }

    }

    /**
     * Builds one Add per phone-book contact, with its split name, phones and emails. Unlike
     * updates and deletes, the identifier is the bare contact id without the user-id prefix, for
     * example "17".
     */
    private void addContact(List<Add> adds, List<CModel> cAdd) {
        if (cAdd.size() > 0) {
            for (CModel cModel : cAdd) {
                Add add = new Add();
                List<String> emails = add.email;
                List<String> phones = add.phone;

                long identifier = Integer.parseInt(cModel.id);
                add.identifier = "" + identifier;

                String name = cModel.displayName;
                String[] split = name.split(" ");
                if (split.length > 1) {
                    add.last_name = split[split.length - 1];
                    String first_name = split[0];
                    for (int i = 1; i < split.length - 1; i++) {
                        first_name += (" " + split[i]);
                    }
                    add.first_name = first_name;
                } else {
                    add.first_name = cModel.displayName;
                    add.last_name = "";
                }

                for (String p : cModel.phones) {
                    phones.add(p);
                }

                for (String e : cModel.emails) {
                    emails.add(e);
                }
                adds.add(add);
            }
        }

    }

    /**
     * Writes the payload to local storage under the current key. It then clears the uploaded flag
     * and saves it before the upload starts, so the error handler in callApi knows an upload is
     * still pending.
     */
    private void rfSyncFirst(SyncModel syncModels) {
        updateSyncProcess("Syncing contacts\n45%", true, 45);
        String syncModelString = Utils.getGson().toJson(syncModels);
        Log.d(TAG, "SyncModel " + syncModelString);

        String filePath = WriteFile.writeFileIntoStorage(syncModelString, jUser.getS3Key()).getPath();
        File file = new File(filePath);
        jUser.setS3FileUploaded(false);
        jUser.save(this);
        updateSyncProcess("Syncing contacts\n55%", true, 55);
        callApi(jUser.getS3Key(), file.toString(), 0);

    }

    /**
     * Counts failed upload attempts. Nothing in this class resets it, so it carries over to runs
     * started from the retry button.
     */
    int s3Upload = 0;

    /**
     * Uploads the file at path to "contact_sync/"+key and treats an empty result string as a
     * failure. Each failure raises s3Upload and tries again until the count passes 3: failures one
     * to three retry and the fourth shows the retry message, so one activity instance makes at
     * most four attempts.
     */
    public void callApi(final String key, final String path, final int fileType) {
        updateSyncProcess("Syncing contacts\n60%", true, 60);
        RxS3Upload.start(this, "contact_sync/" + key, path, fileType).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String s) {
                if (TextUtils.isEmpty(s)) {

                    Log.d(TAG, "Uploading Failed " + s);
                    s3Upload++;
                    if (s3Upload > 3) {
                        updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false, 0);
                    } else {
                        callApi(key, path, fileType);
                    }

                } else {
                    // On success the key, local path and uploaded flag are saved together, the
                    // first-time-sync flag is cleared and the server is asked to process the
                    // uploaded file.
                    Log.d(TAG, "Uploading Success " + s);
                    updateSyncProcess("Syncing contacts\n65%", true, 65);
                    firstSyncCount = 0;
                    jUser.setS3Key(key);
                    jUser.setSeKeyPath(path);
                    jUser.setS3FileUploaded(true);
                    jUser.save(CallManualSyncActivity.this);
                    spUser.edit().putBoolean("is_first_time_sync", false).commit();
                    callApiForManual();
                }

            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "ERROR" + "Uploading Failed " + e.getMessage());
                // The error path retries only while the uploaded flag saved by rfSyncFirst is
                // still false; once an upload has succeeded, a later error is only logged.
                if (!jUser.isS3FileUploaded()) {
                    s3Upload++;
                    if (s3Upload > 3) {
                        updateSyncProcess("Oops! Something went wrong. Please try to sync contacts again by clicking the retry button below.", false, 0);
                    } else {
                        callApi(key, path, fileType);
                    }
                }
            }
        });
    }

    /**
     * Asks the server to process the file at "contact_sync/" plus the key that callApi saved on
     * success. Only an HTTP success whose body has success set moves on; every other outcome,
     * including a network failure, goes through updateCounterCallManual.
     */
    public void callApiForManual() {
        Call<SuccessModelServer> responseCall = RFClient.getClient().create(RFService.class).manualSync(
                JUtils.getHeader(spUser), "contact_sync/" + jUser.getS3Key());
        responseCall.enqueue(new Callback<SuccessModelServer>() {
            @Override
            public void onResponse(Call<SuccessModelServer> call, Response<SuccessModelServer> response) {
                Log.d(TAG, " responseManual inside");

                if (response != null && response.isSuccessful()) {
                    if (response.body().success) {

                        updateSyncProcess("Syncing contacts\n70%", true, 70);
                        spUser.edit().putBoolean("is_first_time_sync", false).commit();

                        // Waits five seconds before fetching matches. Retrofit delivers enqueue
                        // callbacks on the main thread on Android, so this Handler posts to the
                        // main looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getRFIntrozeUser();
                            }
                        }, 5 * 1000);
                    } else {
                        updateCounterCallManual();
                    }
                } else {
                    updateCounterCallManual();
                }
            }

            @Override
            public void onFailure(Call<SuccessModelServer> call, Throwable t) {
                Log.d(TAG, " responseManualFailure " + t.getMessage());
                updateCounterCallManual();

            }
        });

    }

    /**
     * Counts failed manual-sync requests, including requests sent again from getRFIntrozeUser;
     * nothing in this class resets it.
     */
    int callManual = 0;

    /**
     * Uses the same limit as the upload: counts one to three call callApiForManual again, and the
     * fourth failure shows the retry message.
     */
    private void updateCounterCallManual() {
        callManual++;
        if (callManual > 3) {
            updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false, 0);
        } else {
            callApiForManual();
        }
    }

    /**
     * Fetches the server's matches and merges them into the local rows. When result is "success",
     * each entry in data is matched to a local contact, the contact list is reloaded and the
     * activity finishes with RESULT_OK. Any other result closes the progress dialog, then either
     * polls again after ten seconds while is_contact_sync is true or sends the manual sync request
     * again.
     */
    private void getRFIntrozeUser() {

        updateSyncProcess("Syncing contacts\n80%", true, 80);
        final String userId = spUser.getString("user_id", "");
        // Removing "userId_" from a server identifier leaves the local id, so "42_17" becomes "17"
        // for user id "42".
        final String replaceUserId = userId + "_";

        Call<ResponseBody> responseCall = RFClient.getClient().create(RFService.class).getIntrozeUser(
                JUtils.getHeader(spUser));
        responseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful() && response.body() != null) {
                    try {
                        boolean contactSync = false;
                        String s = response.body().string();
                        Log.d(TAG, " getIntrozeUserList " + s);
                        JSONObject jsonObjectResponse = new JSONObject(s);

                        // getBoolean and getString throw JSONException when a key is missing. That
                        // lands in the catch below, which only closes the progress dialog and
                        // neither shows the retry button nor finishes.
                        contactSync = jsonObjectResponse.getBoolean("is_contact_sync");
                        String value = jsonObjectResponse.getString("result");

                        if (TextUtils.equals("success", value)) {
                            updateSyncProcess("Syncing contacts\n90%", true, 90);

                            JSONArray jsonArray = jsonObjectResponse.optJSONArray("data");
                            if (jsonArray != null) {

                                long identifier = 0;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String replace = jsonObject.getString("identifier").replace(replaceUserId, "");

                                    // An identifier that does not parse as a long is skipped
                                    // silently, and only the first local row with a matching
                                    // Identifier is updated.
                                    try {
                                        identifier = Long.parseLong(replace);
                                        List<TableContacts> tbContactsList = new Select().
                                                from(TableContacts.class).
                                                where("Identifier =?", identifier).execute();

                                        if (tbContactsList.size() > 0) {
                                            TableContacts contacts = tbContactsList.get(0);
                                            // The server's contact_id when the entry has one;
                                            // otherwise the stored value stays.
                                            contacts.contactId = jsonObject.optInt("contact_id", contacts.contactId);
                                            // getInt and getBoolean are strict: a missing
                                            // introze_user_id, is_block or is_mute throws
                                            // JSONException out of the whole loop, and rows saved
                                            // before it stay saved. The opt calls fall back to
                                            // defaults instead.
                                            contacts.introzeUserId = jsonObject.getInt("introze_user_id");
                                            contacts.isIntroze = true;
                                            // matched counts only when it is exactly 1; a missing
                                            // value reads as 0 and gives false.
                                            contacts.isMatched = (jsonObject.optInt("matched") == 1);
                                            contacts.isBlock = jsonObject.getBoolean("is_block");
                                            contacts.isMute = jsonObject.getBoolean("is_mute");
                                            // A non-empty file_url wins. Otherwise a Facebook
                                            // profile URL is built from fb_id unless that is "0",
                                            // and if both are absent the stored picture URL is
                                            // kept.
                                            String filePath = jsonObject.optString("file_url");
                                            String facebookId = jsonObject.getString("fb_id");
                                            if (TextUtils.isEmpty(filePath)) {
                                                if (!TextUtils.equals("0", facebookId)) {
                                                    filePath = JUtils.getFacebookProfilePictureUrl(facebookId);
                                                    contacts.urlPic = filePath;
                                                }
                                            } else {
                                                contacts.urlPic = filePath;
                                            }
                                            // chat_id falls back to 0 when absent.
                                            contacts.chatId = jsonObject.optInt("chat_id");
                                            contacts.save();
                                        }
                                    } catch (NumberFormatException ne) {
                                    }
                                }
                            }

                            // When the server reports the contact sync as not done, the manual
                            // sync request is sent again; the activity still finishes just below
                            // without waiting for it.
                            if (!contactSync) {
                                callApiForManual();
                            }
                            // Reloads the contact list after the merge, then reports 100% and
                            // closes the screen with RESULT_OK.
                            Intent intent1 = new Intent("load_contacts_from_db");
                            sendBroadcast(intent1);

                            updateSyncProcess("Syncing contacts\n100%", true, 100);
                            if (customProgress != null && customProgress.isShowing()) {
                                customProgress.dismiss();
                            }
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            if (customProgress != null && customProgress.isShowing()) {
                                customProgress.dismiss();
                            }

                            try {
                                if (contactSync) {
                                    // While the server reports the contact sync, the results are
                                    // polled again every ten seconds.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getRFIntrozeUser();
                                        }
                                    }, 10 * 1000);
                                } else {
                                    callApiForManual();
                                }
                            } catch (Exception ex) {
                            }
                        }

                    } catch (IOException e) {
                        if (customProgress != null && customProgress.isShowing()) {
                            customProgress.dismiss();
                        }
                    } catch (JSONException e) {
                        if (customProgress != null && customProgress.isShowing()) {
                            customProgress.dismiss();
                        }
                    }

                } else {
                    // A non-successful HTTP response or an empty body only closes the progress
                    // dialog.
                    if (customProgress != null && customProgress.isShowing()) {
                        customProgress.dismiss();
                    }
                }
            }

            // A network failure here closes the progress dialog and shows the retry button.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                updateSyncProcess(getResources().getString(R.string.contact_sync_failed_retry), false, 0);
            }
        });


    }

    /**
     * Resets the first-time and contact-database flags, clears setup_complete in the default
     * preferences, marks the user for manual sync and starts InsertIntoDBService.
     */
    private void insertIntoDBFirstTime() {
        spUser.edit().putBoolean("is_first_time", false).commit();
        spUser.edit().putBoolean("is_contact_sync_db", false).commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setup_complete", false).commit();
        jUser.setDoManualSync(true);
        jUser.save(this);
        startService(new Intent(this, InsertIntoDBService.class));
    }


    /**
     * Reads every phone-book contact's id and display name. It returns only the contacts that pass
     * the name filters and have at least one phone or email.
     */
    private ArrayList<CModel> getContactsFromPhoneBook() {

        // The stored user profile, saved as JSON under the User class name, supplies the user's
        // own phone and emails; nothing is read when that value is absent or empty.
        String userObject = spUser.getString(com.talnovik.introze.repository.server.rf.model.user.User.class.getName(), null);
        if (!TextUtils.isEmpty(userObject)) {
            Gson gson = new Gson();
            com.talnovik.introze.repository.server.rf.model.user.User user = gson.fromJson(userObject,
                    com.talnovik.introze.repository.server.rf.model.user.User.class);
            userPhone = user.userDetails.getPhone();
            for (Email email : user.userDetails.emails) {
                userEmails.add(email.email);
            }
            userEmails.add(user.userDetails.email);
        }


        Log.d(TAG, " UserPhone " + userPhone);
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        }, null, null, null);
        ArrayList<CModel> arrayList = new ArrayList<>();
        List<String> displayNameList = new ArrayList<>();
        // A null cursor gives an empty list.
        while (cursor != null && cursor.moveToNext()) {
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // Names are filtered in this order: repeated exact names, empty names, names with no
            // letter and names that look like an email address are skipped. A name is remembered
            // before its details are read, so a later contact with the same name is skipped even
            // when this one is dropped for having no phone or email.
            if (displayNameList.contains(displayName)) {
                continue;
            }
            if (TextUtils.isEmpty(displayName)) {
                continue;
            }
            if (!isAlpha(displayName)) {
                continue;
            }

            if (JUtils.isEmail(displayName)) {
                continue;
            }
            displayNameList.add(displayName);
            String[] phoneEmail = getContactDetails(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));

            if (phoneEmail != null) {


                CModel cModel = new CModel(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                Gson gson = new Gson();
                // getContactDetails returns its two lists as JSON arrays, which are decoded back
                // here; index 0 holds the phones and index 1 the emails.
                String[] arrayPhones = gson.fromJson(phoneEmail[0], String[].class);
                for (String p : arrayPhones) {
                    cModel.phones.add(p);
                }
                Gson gson1 = new Gson();
                String[] arrayEmails = gson1.fromJson(phoneEmail[1], String[].class);
                for (String e : arrayEmails) {
                    cModel.emails.add(e);
                }
                arrayList.add(cModel);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Clears the user's own phone and emails so that the next read starts empty instead of
        // adding to them.
        userPhone = null;
        userEmails.clear();
        return arrayList;
    }

    /**
     * Returns true as soon as any character is a letter, so "A1" passes and "123" fails.
     */
    public boolean isAlpha(String name) {
        char[] chars = name.toCharArray();
        for (char c : chars) {
            if (Character.isLetter(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads all data rows of one contact and keeps phone and email rows by MIME type. Phone.NUMBER
     * is the generic DATA1 column, so the same value is a number on phone rows and an address on
     * email rows.
     */
    public String[] getContactDetails(String id) {
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                "contact_id=?", new String[]{id}, null);

        List<String> phoneList = new ArrayList<>();
        List<String> emailList = new ArrayList<>();
        while (cursor.moveToNext()) {
            String data1 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

            // Phones are compared after formatPhone, so "+1 415 555 0100" and "(415) 555-0100"
            // count as one number, while emails are compared exactly.
            if (TextUtils.equals(type, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                String phone = formatPhone(data1);
                if (!phoneList.contains(phone)) {
                    phoneList.add(phone);
                }

            } else if (TextUtils.equals(type, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                if (!emailList.contains(data1)) {
                    emailList.add(data1);
                }
            }

        }
        cursor.close();
        // Returns null when the contact has neither, which makes the caller drop it.
        if (phoneList.size() > 0 || emailList.size() > 0) {
            return new String[]{new Gson().toJson(phoneList), new Gson().toJson(emailList)};
        }
        return null;
    }

    /**
     * Keeps digits only and, when there are more than ten, just the last ten. For example "+1
     * (415) 555-0100" becomes "14155550100" and then "4155550100"; shorter numbers are kept whole.
     */
    private String formatPhone(String data1) {
        String phone = data1.replaceAll("[^0-9]", "");
        phone = phone.replace(" ", "");
        if (phone.length() > 10) {
            phone = phone.substring((phone.length() - 10));
        }
        return phone;
    }

    /**
     * Saves one TableContacts row keyed by the phone-book id, with the name split as in the sync
     * payload, then saves its phones and emails as child rows pointing to it.
     */
    private void insertContact(CModel cModel) {

        TableContacts tableContacts = new TableContacts();
        tableContacts.identifier = Long.parseLong(cModel.id);

        String name = cModel.displayName;
        String[] split = name.split(" ");
        if (split.length > 1) {
            tableContacts.lastName = split[split.length - 1];
            String first_name = split[0];
            for (int i = 1; i < split.length - 1; i++) {
                first_name += (" " + split[i]);
            }
            tableContacts.firstName = first_name;
        } else {
            tableContacts.firstName = cModel.displayName;
            tableContacts.lastName = "";
        }

        // The contact row is saved first so that the phone and email rows below can reference it.
        tableContacts.save();

        ArrayList<String> phones = cModel.phones;

        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < phones.size(); i++) {
                TablePhone tbPhone = new TablePhone();
                tbPhone.phone = phones.get(i);
                tbPhone.contacts = tableContacts;
                tbPhone.save();

            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        ArrayList<String> emails = cModel.emails;
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < emails.size(); i++) {
                TableEmail tbEmail = new TableEmail();

                tbEmail.email = emails.get(i);
                tbEmail.contacts = tableContacts;
                tbEmail.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }


    }

    /**
     * Posts to the main thread because it is called from the background task and from network
     * callbacks. With succes false it also shows the retry button, hides the progress bar and
     * closes the progress dialog.
     */
    private void updateSyncProcess(final String text, final boolean succes, final int process) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvConfiguration.setText(text);
                seekBar.setProgress(process);
                LogX.writeExternal(TAG + " Manual sync --- " + text);
                if (!succes) {
                    btnSyncFailed.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);

                    if (customProgress != null && customProgress.isShowing()) {
                        customProgress.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Holds one phone-book contact while it is read, stored and turned into sync entries; id is
     * the phone-book id as text.
     */
    public class CModel {
        public String id;
        public String displayName;
        /**
         * Read by updateContact; none of the constructors sets it.
         */
        public int contactId;

        public ArrayList<String> phones = new ArrayList<>();
        public ArrayList<String> emails = new ArrayList<>();
        public String hasPhoneNumber;

        public CModel() {
        }

        public CModel(String id) {
            this.id = id;
        }

        public CModel(String id, String hasPhoneNumber, String displayName) {
            this.id = id;
            this.hasPhoneNumber = hasPhoneNumber;
            this.displayName = displayName;
        }
    }

    /**
     * Names the run's payload after the current time in milliseconds plus ".txt" and saves the
     * name on the user, so each run, including each retry, uploads to a new name.
     */
    private void createS3Key() {
        String s3key = System.currentTimeMillis() + ".txt";
        JUser jUser = JUser.getInstance(CallManualSyncActivity.this);
        jUser.setS3Key(s3key);
        jUser.save(CallManualSyncActivity.this);
        Log.d(TAG, " s3Key " + jUser.getS3Key());
    }
}
