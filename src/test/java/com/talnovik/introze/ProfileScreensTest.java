/*
 * Drives the own-profile fragment, its money tab and the notification-settings screen against the
 * in-process backend. Each test first uses direct backend calls to set up accounts, cards,
 * thank-you payments and introductions. It then builds HomeActivity or the settings screens,
 * clicks through them and waits for replies to arrive before checking shown texts, started
 * intents, dialogs and the request counts the backend records. backend.fail installs error replies
 * so the tests can also check retry counts, error dialogs and empty states. The thank helper and
 * the small view readers at the end are shared by the tests.
 */
package com.talnovik.introze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.talnovik.introze.accounttab.SettingsActivityNew;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.match.MatchChatTest;
import com.talnovik.introze.notification.NotificationActivity;
import com.talnovik.introze.payment.AmountActivity;
import com.talnovik.introze.repository.server.rf.model.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** D4 (the own-profile and money tab as the host shows it) and D5 (notification settings). */
public class ProfileScreensTest extends AppTestBase {

    @Test
    public void ownProfileAndMoneyShowTheServerDataUploadAPictureAndWithdraw() throws Exception {
        grantPermissions();
        // Bob is registered only so that he can pay Ann; he never logs in on the device.
        Backend.Account bob = backend.registerUser("Bob", "Tester", "bob@example.com", "secret1", null);
        Backend.Account ann = loggedIn("Ann", "ann@example.com", null);
        // The full name passed to chatUser is the one the profile header is expected to show.
        MatchChatTest.chatUser(backend, ann, "Ann Tester");
        backend.call(ann.id, "POST", "add_feed", "feed_type=1&feed_status=Meet founders");
        backend.call(bob.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Bob Tester");
        // With payments set to succeed, the $5 thank-you is recorded as money Ann received.
        backend.setPaymentsPay(true);
        backend.call(bob.id, "POST", "send_thank_you", "to_user_id=" + ann.id + "&amount=5&message=Thanks");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileFragment profile = new ProfileFragment();
        // commitNow attaches the fragment synchronously, so getView is not null on the next line.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, profile).commitNow();
        View view = profile.getView();

        waitFor(() -> text(view, R.id.tvName).equals("Ann Tester"));
        assertEquals("Meet founders", text(view, R.id.tvBusiness));
        view.findViewById(R.id.btnMoney).performClick();
        // The balance is shown in whole dollars, so the amount of 5 sent above appears as "$5".
        waitFor(() -> text(view, R.id.tvAmount).equals("$5"));
        view.findViewById(R.id.llReceiveMoney).performClick();
        RecyclerView received = view.findViewById(R.id.rv);
        // The received list fills after its own request, so the test waits for the single row from
        // Bob.
        waitFor(() -> received.getChildCount() == 1);
        assertEquals("Bob Tester", text(received.getChildAt(0), R.id.tvFullName));
        assertEquals("$5", text(received.getChildAt(0), R.id.tvMoney));

        view.findViewById(R.id.btnProfile).performClick();
        view.findViewById(R.id.ivProfile).performClick();
        // Tapping the picture starts an ACTION_PICK intent, which the test answers as the gallery
        // would.
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // A MediaStore row is inserted so the picked Uri resolves to a real DATA path, and a
        // 300x300 PNG is written there so the app has a file to read.
        Uri picked = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        File picture;
        try (Cursor row = context().getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            picture = new File(row.getString(0));
        }
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the pick makes the app start a crop; answering that with a 200x200 bitmap in
        // the data extra completes the flow and leads to the upload.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitFor(() -> profileImage(ann).length() > 0);
        // The stored image URL is cut at its s3 bucket segment to get the object key, which must
        // exist in the backend's store.
        assertNotNull(backend.object(profileImage(ann).replaceFirst("^.*/s3/introze-media/", "")));

        view.findViewById(R.id.btnMoney).performClick();
        view.findViewById(R.id.llWithdrawal).performClick();
        // The withdrawal target depends on a server reply, so the test waits for a started
        // activity rather than reading one at once.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Without bank details the click leads to AddBankDetailsActivity, with the balance of 5 as
        // its amount extra.
        assertEquals(5, startedBy(home, AddBankDetailsActivity.class).getIntExtra("amount", 0));
        backend.call(ann.id, "POST", "add_bank_detail", "routing_number=110000000&account_number=000123456789&name=Ann Tester");
        view.findViewById(R.id.llWithdrawal).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Once bank details are saved, the same click leads to AmountActivity, with the last_4
        // extra checked here.
        assertEquals("0000", startedBy(home, AmountActivity.class).getStringExtra("last_4"));
    }

    @Test
    public void theEightNotificationSwitchesLoadFromAndSaveToTheServer() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@example.com", null);
        // push_money and email_invite are switched off beforehand. In the order of the switches
        // array this gives false at the fourth and fifth places: "[true, true, true, false, false,
        // true, true, true]".
        backend.call(ann.id, "POST", "notification", "push_money=0&email_invite=0");
        SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class).setup().get();
        settings.findViewById(R.id.llNotifications).performClick();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                startedBy(settings, NotificationActivity.class)).setup().get();
        int[] switches = {R.id.cbPushInvitation, R.id.cbPush4U, R.id.cbPushByU, R.id.cbPushReceiveMoney,
                R.id.cbNotificationInvitation, R.id.cbNotification4U, R.id.cbNotificationByU, R.id.cbNotificationReceiveMoney};
        // The first switch is on in the server's values, so its being checked shows that the
        // loaded settings have been applied.
        waitFor(() -> ((CompoundButton) screen.findViewById(switches[0])).isChecked());
        assertEquals("[true, true, true, false, false, true, true, true]", states(screen, switches));

        View byU = screen.findViewById(R.id.cbPushByU);
        // The switch receives a raw down and up touch at (1,1), ten milliseconds apart, instead of
        // performClick.
        byU.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        byU.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // The toggle must turn push_by_success off on the server, read back with a GET. The saved
        // preference then holds "0" in the third place, the position of cbPushByU.
        waitFor(() -> backend.call(ann.id, "GET", "notification", "").contains("\"push_by_success\":0"));
        // the screen keeps the new values once the server's reply reaches the main thread
        waitFor(() -> "[\"1\",\"1\",\"0\",\"0\",\"0\",\"1\",\"1\",\"1\"]".equals(
                context().getSharedPreferences("user", 0).getString("notification_setting", null)));
    }

    @Test
    public void withdrawingWithNoBalanceIsRefused() throws Exception {
        grantPermissions();
        Backend.Account ann = loggedIn("Ann", "ann@example.com", null);
        MatchChatTest.chatUser(backend, ann, "Ann Tester");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileFragment profile = new ProfileFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, profile).commitNow();
        profile.getView().findViewById(R.id.btnMoney).performClick();
        // "$0" on screen means the balance load has finished before withdrawal is tried.
        waitFor(() -> text(profile.getView(), R.id.tvAmount).equals("$0"));
        profile.getView().findViewById(R.id.llWithdrawal).performClick();
        assertEquals("We're sorry but you don't have enough funds to withdraw the chosen amount.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvEdValidation));
        // The refusal is only the validation dialog; no activity is started.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aFailedSettingsLoadShowsTheErrorAndSendsNoSwitchChange() throws Exception {
        loggedIn("Ann", "ann@example.com", null);
        // The settings load answers 500 with an empty body, which must lead to the no-response
        // dialog.
        backend.fail("GET", "notification", 500, "");
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No response from the server. Please try again.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvEdValidation));
        View byU = screen.findViewById(R.id.cbPushByU);
        byU.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        byU.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling, sleeping and idling again gives any background request time to run and its
        // result time to reach the main looper before the requests are counted.
        idle(Duration.ofSeconds(1));
        Thread.sleep(500);
        idle(Duration.ofSeconds(1));
        // After a failed load the switch change must not be sent to the server at all.
        assertEquals(0, backend.requests("POST", "notification"));
    }

    @Test
    public void openingAThankYouSendersProfileGivesUpAfterThreeFailedRequests() throws Exception {
        grantPermissions();
        Backend.Account bob = backend.registerUser("Bob", "Tester", "bob@example.com", "secret1", null);
        Backend.Account ann = loggedIn("Ann", "ann@example.com", null);
        MatchChatTest.chatUser(backend, ann, "Ann Tester");
        thank(bob, ann);
        // Only the sender's detail request fails; the thank-you lists still load normally.
        backend.fail("GET", "get_user_detail/" + bob.id, 500, "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileFragment profile = new ProfileFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, profile).commitNow();
        View view = profile.getView();
        view.findViewById(R.id.btnMoney).performClick();
        view.findViewById(R.id.llReceiveMoney).performClick();
        RecyclerView received = view.findViewById(R.id.rv);
        waitFor(() -> received.getChildCount() == 1);
        received.getChildAt(0).findViewById(R.id.tvFullName).performClick();
        // The wait looks for a showing androidx AlertDialog specifically, since that is the one
        // holding the error text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No response from the server. Please try again.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvEdValidation));
        // Three requests reach the backend before the app shows the error: the test name's limit
        // of three failed tries.
        assertEquals(3, backend.requests("GET", "get_user_detail/" + bob.id));
    }

    @Test
    public void aPendingThankYouOpensItsDetailWhoseChatIconOpensTheChatOfAMatch() throws Exception {
        grantPermissions();
        Backend.Account cid = backend.registerUser("Cid", "Tester", "cid@example.com", "secret1", null);
        Backend.Account bob = backend.registerUser("Bob", "Tester", "bob@example.com", "secret1", null);
        Backend.Account ann = loggedIn("Ann", "ann@example.com", null);
        int annChat = MatchChatTest.chatUser(backend, ann, "Ann Tester");
        int bobChat = MatchChatTest.chatUser(backend, bob, "Bob Tester");
        // Cid introduces Ann and Bob. Both then accept the rel_id taken from Ann's first for_you
        // invitation, so Ann and Bob become a match.
        backend.call(cid.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + bob.id + "&relation_type=1&reason=Climb");
        int relId = new JSONObject(backend.call(ann.id, "GET", "for_you", "")).getJSONArray("invitations").getJSONObject(0).getInt("rel_id");
        backend.call(ann.id, "PUT", "accept_introze/" + relId, "");
        backend.call(bob.id, "PUT", "accept_introze/" + relId, "");
        thank(bob, ann);
        // JSession.rel_id is set to the thank-you id before HomeActivity is built, so the app has
        // that pending thank-you to open.
        JSession.rel_id = new JSONObject(backend.call(ann.id, "GET", "thank_you_received", ""))
                .getJSONArray("thank_you_data").getJSONObject(0).getInt("thank_you_id");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the is_chat_init flag, because the chat icon needs the chat setup to have
        // finished.
        waitFor(() -> context().getSharedPreferences("user", 0).getBoolean("is_chat_init", false));
        ProfileFragment profile = new ProfileFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, profile).commitNow();
        // the user opens the sent list before the received list arrives
        profile.getView().findViewById(R.id.btnMoney).performClick();
        profile.getView().findViewById(R.id.llSentMoney).performClick();
        // The detail screen is started by the app rather than by a row click; its data JSON must
        // name Bob as the sender.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent detail = startedBy(home, ThankUReceiveActivity.class);
        assertTrue(detail.getStringExtra("data").contains("\"fullName\":\"Bob Tester\""));

        ThankUReceiveActivity screen = Robolectric.buildActivity(ThankUReceiveActivity.class, detail).setup().get();
        View chat = screen.findViewById(R.id.ibChat);
        // The chat icon only gets its listener once its data is ready, so the wait is on
        // hasOnClickListeners.
        waitFor(chat::hasOnClickListeners);
        assertEquals(View.VISIBLE, chat.getVisibility());
        chat.performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        QBChatDialog dialog = (QBChatDialog) startedBy(screen, ChatActivity.class).getSerializableExtra("dialog");
        // Occupants are compared as sets, so their order does not matter: Ann's and Bob's chat ids
        // must both be present.
        assertEquals(new HashSet<>(Arrays.asList(annChat, bobChat)), new HashSet<>(dialog.getOccupants()));
    }

    @Test
    public void theProfileAndMoneyTabsKeepTheirEmptyStateWhenTheServerRepliesWithAnErrorPage() throws Exception {
        MatchChatTest.chatUser(backend, loggedIn("Ann", "ann@example.com", null), "Ann Tester");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until the user object is cached in preferences, so the failures are installed only
        // after home's own startup requests.
        waitFor(() -> context().getSharedPreferences("user", 0).getString(User.class.getName(), null) != null);
        for (String path : new String[] {"profile_tab", "thank_you_received", "thank_you_sent"}) {
            backend.fail("GET", path, 502, "<html><body>Bad gateway</body></html>");
        }
        // The counts are taken now so that the wait below only sees the fragment's new requests,
        // not earlier ones.
        int profiles = backend.requests("GET", "profile_tab"), sent = backend.requests("GET", "thank_you_sent");
        int received = backend.requests("GET", "thank_you_received");
        ProfileFragment profile = new ProfileFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, profile).commitNow();
        waitFor(() -> backend.requests("GET", "profile_tab") > profiles && backend.requests("GET", "thank_you_sent") > sent
                && backend.requests("GET", "thank_you_received") > received);
        // Ten rounds of idling and sleeping give the three failed replies time to be handled
        // before the tab is checked.
        for (int i = 0; i < 10; i++) {
            idle(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        profile.getView().findViewById(R.id.btnMoney).performClick();
        // Both empty labels stay visible: the HTML error page produces no rows.
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.tvEmptySent).getVisibility());
    }

    /** The sender, with a saved card, thanks the receiver with $5. */
    private void thank(Backend.Account sender, Backend.Account receiver) {
        backend.call(sender.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Bob Tester");
        backend.setPaymentsPay(true);
        backend.call(sender.id, "POST", "send_thank_you", "to_user_id=" + receiver.id + "&amount=5&message=Thanks");
    }

    /**
     * The view under the id must be a TextView; a missing id leads to a NullPointerException here.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Arrays.toString of a Boolean array gives text such as "[true, false]", the form the switch
     * test compares against.
     */
    private static String states(Activity screen, int[] ids) {
        Boolean[] states = new Boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            states[i] = ((CompoundButton) screen.findViewById(ids[i])).isChecked();
        }
        return Arrays.toString(states);
    }

    /**
     * Wraps any exception in an AssertionError so callers need no try block, including the lambda
     * in the upload wait.
     */
    private String profileImage(Backend.Account account) {
        try {
            return new JSONObject(backend.call(account.id, "GET", "profile_tab", "")).getJSONObject("data").getString("user_image");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
