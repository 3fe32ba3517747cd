/*
 * Drives the app's invite screen and its push-message handling through Robolectric against the
 * in-process backend, then checks what a user would see. The invite test reads the account's
 * invite code from the backend and opens the invite screen from settings. It then follows the
 * copy, e-mail and SMS actions to the clipboard, a dialog and the started intents. The push tests
 * hand messages to the messaging services or broadcast them as a receive intent, run whatever
 * services that starts, and find the posted notification by its text to inspect the screen it
 * opens. Profile status and the app-open flag are set before some pushes because they decide which
 * screen or receiver gets the message.
 */
package com.talnovik.introze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import backend.Backend;

import com.quickblox.sample.fcm.PushListenerService;
import com.talnovik.introze.accounttab.SettingsActivityNew;
import com.talnovik.introze.fcm.MyFirebaseMessagingService;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Extends the phone-book base so that runStartedServices can play the host's part of running the
 * services a push starts.
 */
public class InviteAndPushTest extends PhoneBookTestBase {

    @Test
    public void inviteShowsTheCodeCopiesTheLinkAndSharesIt() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        // The code is read from the profile_tab reply rather than fixed, so every assertion
        // follows whatever code the backend gives this account.
        String code = new JSONObject(backend.call(ann.id, "GET", "profile_tab", "")).getJSONObject("data").getString("invite_code");
        // The expected link is the code appended to this base; the copy action and both share
        // texts are compared against it.
        String link = "https://app.example/i/" + code;

        SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class).setup().get();
        settings.findViewById(R.id.llInviteFriends).performClick();
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class,
                startedBy(settings, InviteFriendsActivity.class)).setup().get();
        TextView shown = invite.findViewById(R.id.tvCode);
        // The code comes from a backend reply, so the test waits for the label instead of reading
        // it right after setup.
        waitFor(() -> code.equals(shown.getText().toString()));

        invite.findViewById(R.id.llCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also opens a confirmation dialog, and its OK button must close it again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        invite.findViewById(R.id.llTvEmailInvite).performClick();
        // The e-mail action starts a chooser, so the real mail intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Check out Introze!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is checked only at its two ends: the sender's first name at the start and the
        // invite link at the end.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ann has invited you"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        invite.findViewById(R.id.llTvTextInvite).performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        // The SMS body must equal the e-mail body, so both shares carry one and the same message.
        assertEquals(mail.getStringExtra(Intent.EXTRA_TEXT), sms.getStringExtra("sms_body"));
    }

    /** The notification posted with this text. */
    private static Notification posted(String text) {
        // Scans every notification the shadow manager holds and returns the first whose EXTRA_TEXT
        // matches. String.valueOf turns a missing text into the string "null", so a search for ""
        // only finds a notification whose text is set but empty.
        for (Notification n : shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        throw new AssertionError("no notification: " + text);
    }

    /** The activity a notification opens. */
    private static Intent opens(Notification notification) {
        // The saved intent of the content PendingIntent is the activity intent that a tap on the
        // notification launches.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesPostTheirNotifications() throws Exception {
        // Profile status is set before each FCM push because it picks the target: status 4 leads
        // to HomeActivity with the push extras, status 1 leads to SplashActivity.
        JUser.getInstance(context()).setProfileStatus(4);
        context().startService(new Intent(context(), MyFirebaseMessagingService.class).putExtra("from", "fcm")
                .putExtra("type", "3").putExtra("title", "New match").putExtra("message", "Bob accepted").putExtra("rel_id", "42"));
        // Under Robolectric startService only queues the intent; runStartedServices creates and
        // runs the service so that its notification gets posted.
        runStartedServices();
        Notification match = posted("Bob accepted");
        assertEquals("New match", match.extras.getString(Notification.EXTRA_TITLE));
        Intent home = opens(match);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("is_from_push", false));
        assertEquals("3", home.getStringExtra("type"));
        // The push's rel_id extra reaches HomeActivity under the key realId.
        assertEquals("42", home.getStringExtra("realId"));
        JUser.getInstance(context()).setProfileStatus(1);
        context().startService(new Intent(context(), MyFirebaseMessagingService.class).putExtra("type", "1").putExtra("title", "Hi").putExtra("message", "m"));
        runStartedServices();
        assertEquals(SplashActivity.class.getName(), opens(posted("m")).getComponent().getClassName());

        // The chat push's otherID of 77 becomes the notification id, which is why the notification
        // is fetched with getNotification(77).
        context().startService(new Intent(context(), PushListenerService.class).putExtra("message", "Bob: hello").putExtra("otherID", "77"));
        runStartedServices();
        Notification chat = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(77);
        assertEquals("Bob: hello", chat.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), opens(chat).getComponent().getClassName());

        // A broadcast of the receive action with the app's package as category goes to the app's
        // receiver. That receiver starts a service, so idling first delivers the broadcast and
        // runStartedServices then runs what it started.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
                .putExtra("from", "gcm").putExtra("message", "Cara thanked you")
                .putExtra("custom", "{\"thank_you_id\":9,\"category\":\"thank_you\"}"));
        idle(Duration.ofMillis(100));
        runStartedServices();
        Intent opened = opens(posted("Cara thanked you"));
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("thank_you", opened.getStringExtra("from_notification"));
        // thank_you_id 9 is read from the custom JSON as a number and arrives as the int extra
        // rel_id.
        assertEquals(9, opened.getIntExtra("rel_id", 0));

        // with the app open the message goes to the open screen instead
        JUtils.setAppStatus(context(), true);
        // Collects every push_messages_dialog broadcast so the test can read what the open screen
        // would receive.
        List<Intent> shown = new ArrayList<>();
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(intent);
            }
        }, new IntentFilter("push_messages_dialog"));
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
                .putExtra("message", "Dan accepted").putExtra("custom", "{\"rel_id\":5,\"category\":\"accepted\"}"));
        // Two idles surround the service run: the first delivers the receive broadcast, the second
        // delivers the push_messages_dialog broadcast that follows.
        idle(Duration.ofMillis(100));
        runStartedServices();
        idle(Duration.ofMillis(100));
        // With the app marked open, the message, category and rel_id of 5 are checked as extras of
        // that broadcast.
        assertEquals("Dan accepted", shown.get(0).getStringExtra("message"));
        assertEquals("accepted", shown.get(0).getStringExtra("from_notification"));
        assertEquals(5, shown.get(0).getIntExtra("rel_id", 0));
    }

    /** Pushes without their optional entries (custom data, message text, sender id) still post a notification. */
    @Test
    public void pushesWithoutOptionalEntriesPostTheirNotifications() throws Exception {
        // One broadcast carries only a message and the other only custom data; both are delivered
        // before a single service run handles them.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
                .putExtra("message", "Eve joined"));
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
                .putExtra("custom", "{\"rel_id\":5,\"category\":\"accepted\"}"));
        idle(Duration.ofMillis(100));
        runStartedServices();
        posted("Eve joined");
        // The push without a message is found by its empty text, and the category from its custom
        // data still reaches the opened intent.
        assertEquals("accepted", opens(posted("")).getStringExtra("from_notification"));

        // A chat push without otherID still posts a notification, looked up by its text since it
        // has no id, and it opens SplashActivity.
        context().startService(new Intent(context(), PushListenerService.class).putExtra("message", "Bob: hi"));
        runStartedServices();
        assertEquals(SplashActivity.class.getName(), opens(posted("Bob: hi")).getComponent().getClassName());
    }
}
