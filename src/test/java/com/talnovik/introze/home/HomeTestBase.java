package com.talnovik.introze.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.quickblox.core.InProcessService;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.AppTestBase;
import com.talnovik.introze.R;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Area C's helpers: a signed-in user on the home screen, the device's phone book, the contacts the
 * app and the server hold after a sync, and reading what a screen shows.
 */
public abstract class HomeTestBase extends AppTestBase {
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";

    /** The device's phone book (com.android.contacts): raw contacts and their data rows. */
    public static class PhoneBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype, data1, data2, data3)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            String rows = path.endsWith("/phones") ? "(SELECT * FROM data WHERE mimetype='" + PHONE + "')"
                    : path.endsWith("/emails") ? "(SELECT * FROM data WHERE mimetype='" + EMAIL + "')" : "data";
            return db.query(rows, projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.getPath().startsWith("/data")) {
                values.put("contact_id", values.getAsLong("raw_contact_id"));
            }
            return ContentUris.withAppendedId(uri, db.insert(uri.getPath().startsWith("/data") ? "data" : "raw_contacts", "_id", values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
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
                    new String[]{"" + contactId, EMAIL})) {
                return c.getCount();
            }
        }

        /** The contact (raw contact) whose data has this value, or -1. */
        public long find(String value) {
            try (Cursor c = db.rawQuery("SELECT contact_id FROM data WHERE data1=?", new String[]{value})) {
                return c.moveToFirst() ? c.getLong(0) : -1;
            }
        }

        void add(long id, String mimetype, String value) {
            if (value != null) {
                db.execSQL("INSERT OR IGNORE INTO raw_contacts (_id) VALUES (?)", new Object[]{id});
                db.execSQL("INSERT INTO data (raw_contact_id, contact_id, mimetype, data1) VALUES (?,?,?,?)",
                        new Object[]{id, id, mimetype, value});
            }
        }
    }

    protected PhoneBook phoneBook;

    /** An empty phone book. */
    @org.junit.Before
    public void newDevice() {
        phoneBook = Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
    }


    /**
     * A phone-book contact as the app holds it after a contact sync: in the phone book, in the local
     * tables (marked an Introze user when user is not null), and in the server's copy of owner's contacts.
     */
    protected void contact(Backend.Account owner, long id, String first, String last, String phone,
                                    String email, Backend.Account user) throws Exception {
        phoneBook.add(id, PHONE, phone);
        phoneBook.add(id, EMAIL, email);
        TableContacts row = new TableContacts();
        row.identifier = id;
        row.firstName = first;
        row.lastName = last;
        row.isIntroze = user != null;
        row.introzeUserId = user == null ? 0 : user.id;
        row.save();
        if (phone != null) {
            TablePhone p = new TablePhone();
            p.contacts = row;
            p.phone = phone;
            p.save();
        }
        if (email != null) {
            TableEmail e = new TableEmail();
            e.contacts = row;
            e.email = email;
            e.save();
        }
        synced.put(new JSONObject().put("identifier", "" + id).put("first_name", first).put("last_name", last)
                .put("phone", new JSONArray(phone == null ? "[]" : "[\"" + phone + "\"]"))
                .put("email", new JSONArray(email == null ? "[]" : "[\"" + email + "\"]")));
        upload(owner);
    }

    private final org.json.JSONArray synced = new JSONArray();

    /** Uploads the contacts file as the app does and has the server sync it. */
    private void upload(Backend.Account owner) throws Exception {
        String token = new JSONObject(http("GET", "s3/token", null, null)).getString("token");
        String body = new JSONObject().put("contacts", new JSONObject().put("add", synced)
                .put("update", new JSONArray()).put("delete", new JSONArray())).toString();
        http("PUT", "s3/introze-media/contact_sync/c" + owner.id + ".txt", token, body);
        backend.call(owner.id, "POST", "manual_sync", "contact_s3_key=contact_sync/c" + owner.id + ".txt");
    }

    private static String http(String method, String path, String s3Token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.appservice.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (s3Token != null) {
            c.setRequestProperty("x-amz-security-token", s3Token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The home screen of a signed-in user, once it has loaded the profile and joined the chat. */
    protected HomeActivity home(Backend.Account account) throws Exception {
        grantPermissions();
        chatUser(account);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false)
                && context().getSharedPreferences("user", 0).getString(User.class.getName(), null) != null);
        return home;
    }

    /** The account's chat user, made as at sign-up (once). */
    protected static QBUser chatUser(Backend.Account account) throws Exception {
        QBUser user = new QBUser(account.id + "@gmail.com", Constant.CHAT_PASSWORD);
        try {
            user.setId(InProcessService.signUp(user).getId());
        } catch (com.quickblox.core.exception.QBResponseException alreadyMade) {
            user.setId(InProcessService.authenticate(user).getId());
        }
        return user;
    }

    /** Starts the activity the given one started last, checked to be of that class. */
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, startedBy(from, type)).setup().get();
    }

    /** The message of the dialog on screen, or null when none is showing. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView tv = d == null || !d.isShowing() ? null : d.findViewById(R.id.tvEdValidation);
        return tv == null ? null : tv.getText().toString();
    }

    /** Taps the dialog's button (OK or Yay). */
    protected static void tapDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        View ok = d.findViewById(R.id.btnOk);
        (ok != null ? ok : d.findViewById(R.id.btnYay)).performClick();
        idle(java.time.Duration.ZERO);
    }

    /** The row at this position of a list, laid out. */
    protected static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text a view of the screen shows. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands the result the finished screen set back to the screen that started it. */
    protected static void result(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(java.time.Duration.ZERO);
    }
}
