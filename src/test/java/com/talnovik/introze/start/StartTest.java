/*
 * Checks where the app goes at start-up and when opened from outside. This covers the splash
 * screen's routing by stored profile status and by permission answers, the chat session and push
 * subscription for a logged-in user, the intro and the log-in or sign-up choice, deep links
 * handled by DeepLinkingActivity and links resolved through the package manager, the terms and
 * privacy pages, and the timed configuration screen. Tests set up state through JUser, the
 * preferences or the test backend. They then build each activity with Robolectric, advance the
 * main looper with idle, and check which activity was started.
 */
package com.talnovik.introze.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import backend.Backend;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.core.InProcessService;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.sample.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.ConfigurationActivity;
import com.talnovik.introze.ContactSyncConfigrationScreen;
import com.talnovik.introze.DeepLinkingActivity;
import com.talnovik.introze.EmailVerificationActivity;
import com.talnovik.introze.Introduction.IntroActivity;
import com.talnovik.introze.IntrozeLevelActivity;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.OtpActivity;
import com.talnovik.introze.PermissionActivity;
import com.talnovik.introze.PhoneVerificationActivity;
import com.talnovik.introze.PrivacyPolicyActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.SignUpTypeActivity;
import com.talnovik.introze.SplashActivity;
import com.talnovik.introze.TermsOfServicesActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.loginflow.LoginSignUpActivity;
import com.talnovik.introze.recoverypassword.RecoveryPasswordActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends ScreenTest {

    @Test
    public void everyOnboardingStatusRoutesAsSplashSays() {
        // Granting permissions first keeps splash from diverting to PermissionActivity, as the
        // denied-permission test shows it does otherwise.
        grantPermissions();
        // routes is indexed by profile status, and null marks a status with no single target.
        Class<?>[] routes = {IntroActivity.class, LoginActivity.class, PhoneVerificationActivity.class,
                OtpActivity.class, null, EmailVerificationActivity.class, ContactSyncConfigrationScreen.class};
        // Index 0 is never tried because the loop starts at 1, and status 4 is skipped by its null
        // entry. For example, status 5 is saved, and a new splash must start
        // EmailVerificationActivity.
        for (int status = 1; status < routes.length; status++) {
            if (routes[status] == null) continue;
            JUser user = JUser.getInstance(context());
            user.setProfileStatus(status);
            // The status must be saved before splash is built, since each new splash reads the
            // stored user.
            user.save(context());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idle(Duration.ofSeconds(2));
            startedBy(splash, (Class<? extends Activity>) routes[status]);
        }
    }

    @Test
    public void loggedInUserReachesHomeAfterTheChatSession() throws Exception {
        grantPermissions();
        Backend.Account ann = backend.registerUser("Ann", "Lee", "ann@mail.example", "secret1", "2025550101");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(Duration.ofSeconds(2));
        type(login, R.id.etEmail, "ann@mail.example");
        type(login, R.id.etPassword, "secret1");
        tap(login, R.string.login_btn_log_in);
        waitForStart(login);
        startedBy(login, ContactSyncConfigrationScreen.class);
        SharedPreferences prefs = context().getSharedPreferences("user", 0);
        // Waits until the background chat sign-up has stored a non-zero chat id, then checks that
        // the server's profile carries the same id.
        waitFor(() -> prefs.getInt("chat_id", 0) != 0);
        int chatId = prefs.getInt("chat_id", 0);
        assertTrue(backend.call(ann.id, "GET", "profile_tab", "").contains("\"user_chat_id\":" + chatId));

        // A new splash, now with a stored log-in, must open the chat session before starting home.
        // The asserts then check the saved chat user: its login is the account id with a fixed
        // suffix, and its password is the API token. The session's user id must equal the stored
        // chat id, and exactly one push subscription must exist.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ofSeconds(2));
        waitForStart(splash);
        startedBy(splash, HomeActivity.class);
        QBUser chatUser = SharedPrefsHelper.getInstance().getQbUser();
        assertEquals(ann.id + "@gmail.com", chatUser.getLogin());
        assertEquals(ann.token, chatUser.getPassword());
        assertEquals(chatId, (int) chatUser.getId());
        assertEquals(chatId, (int) QBSessionManager.getInstance().getSessionParameters().getUserId());
        assertEquals(1, QBPushNotifications.getSubscriptions().perform().size());
    }

    @Test
    public void splashOpensHomeWhenTheChatSessionOrItsPushSubscriptionFails() throws Exception {
        grantPermissions();
        Backend.Account ann = loggedIn("Ann", "ann@mail.example", "2025550101");
        // First run: splash must reach home with the chat state that loggedIn leaves.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ofSeconds(2));
        startedBy(splash, HomeActivity.class);

        // Second run: Ann's chat user now exists. The loop runs tasks one at a time, at most 100,
        // until the session has a user id, and startSession(null) is called at that point. Splash
        // must still open home and keep the saved chat user.
        InProcessService.signUp(new QBUser(ann.id + "@gmail.com", ann.token));
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 100 && InProcessService.getSessionUserId() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        InProcessService.startSession(null);
        idle(Duration.ofSeconds(1));
        startedBy(splash, HomeActivity.class);
        assertEquals(ann.id + "@gmail.com", SharedPrefsHelper.getInstance().getQbUser().getLogin());
    }

    @Test
    public void deniedPermissionLeadsToThePermissionScreenAndBack() {
        // No permissions are granted here, so splash requests them, and the denial sends it to the
        // permission screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(splash, PackageManager.PERMISSION_DENIED);
        Intent next = startedBy(splash, PermissionActivity.class);
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        // With the rationale flag set for READ_CONTACTS, a second denial must leave the
        // go-to-settings button visible.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        answer(permission, PackageManager.PERMISSION_DENIED);
        View button = permission.findViewById(R.id.btnGoToSetting);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Once permissions are granted and the grant is answered, the permission screen must
        // continue to the intro.
        grantPermissions();
        answer(permission, PackageManager.PERMISSION_GRANTED);
        idle(Duration.ofSeconds(2));
        startedBy(permission, IntroActivity.class);
    }

    /** The user answers the app's last permission request. */
    private static void answer(Activity activity, int result) {
        // Builds one result per requested permission, all set to the given answer, and delivers
        // them through the activity's callback. A request must already have been made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void introLeadsToTheLogInOrSignUpChoice() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btnGetStarted).performClick();
        Intent choice = startedBy(intro, LoginSignUpActivity.class);
        LoginSignUpActivity logIn = Robolectric.buildActivity(LoginSignUpActivity.class, choice).setup().get();
        logIn.findViewById(R.id.btnLoginWithEmail).performClick();
        startedBy(logIn, LoginActivity.class);
        // The same choice Intent builds a second screen, so each button is tested on a fresh
        // activity whose started-activity queue is empty.
        LoginSignUpActivity signUp = Robolectric.buildActivity(LoginSignUpActivity.class, choice).setup().get();
        signUp.findViewById(R.id.btnSignUp).performClick();
        startedBy(signUp, SignUpTypeActivity.class);
    }

    @Test
    public void deepLinksRouteByTypeAndStage() {
        loggedIn("Ann", "ann@mail.example", "2025550101");
        // Every type gets the same id, invite code and token, and a logged-in user must always
        // land on home with the link saved in JUser. Only invite stores the id 7 as its invite
        // code; the other types keep CODE7.
        String[] types = {"invite", "introze", "matches", "emailverification", "updatepassword"};
        String[] inviteCodes = {"7", "CODE7", "CODE7", "CODE7", "CODE7"};
        for (int i = 0; i < types.length; i++) {
            startedBy(openLink("type=" + types[i] + "&id=7&invite_code=CODE7&token=T1"), HomeActivity.class);
            JUser user = JUser.getInstance(context());
            assertTrue(user.isForDeepLinking());
            assertEquals(types[i], user.getDeepLinkScreen());
            assertEquals("7", user.getDeepLinkId());
            assertEquals(inviteCodes[i], user.getInviteCode());
        }
        // Mid-onboarding at status 2, a link goes to splash and leaves the status unchanged. At
        // status 0, an invite link goes to splash, sets status 1 and stores the id INV1 as the
        // invite code.
        JUser user = JUser.getInstance(context());
        user.setProfileStatus(2);
        user.save(context());
        startedBy(openLink("type=matches&id=9"), SplashActivity.class);
        assertEquals(2, JUser.getInstance(context()).getProfileStatus());
        user.setProfileStatus(0);
        user.save(context());
        startedBy(openLink("type=invite&id=INV1"), SplashActivity.class);
        assertEquals(1, JUser.getInstance(context()).getProfileStatus());
        assertEquals("INV1", JUser.getInstance(context()).getInviteCode());
    }

    @Test
    public void sharedAndEmailedLinksOpenTheAppAsTheSystemResolvesThem() throws Exception {
        Backend.Account ann = backend.registerUser("Ann", "Tester", "ann@mail.example", "secret1", "2025550101");
        // Reads Ann's invite code from the profile's data object and opens the share path
        // /i/<code>. The app must start splash with that code and status 1.
        String code = new JSONObject(backend.call(ann.id, "GET", "profile_tab", "")).getJSONObject("data").getString("invite_code");
        startedBy(openAsTheSystemDoes(Uri.parse("https://app.example/i/" + code)), SplashActivity.class);
        assertEquals(code, JUser.getInstance(context()).getInviteCode());
        assertEquals(1, JUser.getInstance(context()).getProfileStatus());

        // Requests a password reset for Ann, then wraps the reset link in a Firebase dynamic link
        // under a links prefix. The manifest must route that link too, and the token must end up
        // in JUser.
        backend.call(0, "PUT", "forgot_password", "email=ann@mail.example");
        String token = backend.resetToken("ann@mail.example");
        Uri reset = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://app.example/?type=updatepassword&token=" + token))
                .setDomainUriPrefix("https://links.app.example").buildDynamicLink().getUri();
        startedBy(openAsTheSystemDoes(reset), RecoveryPasswordActivity.class);
        assertEquals(token, JUser.getInstance(context()).getResetToken());
    }

    /** Opens a link as the system does: starts the activity the package manager resolves it to. */
    private static Activity openAsTheSystemDoes(Uri link) throws ClassNotFoundException {
        // Exactly one activity must match the browsable VIEW Intent, with the link as the failure
        // message. That class is loaded by name and built with the same Intent.
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(link.toString(), 1, found.size());
        Activity opened = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class), view).setup().get();
        idle(Duration.ofMillis(100));
        return opened;
    }

    private static DeepLinkingActivity openLink(String query) {
        // Builds an /i link with the given query and gives it straight to DeepLinkingActivity,
        // skipping resolution. The 100 ms of idle lets it start its target.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/i?" + query));
        DeepLinkingActivity link = Robolectric.buildActivity(DeepLinkingActivity.class, intent).setup().get();
        idle(Duration.ofMillis(100));
        return link;
    }

    @Test
    public void termsAndPrivacyPagesShow() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // links[i] is the text tapped on the log-in screen and pages[i] the activity it must open.
        // The page header must show that text in upper case.
        int[] links = {R.string.tv_terms_of_use, R.string.login_privacy_policy};
        Class<?>[] pages = {TermsOfServicesActivity.class, PrivacyPolicyActivity.class};
        for (int i = 0; i < links.length; i++) {
            idle(Duration.ofSeconds(2));
            tap(login, links[i]);
            Activity page = Robolectric.buildActivity((Class<? extends Activity>) pages[i],
                    startedBy(login, (Class<? extends Activity>) pages[i])).setup().get();
            assertEquals(login.getString(links[i]).toUpperCase(),
                    ((TextView) page.findViewById(R.id.txtHeader)).getText().toString());
            String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
            // Fetches the URL the WebView last loaded over the network and expects an HTML body.
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(new String(in.readAllBytes()).contains("<html"));
            }
        }
    }

    @Test
    public void configurationProgressThenHomeAndLevelsPage() {
        // The screen changes its text every 1.5 seconds, at 0, 1.5 and 3 seconds, and starts home
        // after a further 3 seconds, 6 seconds in all.
        ConfigurationActivity configuration = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        TextView text = configuration.findViewById(R.id.tvConfiguration);
        assertEquals("Syncing your Contacts", text.getText().toString());
        idle(Duration.ofMillis(1500));
        assertEquals("Setting up your feed", text.getText().toString());
        idle(Duration.ofMillis(1500));
        assertEquals("Setting up your profile", text.getText().toString());
        idle(Duration.ofSeconds(3));
        startedBy(configuration, HomeActivity.class);
        // left (Back) before the sequence ends: nothing opens
        ActivityController<ConfigurationActivity> left = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        idle(Duration.ofSeconds(2));
        // Destroying the screen at 2 seconds, before the 6-second end, must cancel the steps still
        // pending. Six more seconds of idle gives any leftover timer time to fire.
        left.pause().stop().destroy();
        idle(Duration.ofSeconds(6));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        // The levels page is only checked for its upper-case header.
        IntrozeLevelActivity levels = Robolectric.buildActivity(IntrozeLevelActivity.class).setup().get();
        assertEquals("INTROZE LEVELS", ((TextView) levels.findViewById(R.id.txtHeader)).getText().toString());
    }
}
