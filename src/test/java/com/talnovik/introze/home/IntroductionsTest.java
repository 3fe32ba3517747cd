/*
 * Tests the home screen's Activity tab. One side is invitations made for the signed-in user:
 * reject, accept, then act on the match by call, SMS, chat or saving a contact. The other is the
 * list of introductions the user made, with each side's state, plus failure and late-reply cases
 * and the model helpers that give relation labels and initials. Each test first builds server
 * state through backend.call, then opens home(...), so the screen reads that state when it loads.
 * The private helpers at the end open the tab, open an invitation from a row and read the texts a
 * row shows.
 */
package com.talnovik.introze.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.talnovik.introze.NewIntrozeInvitationActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.activities.ActivityModel;
import com.talnovik.introze.activities.byu.ByUModel;
import com.talnovik.introze.activitytab.ByUAdapter;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.createintrozetab.ScannerInfoActivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

public class IntroductionsTest extends HomeTestBase {
    @Test
    public void answersIntroductionsAndActsOnTheMatch() throws Exception {
        // Ann is the signed-in user, while Bob, Cal and Dan exist only on the backend. Cal
        // introduces Ann to Bob with relation type 1 and Ann to Dan with relation type 2.
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        Backend.Account cal = backend.registerUser("Cal", "Hart", "cal@x.example", "secret1", "5550000003");
        Backend.Account dan = backend.registerUser("Dan", "Wolf", "dan@x.example", "secret1", "5550000004");
        // Only Bob gets a chat user saved on the backend, so the match's chat button has a partner
        // to open a dialog with.
        backend.call(bob.id, "POST", "add_chat_id", "user_chat_id=" + chatUser(bob).getId());
        backend.call(cal.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + bob.id + "&relation_type=1&reason=Both build apps");
        backend.call(cal.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + dan.id + "&relation_type=2&reason=Same gym");
        // Bob's only invitation is the one with Ann, so index 0 is safe. Because he accepts before
        // Ann's screen loads, Ann's later acceptance completes the match.
        backend.call(bob.id, "PUT", "accept_introze/" + invitations(bob, "for_you").getJSONObject(0).getInt("rel_id"), "");
        HomeActivity home = home(ann);
        RecyclerView rv = activityTab(home);
        // The assertion below expects row 0 to be Dan's invitation, the later of the two.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        // The two texts are joined with no separator, so the expected string depends on the
        // spacing the row puts between the name and the introducer.
        assertEquals("Dan Wolf by Cal Hart", shown(rv, 0, R.id.tvName) + shown(rv, 0, R.id.tvUserBy));

        // Relation type 2 is shown as "Friendship", which matches ActivityModel in the last test.
        NewIntrozeInvitationActivity invite = invitation(home, rv, 0, "Same gym");
        assertEquals("Friendship", text(invite, R.id.tvRelationType));
        // Reject asks for confirmation in an AlertDialog, and its positive button confirms. The
        // screen finishes only after the server has answered.
        invite.findViewById(R.id.btnReject).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(invite::isFinishing);
        // Hands the finished screen's result back, so home refreshes its list before the next row
        // is opened.
        result(home, invite);
        // Index 0 of Cal's by_you list is expected to be the Dan introduction, with
        // accepted_status 4 after the rejection.
        assertEquals(4, invitations(cal, "by_you").getJSONObject(0).getInt("accepted_status"));

        invite = invitation(home, rv, 1, "Both build apps");
        invite.findViewById(R.id.btnAccept).performClick();
        // invite is assigned again later, so the lambda needs this effectively final copy.
        NewIntrozeInvitationActivity accepting = invite;
        // The both-accepted view shows here because Bob accepted earlier. From then on the server
        // lists Bob in Ann's new_match.
        waitFor(() -> accepting.findViewById(R.id.llBothAccepted).getVisibility() == View.VISIBLE);
        assertEquals("Bob", invitations(ann, "new_match").getJSONObject(0).getString("rel_first_name"));
        invite.findViewById(R.id.ibBack).performClick();
        result(home, invite);

        // Opening the same invitation again after the match shows the call, message and chat
        // actions instead of accept and reject.
        invite = invitation(home, rv, 1, "Both build apps");
        NewIntrozeInvitationActivity matched = invite;
        waitFor(() -> matched.findViewById(R.id.llCallMessage).getVisibility() == View.VISIBLE);
        invite.findViewById(R.id.llCall).performClick();
        assertEquals("tel://5550000002", shadowOf(invite).getNextStartedActivity().getDataString());
        invite.findViewById(R.id.llMessage).performClick();
        // The message tap starts an intent that carries the SMS intent in EXTRA_INTENT, and the
        // number sits in its "address" extra.
        Intent sms = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("5550000002", sms.getStringExtra("address"));
        invite.findViewById(R.id.llChat).performClick();
        // The chat screen is started asynchronously, after the dialog is made. The test waits for
        // it, then checks its class.
        waitFor(() -> shadowOf(matched).peekNextStartedActivity() != null);
        startedBy(invite, ChatActivity.class);
        // Add contact opens a card filled from Bob's profile, and saving it writes a phone-book
        // entry.
        invite.findViewById(R.id.llAddContact).performClick();
        ScannerInfoActivity card = open(invite, ScannerInfoActivity.class);
        assertEquals("Bob Stone 5550000002 bob@x.example", text(card, R.id.tvName) + " "
                + text(card, R.id.tvMobile) + " " + text(card, R.id.tvEmail));
        card.findViewById(R.id.btnSaveContact).performClick();
        // The entry found by Bob's number must have exactly one email, the one he registered with.
        assertEquals(1, phoneBook.emails(phoneBook.find("5550000002")));
    }

    @Test
    public void showsMyIntroductionsAndTheirReasons() throws Exception {
        // Here Ann is the introducer. Carol is only a phone-book contact of Ann's, not a
        // registered user.
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        Backend.Account dan = backend.registerUser("Dan", "Wolf", "dan@x.example", "secret1", "5550000004");
        // contact(...) puts Carol in the device phone book, the local tables and the server's
        // synced copy. The server needs that copy to resolve the contact_id_2 below.
        contact(ann, 12, "Carol", "Reed", "5550000003", null, null);
        backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&user_id_2=" + dan.id + "&relation_type=2&reason=Same gym");
        // contact_id_2 is the owner's id, an underscore and the synced identifier; for Ann's
        // contact 12 that gives "<ann.id>_12".
        backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&contact_id_2=" + ann.id + "_12&phone_2=5550000003&relation_type=1&reason=Both bake");
        // Index 1 of Bob's for_you list is expected to be the Bob and Dan introduction. Bob
        // accepts it and Dan rejects it.
        int relId = invitations(bob, "for_you").getJSONObject(1).getInt("rel_id");
        backend.call(bob.id, "PUT", "accept_introze/" + relId, "");
        backend.call(dan.id, "PUT", "reject_introze/" + relId, "");
        HomeActivity home = home(ann);
        RecyclerView rv = activityTab(home);
        // Ann has no invitations of her own, so the for-you list ends in its error message.
        // Waiting for it keeps that load from overlapping the by-you one.
        waitFor(() -> home.findViewById(R.id.tvErrorMessage).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.llInByYou).performClick();
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        // Row 0 is the later introduction, Bob with Carol, where neither side has answered. Row 1
        // shows each side's answer.
        assertEquals("Bob Pending Carol Pending", states(rv, 0));
        assertEquals("Bob Accepted Dan Rejected", states(rv, 1));

        // Tapping a by-you row opens a popup dialog rather than a new screen.
        row(rv, 1).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Same gym", ((TextView) popup.findViewById(R.id.tvReason)).getText().toString());
        // on a screen the picture is drawn, which starts its load; the introducer has none, so the initials show
        ((SimpleDraweeView) popup.findViewById(R.id.ivProfile)).getTopLevelDrawable().setVisible(true, false);
        // The popup shows the introducer's initials in tvShortName, and "AT" is expected for Ann's
        // account.
        waitFor(() -> ((TextView) popup.findViewById(R.id.tvShortName)).getText().toString().equals("AT"));
    }

    @Test
    public void invitationRules() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        Backend.Account cal = backend.registerUser("Cal", "Hart", "cal@x.example", "secret1", "5550000003");
        // Relation type 3 is the one labelled "Dating" in the last test.
        backend.call(cal.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + bob.id + "&relation_type=3&reason=Both love jazz");
        HomeActivity home = home(ann);
        RecyclerView rv = activityTab(home);
        NewIntrozeInvitationActivity invite = invitation(home, rv, 0, "Both love jazz");
        // Writes a token the server rejects into the prefs the app reads its header from, so the
        // next accept fails authentication.
        context().getSharedPreferences("user", 0).edit().putString("user_token", "expired").commit();
        invite.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> "Authentication failed.".equals(dialogText()));
        tapDialog();
        // Putting the real token back lets the same button succeed on the second tap.
        context().getSharedPreferences("user", 0).edit().putString("user_token", ann.token).commit();
        invite.findViewById(R.id.btnAccept).performClick();
        // The accepted view shows after Ann's own acceptance, although Bob has not answered.
        waitFor(() -> invite.findViewById(R.id.llBothAccepted).getVisibility() == View.VISIBLE);
        invite.findViewById(R.id.llChat).performClick();
        // Bob has not accepted, so the chat tap shows a dialog instead of opening a chat.
        assertEquals("You can chat with the other Introze user once they accept the Introze.", dialogText());
        // accepted_status 2 is the state expected when only one of the two has accepted.
        assertEquals(2, invitations(cal, "by_you").getJSONObject(0).getInt("accepted_status"));

        home.findViewById(R.id.llInByYou).performClick();
        // Ann has introduced no one, so her by-you list shows the empty message.
        waitFor(() -> text(home, R.id.tvErrorMessage).equals("You have not introduced anyone yet."));
    }

    @Test
    public void lateForMeReplyAndTapsDuringAnUpdateLeaveTheByMeTab() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        Backend.Account cal = backend.registerUser("Cal", "Hart", "cal@x.example", "secret1", "5550000003");
        // Cal introduces Ann to Bob, so Ann's for-me list has one row. Ann introduces Bob to Cal,
        // so her by-me list has one row.
        backend.call(cal.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + bob.id + "&relation_type=1&reason=Both build apps");
        backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&user_id_2=" + cal.id + "&relation_type=2&reason=Same gym");
        HomeActivity home = home(ann);
        // the "for me" list answers only once the "by me" list is shown
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        // Keeps the original client so the finally block can restore it, because the static field
        // is shared by every later test.
        Retrofit plain = RFClient.getClient();
        // Swaps RFClient's static Retrofit for a copy whose OkHttp client holds requests to
        // for_you. newBuilder keeps the base URL and converters of the original.
        ReflectionHelpers.setStaticField(RFClient.class, "retrofit", plain.newBuilder().client(new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Every request except for_you passes through untouched.
                    if (!chain.request().url().encodedPath().endsWith("/for_you")) {
                        return chain.proceed(chain.request());
                    }
                    try {
                        // Blocks the OkHttp worker thread, not the main looper, until the test
                        // releases it.
                        release.await();
                    } catch (InterruptedException e) {
                        // An interceptor may only throw IOException types, so the interruption is
                        // turned into InterruptedIOException.
                        throw new java.io.InterruptedIOException();
                    }
                    okhttp3.Response reply = chain.proceed(chain.request());
                    // Counted down only after the server's reply is in hand, so the test knows the
                    // late answer has reached the app's callback.
                    answered.countDown();
                    return reply;
                }).build()).build());
        try {
            RecyclerView rv = activityTab(home);
            home.findViewById(R.id.llInByYou).performClick();
            // By now the by-me list shows Ann's one introduction, and the for-me reply is still
            // held.
            waitFor(() -> rv.getAdapter() instanceof ByUAdapter && rv.getAdapter().getItemCount() == 1);
            release.countDown();
            answered.await();
            // Ten rounds of a real 50 ms sleep plus idling give the late callback time to post to
            // the main looper and run. The asserts then show it did not replace the by-me list.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                idle(Duration.ZERO);
            }
            assertTrue(rv.getAdapter() instanceof ByUAdapter);
            assertEquals("Bob Pending Cal Pending", states(rv, 0));

            // a tap on a row while the list is being updated is let go
            View shownRow = row(rv, 0);
            // The pending data change leaves the old row view without a valid adapter position.
            rv.getAdapter().notifyDataSetChanged();
            shownRow.performClick();
            // row() lays the list out again, so this tap reaches a freshly bound row and opens the
            // reason popup.
            row(rv, 0).performClick();
            assertEquals("Same gym", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvReason)).getText().toString());
        } finally {
            // Releases the latch again, so a held request thread is not left blocked if the test
            // failed before releasing it.
            release.countDown();
            ReflectionHelpers.setStaticField(RFClient.class, "retrofit", plain);
        }
    }

    @Test
    public void relationIconsAndInitialsOfPartialNames() {
        Gson gson = new Gson();
        // Gson's lenient parsing accepts the unquoted names and single quotes. An empty first name
        // leaves only the last-name initial, "S", and two empty names give "".
        ActivityModel dating = gson.fromJson("{relationType: 3, relFirstName: '', relLastName: 'Stone', byFirstName: '', byLastName: ''}", ActivityModel.class);
        ActivityModel friends = gson.fromJson("{relationType: 2}", ActivityModel.class);
        assertEquals("Dating Friendship", dating.getRelationTypeText() + " " + friends.getRelationTypeText());
        assertEquals(R.drawable.ic_dating_round, dating.getRelationTypeIcon());
        assertEquals(R.drawable.ic_friendship_round, friends.getRelationTypeIcon());
        assertEquals("S", dating.getTwoUpperChar(ActivityModel.TypeUser.TYPE_REL_USER));
        assertEquals("", dating.getTwoUpperChar(ActivityModel.TypeUser.TYPE_BY_USER));

        // Blank or missing name parts are skipped on both sides: user 1 has only a last name and
        // user 2 an empty first name.
        ByUModel pair = gson.fromJson("{user1lastname: 'Stone', user2firstname: '', user2lastname: 'Reed'}", ByUModel.class);
        assertEquals("S R", pair.getTwoUpperChar(ByUModel.TypeUserByU.TYPE_USER_1) + " " + pair.getTwoUpperChar(ByUModel.TypeUserByU.TYPE_USER_2));
    }

    /**
     * Reads one of the server's invitation lists for the given account. The JSONException is
     * wrapped in an AssertionError so callers declare no checked exception.
     */
    private JSONArray invitations(Backend.Account who, String list) {
        JSONObject reply;
        try {
            reply = new JSONObject(backend.call(who.id, "GET", list, ""));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        // Returns the new_match array when the reply has that key, otherwise the invitations
        // array. optJSONArray gives null when neither is present.
        return reply.has("new_match") ? reply.optJSONArray("new_match") : reply.optJSONArray("invitations");
    }

    /**
     * Idling the main looper once after the tap lets the tab's fragment attach before its list is
     * looked up.
     */
    private static RecyclerView activityTab(HomeActivity home) {
        home.findViewById(R.id.llActivity).performClick();
        idle(Duration.ZERO);
        return home.findViewById(R.id.rv);
    }

    /**
     * Opens the invitation screen from a row and waits until it has loaded. It expects the
     * introducer "Cal Hart", so it fits only Cal's introductions.
     */
    private static NewIntrozeInvitationActivity invitation(HomeActivity home, RecyclerView rv, int position, String reason) throws Exception {
        waitFor(() -> rv.getAdapter().getItemCount() > position);
        row(rv, position).performClick();
        NewIntrozeInvitationActivity invite = open(home, NewIntrozeInvitationActivity.class);
        waitFor(() -> text(invite, R.id.tvReason).equals(reason) && text(invite, R.id.tvByUser).equals("Cal Hart"));
        return invite;
    }

    private static String shown(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    /**
     * Joins the user 1 name and state, then the user 2 name and state, with single spaces, for
     * example "Bob Accepted Dan Rejected".
     */
    private static String states(RecyclerView rv, int position) {
        return shown(rv, position, R.id.tvUser1) + " " + shown(rv, position, R.id.tvUser1Status) + " "
                + shown(rv, position, R.id.tvUser2) + " " + shown(rv, position, R.id.tvUser2Status);
    }
}
