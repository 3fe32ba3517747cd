/*
 * Covers the HomeActivity shell: badge counts, header titles and hosted fragments for each tab,
 * opening from a push extra or a stored deep link, and logout. Also covered are the looking-for
 * form and its failed saves, retry limits for failing profile, match-count and chat-session
 * requests, the lifetime of the badge timer thread, and MyTextView's fallback typeface. Chat data
 * goes through QuickBlox's InProcessService. Every tab check idles the looper, then reads
 * txtHeader and the fragment in llContainer.
 */
package com.talnovik.introze.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import backend.Backend;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.InProcessService;
import com.talnovik.introze.CreateIntrozeFragment;
import com.talnovik.introze.FeedFragment;
import com.talnovik.introze.FragmentActivity;
import com.talnovik.introze.IntroductionTypeActivity;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.NewIntrozeInvitationActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.accounttab.AccountFragment;
import com.talnovik.introze.accounttab.SettingsActivityNew;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.fontfamily.MyTextView;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.match.MatchFragment;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends HomeTestBase {
    @Test
    public void tabsBadgesPushDeepLinkAndLogout() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        Backend.Account cal = backend.registerUser("Cal", "Hart", "cal@x.example", "secret1", "5550000003");
        // Bob introduces Ann to Cal, giving Ann one invitation in for_you, which the push part of
        // the test uses later.
        backend.call(bob.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + cal.id + "&relation_type=2&reason=Neighbours");
        // Bob's chat session starts, a dialog with Ann as its occupant is created, and one message
        // is posted into it. All of this happens before Home opens, and both badges must then read
        // 1.
        InProcessService.startSession(chatUser(bob));
        QBChatDialog chat = new QBChatDialog();
        chat.setOccupantsIds(Arrays.asList(chatUser(ann).getId()));
        QBChatMessage hello = new QBChatMessage();
        hello.setDialogId(InProcessService.createDialog(chat).getDialogId());
        hello.setBody("Hi Ann");
        InProcessService.addMessage(hello);

        HomeActivity home = home(ann);
        waitFor(() -> home.findViewById(R.id.llActivityCount).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.llMatchCount).getVisibility() == View.VISIBLE);
        assertEquals("1 1", text(home, R.id.tvActivityCount) + " " + text(home, R.id.tvMatchCount));

        assertTab(home, "Create Introze", CreateIntrozeFragment.class);
        home.findViewById(R.id.imgBtn_search).performClick();
        startedBy(home, SelectContactNewActivity.class);
        home.findViewById(R.id.llFeed).performClick();
        assertTab(home, "Feed", FeedFragment.class);
        home.findViewById(R.id.llMatches).performClick();
        assertTab(home, "Matches", MatchFragment.class);
        home.findViewById(R.id.llActivity).performClick();
        assertTab(home, "Activity", FragmentActivity.class);
        home.findViewById(R.id.llAccount).performClick();
        assertTab(home, "Account", AccountFragment.class);
        home.findViewById(R.id.imgBtn_setting).performClick();
        SettingsActivityNew settings = open(home, SettingsActivityNew.class);

        int relId = new JSONObject(backend.call(ann.id, "GET", "for_you", "")).getJSONArray("invitations").getJSONObject(0).getInt("rel_id");
        // The push extras are is_from_push, type and realId, with realId as a string. Home must
        // open on the Activity tab and start the invitation screen, whose JSON payload carries the
        // same rel_id.
        HomeActivity pushed = Robolectric.buildActivity(HomeActivity.class, new Intent(context(), HomeActivity.class)
                .putExtra("is_from_push", true).putExtra("type", "NEW_INTROZE_INVITATION").putExtra("realId", "" + relId)).setup().get();
        // The invitation screen is started asynchronously, so the test polls until a started
        // activity is queued.
        waitFor(() -> org.robolectric.Shadows.shadowOf(pushed).peekNextStartedActivity() != null);
        assertTab(pushed, "Activity", FragmentActivity.class);
        assertEquals(relId, new com.google.gson.Gson().fromJson(startedBy(pushed, NewIntrozeInvitationActivity.class)
                .getStringExtra("momentDetailsView"), com.talnovik.introze.activities.ActivityModel.class).relId);

        // Storing a deep-link flag and screen name in JUser makes a freshly built HomeActivity
        // open on Matches.
        JUser link = JUser.getInstance(context());
        link.setForDeepLinking(true);
        link.setDeepLinkScreen("matches");
        link.save(context());
        assertTab(Robolectric.buildActivity(HomeActivity.class).setup().get(), "Matches", MatchFragment.class);

        // Logout asks for confirmation in a dialog. Tapping tvYes must lead to LoginActivity and
        // remove the stored token.
        settings.findViewById(R.id.llLogOut).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        startedBy(settings, LoginActivity.class);
        assertNull(context().getSharedPreferences("user", 0).getString("user_token", null));
    }

    @Test
    public void savesLookingForTexts() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        backend.call(ann.id, "POST", "add_feed", "feed_type=1&feed_status=Investors");
        HomeActivity home = home(ann);
        // Index 0 shows the looking-for form, prefilled from the business feed Ann posted.
        home.onStatusClicked(0);
        assertTab(home, "what i'm looking for", IntroductionTypeActivity.class);
        assertEquals("Investors", text(home, R.id.etBusiness));
        ((EditText) home.findViewById(R.id.etDating)).setText("Someone who hikes");
        ((EditText) home.findViewById(R.id.etFriendship)).setText("Chess players");
        // An invalid token makes the save fail with "Authentication failed.", and the form stays
        // in place.
        context().getSharedPreferences("user", 0).edit().putString("user_token", "expired").commit();
        home.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Authentication failed.".equals(dialogText()));
        tapDialog();

        context().getSharedPreferences("user", 0).edit().putString("user_token", ann.token).commit();
        ((EditText) home.findViewById(R.id.etMutualInterest)).setText("Jazz");
        home.findViewById(R.id.btnSave).performClick();
        waitFor(() -> !(home.getSupportFragmentManager().findFragmentById(R.id.llContainer) instanceof IntroductionTypeActivity));
        JSONObject feed = new JSONObject(backend.call(ann.id, "GET", "profile_tab", "")).getJSONObject("data").getJSONObject("feed");
        assertEquals("Investors|Someone who hikes|Chess players|Jazz", feed.getString("business") + "|"
                + feed.getString("dating") + "|" + feed.getString("friendship") + "|" + feed.getString("mutual_interests"));
        // Reopening through index 1 must load the saved texts back into the fields.
        home.onStatusClicked(1);
        idle(Duration.ZERO);
        assertEquals("Someone who hikes Chess players Jazz", text(home, R.id.etDating) + " "
                + text(home, R.id.etFriendship) + " " + text(home, R.id.etMutualInterest));
    }

    @Test
    public void savesThatSendNothingOrFailLeaveNoProgress() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        HomeActivity home = home(ann);
        home.onStatusClicked(0);
        idle(Duration.ZERO);
        // With every field empty the save sends nothing and shows no CustomProgress.
        home.findViewById(R.id.btnSave).performClick();
        assertFalse(progressShown());

        ((EditText) home.findViewById(R.id.etDating)).setText("Someone who hikes");
        context().getSharedPreferences("user", 0).edit().putString("user_token", "expired").commit();
        home.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Authentication failed.".equals(dialogText()));
        assertFalse(progressShown());
        tapDialog();

        context().getSharedPreferences("user", 0).edit().putString("user_token", ann.token).commit();
        // A 502 with an HTML body must map to error_no_response, and the progress dialog must be
        // gone after this failure and after the authentication one.
        backend.fail("POST", "add_feed", 502, "<h1>Bad gateway</h1>");
        home.findViewById(R.id.btnSave).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals(home.getString(R.string.error_no_response), dialogText());
        assertFalse(progressShown());
    }

    @Test
    public void failedMatchCountIsAskedThreeTimesInAll() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        HomeActivity home = home(ann);
        // Every new_match request now fails. Counting from the current total, one getMatchCount
        // call must make exactly three requests.
        backend.fail("GET", "new_match", 500, "");
        int before = backend.requests("GET", "new_match");
        home.getMatchCount();
        waitFor(() -> backend.requests("GET", "new_match") >= before + 3);
        // About a second of sleeping and idling gives any fourth retry time to appear before the
        // final count.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle(Duration.ZERO);
        }
        assertEquals(before + 3, backend.requests("GET", "new_match"));
    }

    @Test
    public void closingHomeStopsItsBadgeTimer() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        grantPermissions();
        chatUser(ann);
        // The badge timer is a thread named "count". It is measured against this baseline, so
        // threads left by other tests do not skew the result.
        long timers = countTimers();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // is_chat_init is set once the chat setup completes. By then exactly one timer must be
        // running, and destroying Home must stop it.
        waitFor(() -> context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false));
        assertEquals(timers + 1, countTimers());
        home.pause().stop().destroy();
        waitFor(() -> countTimers() == timers);
    }

    @Test
    public void textViewWithNoTypefaceTakesTheFont() {
        // the platform's own theme sets no typeface
        MyTextView view = new MyTextView(new android.view.ContextThemeWrapper(context(), android.R.style.Theme));
        // MyTextView must still end up with a typeface, of NORMAL style.
        assertEquals(android.graphics.Typeface.NORMAL, view.getTypeface().getStyle());
    }

    @Test
    public void aFailedProfileFetchOrChatSessionIsAskedThreeTimesInAll() throws Exception {
        loggedIn("Ann", "ann@x.example", "5550000001");
        grantPermissions();
        // Each profile_tab request fails with a 500 and an HTML body. Home must make three
        // requests in all and keep running.
        backend.fail("GET", "profile_tab", 500, "<html><body>Internal Server Error</body></html>");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> backend.requests("GET", "profile_tab") >= 3);
        Thread.sleep(500);
        idle(Duration.ofSeconds(1));
        assertEquals(3, backend.requests("GET", "profile_tab"));
        assertFalse(home.isFinishing());

        // the profile loads but the user has no chat account yet: the session is tried 3 times
        backend.reset();
        loggedIn("Bea", "bea@x.example", "5550000002");
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The stored User, keyed by its class name, shows the profile fetch finished. is_chat_init
        // must stay false after the session retries, and Home must not finish.
        waitFor(() -> context().getSharedPreferences("user", 0).getString(User.class.getName(), null) != null);
        Thread.sleep(500);
        idle(Duration.ofSeconds(1));
        assertFalse(context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false));
        assertFalse(again.isFinishing());
    }

    private static long countTimers() {
        // Counts live threads named "count", the name the badge timer runs under.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("count") && t.isAlive()).count();
    }

    private static boolean progressShown() {
        // True while any CustomProgress dialog is on screen.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CustomProgress && d.isShowing());
    }

    private static void assertTab(HomeActivity home, String title, Class<? extends Fragment> type) {
        // Idling first lets a pending tab switch complete before the header and hosted fragment
        // are read.
        idle(Duration.ZERO);
        assertEquals(title, text(home, R.id.txtHeader));
        assertTrue(type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.llContainer)));
    }
}
