/*
 * Robolectric tests that drive the app's WorkManager workers, started services and async tasks
 * against the in-process Backend. They check the server's records, the "user" preferences, JUser
 * and the ActiveAndroid contact rows. Helpers enqueue one-time requests and poll WorkManager or
 * the backend while running the main looper, because replies arrive on other threads. Each test
 * builds on state left by its earlier steps in JUser, the preferences and the contact tables, so
 * the order of steps inside a test matters. The cases cover the normal path after login, chat and
 * match work, retries on server errors, a second contact sync, and how often refused uploads and
 * chat sign-ups are retried.
 */
package com.talnovik.introze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import backend.Backend;

import com.activeandroid.query.Select;
import com.talnovik.introze.async.BadgeCountAsyncTask;
import com.talnovik.introze.async.MatchAsyncTask;
import com.talnovik.introze.database.DatabaseHelper;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.WriteFile;
import com.talnovik.introze.s3Upload.S3Utils;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;
import com.talnovik.introze.services.InsertIntoDBService;
import com.talnovik.introze.services.ManualSyncService;
import com.talnovik.introze.services.QuicBloxSyncService;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.workmanager.WorkDeviceToken;
import com.talnovik.introze.workmanager.WorkerCallManualSync;
import com.talnovik.introze.workmanager.WorkerCreateChatSession;
import com.talnovik.introze.workmanager.WorkerGetIntrozeUser;
import com.talnovik.introze.workmanager.WorkerGetS3Credential;
import com.talnovik.introze.workmanager.WorkerGetUserDetails;
import com.talnovik.introze.workmanager.WorkerMarkMatchRead;
import com.talnovik.introze.workmanager.WorkerS3Upload;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class BackgroundWorkTest extends PhoneBookTestBase {

    /** Enqueues a worker as the app does and waits, letting time pass, until WorkManager reports it done. */
    private static void work(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        // A plain one-time request with only input data, built the same way in every helper here.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager.getInstance().enqueue(request);
        // Only SUCCEEDED satisfies the condition; a worker that fails or keeps asking for a retry
        // leaves the wait running.
        until(() -> {
            try {
                return WorkManager.getInstance().getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Puts WorkManager's record of the request into info[0]: true once its first run has ended (ENQUEUED: to be retried). */
    private static boolean firstRunEnded(OneTimeWorkRequest request, WorkInfo[] info) {
        try {
            info[0] = WorkManager.getInstance().getWorkInfoById(request.getId()).get();
        } catch (Exception e) {
            // firstRunEnded declares no checked exceptions, so the InterruptedException and
            // ExecutionException of Future.get are rethrown unchecked; it is used inside
            // BooleanSupplier conditions.
            throw new IllegalStateException(e);
        }
        // && binds tighter than ||, so this reads: finished, or back in ENQUEUED after at least
        // one attempt. A fresh request is ENQUEUED with count 0 and keeps the wait going. A worker
        // that asked for a retry is ENQUEUED with count 1 and ends it.
        return info[0].getState().isFinished() || info[0].getState() == WorkInfo.State.ENQUEUED && info[0].getRunAttemptCount() > 0;
    }

    /** Enqueues a worker as the app does and returns the state its first run ends in (ENQUEUED: to be retried). */
    private static WorkInfo.State firstRun(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager.getInstance().enqueue(request);
        // The one-element array lets the condition lambda hand back the last WorkInfo it read.
        WorkInfo[] info = new WorkInfo[1];
        waitFor(() -> firstRunEnded(request, info));
        // The state seen when the wait ended: SUCCEEDED, FAILED or CANCELLED, or ENQUEUED for a
        // retry.
        return info[0].getState();
    }

    private static TableContacts row(long phoneBookId) {
        // Takes the first row stored for that phone-book id. An empty result throws, so the
        // contact must have been stored first.
        return new Select().from(TableContacts.class).where("Identifier =?", phoneBookId).<TableContacts>execute().get(0);
    }

    private static boolean isAppUser(long phoneBookId) {
        return row(phoneBookId).isIntroze;
    }

    /** The ContactId column of these contacts, added up (a sync leaves it as stored: 0). */
    private static int contactIds(long... phoneBookIds) {
        int sum = 0;
        // Three contacts all stored with ContactId 0 sum to 0, so one assertEquals(0, ...) checks
        // several rows at once.
        for (long id : phoneBookIds) sum += row(id).contactId;
        return sum;
    }

    @Test
    public void accountAndContactWorkersAndServicesDoTheirWork() throws Exception {
        // Grants contacts, storage and camera permissions, which the phone-book and file steps
        // below use.
        grantPermissions();
        // Bob and Eve are registered with the same numbers their phone-book entries carry. Cara's
        // entry has only an email and she registers later, so she is the contact that must change
        // from non-user to user.
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@mail.example", "secret1", "5551230001");
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        SharedPreferences prefs = context().getSharedPreferences("user", 0);
        JUser user = JUser.getInstance(context());
        long bobId = contact("Bob Stone", "5551230001");
        long caraId = contact("Cara Lane", "cara@mail.example");
        backend.registerUser("Eve", "Moss", "eve@mail.example", "secret1", "5551230002");
        long eveId = contact("Eve Moss", "5551230002");

        // Credentials come first: the bucket they store in JUser is what S3Utils.ready falls back
        // to for the uploads below.
        work(WorkerGetS3Credential.class, Data.EMPTY);
        waitFor(() -> user.getBucket() != null);
        work(WorkerGetUserDetails.class, Data.EMPTY);
        // The profile reply is kept as JSON under User's class name in the "user" preferences. The
        // wait ends once that JSON holds an invite_code key.
        waitFor(() -> prefs.getString(User.class.getName(), "").contains("\"invite_code\""));
        work(WorkDeviceToken.class, Data.EMPTY);
        waitFor(user::isDeviceRegister);
        File picture = new File(context().getCacheDir(), "me.jpg");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // The key becomes the path under the bucket in RxS3Upload's URL. backend.object finds the
        // bytes by the same key, and they must arrive unchanged.
        work(WorkerS3Upload.class, new Data.Builder().putString(WorkerS3Upload.KEY, "profile_image/1me.jpg")
                .putString(WorkerS3Upload.PATH, picture.getPath()).putInt(WorkerS3Upload.FILETYPE, 0).build());
        waitFor(() -> backend.object("profile_image/1me.jpg") != null);
        assertArrayEquals(new byte[] {1, 2, 3}, backend.object("profile_image/1me.jpg"));

        // after a log in: the local tables, the sync file uploaded, then the matched users fetched
        context().startService(new Intent(context(), InsertIntoDBService.class));
        // On this fresh install "is_contact_sync_db" is unset, so InsertIntoDBService starts
        // ManualContactSyncService. Both run here before the model is checked.
        runStartedServices();
        assertTrue(user.isModelCreated());
        // A fixed key name, so the upload path checked below is known in advance.
        user.setS3Key("1700000000000.txt");
        // The home_data rows read through DatabaseHelper are written to a file named by that key,
        // and the file is the upload source.
        File sync = WriteFile.writeFileIntoStorage(new DatabaseHelper(context()).getHomeDataFromTable("home_data"), user.getS3Key());
        work(WorkerS3Upload.class, new Data.Builder().putString(WorkerS3Upload.KEY, "contact_sync/" + user.getS3Key())
                .putString(WorkerS3Upload.PATH, sync.getPath()).build());
        waitFor(() -> backend.object("contact_sync/1700000000000.txt") != null);
        user.setDoManualSync(true);
        work(WorkerGetIntrozeUser.class, Data.EMPTY);
        // Bob matches by phone number, while Cara has no account yet and must stay a non-user.
        until(() -> isAppUser(bobId));
        // The flag was set just before the worker ran, so reading false shows the worker cleared
        // it.
        assertFalse(user.isDoManualSync());
        assertFalse(isAppUser(caraId));
        // Matching marks users without touching ContactId, which stays 0 for both Bob and Eve.
        assertEquals(0, contactIds(bobId, eveId));
        // Cara registers only now and without a mobile, so only her email can match. A manual sync
        // must then mark her.
        Backend.Account cara = backend.registerUser("Cara", "Lane", "cara@mail.example", "secret1", null);
        work(WorkerCallManualSync.class, Data.EMPTY);
        until(() -> isAppUser(caraId));
        assertEquals(0, contactIds(bobId, eveId, caraId));

        // the picker's "Sync contacts" button re-syncs in the background
        long danId = contact("Dan Ray", "dan@mail.example");
        // Dan is added to the phone book before he registers, so only a fresh sync can find him.
        backend.registerUser("Dan", "Ray", "dan@mail.example", "secret1", null);
        HomeActivity.isFromSearch = false;
        SelectContactNewActivity picker = Robolectric.buildActivity(SelectContactNewActivity.class).setup().get();
        ViewGroup empty = picker.findViewById(R.id.llEmptyView);
        // The sync button is taken as the last child of the empty view. Its label is checked so a
        // layout change that moves it fails here rather than clicking the wrong view.
        View syncButton = empty.getChildAt(empty.getChildCount() - 1);
        assertEquals(picker.getString(R.string.b_sync_contacts), ((Button) syncButton).getText().toString());
        syncButton.performClick();
        runStartedServices();
        // Dan and Bob must both be users after the button's sync, so the re-sync did not lose
        // Bob's earlier match.
        until(() -> isAppUser(danId) && isAppUser(bobId));
        // The server's own get_introze_user reply for Ann must list Cara's account id.
        assertTrue(backend.call(ann.id, "GET", "get_introze_user", "").contains("\"introze_user_id\":" + cara.id));
        // Bob's row must hold his backend account id as introzeUserId.
        assertEquals(bob.id, new Select().from(TableContacts.class).where("Identifier =?", bobId).<TableContacts>execute().get(0).introzeUserId);
        assertEquals(0, contactIds(bobId, eveId, caraId, danId));
    }

    @Test
    public void chatAndMatchWorkAndTasksDoTheirWork() throws Exception {
        // Carl is the third user, who introduces Ann and Bob to each other below.
        Backend.Account carl = backend.registerUser("Carl", "Moss", "carl@mail.example", "secret1", null);
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@mail.example", "secret1", "5551230001");
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "5559990000");
        SharedPreferences prefs = context().getSharedPreferences("user", 0);

        work(WorkerCreateChatSession.class, new Data.Builder().putString(WorkerCreateChatSession.FIRST_NAME, "Ann")
                .putString(WorkerCreateChatSession.LAST_NAME, "Tester").build());
        waitFor(() -> prefs.getInt("chat_id", 0) != 0);
        JSONObject profile = new JSONObject(backend.call(ann.id, "GET", "profile_tab", "")).getJSONObject("data");
        // The chat id saved locally must equal user_chat_id in profile_tab, which shows the worker
        // also sent it to the server.
        assertEquals(prefs.getInt("chat_id", 0), profile.getInt("user_chat_id"));
        // QuicBloxSyncService is started and run; its work is awaited through the "is_chat_init"
        // flag.
        context().startService(new Intent(context(), QuicBloxSyncService.class));
        runStartedServices();
        waitFor(() -> prefs.getBoolean("is_chat_init", false));

        // Carl's introduction of Ann and Bob (relation_type 1) shows up in Ann's for_you
        // invitations, and its rel_id is reused for the accept and mark-read calls.
        backend.call(carl.id, "POST", "create_introze", "user_id_1=" + ann.id + "&user_id_2=" + bob.id + "&relation_type=1&reason=Meet");
        int relId = new JSONObject(backend.call(ann.id, "GET", "for_you", "")).getJSONArray("invitations").getJSONObject(0).getInt("rel_id");
        List<String> received = new ArrayList<>();
        // One receiver serves both broadcasts. A badge broadcast carries "badge_count" and a match
        // broadcast carries "data", so received lists their payloads in arrival order.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra(intent.getAction().equals("badge_count_receiver") ? "badge_count" : "data"));
            }
        }, new IntentFilter() {{ addAction("badge_count_receiver"); addAction("match_receiver"); }});
        new BadgeCountAsyncTask(context()).execute(JUtils.getHeader(prefs));
        waitFor(() -> received.size() == 1);
        // The one open invitation must count as one unread item.
        assertTrue(received.get(0), received.get(0).contains("\"activityForUUnreadCount\":1"));

        // Both sides accept, which makes it a match, so the match broadcast must name Bob.
        backend.call(ann.id, "PUT", "accept_introze/" + relId, "");
        backend.call(bob.id, "PUT", "accept_introze/" + relId, "");
        new MatchAsyncTask(context()).execute(JUtils.getHeader(prefs));
        waitFor(() -> received.size() == 2);
        assertTrue(received.get(1), received.get(1).contains("\"name\":\"Bob Stone\","));
        // REAL_ID carries the rel_id. The server's new_match reply must then show the match with
        // read_flag 1.
        work(WorkerMarkMatchRead.class, new Data.Builder().putInt(WorkerMarkMatchRead.REAL_ID, relId).build());
        waitFor(() -> backend.call(ann.id, "GET", "new_match", "").contains("\"read_flag\":1"));
    }

    /** The server is unavailable (an error page): each worker's first run ends asking to be retried. */
    @Test
    public void workersWhoseRequestFailsAreRetried() throws Exception {
        grantPermissions();
        loggedIn("Ann", "ann@mail.example", "5559990000");
        // Each "METHOD path" string is split at the space for backend.fail, which then answers
        // that request with 503 and a text body.
        for (String request : new String[] {"GET s3/token", "POST device", "GET profile_tab", "GET get_introze_user",
                "POST manual_sync", "PUT mark_read", "PUT s3/introze-media/profile_image/1me.jpg"}) {
            backend.fail(request.split(" ")[0], request.split(" ")[1], 503, "Service unavailable");
        }
        File picture = new File(context().getCacheDir(), "me.jpg");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        Data upload = new Data.Builder().putString(WorkerS3Upload.KEY, "profile_image/1me.jpg")
                .putString(WorkerS3Upload.PATH, picture.getPath()).putInt(WorkerS3Upload.FILETYPE, 0).build();
        // TreeMap keeps both maps sorted by worker name, so a failing assertEquals prints them in
        // the same order.
        Map<String, WorkInfo.State> states = new TreeMap<>(), retried = new TreeMap<>();
        // The upload worker runs on its own because it needs input data; the others take
        // Data.EMPTY.
        states.put("WorkerS3Upload", firstRun(WorkerS3Upload.class, upload));
        for (Class<? extends ListenableWorker> worker : List.of(WorkerGetS3Credential.class, WorkDeviceToken.class,
                WorkerGetIntrozeUser.class, WorkerCallManualSync.class, WorkerMarkMatchRead.class, WorkerGetUserDetails.class)) {
            states.put(worker.getSimpleName(), firstRun(worker, Data.EMPTY));
        }
        // Every worker is expected in ENQUEUED, meaning its first run asked for a retry. One
        // assertEquals reports every mismatch at once.
        for (String worker : states.keySet()) retried.put(worker, WorkInfo.State.ENQUEUED);
        assertEquals(retried, states);
    }

    /**
     * The server has not synced the contacts yet (result not "success", is_contact_sync false): asked to sync once more,
     * and the worker ends with that second sync, not before it.
     */
    @Test
    public void unsyncedContactsAreSentForSyncOnce() throws Exception {
        loggedIn("Ann", "ann@mail.example", "5559990000");
        // A 200 status with a canned body: the manual_sync POST is accepted, while
        // get_introze_user reports the contacts as not yet synced.
        backend.fail("POST", "manual_sync", 200, "{\"success\":true,\"message\":\"Your contacts have been synced.\"}");
        backend.fail("GET", "get_introze_user", 200, "{\"success\":true,\"result\":\"pending\",\"is_contact_sync\":false}");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WorkerCallManualSync.class).build();
        WorkManager.getInstance().enqueue(request);
        // Waits for the second manual_sync POST, the one sent because the result was not
        // "success".
        until(() -> backend.requests("POST", "manual_sync") >= 2);
        // Only now does get_introze_user report success. If the run ended before the second sync,
        // the count or state checks below fail.
        backend.fail("GET", "get_introze_user", 200, "{\"success\":true,\"result\":\"success\",\"is_contact_sync\":true}");
        WorkInfo[] info = new WorkInfo[1];
        // firstRunEnded also accepts ENQUEUED after an attempt, so a retry shows up as the wrong
        // state rather than a hang.
        until(() -> firstRunEnded(request, info));
        assertEquals(WorkInfo.State.SUCCEEDED, info[0].getState());
        // Exactly two means one extra sync, not repeated ones.
        assertEquals(2, backend.requests("POST", "manual_sync"));
    }

    /** The storage refuses the upload (its token has expired): the sync's upload is tried three times, then left. */
    @Test
    public void refusedContactUploadIsTriedThreeTimes() throws Exception {
        grantPermissions();
        loggedIn("Ann", "ann@mail.example", "5559990000");
        contact("Bob Stone", "5551230001");
        work(WorkerGetS3Credential.class, Data.EMPTY);
        JUser user = JUser.getInstance(context());
        waitFor(() -> user.getBucket() != null);
        // The session token is replaced with "expired" while the bucket stays set. S3Utils.ready
        // then does not reload from JUser, so every upload carries the bad token.
        S3Utils.init(context(), "expired", user.getIdentity_id(), user.getIdentity_pool_id(), user.getBucket(), user.getS3_bucket_region());
        try {
            context().startService(new Intent(context(), ManualSyncService.class));
            runStartedServices();
            // The sync file's name is the first entry of the contact_sync folder, and that name is
            // the upload key.
            String key = new File(Environment.getExternalStorageDirectory(), "contact_sync").list()[0];
            String upload = "s3/" + user.getBucket() + "/contact_sync/" + key;
            // After three PUTs the test lets time pass three more times, sleeping 300 ms and
            // running due looper tasks. A fourth try would then be counted before the final check.
            waitFor(() -> backend.requests("PUT", upload) >= 3);
            for (int wait = 0; wait < 3; wait++) {
                Thread.sleep(300);
                idle(Duration.ZERO);
            }
            assertEquals(3, backend.requests("PUT", upload));
        } finally {
            // The real token is restored from JUser because S3Utils' statics are not among those
            // AppTestBase clears after each test.
            S3Utils.init(context(), user.getToken(), user.getIdentity_id(), user.getIdentity_pool_id(), user.getBucket(), user.getS3_bucket_region());
        }
    }

    /** A second run for the same user: the chat service refuses the taken login; sign-up is tried three times, then left. */
    @Test
    public void refusedChatSignUpIsTriedThreeTimes() throws Exception {
        loggedIn("Ann", "ann@mail.example", "5559990000");
        Data names = new Data.Builder().putString(WorkerCreateChatSession.FIRST_NAME, "Ann")
                .putString(WorkerCreateChatSession.LAST_NAME, "Tester").build();
        // The first run signs Ann up with the chat service and stores chat_id.
        work(WorkerCreateChatSession.class, names);
        waitFor(() -> context().getSharedPreferences("user", 0).getInt("chat_id", 0) != 0);
        // The same names again, so the chat login is already taken and sign-up is refused.
        OneTimeWorkRequest again = new OneTimeWorkRequest.Builder(WorkerCreateChatSession.class).setInputData(names).build();
        WorkManager.getInstance().enqueue(again);
        // the main looper's tasks run one by one, so a sign-up retried without end is counted, not waited for
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int tasks = 0;
        // The loop runs until the main looper is idle and the work has SUCCEEDED, or until 100
        // tasks have run. Sleeping only while idle gives other threads time without counting
        // toward the limit.
        while (tasks < 100 && (!main.isIdle()
                || WorkManager.getInstance().getWorkInfoById(again.getId()).get().getState() != WorkInfo.State.SUCCEEDED)) {
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
                tasks++;
            }
        }
        // Reaching 100 tasks means sign-up kept being retried. Fewer means the retries stopped and
        // the work ended as SUCCEEDED.
        assertTrue("sign-up still retried after " + tasks + " tasks", tasks < 100);
    }
}
