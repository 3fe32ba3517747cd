/*
 * Rebuilds the local contact tables from the device phone book and sends the whole list to the
 * server through an S3 upload. onHandleIntent sets two preference flags, empties TableEmail,
 * TablePhone and TableContacts, reads the phone book through the ContentResolver, saves it in one
 * transaction and broadcasts "load_contacts_from_db". Every contact is then serialised as an "add"
 * entry of a SyncModel, written to a file and uploaded. A successful upload calls manualSync with
 * the S3 key, and 10 seconds later getIntrozeUser marks local contacts the server knows. Depending
 * on is_contact_sync and result, the code then calls manualSync again, polls again or stops. The
 * callbacks share jUser, uploadTries and the "user" preferences.
 */
package com.talnovik.introze.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.Utils;
import com.talnovik.introze.jutil.WriteFile;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.repository.server.rf.model.user.Email;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.s3Upload.RxS3Upload;
import com.talnovik.introze.sync.Add;
import com.talnovik.introze.sync.Contacts;
import com.talnovik.introze.sync.SyncModel;
import com.talnovik.introze.sync.Update;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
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
 * IntentService runs onHandleIntent on a worker thread, but the upload, manualSync and polling
 * steps continue in RxJava and Retrofit callbacks after it returns, so they depend on the fields
 * set there.
 */
public class ManualSyncService extends IntentService {

    /**
     * spUser and spIntroze both open the same "user" preferences file, so headers built from
     * either see the same values.
     */
    private SharedPreferences spUser;
    private String TAG = "dManualSyncService";
    private ArrayList<String> userEmails = new ArrayList();
    private String userPhone;
    private int firstSyncCount;
    private SharedPreferences spIntroze;
    private JUser jUser;

    public ManualSyncService() {
        super(ManualSyncService.class.getName());

    }

    /**
     * commit() writes both flags synchronously, so they are stored before the tables are wiped and
     * reloaded.
     */
    protected void onHandleIntent(Intent intent) {
        spIntroze = getSharedPreferences("user", MODE_PRIVATE);
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        spUser.edit().putBoolean("is_first_time_sync", true).putBoolean("is_contact_sync_db", false).commit();
        jUser = JUser.getInstance(getApplicationContext());
        insertIntoDBFirstTime();

    }

    private void insertIntoDBFirstTime() {
        Log.d(TAG, " insertIntoDB  inside1 ");
        // Each delete removes every row except those whose column equals -1, so the phone book
        // below is loaded into otherwise empty tables.
        new Delete().from(TableEmail.class).where("Email <>?", "-1").execute();
        new Delete().from(TablePhone.class).where("Phone <>?", "-1").execute();
        new Delete().from(TableContacts.class).where("Identifier <>?", Integer.valueOf(-1)).execute();


        syncFirstTime();
    }


    private void syncFirstTime() {
        final ArrayList<CModel> cModels = getContactsFromPhoneBook();


        // inserting into local db
        ActiveAndroid.beginTransaction();
        try {
            for (CModel m : cModels) {
                insertContact(m);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Sent only after endTransaction, so receivers read the committed rows.
        Intent contactsBroadcast = new Intent("load_contacts_from_db");
        sendBroadcast(contactsBroadcast);


        // on the first sync every phone book contact is sent as an added contact
        firstSyncCount = cModels.size();
        RFService service = RFClient.getClient().create(RFService.class);
        ArrayList<CModel> updateContacts = new ArrayList<>();
        // Both lists stay empty, so convertToJsonS3 fills only contacts.add and the update and
        // delete arrays go out empty.
        ArrayList deleteContacts = new ArrayList();
        String synModelString = convertToJsonS3(cModels, deleteContacts, updateContacts);
        // The JSON built by Gson is parsed back into SyncModel, which gives the object that
        // rfSyncFirst serialises again.
        SyncModel syncModel = new Gson().fromJson(synModelString, SyncModel.class);
        rfSyncFirst(service, syncModel);

    }


    private void rfSyncFirst(RFService apiService, final SyncModel syncModel) {
        String text = Utils.getGson().toJson(syncModel);
        Log.d(TAG, "SyncModel " + text);

        // When offline the method returns before any file or upload exists; the rebuilt local
        // tables are the only result and nothing in this class retries later.
        if(!JConnectionUtils.isConnectedToInternet(getApplicationContext())){
            return;
        }

        deleteFolder();
        File file = null;
        // The same name becomes the S3 key after the "contact_sync/" prefix and is stored through
        // jUser.setS3Key on success.
        String fileName = System.currentTimeMillis() + ".txt";
        file = WriteFile.writeFileIntoStorage(text, fileName);
        String path=file.getPath();
        File uploadFile = new File(path);
        // The uploaded flag is cleared first so that onError in callApi retries, up to 3 tries
        // counted afresh for this file, until a success sets it again.
        jUser.setS3FileUploaded(false);
        jUser.save(getApplicationContext());
        uploadTries = 0;
        callApi(fileName, uploadFile.toString(), 1);

    }



    /** Upload tries of the current file; after 3 failed ones the sync stops for this run. */
    private int uploadTries;

    /**
     * Uploads the file under the "contact_sync/" prefix. An empty result or an error starts the
     * same upload again, up to 3 tries in all.
     */
    public void callApi(final String key, final String path, final int fileType){
             // Trace: the first call makes the count 1, and the retries made at 1 and at 2 raise
             // it to 2 and 3; at 3 the check uploadTries < 3 fails, so no fourth upload starts.
             uploadTries++;
             RxS3Upload.start(getApplicationContext(),"contact_sync/" + key, path, fileType)
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(String s) {
                        // A success that carries an empty string is handled like an error and
                        // retried under the same limit.
                        if(TextUtils.isEmpty(s)){
                            Log.d(TAG, "Uploading Failed "+ s);
                            if (uploadTries < 3) {
                                callApi(key, path, fileType);
                            }
                        }else {
                            Log.d(TAG, "Uploading Success " + s);
                            firstSyncCount = 0;
                            // Key and path are saved on jUser before callManualSyncAPI runs,
                            // because that method builds the server path from getS3Key.
                            jUser.setS3Key(key);
                            jUser.setSeKeyPath(path);
                            jUser.setS3FileUploaded(true);
                            jUser.save(getApplicationContext());
                            Log.d(TAG, " timerHandlerBefore ");
                          callManualSyncAPI();

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "ERRORUploading Failed "+ e.getMessage());
                        // The isS3FileUploaded check keeps a late error from starting a new upload
                        // once a success has set the flag.
                        if(!jUser.isS3FileUploaded() && uploadTries < 3){
                            callApi(key, path,  fileType);
                        }
                    }
                });

    }

    /**
     * Asks the server to process the file at "contact_sync/" plus the stored key, the same string
     * used as the upload key. Only an HTTP success whose body has success true leads on; a non-2xx
     * response, success false or onFailure ends the chain without retry.
     */
    private void callManualSyncAPI() {
        RFService service = RFClient.getClient().create(RFService.class);
        service.manualSync(JUtils.getHeader(spIntroze), "contact_sync/" + jUser.getS3Key()).enqueue(new Callback<SuccessModelServer>() {
            @Override
            public void onResponse(Call<SuccessModelServer> call, Response<SuccessModelServer> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, " responseManual " + new Gson().toJson(response.body()));
                    if(response.body().success) {
                        // On Android, Retrofit delivers enqueue callbacks on the main thread, so
                        // this Handler uses the main looper and getRFIntrozeUser runs there 10000
                        // ms later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, " timerHandler ");
                                getRFIntrozeUser();
                            }
                        }, 10000);
                    }

                }
            }

            @Override
            public void onFailure(Call<SuccessModelServer> call, Throwable t) {
            }
        });
    }

    /**
     * Polling step: fetches the contacts the server has matched for this user, copies their server
     * data onto local rows and decides whether to sync again, poll again or stop.
     */
    private void getRFIntrozeUser() {

        // Server identifiers carry the user_id and "_" prefix. With user_id "42", the item
        // "42_315" becomes "315" and then 315, the local Identifier. replace removes every
        // occurrence, not only a leading one.
        final String repUserId = spUser.getString("user_id", "") + "_";
        RFService userService = RFClient.getClient().create(RFService.class);
        Call<ResponseBody> responseBodyCall = userService.getIntrozeUser(JUtils.getHeader(spUser));
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String body;
                    try {
                        body = response.body().string();
                        Log.d(TAG, " getIntrozeUserList " + body);
                        JSONObject jsonObject = new JSONObject(body);


                        // is_contact_sync is read with getBoolean before anything else. If the key
                        // is missing, the JSONException reaches the empty catch, and neither the
                        // data nor any follow-up call is handled.
                        boolean contact_sync = jsonObject.getBoolean("is_contact_sync");


                        String status = jsonObject.getString("result");
                        // Outcomes: result "success" with is_contact_sync false calls manualSync
                        // again, "success" with true stops, another result with true polls again
                        // after 10 s, and another result with false calls manualSync.
                        if (TextUtils.equals("success", status)) {

                            JSONArray dataArray = jsonObject.optJSONArray("data");

                            if (dataArray != null) {
                                // A missing key read with getString, getInt or getBoolean throws
                                // JSONException. That exception is caught outside this loop, so
                                // the remaining items and the follow-up call are skipped. Only
                                // NumberFormatException is caught for each item.
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject jsonObjectItem = dataArray.getJSONObject(i);
                                    String convertIdentifier = jsonObjectItem.getString("identifier").replace(repUserId, "");
                                    try {
                                        long identifier = Long.parseLong(convertIdentifier);
                                        List<TableContacts> tableContactsList = new Select().from(TableContacts.class).where("Identifier =?", identifier).execute();
                                        // Items with no local row are ignored, and if several rows
                                        // share the identifier only the first is updated.
                                        if (tableContactsList.size() > 0) {
                                            TableContacts tableContacts = tableContactsList.get(0);
                                            // contactId takes the server's contact_id when the
                                            // item has one and otherwise keeps its stored value.
                                            tableContacts.contactId = jsonObjectItem.optInt("contact_id", tableContacts.contactId);
                                            tableContacts.introzeUserId = jsonObjectItem.getInt("introze_user_id");
                                            tableContacts.isIntroze = true;
                                            // optInt gives 0 when "matched" is absent, so a
                                            // missing value means not matched.
                                            tableContacts.isMatched = jsonObjectItem.optInt("matched") == 1;
                                            tableContacts.isBlock = jsonObjectItem.getBoolean("is_block");
                                            tableContacts.isMute = jsonObjectItem.getBoolean("is_mute");
                                            String fileUrl = jsonObjectItem.optString("file_url");
                                            String fbId = jsonObjectItem.getString("fb_id");
                                            // Picture rule: a non-empty file_url wins. Otherwise
                                            // an fb_id other than "0" gives the Facebook picture
                                            // URL, and in every other case urlPic keeps its stored
                                            // value.
                                            if (TextUtils.isEmpty(fileUrl)) {
                                                if (!TextUtils.equals("0", fbId)) {
                                                    tableContacts.urlPic = JUtils.getFacebookProfilePictureUrl(fbId);
                                                }
                                            } else {
                                                tableContacts.urlPic = fileUrl;
                                            }
                                            // chat_id defaults to 0 when the item has none.
                                            tableContacts.chatId = jsonObjectItem.optInt("chat_id");
                                            tableContacts.save();


                                        }
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }


                            if (!contact_sync) {
                                callManualSyncAPI();
                            }

                        } else {
                            if (contact_sync) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getRFIntrozeUser();
                                    }
                                }, 10000);
                            } else {
                                callManualSyncAPI();
                            }
                        }


                    } catch (IOException e) {
                    } catch (JSONException e) {
                    }

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }


    /**
     * Writes s to the Introze folder in external storage under the name user. The File object is
     * built before the writer opens, so it is returned even when opening throws
     * FileNotFoundException, for example when the folder is missing.
     */
    public File writeErrorToFile(String s, String user) {
        File downloadFile = null;
        try {
            downloadFile = new File(Environment.getExternalStorageDirectory() + "/Introze/" + user);

            PrintWriter writer = new PrintWriter(downloadFile);
            writer.print(s);
            writer.flush();

        } catch (FileNotFoundException e) {
            Log.d("dfdsddsds", e + "");
        }
        return downloadFile;
    }

    /**
     * mkdir creates only the last level. The directory File is returned whether it already
     * existed, was just created or could not be made.
     */
    public static File makeNewDirectoryReturnFile(String dirName) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Introze");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }


    /**
     * Clears the external contact_sync directory tree, if present, before a new sync file is
     * written.
     */
    public void deleteFolder() {
        File file = new File(Environment.getExternalStorageDirectory() + "/contact_sync/");
        if(file.exists()) {
            deleteRecursive(file);
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory.
     * listFiles can return null on an I/O error, so it is checked before iterating.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.listFiles() != null && fileOrDirectory.listFiles().length > 0) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
        }

        if (fileOrDirectory != null)
            fileOrDirectory.delete();
    }


    /**
     * The three lists come from a fresh Contacts and are filled in place by the helpers. Each
     * helper writes only its own list, so the order of the calls does not change the JSON.
     */
    private String convertToJsonS3(List<CModel> add, List<CModel> delete, List<CModel> update) {
        Contacts contacts = new Contacts();
        List<Add> addModels = contacts.add;
        List<Update> updateModels = contacts.update;
        List<com.talnovik.introze.sync.Delete> deleteModels = contacts.delete;
        SyncModel syncModels = new SyncModel();
        syncModels.contacts = contacts;

        updateContact(updateModels, update);
        deleteContact(deleteModels, delete);
        addContact(addModels, add);

        return new Gson().toJson(syncModels);
    }

    private void addContact(List<Add> listAddModels, List<CModel> cModels) {
        if (cModels.size() > 0) {
            for (CModel cModel : cModels) {
                Add addModel = new Add();
                List<String> email = addModel.email;
                List<String> phone = addModel.phone;
                // Integer.parseInt requires a numeric id within int range; otherwise
                // NumberFormatException propagates out of syncFirstTime. Unlike update and delete,
                // the add identifier has no user_id prefix.
                long identifier = Integer.parseInt(cModel.id);
                addModel.identifier = "" + identifier;
                String displayName = cModel.displayName;
                // Name split: "Mary Ann Smith" gives first "Mary Ann" and last "Smith", and "Cher"
                // gives first "Cher" and last "". Splitting on single spaces means "Ann  Lee"
                // yields ["Ann","","Lee"], so the first name becomes "Ann " (with a trailing
                // space).
                String[] displayNameAr = displayName.split(" ");

                if (displayNameAr.length > 1) {

                    addModel.last_name = displayNameAr[displayNameAr.length - 1];
                    String firstname = displayNameAr[0];
                    for (int i = 1; i < displayNameAr.length - 1; i++) {
                        firstname += " " + displayNameAr[i];
                    }
                    addModel.first_name = firstname;
                } else {
                    addModel.first_name = displayName;
                    addModel.last_name = "";
                }

                List<String> phones = cModel.phones;
                for (String p : phones) {
                    phone.add(p);
                }
                List<String> emails = cModel.emails;
                for (String e : emails) {
                    email.add(e);
                }
                listAddModels.add(addModel);
            }
        }
    }

    private void deleteContact(List<com.talnovik.introze.sync.Delete> deleteModels, List<CModel> cModels) {
        if (cModels.size() > 0) {
            for (CModel cModel : cModels) {
                com.talnovik.introze.sync.Delete delete = new com.talnovik.introze.sync.Delete();
                // The identifier has the form user_id_id, e.g. "42_315", the same form
                // getRFIntrozeUser strips.
                delete.identifier = spUser.getString("user_id", "") + "_" + cModel.id;
                deleteModels.add(delete);
            }
        }
    }

    private void updateContact(List<Update> updateModels, List<CModel> cModels) {
        if (cModels.size() > 0) {
            for (CModel cModel : cModels) {
                Update updateModel = new Update();
                List<String> email = updateModel.email;
                List<String> phone = updateModel.phone;
                long identifier = Integer.parseInt(cModel.id);
                updateModel.identifier = spUser.getString("user_id", "") + "_" + identifier;
                // contact_id comes from CModel.contactId, which no CModel constructor sets, so it
                // is 0 unless assigned elsewhere.
                updateModel.contact_id = cModel.contactId;
                String displayName = cModel.displayName;
                String[] displayNameAr = displayName.split(" ");

                if (displayNameAr.length > 1) {

                    updateModel.last_name = displayNameAr[displayNameAr.length - 1];
                    String firstname = displayNameAr[0];
                    for (int i = 1; i < displayNameAr.length - 1; i++) {
                        firstname += " " + displayNameAr[i];
                    }
                    updateModel.first_name = firstname;
                } else {
                    updateModel.first_name = displayName;
                    updateModel.last_name = "";

                }

                List<String> phones = cModel.phones;
                for (String p : phones) {
                    phone.add(p);
                }
                List<String> emails = cModel.emails;
                for (String e : emails) {
                    email.add(e);
                }
                updateModels.add(updateModel);
            }
        }
    }

    private void insertContact(CModel cModel) {
        TableContacts tableContacts = new TableContacts();
        // The raw phone-book id is stored as Identifier so that getRFIntrozeUser can find the row
        // after stripping the server prefix.
        tableContacts.identifier = Long.parseLong(cModel.id);

        String displayName = cModel.displayName;
        String[] displayNameAr = displayName.split(" ");
        if (displayNameAr.length > 1) {
            tableContacts.lastName = displayNameAr[displayNameAr.length - 1];
            String firstName = displayNameAr[0];
            for (int i = 1; i < displayNameAr.length - 1; i++) {
                firstName += " " + displayNameAr[i];
            }
            tableContacts.firstName = firstName;
        } else {
            tableContacts.firstName = displayName;
            tableContacts.lastName = "";
        }

        // The contact is saved first so it has a row id before the phone and email rows reference
        // it through contacts.
        tableContacts.save();

        // inserting phone into db
        ArrayList<String> phones = cModel.phones;
        ActiveAndroid.beginTransaction();
        try {
            for (int j = 0; j < phones.size(); j++) {
                TablePhone tablePhone = new TablePhone();
                tablePhone.phone = phones.get(j);
                tablePhone.contacts = tableContacts;
                tablePhone.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }


        //inseting email into db
        ArrayList<String> emails = cModel.emails;
        ActiveAndroid.beginTransaction();
        try {
            for (int k = 0; k < emails.size(); k++) {
                TableEmail tableEmail = new TableEmail();
                tableEmail.email = emails.get(k);
                tableEmail.contacts = tableContacts;
                tableEmail.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }


    private ArrayList<CModel> getContactsFromPhoneBook() {

        Log.d(TAG, " insertIntoDB  inside1PhoneBook ");

        // The stored profile JSON under the User.class.getName() key fills userPhone and
        // userEmails. Without a stored profile, both keep their current values.
        String userProfileString = spUser.getString(User.class.getName(), null);
        if (!TextUtils.isEmpty(userProfileString)) {
            User user = new Gson().fromJson(userProfileString, User.class);
            userPhone = user.userDetails.getPhone();
            for (Email e : user.userDetails.emails) {
                userEmails.add(e.email);
            }
            userEmails.add(user.userDetails.email);

        }

        ContentResolver cr = getContentResolver();
        ArrayList<CModel> cModelArrayList = new ArrayList<>();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER
                },
                null,
                null, null);
        ArrayList<String> arrayListNames = new ArrayList<>();

        // Skips repeated names (the first contact wins), empty names, names with no letter and
        // names that look like emails. A name is recorded before its details are checked, so if
        // its first contact has no phone or email, later contacts with that name are skipped too.
        while (cur.moveToNext()) {
            String name = cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            if (arrayListNames.contains(name) || TextUtils.isEmpty(name) || !isAlpha(name) || JUtils.isEmail(name)) {
                continue;
            }
            arrayListNames.add(name);
            String id = cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts._ID));
            String[] contactDetail = getContactDetails(this, id);
            // null means the contact has neither a phone row nor an email row.
            if (contactDetail == null) {
                continue;
            }
            CModel cModel = new CModel(id,cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)), cur.getString(cur
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

            // adding phone
            String[] phones = new Gson().fromJson(contactDetail[0], String[].class);
            for (String s : phones) {
                cModel.phones.add(s);
            }


            // adding email
            String[] emails = new Gson().fromJson(contactDetail[1], String[].class);
            for (String e : emails) {
                cModel.emails.add(e);
            }
            cModelArrayList.add(cModel);
        }
        cur.close();
        return cModelArrayList;
    }

    /**
     * Returns true as soon as any character is a letter: "R2" passes, while "1234" and "" do not.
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
     * Holds one phone-book contact in memory between the cursor read, the local insert and the
     * JSON build.
     */
    public class CModel {
        public String id;
        public String hasPhoneNumber, displayName;
        public int contactId;
        public ArrayList<String> phones = new ArrayList<>();
        public ArrayList<String> emails = new ArrayList<>();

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
     * Phone.NUMBER and Email.ADDRESS both map to the Data table's DATA1 column, so reading NUMBER
     * also yields the address on email rows. The result is null when the contact has neither;
     * otherwise it is the phones array and the emails array as JSON.
     */
    public String[] getContactDetails(Context context, String contactID) {


        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.MIMETYPE,    // 0
                        ContactsContract.CommonDataKinds.Phone.NUMBER},  // 1

                ContactsContract.Data.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactID)}, null);

        ArrayList<String> phoneArray = new ArrayList<>();
        ArrayList<String> emailArray = new ArrayList<>();
        while (cursor.moveToNext()) {
            String numberInfo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (TextUtils.equals(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE)), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                String formatPhone = formatPhone(numberInfo);
                // Phones are deduplicated after formatting, so "+1 555 123 4567" and "(555)
                // 123-4567" both become "5551234567" and are kept once. Emails are deduplicated by
                // exact string only.
                if (!phoneArray.contains(formatPhone)) {
                    phoneArray.add(formatPhone);
                }
            } else if (TextUtils.equals(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE)), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                if (!emailArray.contains(numberInfo)) {
                    emailArray.add(numberInfo);
                }
            }
        }


        cursor.close();
        String[] contactDetails;
        if (phoneArray.size() > 0 || emailArray.size() > 0) {
            contactDetails = new String[2];
            contactDetails[0] = new Gson().toJson(phoneArray);
            contactDetails[1] = new Gson().toJson(emailArray);
            return contactDetails;
        } else {
            return null;
        }

    }

    /**
     * Keeps digits only, then the last 10: "+1 (555) 123-4567" becomes "15551234567" (11 digits)
     * and then "5551234567". Shorter numbers are kept whole, and a number with no digits becomes
     * "".
     */
    private String formatPhone(String numberInfo) {
        numberInfo = numberInfo.replaceAll("[^0-9]", "");
        numberInfo = numberInfo.replace(" ", "");
        if (numberInfo.length() > 10) {
            numberInfo = numberInfo.substring(numberInfo.length() - 10);
        }
        return numberInfo;
    }

}
