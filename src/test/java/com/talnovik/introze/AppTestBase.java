package com.talnovik.introze;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import backend.Backend;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.wrappers.Wrappers;
import com.quickblox.core.InProcessService;
import com.quickblox.sample.utils.ActivityLifecycle;
import com.quickblox.sample.utils.chat.ChatHelper;
import com.quickblox.sample.utils.qb.QbDialogHolder;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JUser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the Robolectric tests: each test starts as a freshly installed app on a device whose
 * user taps Allow, against an empty backend replacement. Robolectric creates a new Application for
 * every test but keeps the class loader, so the statics a new process would not have are dropped
 * after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // First, before this test's backend or any request can start a Play services read.
        dropPlayServicesState();
        backend = Backend.start();
        // Emptied even when just started, so every test begins against an empty backend.
        backend.reset();
        InProcessService.reset();
        // a user that work left running from the last test read again from its own storage
        Field user = JUser.class.getDeclaredField("jUser");
        user.setAccessible(true);
        // Null makes the next getInstance build the user anew from its storage.
        user.set(null, null);
    }

    @After
    public void dropProcessState() throws Exception {
        Context context = context();
        // The object is cleared first, then its whole preference file. commit, not apply, so the
        // file is empty before the next test's Application starts.
        JUser.getInstance(context).clear(context);
        context.getSharedPreferences(JUser.class.getName(), 0).edit().clear().commit();
        LoginManager.getInstance().setTestAccount(null);
        ChatHelper.getInstance().destroy();
        QbDialogHolder.getInstance().clear();
        // Statics outlive the test in the kept class loader, so each is set back to its default.
        HomeActivity.intent1 = HomeActivity.intent2 = null;
        HomeActivity.isFromFirst = HomeActivity.isFromSearch = HomeActivity.isFromNotification = false;
        HomeActivity.isFromCreate = 0;
        JSession.category = null;
        JSession.rel_id = 0;
        Field lifecycle = ActivityLifecycle.class.getDeclaredField("instance");
        lifecycle.setAccessible(true);
        lifecycle.set(null, null);
        // with the receivers of screens that are still open
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Both static holders are cleared. Keeping either would hand the next test this test's
        // WorkManager, bound to an Application that is gone.
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Play services reads the app's manifest metadata once per process and keeps it, read through
     * the package manager of the first context it was handed (also kept). Ion's first HTTPS request
     * asks Play services' ProviderInstaller from Ion's own thread, with the Application Ion was
     * first given; when that falls after a test has ended, no package is installed, "missing" is
     * kept, and every later availability check throws. So before each test, as in a new process,
     * neither is kept; taking Play services' own locks waits for a read in progress.
     */
    private static void dropPlayServicesState() throws Exception {
        Class<?> metadataReader = Class.forName("com.google.android.gms.common.internal.zzag");
        // The reset is written while holding the same monitor the reader holds, so it cannot
        // interleave with a read.
        synchronized (field(metadataReader, "zza").get(null)) {
            field(metadataReader, "zzb").set(null, false);
        }
        Object wrappers = field(Wrappers.class, "zza").get(null);
        synchronized (wrappers) {
            field(Wrappers.class, "zzb").set(wrappers, null);
        }
    }

    /**
     * Throws when the name is absent, so a renamed field fails setup instead of leaving state
     * behind.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A new Application for every test, so it must not be kept in a static.
     */
    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void grantPermissions() {
        // Robolectric denies these until granted. Granting them stands for the user tapping Allow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A registered user whose session the app holds, as after logging in (onboarding status 4). */
    protected Backend.Account loggedIn(String firstName, String email, String mobile) {
        // The session is written where the app reads it, with commit so it is on disk before the
        // next step.
        Backend.Account account = backend.registerUser(firstName, "Tester", email, "secret1", mobile);
        context().getSharedPreferences("user", 0).edit().putString("user_id", String.valueOf(account.id))
                .putString("user_token", account.token).commit();
        JUser user = JUser.getInstance(context());
        // 4 is the status after logging in. It is saved so later getInstance reads see it.
        user.setProfileStatus(4);
        user.save(context());
        return account;
    }

    /** Runs what is due on the main looper, moving its clock by the given time. */
    protected static void idle(Duration time) {
        // Moves the looper's fake clock: tasks due within the time run, later ones stay queued.
        // Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20 seconds of wall time, not looper time, because replies arrive on real threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            // Each round delivers what other threads posted to the main looper. The 20 ms sleep
            // keeps the loop from spinning.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The activity this one started last, checked to be of the given class. */
    protected static Intent startedBy(Activity activity, Class<? extends Activity> expected) {
        // Consumes the intent, so a second call returns the one started before it, or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
