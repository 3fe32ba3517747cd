package com.talnovik.introze.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.quickblox.core.InProcessService;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.AppTestBase;
import com.talnovik.introze.PhoneBookTestBase.PhoneBook;
import com.talnovik.introze.R;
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
    /**
     * ContactsContract MIME types that mark a data row as a phone number or an email;
     * phoneBook.add files each value under one of them.
     */
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";

    protected PhoneBook phoneBook;

    /** An empty phone book. */
    @org.junit.Before
    public void newDevice() {
        // Registered under the contacts authority so that the app's ContactsContract queries reach
        // this provider. A new one is made before every test, so each test starts with an empty
        // phone book.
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
        // A contact that is not an Introze user keeps introzeUserId 0.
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
        // Each upload sends every contact added so far in this test as "add", not only the new
        // one. A null phone or email becomes an empty array; otherwise it is a one-element array.
        synced.put(new JSONObject().put("identifier", "" + id).put("first_name", first).put("last_name", last)
                .put("phone", new JSONArray(phone == null ? "[]" : "[\"" + phone + "\"]"))
                .put("email", new JSONArray(email == null ? "[]" : "[\"" + email + "\"]")));
        upload(owner);
    }

    /**
     * JUnit makes a new test instance per test, so this list starts empty in every test.
     */
    private final org.json.JSONArray synced = new JSONArray();

    /** Uploads the contacts file as the app does and has the server sync it. */
    private void upload(Backend.Account owner) throws Exception {
        // A fresh upload token is fetched for every upload. The PUT below sends it as
        // x-amz-security-token.
        String token = new JSONObject(http("GET", "s3/token", null, null)).getString("token");
        String body = new JSONObject().put("contacts", new JSONObject().put("add", synced)
                .put("update", new JSONArray()).put("delete", new JSONArray())).toString();
        // The file key must match the contact_s3_key given to manual_sync. For owner 7 both are
        // contact_sync/c7.txt, under the introze-media bucket.
        http("PUT", "s3/introze-media/contact_sync/c" + owner.id + ".txt", token, body);
        backend.call(owner.id, "POST", "manual_sync", "contact_s3_key=contact_sync/c" + owner.id + ".txt");
    }

    /**
     * HttpURLConnection's getInputStream throws on an error status, so a failed upload or sync
     * fails the test instead of returning an error body.
     */
    private static String http(String method, String path, String s3Token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.appservice.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (s3Token != null) {
            c.setRequestProperty("x-amz-security-token", s3Token);
        }
        if (body != null) {
            // setDoOutput must be set before getOutputStream, or the request cannot carry the
            // body.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The home screen of a signed-in user, once it has loaded the profile and joined the chat. */
    protected HomeActivity home(Backend.Account account) throws Exception {
        // Permissions are granted and the chat account exists before the screen is built, so its
        // start-up sign-in can succeed.
        grantPermissions();
        chatUser(account);
        // The screen counts as ready only when both the chat-init flag and the stored User profile
        // are in the "user" preferences.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false)
                && context().getSharedPreferences("user", 0).getString(User.class.getName(), null) != null);
        return home;
    }

    /** The account's chat user, made as at sign-up (once). */
    protected static QBUser chatUser(Backend.Account account) throws Exception {
        QBUser user = new QBUser(account.id + "@gmail.com", account.token);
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
        // Null both when no dialog is showing and when the latest dialog has no tvEdValidation
        // message view.
        TextView tv = d == null || !d.isShowing() ? null : d.findViewById(R.id.tvEdValidation);
        return tv == null ? null : tv.getText().toString();
    }

    /** Taps the dialog's button (OK or Yay). */
    protected static void tapDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // btnOk is tried first; btnYay is used only when the dialog has no OK button.
        View ok = d.findViewById(R.id.btnOk);
        (ok != null ? ok : d.findViewById(R.id.btnYay)).performClick();
        // Runs the work the click posted, so the caller sees its effect at once.
        idle(java.time.Duration.ZERO);
    }

    /** The row at this position of a list, laid out. */
    protected static View row(RecyclerView rv, int position) {
        // Exact 480x4000 measuring and layout make the list create view holders for every row that
        // fits in that height. Rows below it have no holder.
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
        // Delivers the result to onActivityResult of "to", using the request recorded for from's
        // intent. Screens are not wired together here, so nothing else carries it back.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(java.time.Duration.ZERO);
    }
}
