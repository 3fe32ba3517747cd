/*
 * Tests the contact picker in pick mode, in search mode and as the home screen's contacts tab,
 * plus the list of app users. Each test first calls signedIn, then seeds local contact rows with
 * synced, then builds screens. The static HomeActivity.isFromSearch and isFromFirst flags choose
 * the picker's mode, and they keep their values between tests. Each test therefore sets them
 * before it builds a picker. The picker's result reaches the caller through receiveResult and
 * through the static HomeActivity.intent1.
 */
package com.talnovik.introze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import backend.Backend;

import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.introzecontact.IntrozeContactListActivity;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.selectcontact.SelectContactActivity;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;
import com.talnovik.introze.workmanager.WorkerCreateChatSession;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ContactPickerTest extends PhoneBookTestBase {
    /**
     * Set by signedIn, so every test calls signedIn before it reads ann.id.
     */
    private Backend.Account ann;

    /** Ann is signed in, her profile cached as the app caches it (WorkerGetUserDetails). */
    private void signedIn() {
        // Permissions are granted before the log-in, so screens built later can read the phone
        // book.
        grantPermissions();
        ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        // Caches the backend's profile_tab reply under the User class name in the "user"
        // preferences, which is where the app keeps the profile.
        context().getSharedPreferences("user", 0).edit()
                .putString(User.class.getName(), backend.call(ann.id, "GET", "profile_tab", "")).commit();
    }

    /** A phone-book contact as the sync leaves it in the local tables (appUserId 0: not an app user). */
    private static long synced(String first, String last, String phoneOrEmail, int appUserId) {
        // The phone-book id that contact returns becomes the local row's identifier, which links
        // the table row to the phone-book entry.
        long id = contact(first + " " + last, phoneOrEmail);
        TableContacts row = new TableContacts();
        row.identifier = id;
        row.firstName = first;
        row.lastName = last;
        // An appUserId of 0 marks a plain contact, as for Dan, while Bob's real backend id gives
        // isIntroze true.
        row.isIntroze = appUserId != 0;
        row.introzeUserId = appUserId;
        // The contact row is saved before any email or phone row refers to it.
        row.save();
        if (phoneOrEmail.contains("@")) {
            TableEmail email = new TableEmail();
            email.email = phoneOrEmail;
            email.contacts = row;
            email.save();
        } else {
            TablePhone phone = new TablePhone();
            phone.phone = phoneOrEmail;
            phone.contacts = row;
            phone.save();
        }
        return id;
    }


    private static RecyclerView list(Activity picker) {
        // Lets 100 ms of work run first, so a filter typed just before is applied and laid out
        // before the rows are read.
        idle(Duration.ofMillis(100));
        return picker.findViewById(R.id.rv);
    }

    private static String name(RecyclerView list, int row) {
        // getChildAt indexes laid-out child views, not adapter positions, which matches only
        // because these lists are short and unscrolled.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText().toString();
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was already dismissed, so a stale message cannot pass.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tvEdValidation)).getText().toString();
    }

    @Test
    public void pickerFiltersAndReturnsTheContactAndSearchListsAppUsers() throws Exception {
        signedIn();
        // Bob is the only one of the three contacts who has an app account.
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@mail.example", "secret1", "5551230001");
        long bobId = synced("Bob", "Stone", "5551230001", bob.id);
        long dan = synced("Dan", "Ray", "5557778888", 0);
        synced("Cara", "Lane", "cara@mail.example", 0);

        CreateIntrozeActivity create = Robolectric.buildActivity(CreateIntrozeActivity.class).setup().get();
        create.findViewById(R.id.rlFirst).performClick();
        Intent pick = startedBy(create, SelectContactNewActivity.class);
        SelectContactNewActivity picker = Robolectric.buildActivity(SelectContactNewActivity.class, pick).setup().get();
        RecyclerView rows = list(picker);
        // All three contacts are listed, including the contact known only by email, with Bob
        // first.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Bob Stone", name(rows, 0));
        ((EditText) picker.findViewById(R.id.et)).setText("da");
        rows = list(picker);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Dan Ray", name(rows, 0));
        rows.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed back by hand, because a test-built activity does not
        // receive results on its own.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("Dan Ray", ((TextView) create.findViewById(R.id.tvIntrozeFirst)).getText().toString());
        // The chat id is Ann's backend id, an underscore and Dan's phone-book id, so ids 1 and 7
        // would give "1_7".
        assertEquals(ann.id + "_" + dan, HomeActivity.intent1.getStringExtra("ci"));

        // These flags switch the picker to search mode for the rest of this test.
        HomeActivity.isFromSearch = true;
        HomeActivity.isFromFirst = true;
        SelectContactNewActivity search = Robolectric.buildActivity(SelectContactNewActivity.class).setup().get();
        rows = list(search);
        // Search mode lists only app users, so Bob is the single row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Bob Stone", name(rows, 0));
        rows.getChildAt(0).performClick();
        startedBy(search, CreateIntrozeActivity.class);
        // "ui" carries Bob's backend id and "iu" marks the pick as an app user.
        assertEquals(bob.id, HomeActivity.intent1.getIntExtra("ui", 0));
        assertTrue(HomeActivity.intent1.getBooleanExtra("iu", false));

        IntrozeContactListActivity appUsers = Robolectric.buildActivity(IntrozeContactListActivity.class).setup().get();
        rows = list(appUsers);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        Intent profile = startedBy(appUsers, FeedProfileActivity.class);
        // The profile screen receives the moment details as JSON that contains Bob's user id.
        assertTrue(profile.getStringExtra("momentDetailsView").contains("\"userid\":" + bob.id));
        // The identifier the profile screen returns is passed on unchanged as the list's own
        // result.
        shadowOf(appUsers).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("identifier", "" + bobId));
        assertEquals("" + bobId, shadowOf(appUsers).getResultIntent().getStringExtra("identifier"));
    }

    @Test
    public void pickerRefusesOwnContactAndSearchSaysWhenNoAppUsers() throws Exception {
        signedIn();
        // Adds and verifies a second email for Ann, then recaches her profile so that it holds
        // both addresses.
        backend.call(ann.id, "POST", "add_email", "email=ann.work@mail.example");
        backend.call(ann.id, "GET", "email/verify/" + backend.emailToken("ann.work@mail.example"), "");
        context().getSharedPreferences("user", 0).edit()
                .putString(User.class.getName(), backend.call(ann.id, "GET", "profile_tab", "")).commit();
        // One entry carries Ann's own phone and the next carries her work email, and neither is
        // marked as an app user.
        synced("Ann", "Home", "5559990000", 0);
        synced("Ann", "Work", "ann.work@mail.example", 0);
        // Reset because the flag is static and the previous test may have left it set.
        HomeActivity.isFromSearch = false;

        SelectContactNewActivity picker = Robolectric.buildActivity(SelectContactNewActivity.class,
                new Intent().putExtra("is_from_activity", true)).setup().get();
        RecyclerView rows = list(picker);
        // Both rows are refused with the same message, and each dialog is dismissed so the next
        // check reads a new one.
        for (int row = 0; row < 2; row++) {
            rows.getChildAt(row).performClick();
            assertEquals("Sorry you cannot create an Introze for yourself.", shownMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(picker.isFinishing());

        HomeActivity.isFromSearch = true;
        // With no app user among the contacts, search mode shows the dialog during setup.
        Robolectric.buildActivity(SelectContactNewActivity.class).setup();
        assertEquals("No introze user found.", shownMessage());
    }

    /** App users 12 and 2 (2 is the end of 12) are both listed; a tap while the list is being redrawn is ignored. */
    @Test
    public void appUserWhoseIdEndsAnotherIdIsListedAndTapDuringRedrawIsIgnored() throws Exception {
        signedIn();
        // Backend id 2 is the last digit of 12, and both users must still be listed.
        synced("Amy", "Ash", "5550000012", 12);
        synced("Bea", "Bell", "5550000002", 2);
        HomeActivity.isFromSearch = false;
        SelectContactNewActivity picker = Robolectric.buildActivity(SelectContactNewActivity.class,
                new Intent().putExtra("is_from_activity", true)).setup().get();
        RecyclerView rows = list(picker);
        assertEquals(2, rows.getAdapter().getItemCount());
        ((EditText) picker.findViewById(R.id.et)).setText("b");
        rows.getChildAt(0).performClick(); // before the filtered list is laid out
        assertFalse(picker.isFinishing());
        HomeActivity.isFromSearch = true;
        rows = list(Robolectric.buildActivity(SelectContactNewActivity.class).setup().get());
        // The second row, Bea with id 2, is visible in search mode and not hidden because of Amy's
        // id 12.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.llMain).getVisibility());

        // the contacts tab of the home screen, once the home screen has joined the chat (account made as at sign-up)
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(WorkerCreateChatSession.class).build());
        waitFor(() -> context().getSharedPreferences("user", 0).getInt("chat_id", 0) != 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen sets is_chat_init once it has joined the chat, and fragments are swapped
        // only after that.
        waitFor(() -> context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false));
        // The tab is checked once in pick mode and once in search mode.
        for (boolean search : new boolean[] {false, true}) {
            HomeActivity.isFromSearch = search;
            SelectContactActivity tab = SelectContactActivity.getInstance(false);
            // commitNow attaches the fragment at once, so its view exists when it is read below.
            home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, tab).commitNow();
            idle(Duration.ofMillis(100));
            rows = tab.getView().findViewById(R.id.rv);
            assertEquals(2, rows.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.llMain).getVisibility());
        }
    }
}
