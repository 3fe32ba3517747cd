package com.talnovik.introze;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests on a device whose phone book is a small contacts provider (names, phones, emails) that
 * answers the queries the app makes; the host's part (running started services) is done here.
 */
public abstract class PhoneBookTestBase extends AppTestBase {

    @Before
    public void emptyPhoneBook() {
        // A new provider instance with its own in-memory database is registered before every test,
        // so each test starts with an empty phone book.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a phone-book contact with phone numbers and/or emails; returns its contact id. */
    protected static long contact(String name, String... phonesOrEmails) {
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(context().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, person));
        for (String value : phonesOrEmails) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            // A value containing "@" is stored as an e-mail row; any other value is stored as a
            // phone row.
            row.put(ContactsContract.Data.MIMETYPE, value.contains("@")
                    ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.Data.DATA1, value);
            context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
        return id;
    }

    /** Runs the services the app started, in order, as the host would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // The loop keeps going until the queue is empty, so services started by a service being
        // run are also run, in start order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class service = Class.forName(intent.getComponent().getClassName());
            // IntentService work is run directly through handleIntent. Other services get
            // onStartCommand with flags 0 and start id 1.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Lets time pass on the main looper (delayed posts run) until the condition holds. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // There is a 30-second wall-clock limit. Each round advances the looper 500 ms and sleeps
        // 20 ms so background threads can post their results.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            idle(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /**
     * The phone book: tables contacts (_id, display_name, has_phone_number), raw_contacts (_id) and
     * data (raw_contact_id, contact_id, mimetype, data1..3); a data row saved for a raw contact gets its id as contact id.
     */
    public static class PhoneBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that exists only as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY)");
            // data2 and data3 have no declared type, so they accept any value.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2, data3)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String table = uri.getPathSegments().get(0);
            // A second path segment picks one kind of data row: "phones" selects phone rows and
            // any other segment selects e-mail rows. The caller's selection is kept and ANDed in
            // parentheses.
            if (uri.getPathSegments().size() > 1) {
                String mime = uri.getLastPathSegment().equals("phones")
                        ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                selection = "mimetype = '" + mime + "'" + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            // A row saved only with a raw contact id gets that id as its contact id, so it shows
            // under the contact with the same id.
            if (values.containsKey("raw_contact_id") && !values.containsKey("contact_id")) {
                values.put("contact_id", values.getAsLong("raw_contact_id"));
            }
            long id = db.insert(table, "_id", values);
            // The first phone row sets has_phone_number to 1. It never goes back to 0, because
            // deletes change nothing.
            if (table.equals("data") && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] {values.getAsLong("contact_id")});
            }
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes change no rows and report 0.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** The number of e-mail addresses of a contact. */
        public int emails(long contactId) {
            try (Cursor c = db.rawQuery("SELECT * FROM data WHERE contact_id=? AND mimetype=?",
                    new String[]{"" + contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})) {
                return c.getCount();
            }
        }

        /** The contact (raw contact) whose data has this value, or -1. */
        public long find(String value) {
            // Returns the contact id of the first row whose data1 equals the value, or -1 when no
            // row matches.
            try (Cursor c = db.rawQuery("SELECT contact_id FROM data WHERE data1=?", new String[]{value})) {
                return c.moveToFirst() ? c.getLong(0) : -1;
            }
        }

        /** Adds a raw contact with this id (once) and, when value is not null, a data row of it. */
        public void add(long id, String mimetype, String value) {
            // A null value adds nothing, not even the raw contact. INSERT OR IGNORE lets repeated
            // calls share one raw contact, while each call adds another data row.
            if (value != null) {
                db.execSQL("INSERT OR IGNORE INTO raw_contacts (_id) VALUES (?)", new Object[]{id});
                db.execSQL("INSERT INTO data (raw_contact_id, contact_id, mimetype, data1) VALUES (?,?,?,?)",
                        new Object[]{id, id, mimetype, value});
            }
        }
    }
}
