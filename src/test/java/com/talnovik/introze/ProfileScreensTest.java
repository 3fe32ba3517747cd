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

import com.talnovik.introze.accounttab.SettingsActivityNew;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.match.MatchChatTest;
import com.talnovik.introze.notification.NotificationActivity;
import com.talnovik.introze.payment.AmountActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** D4 (the own-profile and money tab as the host shows it) and D5 (notification settings). */
public class ProfileScreensTest extends AppTestBase {

    @Test
    public void ownProfileAndMoneyShowTheServerDataUploadAPictureAndWithdraw() throws Exception {
        grantPermissions();
        Backend.Account bob = backend.registerUser("Bob", "Tester", "bob@example.com", "secret1", null);
        Backend.Account ann = loggedIn("Ann", "ann@example.com", null);
        MatchChatTest.chatUser(backend, ann, "Ann Tester");
        backend.call(ann.id, "POST", "add_feed", "feed_type=1&feed_status=Meet founders");
        backend.call(bob.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Bob Tester");
        backend.setPaymentsPay(true);
        backend.call(bob.id, "POST", "send_thank_you", "to_user_id=" + ann.id + "&amount=5&message=Thanks");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileFragment profile = new ProfileFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, profile).commitNow();
        View view = profile.getView();

        waitFor(() -> text(view, R.id.tvName).equals("Ann Tester"));
        assertEquals("Meet founders", text(view, R.id.tvBusiness));
        view.findViewById(R.id.btnMoney).performClick();
        waitFor(() -> text(view, R.id.tvAmount).equals("$5"));
        view.findViewById(R.id.llReceiveMoney).performClick();
        RecyclerView received = view.findViewById(R.id.rv);
        waitFor(() -> received.getChildCount() == 1);
        assertEquals("Bob Tester", text(received.getChildAt(0), R.id.tvFullName));
        assertEquals("$5", text(received.getChildAt(0), R.id.tvMoney));

        view.findViewById(R.id.btnProfile).performClick();
        view.findViewById(R.id.ivProfile).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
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
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitFor(() -> profileImage(ann).length() > 0);
        assertNotNull(backend.object(profileImage(ann).replaceFirst("^.*/s3/introze-media/", "")));

        view.findViewById(R.id.btnMoney).performClick();
        view.findViewById(R.id.llWithdrawal).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(5, startedBy(home, AddBankDetailsActivity.class).getIntExtra("amount", 0));
        backend.call(ann.id, "POST", "add_bank_detail", "routing_number=110000000&account_number=000123456789&name=Ann Tester");
        view.findViewById(R.id.llWithdrawal).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("0000", startedBy(home, AmountActivity.class).getStringExtra("last_4"));
    }

    @Test
    public void theEightNotificationSwitchesLoadFromAndSaveToTheServer() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@example.com", null);
        backend.call(ann.id, "POST", "notification", "push_money=0&email_invite=0");
        SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class).setup().get();
        settings.findViewById(R.id.llNotifications).performClick();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
                startedBy(settings, NotificationActivity.class)).setup().get();
        int[] switches = {R.id.cbPushInvitation, R.id.cbPush4U, R.id.cbPushByU, R.id.cbPushReceiveMoney,
                R.id.cbNotificationInvitation, R.id.cbNotification4U, R.id.cbNotificationByU, R.id.cbNotificationReceiveMoney};
        waitFor(() -> ((CompoundButton) screen.findViewById(switches[0])).isChecked());
        assertEquals("[true, true, true, false, false, true, true, true]", states(screen, switches));

        View byU = screen.findViewById(R.id.cbPushByU);
        byU.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        byU.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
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
        waitFor(() -> text(profile.getView(), R.id.tvAmount).equals("$0"));
        profile.getView().findViewById(R.id.llWithdrawal).performClick();
        assertEquals("We're sorry but you don't have enough funds to withdraw the chosen amount.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvEdValidation));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String states(Activity screen, int[] ids) {
        Boolean[] states = new Boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            states[i] = ((CompoundButton) screen.findViewById(ids[i])).isChecked();
        }
        return Arrays.toString(states);
    }

    private String profileImage(Backend.Account account) {
        try {
            return new JSONObject(backend.call(account.id, "GET", "profile_tab", "")).getJSONObject("data").getString("user_image");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
