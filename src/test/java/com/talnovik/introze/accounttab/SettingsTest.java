/*
 * Covers settings and the screens it leads to, run under Robolectric against the same in-process
 * backend. Some tests move from screen to screen by opening the activity a click started and
 * passing results back with returnResult. Others build a single activity directly. Besides the
 * shown text, the tests check the backend's stored data and request counts, the local
 * TableContacts rows and the user preferences. Two tests call private loader methods by reflection
 * so that a reply arrives after the user has switched tabs, and they check that this late reply is
 * not shown in the wrong list.
 */
package com.talnovik.introze.accounttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.activeandroid.query.Select;
import com.talnovik.introze.ContactUsActivity;
import com.talnovik.introze.EScreens;
import com.talnovik.introze.InviteFriendsActivity;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.ManageContactsActivity;
import com.talnovik.introze.PrivacyPolicyActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.TermsOfServicesActivity;
import com.talnovik.introze.accounttab.blockedandmuteduser.BlockedAndMutedUserActivity;
import com.talnovik.introze.accounttab.claimreferralcode.ClaimReferralCodeActivity;
import com.talnovik.introze.accounttab.myaccount.MyAccountActivity;
import com.talnovik.introze.accounttab.myaccount.addnewemail.AddNewEmailActivity;
import com.talnovik.introze.accounttab.mypoints.MyPointsActivity;
import com.talnovik.introze.accounttab.mypoints.pointhelp.PointsHelpActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.LogX;
import com.talnovik.introze.notification.NotificationActivity;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.tables.TableContacts;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** E3-E6: settings and its screens, log out, the app log, my account, blocked/muted users, points. */
public class SettingsTest extends EScreens {

    /**
     * Taps home's settings button and returns the SettingsActivityNew that the tap started.
     */
    private SettingsActivityNew settings(HomeActivity home) {
        home.findViewById(R.id.imgBtn_setting).performClick();
        return open(home, SettingsActivityNew.class);
    }

    @Test
    public void everyRowOpensItsScreenTheLogIsMailedAndLogOutClearsTheUser() throws Exception {
        grantPermissions();
        // The log is mailed from external storage. So storage is marked mounted, and LogX's
        // private static myExternalFile is pointed at a known file there before the screens write
        // to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field log = LogX.class.getDeclaredField("myExternalFile");
        log.setAccessible(true);
        log.set(null, new File(Environment.getExternalStorageDirectory(), "introze_log_new.txt"));
        Backend.Account ann = user("Ann", "ann@mail.example");
        SettingsActivityNew settings = settings(accountTab());
        // Idling lets the work posted at start run before any row is tapped.
        idle(Duration.ofSeconds(2));
        // rows and screens are parallel arrays: the row at index i must open the screen at index
        // i, so both must be edited together.
        int[] rows = {R.id.llAccount, R.id.llMyPoints, R.id.llInviteFriends, R.id.llClaimReferralCode, R.id.llNotifications,
                R.id.llContactUs, R.id.llManageContacts, R.id.llBlockedAndMutedUser, R.id.llPrivacyPolicy, R.id.llTermsOfUse};
        Class<?>[] screens = {MyAccountActivity.class, MyPointsActivity.class, InviteFriendsActivity.class,
                ClaimReferralCodeActivity.class, NotificationActivity.class, ContactUsActivity.class,
                ManageContactsActivity.class, BlockedAndMutedUserActivity.class, PrivacyPolicyActivity.class,
                TermsOfServicesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            @SuppressWarnings("unchecked") Class<Activity> screen = (Class<Activity>) screens[i];
            // Each screen must still be open after launch. The idle that follows lets it settle
            // before the next row is tapped.
            assertFalse(open(settings, screen).isFinishing());
            idle(Duration.ofSeconds(2));
        }
        // These two rows open no screen. Each shows the coming-soon dialog, which is dismissed
        // with btnYay.
        for (int row : new int[]{R.id.llMyMoney, R.id.llMoneyTransferSettings}) {
            settings.findViewById(row).performClick();
            assertEquals("This feature is coming soon...", dialogText(R.id.tvEdValidation));
            tapDialog(R.id.btnYay);
        }

        // the app's log (written as the home screen joined the chat) goes to a mail app
        settings.findViewById(R.id.llEmailLog).performClick();
        // The mail intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is attached through the app's file-provider authority, and the path must end
        // with the file set up above.
        assertEquals("com.talnovik.introze.file-provider", attached.getAuthority());
        assertTrue(attached.getPath().endsWith("/introze_log_new.txt"));
        File logFile = new File(Environment.getExternalStorageDirectory(), "introze_log_new.txt");
        // Reading the file back shows the attachment points at real log output containing
        // createSession.
        assertTrue(new String(Files.readAllBytes(logFile.toPath())).contains("createSession"));

        // Log out asks for confirmation. tvYes opens login, finishes settings, clears user_id and
        // the cached profile, and sets the profile status to 1.
        settings.findViewById(R.id.llLogOut).performClick();
        tapDialog(R.id.tvYes);
        assertFalse(open(settings, LoginActivity.class).isFinishing());
        assertTrue(settings.isFinishing());
        assertNull(context().getSharedPreferences("user", 0).getString("user_id", null));
        assertNull(context().getSharedPreferences("user", 0).getString(User.class.getName(), null));
        assertEquals(1, JUser.getInstance(context()).getProfileStatus());
    }

    @Test
    public void nameAndPasswordChangeOnTheServerAndEmailsAreAddedAndVerified() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        HomeActivity home = accountTab();
        SettingsActivityNew settings = settings(home);
        settings.findViewById(R.id.llAccount).performClick();
        MyAccountActivity account = open(settings, MyAccountActivity.class);
        RecyclerView emails = account.findViewById(R.id.rvAddEmail);
        // The list of emails starts with the sign-up address in its first row.
        assertEquals("ann@mail.example", text(row(emails, 0), R.id.tvEmail));

        account.findViewById(R.id.llAddEmail).performClick();
        AddNewEmailActivity add = open(account, AddNewEmailActivity.class);
        type(add, R.id.etEmail, "ann.work@mail.example");
        add.findViewById(R.id.btnAddEmail).performClick();
        // Adding an email reports the sent verification link in a dialog. The result then goes
        // back to my-account, whose list grows to two rows.
        waitFor(() -> "We have sent a verification link to ann.work@mail.example.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnYay);
        returnResult(account, add.getIntent(), add);
        waitFor(() -> emails.getAdapter().getItemCount() == 2);
        View added = row(emails, 1);
        assertEquals("ann.work@mail.example", text(added, R.id.tvEmail));
        // Tapping Verify on the new row sends the link again, and the backend's token for that
        // address must differ from the first one.
        String firstLink = backend.emailToken("ann.work@mail.example");
        added.findViewById(R.id.tvVerify).performClick();
        waitFor(() -> "We have sent a verification link to ann.work@mail.example.".equals(dialogText(R.id.tvEdValidation)));
        assertFalse(firstLink.equals(backend.emailToken("ann.work@mail.example")));
        tapDialog(R.id.btnYay);

        // Name and password are saved together. After the result passes back through settings to
        // home, the new name shows on the tab.
        type(account, R.id.etFirstName, "Anna");
        type(account, R.id.etLastName, "Lee");
        type(account, R.id.etNewPassword, "newsecret");
        account.findViewById(R.id.btnSave).performClick();
        waitFor(account::isFinishing);
        returnResult(settings, account.getIntent(), account);
        settings.findViewById(R.id.ibBack).performClick();
        returnResult(home, settings.getIntent(), settings);
        waitFor(() -> "Anna Lee".equals(text(home, R.id.tvName)));
        assertTrue(backend.call(ann.id, "GET", "profile_tab", "").contains("\"first_name\":\"Anna\",\"last_name\":\"Lee\""));
        // Logging in proves the password change: the new password succeeds and the old one fails.
        assertTrue(backend.call(0, "POST", "login", "email=ann@mail.example&password=newsecret").startsWith("{\"success\":true"));
        assertTrue(backend.call(0, "POST", "login", "email=ann@mail.example&password=secret1").startsWith("{\"success\":false"));
    }

    @Test
    public void myAccountAndAddedEmailsAreChecked() throws Exception {
        grantPermissions();
        user("Ann", "ann@mail.example");
        backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
        accountTab();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // First and last name are checked in that order. Each failure appears in a dialog
        // dismissed with btnOk.
        type(account, R.id.etFirstName, "");
        account.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter your First Name", dialogText(R.id.tvEdValidation));
        tapDialog(R.id.btnOk);
        type(account, R.id.etFirstName, "Ann");
        type(account, R.id.etLastName, "");
        account.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter your Last Name", dialogText(R.id.tvEdValidation));
        tapDialog(R.id.btnOk);

        AddNewEmailActivity add = Robolectric.buildActivity(AddNewEmailActivity.class).setup().get();
        // ann.work@mail fails the local format check, which is shown under the field rather than
        // in a dialog.
        type(add, R.id.etEmail, "ann.work@mail");
        add.findViewById(R.id.btnAddEmail).performClick();
        assertEquals(add.getString(R.string.validation_email_valid), text(add, R.id.tvErrorEmail));
        type(add, R.id.etEmail, "ann@mail.example");
        add.findViewById(R.id.btnAddEmail).performClick();
        // Ann's own address is refused at once, with no wait. Bob's address is refused only by the
        // server reply as in use.
        assertEquals("This email address already exists.", dialogText(R.id.tvEdValidation));
        add = Robolectric.buildActivity(AddNewEmailActivity.class).setup().get();
        type(add, R.id.etEmail, "bob@mail.example");
        add.findViewById(R.id.btnAddEmail).performClick();
        waitFor(() -> "This email address is already in use.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnYay);
        // After the server refusal, the screen's result stays cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }

    @Test
    public void blockedAndMutedUsersAreUnblockedAndUnmuted() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
        Backend.Account carl = backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null);
        // The block and mute live on the server. The local contact rows carry matching isBlock and
        // isMute flags, which are checked again after the unblock.
        backend.call(ann.id, "PUT", "block_user/" + bob.id, "");
        backend.call(ann.id, "PUT", "mute_user/" + carl.id, "");
        for (Backend.Account other : new Backend.Account[]{bob, carl}) {
            TableContacts contact = new TableContacts();
            contact.introzeUserId = other.id;
            contact.isIntroze = true;
            contact.isBlock = other == bob;
            contact.isMute = other == carl;
            contact.save();
        }
        SettingsActivityNew settings = settings(accountTab());
        settings.findViewById(R.id.llBlockedAndMutedUser).performClick();
        BlockedAndMutedUserActivity blocked = open(settings, BlockedAndMutedUserActivity.class);
        RecyclerView list = blocked.findViewById(R.id.rv);
        // The screen opens on the blocked tab, with Bob as its only row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Bob Smith", text(row(list, 0), R.id.tvUserName));
        // Unblocking Bob empties the list and shows the empty-blocked message.
        row(list, 0).findViewById(R.id.tvBlockMute).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(text(blocked, R.id.tvErrorMessage).startsWith("You haven’t blocked any users."));

        // The muted tab reloads the same list with Carl, whose button reads Unmute.
        blocked.findViewById(R.id.llMuted).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Unmute", text(row(list, 0), R.id.tvBlockMute));
        row(list, 0).findViewById(R.id.tvBlockMute).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(text(blocked, R.id.tvErrorMessage).startsWith("You haven’t muted any users."));

        // Both server lists and every local contact row must end with no block or mute left.
        assertTrue(backend.call(ann.id, "GET", "get_blocked_users", "").contains("\"data\":[]"));
        assertTrue(backend.call(ann.id, "GET", "get_muted_users", "").contains("\"data\":[]"));
        for (TableContacts contact : new Select().from(TableContacts.class).<TableContacts>execute()) {
            assertFalse(contact.isBlock || contact.isMute);
        }
    }

    @Test
    public void pointsPagesLoadFromTheServerAndHelpOpens() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
        Backend.Account carl = backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null);
        // Ann makes one introduction, which becomes a single +10 row in her list. Bob introduces
        // Ann 25 times, which fills the earned-for-me tab.
        backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&user_id_2=" + carl.id + "&relation_type=1&reason=Meet");
        for (int i = 0; i < 25; i++) {
            backend.call(bob.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + carl.id + "&relation_type=2&reason=Hike");
        }
        HomeActivity home = accountTab();
        idle(Duration.ofSeconds(2));
        home.findViewById(R.id.llPoints).performClick();
        MyPointsActivity points = open(home, MyPointsActivity.class);
        RecyclerView list = points.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("+10", text(row(list, 0), R.id.tvPoint));
        assertEquals("You introduced Bob Smith and Carl Jones.", text(row(list, 0), R.id.tvTitle));

        // the "earned for me" tab loads page after page as the list is scrolled to its end
        points.findViewById(R.id.llPointsEarnedForMe).performClick();
        waitFor(() -> row(list, -1) == null && list.getAdapter().getItemCount() == 25);
        // The last of the 25 rows, at index 24, is one of Bob's introductions of Ann and Carl.
        assertEquals("You introduced Ann Tester and Carl Jones.", text(row(list, 24), R.id.tvTitle));

        points.findViewById(R.id.icQuestion).performClick();
        PointsHelpActivity help = open(points, PointsHelpActivity.class);
        assertTrue(shows(help, "You earn points when you introduce two of your contacts"));
        // Switching the help section needs one idle pass before its text is checked.
        help.findViewById(R.id.llPointsAndLevel).performClick();
        idle(Duration.ZERO);
        assertTrue(shows(help, "Your level grows with your points."));
    }

    @Test
    public void myAccountWithoutACachedProfileFetchesItAndSavesTheNames() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // With no cached profile, the screen fetches profile_tab and fills the first name from it.
        waitFor(() -> "Ann".equals(text(account, R.id.etFirstName)));
        type(account, R.id.etLastName, "Lee");
        account.findViewById(R.id.btnSave).performClick();
        waitFor(account::isFinishing);
        assertTrue(backend.call(ann.id, "GET", "profile_tab", "").contains("\"first_name\":\"Ann\",\"last_name\":\"Lee\""));
        // The profile_tab count is taken here so the next part can check that the second screen
        // makes exactly one more request.
        waitFor(() -> backend.requests("GET", "profile_tab") == 2);

        // an error page instead of the profile: the screen stays usable and still saves
        context().getSharedPreferences("user", 0).edit().remove(User.class.getName()).commit();
        backend.fail("GET", "profile_tab", 500, "<html><body>Internal Server Error</body></html>");
        MyAccountActivity again = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // The third profile_tab request gets the HTML error page. Both names can still be typed
        // and saved, giving a second updateUserProfile call.
        waitFor(() -> backend.requests("GET", "profile_tab") == 3);
        type(again, R.id.etFirstName, "Anna");
        type(again, R.id.etLastName, "Lee");
        again.findViewById(R.id.btnSave).performClick();
        waitFor(again::isFinishing);
        assertEquals(2, backend.requests("POST", "updateUserProfile"));
    }

    @Test
    public void quickTapsAndTabSwitchesRemoveTheRightRowsAndKeepEachTabsList() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account[] others = new Backend.Account[4];
        String[] names = {"Bob", "Dan", "Eve", "Carl"};
        // Bob, Dan and Eve are blocked, and Carl, at index 3, is muted. Only Eve gets a local
        // contact row, flagged as blocked.
        for (int i = 0; i < names.length; i++) {
            others[i] = backend.registerUser(names[i], "Smith", names[i].toLowerCase() + "@mail.example", "secret1", null);
            backend.call(ann.id, "PUT", (i == 3 ? "mute_user/" : "block_user/") + others[i].id, "");
        }
        TableContacts eveContact = new TableContacts();
        eveContact.introzeUserId = others[2].id;
        eveContact.isIntroze = eveContact.isBlock = true;
        eveContact.save();
        BlockedAndMutedUserActivity blocked = Robolectric.buildActivity(BlockedAndMutedUserActivity.class).setup().get();
        RecyclerView list = blocked.findViewById(R.id.rv);
        // The blocked tab lists three users. Eve's row view, the third, is kept for a stale tap
        // later.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        View eve = row(list, 2);
        // Two quick taps must remove Bob and Dan, leaving Eve as the only row.
        row(list, 0).findViewById(R.id.tvBlockMute).performClick();
        row(list, 1).findViewById(R.id.tvBlockMute).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // a tap while the list awaits its relayout does nothing
        eve.findViewById(R.id.tvBlockMute).performClick();
        assertEquals("Eve Smith", text(row(list, 0), R.id.tvUserName));

        // Eve's unblock reply comes after the muted tab was opened
        row(list, 0).findViewById(R.id.tvBlockMute).performClick();
        blocked.findViewById(R.id.llMuted).performClick();
        // The wait covers both Eve's local row losing its blocked flag and the muted tab showing
        // one row.
        waitFor(() -> !new Select().from(TableContacts.class).where("IntrozeUserId =?", others[2].id)
                .<TableContacts>execute().get(0).isBlock && list.getAdapter().getItemCount() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("Carl Smith", text(row(list, 0), R.id.tvUserName));
        // The muted message and the empty server blocked list show the unblock reply was applied
        // without touching the muted list.
        assertEquals(blocked.getString(R.string.tv_msg2), text(blocked, R.id.tvMessage));
        assertTrue(backend.call(ann.id, "GET", "get_blocked_users", "").contains("\"data\":[]"));

        // the blocked list's reply arriving after the muted tab was chosen is not shown there
        backend.call(ann.id, "PUT", "block_user/" + others[2].id, "");
        // Eve is blocked again, and the private getBlockUserList is called by reflection while the
        // muted tab is shown, so its reply arrives late.
        java.lang.reflect.Method blockedList = BlockedAndMutedUserActivity.class.getDeclaredMethod("getBlockUserList");
        blockedList.setAccessible(true);
        blockedList.invoke(blocked);
        waitFor(() -> !progress.isShowing());
        // That reply must leave the muted list and its message as they were: one Unmute row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Unmute", text(row(list, 0), R.id.tvBlockMute));
        assertEquals(blocked.getString(R.string.tv_msg2), text(blocked, R.id.tvMessage));
    }

    @Test
    public void aFailedPointsPageEmptiesTheShownListAndALateReplyOfTheOtherTabIsNotShown() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
        Backend.Account carl = backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null);
        // Ten introductions give the first tab ten rows. The wait also requires laid-out child
        // views, so the later scroll has rows to act on.
        for (int i = 0; i < 10; i++) {
            backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&user_id_2=" + carl.id + "&relation_type=1&reason=Meet");
        }
        MyPointsActivity points = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        RecyclerView list = points.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        // the other tab's page fails: the first tab's rows go, and scrolling them binds nothing
        backend.fail("GET", "pointFrom/page/0", 500, "<html><body>Internal Server Error</body></html>");
        points.findViewById(R.id.llPointsEarnedForMe).performClick();
        waitFor(() -> !progress.isShowing());
        // Scrolling forces a layout pass, and zero children after it shows no rows were bound.
        list.scrollBy(0, 2000);
        assertEquals(0, list.getChildCount());

        // the first tab's reply arriving after the other tab was chosen is not shown there
        java.lang.reflect.Method earned = MyPointsActivity.class.getDeclaredMethod("getPointsIHaveEarn");
        earned.setAccessible(true);
        earned.invoke(points);
        waitFor(() -> !progress.isShowing());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
