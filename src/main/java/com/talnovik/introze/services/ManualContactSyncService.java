/*
 * Rebuilds the local contact tables from the device phone book and stores the resulting sync
 * payload. Each intent clears the JUser fetch flag, then insertIntoDBFirstTime deletes every
 * TableEmail, TablePhone and TableContacts row. syncFirstTime then reads the contacts provider,
 * saves each accepted contact with its phones and emails, and builds a SyncModel whose contacts
 * hold only "add" entries. rfSyncFirst writes that model's JSON into the home_data table after
 * clearing it, sets preference flags and JUser state, and broadcasts
 * load_contacts_from_db_and_model. The whole chain runs in one call on the IntentService worker
 * thread.
 */
package com.talnovik.introze.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.database.DatabaseHelper;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.Utils;
import com.talnovik.introze.repository.server.rf.model.user.Email;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.sync.Add;
import com.talnovik.introze.sync.Contacts;
import com.talnovik.introze.sync.Delete;
import com.talnovik.introze.sync.SyncModel;
import com.talnovik.introze.sync.Update;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;

import java.util.ArrayList;
import java.util.List;

public class ManualContactSyncService extends IntentService {


    private String TAG = "dManualContactSyncService";
    /**
     * Filled with the stored user's email addresses in getContactsFromPhoneBook; the list is not
     * cleared there, so it is appended to on every run of this instance.
     */
    private ArrayList<String> userEmails = new ArrayList<>();
    private int firstSyncCount;
    private JUser jUser;
    private SharedPreferences spIntroze;
    private SharedPreferences spUser;
    private String userPhone;

    /**
     * IntentService uses this name for its worker thread.
     */
    public ManualContactSyncService() {
        super(ManualContactSyncService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Both fields read the same "user" preferences file, so writes through either one are seen
        // by the other.
        spIntroze = getSharedPreferences("user", MODE_PRIVATE);
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        jUser = JUser.getInstance(getApplicationContext());
        // The flag is cleared and persisted before the tables are emptied and rebuilt.
        jUser.setFetchContactFromDB(false);
        jUser.save(this);

        insertIntoDBFirstTime();

    }

    /**
     * Email and phone rows point at a contact row through their contacts field, so they are
     * removed before the contacts.
     */
    private void insertIntoDBFirstTime() {
        Log.d(TAG, " insertIntoDB  inside1 ");

        List<TableEmail> listEmail = new Select().from(TableEmail.class).execute();
        List<TablePhone> listPhone = new Select().from(TablePhone.class).execute();
        List<TableContacts> listContact = new Select().from(TableContacts.class).execute();

        for (TableEmail te : listEmail) {
            te.delete();
        }
        for (TablePhone te : listPhone) {
            te.delete();
        }
        for (TableContacts te : listContact) {
            te.delete();
        }

        syncFirstTime();
    }


    /**
     * insertContact opens its own transactions inside this outer one; Android's SQLite nests them,
     * so every contact insert is committed together when the outer transaction ends.
     */
    private void syncFirstTime() {
        ArrayList<CModel> addModels = getContactsFromPhoneBook();
        ActiveAndroid.beginTransaction();
        try {
            for (CModel cm : addModels) {
                insertContact(cm);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        firstSyncCount = addModels.size();
        // Empty delete and update lists make updateContact and deleteContact add nothing, so the
        // payload carries only additions.
        List<CModel> deleteModels = new ArrayList<>();
        List<CModel> updateModels = new ArrayList<>();
        // The model is serialized with plain Gson and read back into SyncModel before
        // rfSyncFirst serializes it again with Utils.getGson().
        String syncJson = convertToJsonS3(addModels, deleteModels, updateModels);
        SyncModel syncModel = new Gson().fromJson(syncJson, SyncModel.class);
        rfSyncFirst(syncModel);
    }

    /**
     * Stores the payload for later loading and then marks the first sync as done.
     */
    private void rfSyncFirst(final SyncModel sync) {
        final Gson gson = Utils.getGson();
        String syncJson = gson.toJson(sync);
        Log.d(TAG, "SyncModel " + syncJson);

        DatabaseHelper dbh = new DatabaseHelper(this);
        String tableName = "home_data";
        dbh.deleteAllRowsOFTable(tableName);

        dbh.insertRowDataIntoDataBase(tableName, syncJson);


        // Both branches only log; the stored row is not otherwise read back here.
        if (dbh.ifTableContainsRow("home_data")) {
            String homeData = dbh.getHomeDataFromTable("home_data");

            if (TextUtils.equals(homeData, "No data found!")) {
                Log.d(TAG, " insideBroadCast  noDataFound ");

            } else {

                Log.d(TAG, " insideLocalDB " + new Gson().toJson(homeData));
            }


        }


        // Each flag uses its own edit and commit, so each is written to disk synchronously before
        // the broadcast.
        spUser.edit().putBoolean("is_contact_sync_db", true).commit();
        spUser.edit().putBoolean("is_verified", true).commit();
        spUser.edit().putBoolean("is_first_time_sync", false).commit();
        jUser.setModelCreated(true);
        jUser.save(this);
        // Sent last so receivers reloading from the database see the rows and flags written above.
        sendBroadcast(new Intent("load_contacts_from_db_and_model"));

    }

    /**
     * The add, update and delete locals are the same list objects held by contacts, which is
     * itself attached to syncModel, so appending to them fills the model that is serialized below.
     */
    private String convertToJsonS3(List<CModel> addModel, List<CModel> deleteModels, List<CModel> updateModels) {
        List<Add> add;
        List<Update> update;
        List<Delete> delete;
        Contacts contacts = new Contacts();

        add = contacts.add;
        update = contacts.update;
        delete = contacts.delete;

        SyncModel syncModel = new SyncModel();
        syncModel.contacts = contacts;

        updateContact(update, updateModels);
        deleteContact(delete, deleteModels);
        addContact(add, addModel);


        Gson gson = new Gson();
        String syncModelJson = gson.toJson(syncModel);
        return syncModelJson;
    }

    /**
     * Builds one Add per model. The id is parsed as an int, so "42" gives identifier "42", while
     * an id that is not numeric or exceeds int range throws NumberFormatException. The name is
     * split on single spaces: "Mary Ann Smith" gives first "Mary Ann", last "Smith"; "Cher" gives
     * first "Cher", last "".
     */
    private void addContact(List<Add> add, List<CModel> addModels) {

        if (addModels.size() > 0) {
            List<String> emailArrayList = null;
            List<String> phones = null;
            for (CModel contactPerson : addModels) {
                Add ad = new Add();
                emailArrayList = ad.email;
                phones = ad.phone;
                ad.identifier = "" + (long) Integer.parseInt(contactPerson.id);
                // A double space produces an empty token, e.g. "Ann  Lee" gives first "Ann " and
                // last "Lee".
                String[] displayNames = contactPerson.displayName.split(" ");

                if (displayNames.length > 1) {
                    ad.last_name = displayNames[displayNames.length - 1];

                    String firstName = displayNames[0];
                    for (int i = 1; i < displayNames.length - 1; i++) {
                        firstName = firstName + " " + displayNames[i];
                    }
                    ad.first_name = firstName;

                } else {
                    ad.first_name = contactPerson.displayName;
                    ad.last_name = "";
                }
                for (String p : contactPerson.phones) {

                    phones.add(p);
                }
                for (String m : contactPerson.emails) {
                    emailArrayList.add(m);
                }

                add.add(ad);
            }
        }
    }

    /**
     * Identifiers are the stored user_id, an underscore and the contact id, e.g. "u7_42"; with no
     * stored user_id they start with "_".
     */
    private void deleteContact(List<Delete> delete, List<CModel> deletedModel) {

        if (deletedModel.size() > 0) {

            for (CModel contactPerson : deletedModel) {
                Delete d = new Delete();
                d.identifier = spUser.getString("user_id", "") + "_" + contactPerson.id;
                delete.add(d);
            }
        }
    }

    /**
     * Same name split as addContact, but the identifier carries the user_id prefix like
     * deleteContact, and contact_id is copied from the model.
     */
    private void updateContact(List<Update> update, List<CModel> updateModels) {

        if (updateModels.size() > 0) {
            List<String> emailArrayList = null;
            List<String> phones = null;
            for (CModel contactPerson : updateModels) {
                Update updateModel = new Update();
                emailArrayList = updateModel.email;
                phones = updateModel.phone;
                long identifier = Integer.parseInt(contactPerson.id);
                updateModel.identifier = spUser.getString("user_id", "") + "_" + identifier;
                updateModel.contact_id = contactPerson.contactId;
                String[] displayNames = contactPerson.displayName.split(" ");

                if (displayNames.length > 1) {
                    updateModel.last_name = displayNames[displayNames.length - 1];

                    String firstName = displayNames[0];
                    for (int i = 1; i < displayNames.length - 1; i++) {
                        firstName = firstName + " " + displayNames[i];
                    }
                    updateModel.first_name = firstName;

                } else {
                    updateModel.first_name = contactPerson.displayName;
                    updateModel.last_name = "";
                }
                for (String p : contactPerson.phones) {

                    phones.add(p);
                }
                for (String m : contactPerson.emails) {
                    emailArrayList.add(m);
                }

                update.add(updateModel);
            }
        }
    }

    /**
     * The contact row is saved first so each phone and email row can reference it through its
     * contacts field. The id is parsed with Long.parseLong here, unlike the int parse in
     * addContact.
     */
    private void insertContact(CModel contactPerson) {


        TableContacts tableContacts = new TableContacts();
        tableContacts.identifier = Long.parseLong(contactPerson.id);

        String[] displayNames = contactPerson.displayName.split(" ");

        if (displayNames.length > 1) {
            tableContacts.lastName = displayNames[displayNames.length - 1];

            String firstName = displayNames[0];
            for (int i = 1; i < displayNames.length - 1; i++) {
                firstName = firstName + " " + displayNames[i];
            }
            tableContacts.firstName = firstName;

        } else {
            tableContacts.firstName = contactPerson.displayName;
            tableContacts.lastName = "";
        }

        tableContacts.save();
        ArrayList<String> phones = contactPerson.phones;

        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < phones.size(); i++) {
                TablePhone tablePhone = new TablePhone();
                tablePhone.phone = phones.get(i);
                tablePhone.contacts = tableContacts;
                tablePhone.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        ArrayList<String> emails = contactPerson.emails;
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < emails.size(); i++) {
                TableEmail tableEmail = new TableEmail();
                tableEmail.email = emails.get(i);
                tableEmail.contacts = tableContacts;
                tableEmail.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    /**
     * Returns one CModel per phone-book contact that passes the name filters and has at least one
     * phone or email. The stored User, if any, only supplies userPhone and userEmails.
     */
    private ArrayList<CModel> getContactsFromPhoneBook() {
        Log.d(TAG, " insertIntoDB  inside1PhoneBook ");
        String serializedItem = spUser.getString(User.class.getName(), null);
        if (!TextUtils.isEmpty(serializedItem)) {
            User user = new Gson().fromJson(serializedItem, User.class);
            userPhone = user.userDetails.getPhone();
            for (Email eml : user.userDetails.emails) {
                userEmails.add(eml.email);
            }
            userEmails.add(user.userDetails.email);

        }

        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                null, null, null);
        ArrayList<CModel> addModels = new ArrayList<>();
        ArrayList<String> alreadyPresent = new ArrayList<>();
        while (cursor.moveToNext()) {


            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // Names are deduplicated by exact text: a later contact with the same display name is
            // skipped, even if the first was itself dropped for having no phone or email. Names
            // with no letter or that JUtils.isEmail accepts are skipped too.
            if (alreadyPresent.contains(name) || TextUtils.isEmpty(name) || !isAlpha(name) || JUtils.isEmail(name)) {
                continue;
            } else {
                alreadyPresent.add(name);
            }
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            String[] contactDetails = getContactDetails(this, id);

            if (contactDetails == null) {
                continue;
            }

            // Reads _ID and DISPLAY_NAME again from the same cursor row, so they match id and name
            // above.
            CModel cModel = new CModel(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)), cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)), cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

            // contactDetails holds JSON arrays encoded by getContactDetails; index 0 is phones,
            // index 1 is emails.
            String[] phArr = new Gson().fromJson(contactDetails[0], String[].class);
            for (String p : phArr) {
                cModel.phones.add(p);
            }

            String[] eml = new Gson().fromJson(contactDetails[1], String[].class);

            for (String m : eml) {
                cModel.emails.add(m);
            }
            addModels.add(cModel);
        }
        cursor.close();
        return addModels;
    }

    /**
     * True when any character is a letter, including non-Latin letters, e.g. "123 Bob" is true and
     * "+1 555" is false.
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
     * Reads every Data row of one contact. Phone.DATA is the shared data1 column, which holds the
     * number for phone rows and the address for email rows; other mimetypes are ignored.
     */
    public String[] getContactDetails(Context context, String contactId) {
        String[] items = new String[]{"mimetype", ContactsContract.CommonDataKinds.Phone.DATA,};

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, items, ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null);
        ArrayList<String> phArr = new ArrayList<>();
        ArrayList<String> eml = new ArrayList<>();

        while (cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
            String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

            if (TextUtils.equals(mime, "vnd.android.cursor.item/phone_v2")) {
                String formatPhone = formatPhone(data);
                // Duplicates are checked after formatting, so differently written forms of one
                // number collapse into one entry.
                if (!phArr.contains(formatPhone)) {
                    phArr.add(formatPhone);
                }


            } else if (TextUtils.equals(mime, "vnd.android.cursor.item/email_v2")) {

                if (!eml.contains(data)) {
                    eml.add(data);
                }

            }
        }
        cursor.close();

        // If Both phone and email is empty then it is not a saved contacts
        if (phArr.size() <= 0 && eml.size() <= 0) {
            return null;
        }

        return new String[]{new Gson().toJson(phArr), new Gson().toJson(eml)};

    }

    /**
     * Keeps only digits and then the last ten. For example, "+1 (555) 123-4567" becomes
     * "15551234567", which is trimmed to "5551234567"; shorter numbers are kept whole, and input
     * with no digits gives "".
     */
    private String formatPhone(String number) {
        number = number.replaceAll("[^0-9]", "");
        number = number.replace(" ", "");
        if (number.length() > 10) {
            number = number.substring(number.length() - 10);
        }
        return number;
    }


    /**
     * Phone-book contact as read from the provider. phones and emails start empty, so callers can
     * append to them directly. hasPhoneNumber holds the raw HAS_PHONE_NUMBER string.
     */
    public class CModel {
        public String id;
        public String hasPhoneNumber;
        public String displayName;
        public ArrayList<String> phones = new ArrayList<>();
        public ArrayList<String> emails = new ArrayList<>();


        public int contactId;

        public CModel(String id, String hasPhoneNumber, String displayName) {
            this.id = id;
            this.hasPhoneNumber = hasPhoneNumber;
            this.displayName = displayName;

        }

        public CModel(String id) {
            this.id = id;
        }

        public CModel() {
        }
    }


}
