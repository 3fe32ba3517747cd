/*
 * Tests contact sync against the local backend. The flows are the first sync from the splash
 * screen through the configuration screen to home, a resync started from the empty picker, a
 * refused sync with its retry button, and a connection lost mid-sync. After each sync the tests
 * read the local contact rows, the contacts object uploaded to storage and the backend's list of
 * matched app users. storageCredentials runs the credential worker first, because the upload is
 * read back under the user's S3 key.
 */
package com.talnovik.introze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import backend.Backend;

import com.activeandroid.query.Select;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;
import com.talnovik.introze.services.ManualContactSyncService;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.workmanager.WorkerGetS3Credential;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import retrofit2.Retrofit;

public class ContactSyncTest extends PhoneBookTestBase {

    private static TableContacts row(long phoneBookId) {
        // Looks a row up by its phone-book id and takes the first match, so the call throws when
        // the sync left no row.
        return new Select().from(TableContacts.class).where("Identifier =?", phoneBookId).execute().get(0);
    }

    /** The storage credentials the app fetches at its start (WorkerGetS3Credential). */
    static void storageCredentials() throws Exception {
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(WorkerGetS3Credential.class).build());
        // Polls until the worker has stored a bucket in JUser, so the sync that follows has
        // somewhere to upload.
        waitFor(() -> JUser.getInstance(context()).getBucket() != null);
    }

    @Test
    public void firstSyncMarksAppUsersAndOpensHome() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        grantPermissions();
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@mail.example", "secret1", "5551230001");
        // Cara has no phone, so she can be matched only by her email.
        Backend.Account cara = backend.registerUser("Cara", "Lane", "cara@mail.example", "secret1", null);
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        // Profile status starts at 6, and a successful sync changes it to 4.
        JUser.getInstance(context()).setProfileStatus(6);
        JUser.getInstance(context()).save(context());
        // Bob's phone is stored formatted ("+1 (555) 123-0001") but registered as "5551230001", so
        // matching him requires the digits to be compared.
        long bobId = contact("Bob Stone", "+1 (555) 123-0001");
        long caraId = contact("Cara Lane", "cara@mail.example");
        long danId = contact("Dan Ray", "555-777-8888");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ofSeconds(1));
        Intent next = startedBy(splash, ContactSyncConfigrationScreen.class);
        // The splash screen starts the credential fetch, and the configuration screen is built
        // only once the bucket exists.
        waitFor(() -> JUser.getInstance(context()).getBucket() != null);
        ContactSyncConfigrationScreen screen = Robolectric.buildActivity(ContactSyncConfigrationScreen.class, next).setup().get();
        // Runs the services the screens have started, which performs the sync the configuration
        // screen waits on.
        runStartedServices();
        until(screen::isFinishing);

        startedBy(screen, HomeActivity.class);
        assertEquals(4, JUser.getInstance(context()).getProfileStatus());
        assertTrue(row(bobId).isIntroze);
        assertEquals(bob.id, row(bobId).introzeUserId);
        assertEquals(cara.id, row(caraId).introzeUserId);
        assertFalse(row(danId).isIntroze);
        // The sum checks both matched rows in one assertion.
        assertEquals(0, row(bobId).contactId + row(caraId).contactId);
        String uploaded = new String(backend.object("contact_sync/" + JUser.getInstance(context()).getS3Key()));
        // Dan's "555-777-8888" is uploaded as the digits "5557778888".
        assertTrue(uploaded, uploaded.contains("\"first_name\":\"Dan\",\"last_name\":\"Ray\",\"phone\":[\"5557778888\"]"));
        String matched = backend.call(ann.id, "GET", "get_introze_user", "");
        // The backend's match list must contain both Bob, matched by phone, and Cara, matched by
        // email.
        assertTrue(matched, matched.contains("\"introze_user_id\":" + bob.id) && matched.contains("\"introze_user_id\":" + cara.id));
    }

    @Test
    public void resyncFromThePickerShowsProgressAndReturns() throws Exception {
        grantPermissions();
        storageCredentials();
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@mail.example", "secret1", "5551230001");
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        long bobId = contact("Bob Stone", "5551230001");
        contact("Dan Ray", "dan@mail.example");
        backend.registerUser("Eve", "Moss", "eve@mail.example", "secret1", "5551230002");
        long eveId = contact("Eve Moss", "5551230002");
        // Reset to pick mode, since the static flag may remain from another test.
        HomeActivity.isFromSearch = false;

        SelectContactNewActivity picker = Robolectric.buildActivity(SelectContactNewActivity.class,
                new Intent().putExtra("is_from_activity", true)).setup().get();
        // With no local rows the picker shows an error that points to the manual sync button.
        assertTrue(((TextView) picker.findViewById(R.id.tvError)).getText().toString().contains("manual sync button"));
        picker.findViewById(R.id.btnReSync).performClick();
        Intent resync = startedBy(picker, CallManualSyncActivity.class);
        CallManualSyncActivity sync = Robolectric.buildActivity(CallManualSyncActivity.class, resync).setup().get();
        until(sync::isFinishing);

        assertEquals(100, ((SeekBar) sync.findViewById(R.id.seekBar)).getProgress());
        // The label shows "Syncing contacts", a newline and the percentage.
        assertEquals("Syncing contacts\n100%", ((TextView) sync.findViewById(R.id.tvConfiguration)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
        shadowOf(picker).receiveResult(resync, Activity.RESULT_OK, null);
        RecyclerView list = picker.findViewById(R.id.rv);
        // After the result comes back the picker reloads and lists all three phone-book contacts:
        // Bob, Dan and Eve.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(row(bobId).isIntroze);
        // Bob and Eve, both app users, end with contactId 0.
        assertEquals(0, row(bobId).contactId + row(eveId).contactId);
        assertTrue(backend.call(ann.id, "GET", "get_introze_user", "").contains("\"introze_user_id\":" + bob.id));
        assertTrue(new String(backend.object("contact_sync/" + JUser.getInstance(context()).getS3Key())).contains("dan@mail.example"));
    }

    @Test
    public void refusedSyncShowsRetryAndRetryCompletes() throws Exception {
        grantPermissions();
        storageCredentials();
        backend.registerUser("Bob", "Stone", "bob@mail.example", "secret1", "5551230001");
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        long bobId = contact("Bob Stone", "5551230001");
        SharedPreferences session = context().getSharedPreferences("user", 0);
        // The backend refuses this token, so the sync fails.
        session.edit().putString("user_token", "expired").commit();
        String failed = context().getString(R.string.contact_sync_failed_retry);

        CallManualSyncActivity sync = Robolectric.buildActivity(CallManualSyncActivity.class).setup().get();
        // Waits for the retry button, then checks that the failure text equals the string
        // resource.
        until(() -> sync.findViewById(R.id.btnSyncFailed).getVisibility() == View.VISIBLE);
        assertEquals(failed, ((TextView) sync.findViewById(R.id.tvConfiguration)).getText().toString());
        // A valid token is restored before the tap, so the retry succeeds.
        session.edit().putString("user_token", ann.token).commit();
        sync.findViewById(R.id.btnSyncFailed).performClick();
        until(sync::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());

        // Second case: the sync service is started directly, and the configuration screen then
        // finds that it failed.
        session.edit().putString("user_token", "expired").commit();
        context().startService(new Intent(context(), ManualContactSyncService.class));
        runStartedServices();
        ContactSyncConfigrationScreen screen = Robolectric.buildActivity(ContactSyncConfigrationScreen.class).setup().get();
        until(() -> screen.findViewById(R.id.btnSyncFailed).getVisibility() == View.VISIBLE);
        assertEquals(failed, ((TextView) screen.findViewById(R.id.tvConfiguration)).getText().toString());
        // Status stays at 6 while the sync has failed, not the 4 that a successful sync sets.
        assertEquals(6, JUser.getInstance(context()).getProfileStatus());
        session.edit().putString("user_token", ann.token).commit();
        screen.findViewById(R.id.btnSyncFailed).performClick();
        until(screen::isFinishing);
        startedBy(screen, HomeActivity.class);
        assertTrue(row(bobId).isIntroze);
    }

    @Test
    public void connectionLostWhileFetchingMatchesShowsRetry() throws Exception {
        grantPermissions();
        storageCredentials();
        loggedIn("Ann", "ann@mail.example", "5559990000");
        contact("Bob Stone", "5551230001");

        CallManualSyncActivity sync = Robolectric.buildActivity(CallManualSyncActivity.class).setup().get();
        // Waits until progress reaches 70, the stage this test treats as fetching the matches.
        until(() -> ((SeekBar) sync.findViewById(R.id.seekBar)).getProgress() == 70);
        // the device goes offline: the app's client now reaches a port where nothing listens
        Field client = RFClient.class.getDeclaredField("retrofit");
        client.setAccessible(true);
        client.set(null, new Retrofit.Builder().baseUrl("https://127.0.0.1:1/").build());
        try {
            until(() -> sync.findViewById(R.id.btnSyncFailed).getVisibility() == View.VISIBLE);
        } finally {
            // Cleared in finally, even if the wait fails, so the unreachable client does not stay
            // in the static field for later tests.
            client.set(null, null);
        }
        assertEquals(context().getString(R.string.contact_sync_failed_retry), ((TextView) sync.findViewById(R.id.tvConfiguration)).getText().toString());
    }
}
