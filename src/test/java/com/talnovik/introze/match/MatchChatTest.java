/*
 * Tests the match and chat flows. Setup registers Cid, Bob and Ann, with Ann signed in, gives Ann
 * and Bob chat users through the chat SDK and saves those ids on the backend; Cid then introduces
 * Ann to Bob and both accept, so each test starts from one match. Tests reach the match through
 * the Matches tab, the after-match screen, a profile or an invitation. They check that the
 * one-to-one chat of Ann and Bob opens and the match is marked read, or that failing requests stop
 * after three tries with a message. signIn swaps the stored session to Bob, so the other side can
 * be viewed in the same process.
 */
package com.talnovik.introze.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.quickblox.auth.QBAuth;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.InProcessService;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.quickblox.sample.utils.chat.ChatHelper;
import com.quickblox.sample.utils.qb.QbDialogHolder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.AppTestBase;
import com.talnovik.introze.FeedProfileActivity;
import com.talnovik.introze.MatchDoneActivity;
import com.talnovik.introze.NewIntrozeInvitationActivity;
import com.talnovik.introze.ProfileFragment;
import com.talnovik.introze.R;
import com.talnovik.introze.activities.ActivityModel;
import com.talnovik.introze.async.MatchAsyncTask;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.match.chatlistnew.ChatListAdapter;
import com.talnovik.introze.match.matchdetails.MatchDetailsActivity;
import com.talnovik.introze.payment.SendThankUActivity;
import com.talnovik.introze.tables.TableContacts;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** D1-D3: Ann and Bob matched through Cid's introduction, each with the chat account sign-up makes. */
public class MatchChatTest extends AppTestBase {
    /**
     * Set anew by the setup before each test. Only Ann is signed in on the device.
     */
    private Backend.Account cid, bob, ann;
    /**
     * Chat user ids returned by sign-up. chatOpenedBy compares dialog occupants against them.
     */
    private int annChat, bobChat;

    @Before
    public void matchedUsers() throws Exception {
        // Permissions are granted before any activity is built.
        grantPermissions();
        cid = backend.registerUser("Cid", "Tester", "cid@example.com", "secret1", null);
        bob = backend.registerUser("Bob", "Tester", "bob@example.com", "secret1", "+15550100200");
        ann = loggedIn("Ann", "ann@example.com", null);
        // Both chat users exist before the introduction, so a chat can be made as soon as the
        // match exists.
        annChat = chatUser(backend, ann, "Ann Tester");
        bobChat = chatUser(backend, bob, "Bob Tester");
        backend.call(cid.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + bob.id
                + "&relation_type=1&reason=You both climb");
        // The introduction is the only entry in Ann's for_you list.
        int relId = invitation().getInt("rel_id");
        backend.call(ann.id, "PUT", "accept_introze/" + relId, "");
        // Once both have accepted, the introduction is a match and appears in Ann's new_match
        // list.
        backend.call(bob.id, "PUT", "accept_introze/" + relId, "");
    }

    @Test
    public void aNewMatchOpensItsChatAndTheMessageReachesTheOtherUser() throws Exception {
        HomeActivity home = matchesTab();
        RecyclerView matches = home.findViewById(R.id.rvMatches);
        // The match strip shows one row, with the other user's first name.
        waitFor(() -> matches.getChildCount() == 1);
        assertEquals("Bob", ((TextView) matches.getChildAt(0).findViewById(R.id.tvFullName)).getText().toString());
        matches.getChildAt(0).performClick();
        Intent chat = chatOpenedBy(home);
        // Opening the chat from the strip marks the match read on the server, so read_flag is 1.
        assertEquals(1, newMatch().getInt("read_flag"));

        // The chat screen is built from the captured intent, because Robolectric does not start
        // activities by itself.
        ChatActivity annChatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals("Bob Tester", ((TextView) annChatScreen.findViewById(R.id.txtHeader)).getText().toString());
        ((EditText) annChatScreen.findViewById(R.id.etMessage)).setText("Hello Bob");
        annChatScreen.findViewById(R.id.btnSend).performClick();
        ListView annMessages = annChatScreen.findViewById(R.id.lvMessages);
        // Ann's own sent message shows up as the one entry in her list.
        waitFor(() -> annMessages.getCount() == 1);

        // From here on the process acts as Bob's phone, with chat and dialog state cleared and
        // Bob's session stored.
        signIn(bob);
        HomeActivity bobHome = matchesTab();
        RecyclerView chats = bobHome.findViewById(R.id.rvMatchChat);
        waitFor(() -> chats.getChildCount() == 1);
        View row = chats.getChildAt(0);
        assertEquals("Ann Tester", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Hello Bob", ((TextView) row.findViewById(R.id.tvByName)).getText().toString());
        // The unread badge shows with a count of 1 for Ann's single message.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.tvCount)).getText().toString());
        row.performClick();
        ChatActivity bobChatScreen = Robolectric.buildActivity(ChatActivity.class, chatOpenedBy(bobHome)).setup().get();
        ListView bobMessages = bobChatScreen.findViewById(R.id.lvMessages);
        waitFor(() -> bobMessages.getCount() == 1);
        // getView with a null convertView builds a fresh row. Its text2 holds the message body.
        TextView body = bobMessages.getAdapter().getView(0, null, bobMessages).findViewById(android.R.id.text2);
        assertEquals("Hello Bob", body.getText().toString());
    }

    @Test
    public void afterAMatchTheUserThanksTheIntroducerOrMessagesTheMatch() throws Exception {
        HomeActivity home = home();
        // The after-match screen's message button opens the same chat and also marks the match
        // read.
        afterMatch(home).getView().findViewById(R.id.llSendMessage).performClick();
        chatOpenedBy(home);
        assertEquals(1, newMatch().getInt("read_flag"));

        afterMatch(home).getView().findViewById(R.id.btnThankYou).performClick();
        // The thank-you screen receives the introducer's user id and name, taken from the
        // invitation's "by" fields.
        Intent thanks = startedBy(home, SendThankUActivity.class);
        assertEquals(cid.id, thanks.getIntExtra("user_id", 0));
        assertEquals("Cid Tester", thanks.getStringExtra("user_name"));
    }

    @Test
    public void theAlternativeMatchesScreenAndMatchDetailsShowWhenTheHostStartsThem() throws Exception {
        HomeActivity home = home();
        // The alternative matches fragment is placed in the host container directly, not reached
        // through a tab.
        MyMatchFragment matches = new MyMatchFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, matches).commitNow();
        RecyclerView strip = matches.getView().findViewById(R.id.rv);
        waitFor(() -> strip.getChildCount() == 1);
        // The header counts the single match.
        assertEquals("Matches (1)", ((TextView) matches.getView().findViewById(R.id.tvMatchesCount)).getText().toString());
        strip.getChildAt(0).performClick();
        chatOpenedBy(home);
        assertEquals(1, newMatch().getInt("read_flag"));

        // Built with no extras, the details screen still shows its header, and back finishes it.
        MatchDetailsActivity details = Robolectric.buildActivity(MatchDetailsActivity.class).setup().get();
        assertEquals("MY MATCHES", ((TextView) details.findViewById(R.id.txtHeader)).getText().toString());
        details.findViewById(R.id.ibBack).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void aProfileShowsTheServerDataAndBlocksMutesIntroducesAndChats() throws Exception {
        // Bob posts a feed status, which his profile shows in tvBusiness.
        backend.call(bob.id, "POST", "add_feed", "feed_type=1&feed_status=Looking for climbers");
        // A local contact row for Bob, found later by his user id. The profile's add, block and
        // mute steps act on it.
        TableContacts contact = new TableContacts(77, "Bob", "Tester", true, bobChat, 0, bob.id, true, "", false, false, false, null);
        contact.save();
        HomeActivity home = home();

        FeedProfileActivity profile = profile();
        // Waits for the server's feed data to fill the profile before reading it.
        waitFor(() -> ((TextView) profile.findViewById(R.id.tvBusiness)).getText().length() > 0);
        assertEquals("Bob Tester", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Looking for climbers", ((TextView) profile.findViewById(R.id.tvBusiness)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llPoints).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ivStarFirst).getVisibility());
        profile.findViewById(R.id.ibChat).performClick();
        // Keeps the dialog id, so the invitation's chat can be checked to open this same dialog
        // and not a second one.
        String dialogId = dialogOf(chatOpenedBy(profile));

        // The invitation screen gets Ann's invitation as JSON under "momentDetailsView", as the
        // Activity tab passes it.
        NewIntrozeInvitationActivity invitation = Robolectric.buildActivity(NewIntrozeInvitationActivity.class,
                new Intent().putExtra("momentDetailsView", new Gson().toJson(activityModel()))).setup().get();
        waitFor(() -> ((TextView) invitation.findViewById(R.id.tvReason)).getText().toString().equals("You both climb"));
        invitation.findViewById(R.id.llChat).performClick();
        assertEquals(dialogId, dialogOf(chatOpenedBy(invitation)));

        FeedProfileActivity adding = profile();
        adding.findViewById(R.id.ivAdd).performClick();
        assertTrue(adding.isFinishing());
        // Adding finishes the profile with the local contact's identifier, "77", as its result.
        assertEquals("77", shadowOf(adding).getResultIntent().getStringExtra("identifier"));

        // Block and mute each run through the same steps. Tap, confirm with tvYes, wait for the
        // success dialog's btnYay once the server has answered, then tap it; the profile finishes
        // and asks its caller to redirect.
        for (int tv : new int[] {R.id.tvBlock, R.id.tvMute}) {
            FeedProfileActivity blocking = profile();
            blocking.findViewById(tv).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnYay) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnYay).performClick();
            assertTrue(blocking.isFinishing());
            assertTrue(shadowOf(blocking).getResultIntent().getBooleanExtra("is_for_redirection", false));
        }
        TableContacts stored = new Select().from(TableContacts.class).where("IntrozeUserId =?", bob.id).execute().get(0);
        // Both flags end up on the same stored row, and the server lists Bob as both blocked and
        // muted.
        assertTrue(stored.isBlock && stored.isMute);
        assertTrue(backend.call(ann.id, "GET", "get_blocked_users", "").contains("\"id\":" + bob.id));
        assertTrue(backend.call(ann.id, "GET", "get_muted_users", "").contains("\"id\":" + bob.id));
    }

    @Test
    public void aMatchWithoutAChatAccountTellsTheChatCouldNotBeCreated() throws Exception {
        // Gives Bob a chat id that no chat user has, so creating the dialog fails.
        backend.call(bob.id, "POST", "add_chat_id", "user_chat_id=9999");
        HomeActivity home = matchesTab();
        RecyclerView matches = home.findViewById(R.id.rvMatches);
        waitFor(() -> matches.getChildCount() == 1);
        matches.getChildAt(0).performClick();
        // The failure from the strip shows as an AlertDialog that carries the chat server's error
        // text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Could not create the chat: Occupant 9999 not found", message.getText().toString());

        // The after-match button reports the same failure as a toast, closes its progress dialog
        // and starts no screen.
        afterMatch(home).getView().findViewById(R.id.llSendMessage).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not create the chat", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theAfterMatchMessageButtonGivesUpAfterThreeFailedRequests() throws Exception {
        HomeActivity home = home();
        // Every mark_read request now fails with status 500, and the button gives up after three
        // tries.
        backend.fail("PUT", "mark_read", 500, "");
        View send = afterMatch(home).getView().findViewById(R.id.llSendMessage);
        send.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // Three tries of mark_read are expected before the first toast.
        assertEquals(3, backend.requests("PUT", "mark_read"));
        backend.fail("GET", "get_user_detail/" + bob.id, 500, "");
        send.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // One request made before the failure was set, plus three failed tries.
        assertEquals(1 + 3, backend.requests("GET", "get_user_detail/" + bob.id));
        assertEquals("No response from the server. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theMatchListTaskAndScreenGiveUpAfterThreeFailedRequests() throws Exception {
        backend.fail("GET", "new_match", 500, "");
        // The task is given the same header the app builds from the stored session.
        new MatchAsyncTask(context()).execute(JUtils.getHeader(context().getSharedPreferences("user", 0)));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MatchAsyncTask.MATCH_RECEIVER.equals(i.getAction())));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MatchAsyncTask.MATCH_RECEIVER.equals(i.getAction())).findFirst().get();
        // isNull is also true when the index is past the end. So this accepts a first data entry
        // that is null or absent after the failures.
        assertTrue(new JSONObject(sent.getStringExtra(MatchAsyncTask.MATCH_DATA)).getJSONArray("data").isNull(0));
        // Exactly three tries of new_match are expected, not a retry loop.
        assertEquals(3, backend.requests("GET", "new_match"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, new MyMatchFragment()).commitNow();
        // The fragment's own load hits the same failures and shows the no-response message in the
        // app's validation dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.tvEdValidation) != null && ((TextView) d.findViewById(R.id.tvEdValidation))
                .getText().toString().equals("No response from the server. Please try again.")));
    }

    @Test
    public void aMatchesDeepLinkWhoseChatSessionFailsStopsAfterThreeTries() throws Exception {
        HomeActivity home = home();
        // Resetting the in-process chat service makes the fragment's session creation fail.
        InProcessService.reset();
        JUser user = JUser.getInstance(context());
        user.setForDeepLinking(true);
        user.save(context());
        // Three seconds pass first, past the tab's double-tap guard, so the tap is taken.
        idle(Duration.ofSeconds(3));
        home.findViewById(R.id.llMatches).performClick();
        waitFor(() -> sessionErrors() >= 3);
        // Twenty-five more rounds, 2.5 s of looper time and real sleeps, give any fourth try the
        // chance to show up before the count is checked.
        for (int i = 0; i < 25; i++) {
            idle(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(3, sessionErrors());
    }

    @Test
    public void aMessageReachesTheMatchesTabOpenedBeforeTheChatLogIn() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        waitFor(() -> context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false));
        // Tears down the chat helper after start-up, so the Matches tab opens while no chat login
        // exists.
        ChatHelper.getInstance().destroy();
        idle(Duration.ofSeconds(3));
        home.findViewById(R.id.llMatches).performClick();
        idle(Duration.ofSeconds(1));
        QBUser me = new QBUser(ann.id + "@gmail.com", ann.token);
        // Logs in to chat from the test, then pause and resume let the tab pick up the new login
        // and close its progress dialog.
        QBChatService.getInstance().login(me, null);
        waitFor(() -> ChatHelper.getInstance().isLogged());
        controller.pause().resume();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Bob's REST session creates the dialog with Ann and posts the message. Ann's session is
        // restored afterwards for the app's own calls.
        QBAuth.createSession(new QBUser(bob.id + "@gmail.com", bob.token)).perform();
        QBChatDialog dialog = new QBChatDialog();
        dialog.setOccupantsIds(Arrays.asList(annChat));
        QBChatMessage message = new QBChatMessage();
        message.setDialogId(QBRestChatService.createChatDialog(dialog).perform().getDialogId());
        message.setBody("Hi Ann");
        QBRestChatService.createMessage(message, true).perform();
        QBAuth.createSession(me).perform();
        RecyclerView chats = home.findViewById(R.id.rvMatchChat);
        waitFor(() -> chats.getChildCount() == 1);
        assertEquals("Hi Ann", ((TextView) chats.getChildAt(0).findViewById(R.id.tvByName)).getText().toString());
    }

    @Test
    public void theAlternativeMatchesSearchFiltersTheMessageList() throws Exception {
        Backend.Account dan = backend.registerUser("Dan", "Tester", "dan@example.com", "secret1", null);
        backend.call(cid.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + dan.id
                + "&relation_type=1&reason=You both run");
        // Looks through all of Ann's invitations for Dan's, so the result does not depend on list
        // order.
        JSONArray invitations = new JSONObject(backend.call(ann.id, "GET", "for_you", "")).getJSONArray("invitations");
        for (int i = 0; i < invitations.length(); i++) {
            if (invitations.getJSONObject(i).getString("rel_user_first_name").equals("Dan")) {
                backend.call(ann.id, "PUT", "accept_introze/" + invitations.getJSONObject(i).getInt("rel_id"), "");
                backend.call(dan.id, "PUT", "accept_introze/" + invitations.getJSONObject(i).getInt("rel_id"), "");
            }
        }
        JSONArray matched = new JSONObject(backend.call(ann.id, "GET", "new_match", "")).getJSONArray("new_match");
        for (int i = 0; i < matched.length(); i++) {
            // Every match is marked read before the screen opens.
            backend.call(ann.id, "PUT", "mark_read", "rel_id=" + matched.getJSONObject(i).getInt("rel_id"));
        }
        HomeActivity home = home();
        MyMatchFragment matches = new MyMatchFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, matches).commitNow();
        RecyclerView strip = matches.getView().findViewById(R.id.rv);
        RecyclerView messages = matches.getView().findViewById(R.id.rv1);
        // Both matches show in the strip before the search text is entered.
        waitFor(() -> strip.getChildCount() == 2);
        ((EditText) matches.getView().findViewById(R.id.et)).setText("Bob");
        idle(Duration.ofMillis(100));
        // Filtering on "Bob" leaves one row in the message list.
        assertEquals(1, messages.getChildCount());
        assertEquals("Bob Tester", ((TextView) messages.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void initialsSkipEmptyWordsAndAMissingLastName() throws Exception {
        MatchModel match = new MatchModel();
        // A leading space and a double space are skipped, so the initials are still "BT".
        match.name = " Bob  Tester";
        assertEquals("BT", match.getTwoUpperChar());
        assertEquals("BT", match.getTwoUpperCharFirstlastFromChat());
        match.name = "";
        assertEquals("", match.getTwoUpperChar());
        assertEquals("", match.getTwoUpperCharFirstlastFromChat());
        match.nFirstName = "";
        match.nLastname = "Tester";
        assertEquals("T", match.getTwoUpperCharFirstlast());
        match.nFirstName = "Bob";
        match.nLastname = null;
        // A null last name gives the first-name initial alone.
        assertEquals("B", match.getTwoUpperCharFirstlast());
        // Each of these screens and helpers is expected to skip the leading space of " Tester" and
        // give "T".
        assertEquals("T", new FeedProfileActivity().getTwoUpperChar(" Tester"));
        assertEquals("T", new ProfileFragment().getTwoUpperChar(" Tester"));
        assertEquals("T", com.talnovik.introze.jutil.JUtils.getTwoUpperChar(" Tester"));
        assertEquals("T", new com.talnovik.introze.accounttab.AccountFragment().getTwoUpperChar(" Tester"));
        assertEquals("T", new com.talnovik.introze.feed.FeedModel(1, "", "Tester", "").getTwoUpperChar());

        java.util.ArrayList<QBChatDialog> dialogs = new java.util.ArrayList<>();
        // The four dialog names are a name list with a comma, an empty name, a name of only a
        // comma and spaces, and null.
        for (String name : new String[] {"Bob Tester, Cid", "", " , ", null}) {
            QBChatDialog dialog = new QBChatDialog();
            dialog.setName(name);
            dialogs.add(dialog);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = new RecyclerView(home);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(home));
        list.setAdapter(new ChatListAdapter(dialogs, home, position -> { }));
        // Rows are laid out in a 2000-pixel-tall list, so all four are expected as children,
        // including the null-named dialog.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertEquals(4, list.getChildCount());
        // The row for "Bob Tester, Cid" shows "BC", and the empty name shows no initials.
        assertEquals("BC", ((TextView) list.getChildAt(0).findViewById(R.id.tvShortName)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.tvShortName)).getText().toString());
    }

    /**
     * Counts the fragment's logged session-creation errors. The leading space in the prefix is
     * part of the logged message.
     */
    private static int sessionErrors() {
        return (int) ShadowLog.getLogsForTag("dMatchFragment").stream()
                .filter(log -> log.msg.startsWith(" createSession onError")).count();
    }

    /** Home as after log-in, once its chat session is made. */
    private HomeActivity home() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The wait ends once the app records that its chat set-up has finished.
        waitFor(() -> context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false));
        return home;
    }

    /** The Matches tab tapped, more than the tab's 3 s double-tap guard after the start. */
    private HomeActivity matchesTab() throws InterruptedException {
        HomeActivity home = home();
        idle(Duration.ofSeconds(3));
        home.findViewById(R.id.llMatches).performClick();
        idle(Duration.ofSeconds(1));
        return home;
    }

    /** The after-match screen as the host shows it (HomeActivity.setMyFragment(14)). */
    private MatchDoneActivity afterMatch(HomeActivity home) throws Exception {
        MatchDoneActivity done = MatchDoneActivity.getInstance("Cid Tester", "Bob Tester", new Gson().toJson(activityModel()));
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, done).addToBackStack("14").commit();
        idle(Duration.ofMillis(100));
        return done;
    }

    /** Bob's profile as the invitation screen opens it. */
    private FeedProfileActivity profile() {
        FeedModel model = new FeedModel(bob.id, "Bob", "Tester", "", "77");
        Intent intent = new Intent().putExtra("momentDetailsView", new Gson().toJson(model)).putExtra("feed_coming_from", "from_invitation");
        return Robolectric.buildActivity(FeedProfileActivity.class, intent).setup().get();
    }

    /** Checks that the chat screen was started on the one-to-one dialog of Ann and Bob, the progress closed. */
    private Intent chatOpenedBy(Activity activity) throws InterruptedException {
        // Waits for the asynchronous start, then checks that the started screen is the chat.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = startedBy(activity, ChatActivity.class);
        QBChatDialog dialog = (QBChatDialog) chat.getSerializableExtra("dialog");
        // Occupants are compared as sets, so their order in the dialog does not matter.
        assertEquals(new HashSet<>(Arrays.asList(annChat, bobChat)), new HashSet<>(dialog.getOccupants()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be closed once the chat has been started.
        assertFalse(progress != null && progress.isShowing());
        return chat;
    }

    private static String dialogOf(Intent chat) {
        return ((QBChatDialog) chat.getSerializableExtra("dialog")).getDialogId();
    }

    private JSONObject invitation() throws Exception {
        // Ann's first for_you entry is the only one after setup.
        return new JSONObject(backend.call(ann.id, "GET", "for_you", "")).getJSONArray("invitations").getJSONObject(0);
    }

    private JSONObject newMatch() throws Exception {
        // Ann's first new_match entry is Bob's match after setup.
        return new JSONObject(backend.call(ann.id, "GET", "new_match", "")).getJSONArray("new_match").getJSONObject(0);
    }

    /** Ann's invitation as the Activity tab reads it from for_you. */
    private ActivityModel activityModel() throws Exception {
        JSONObject o = invitation();
        // Rebuilds the model from the server's field names. optString is used for the two fb ids
        // and gives "" when they are absent.
        return new ActivityModel(o.getInt("rel_id") + "", o.getString("userBy_first_name"), o.getString("userBy_last_name"),
                o.getInt("relation_type"), o.getString("rel_user_first_name"), o.getString("rel_user_last_name"),
                o.getString("reason"), o.getString("rel_user_image"), o.getString("by_user_image"), o.getInt("accepted_status"),
                o.getInt("person"), o.optString("rel_fb_id"), o.optString("by_fb_id"), o.getInt("user_1_status"),
                o.getInt("user_2_status"), o.getInt("by_user_id"), o.getInt("rel_user_id"), o.getInt("rel_id"),
                o.getString("created_on"), o.getString("rel_identifier"), o.getString("by_identifier"));
    }

    /** The chat account the app's sign-up work makes for a user (login "<user_id>@gmail.com"), saved on the backend. */
    public static int chatUser(Backend backend, Backend.Account account, String fullName) throws Exception {
        QBUser user = new QBUser(account.id + "@gmail.com", account.token);
        user.setFullName(fullName);
        // perform() runs the sign-up synchronously and returns the created user with its id.
        int id = QBUsers.signUp(user).perform().getId();
        // Saving the id on the backend is what lets the app find this user's chat account.
        backend.call(account.id, "POST", "add_chat_id", "user_chat_id=" + id);
        return id;
    }

    /** Another phone: no process state, the account's session saved as after log-in. */
    private void signIn(Backend.Account account) {
        // Clears the chat helper and the cached dialogs, so Bob's screens start without Ann's chat
        // state.
        ChatHelper.getInstance().destroy();
        QbDialogHolder.getInstance().clear();
        // Wipes the stored prefs, then writes only Bob's id and token.
        context().getSharedPreferences("user", 0).edit().clear().putString("user_id", String.valueOf(account.id))
                .putString("user_token", account.token).commit();
        JUser user = JUser.getInstance(context());
        // The profile status is written through JUser, since the prefs were just cleared.
        user.setProfileStatus(4);
        user.save(context());
    }
}
