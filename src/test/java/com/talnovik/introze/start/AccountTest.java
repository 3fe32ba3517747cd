/*
 * Drives the account screens end to end under Robolectric: log-in, Facebook sign-in, email sign-up
 * with its confirmation code, phone number with its one-time code, and password recovery through a
 * reset link. Each test fills fields and taps buttons through ScreenTest's helpers. It then checks
 * which activity the screen started, the text of the inline error or the message dialog, the
 * "user" shared preferences the app wrote, and the profile the test backend returns. Screens are
 * built in the order a user meets them, often from the Intent the previous screen started, so a
 * test stops at the first step whose routing or stored state differs.
 */
package com.talnovik.introze.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.talnovik.introze.ContactSyncConfigrationScreen;
import com.talnovik.introze.DeepLinkingActivity;
import com.talnovik.introze.EmailVerificationActivity;
import com.talnovik.introze.ForgotPasswordActivity;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.OtpActivity;
import com.talnovik.introze.PhoneVerificationActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.SignUpWithEmailActivity;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.loginflow.LoginSignUpActivity;
import com.talnovik.introze.recoverypassword.RecoveryPasswordActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ScreenTest {

    /**
     * Opens the "user" preferences file in private mode (0). The app keeps user_id, user_token and
     * chat_id there, and the tests read them back.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("user", 0);
    }

    /**
     * Reads the inline validation text a screen puts in its tvError view. Checks that never reach
     * the server use this, while server refusals come back through message() instead.
     */
    private static String error(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvError)).getText().toString();
    }

    /** Waits for the chat account the app queued for the signed-in user, checks the server holds it. */
    private void chatAccountSaved() throws InterruptedException {
        // chat_id reads as the default 0 until the app has stored one, so this wait ends only
        // after the chat sign-up has finished. user_id is then parsed as an int for the backend
        // call, which would throw if it were still the empty default.
        waitFor(() -> prefs().getInt("chat_id", 0) != 0);
        int userId = Integer.parseInt(prefs().getString("user_id", ""));
        // The profile JSON must hold the same id under user_chat_id. For example, chat_id 42 needs
        // the text "user_chat_id":42, which shows the app reported the chat account to the server
        // and did not only store it locally.
        assertTrue(backend.call(userId, "GET", "profile_tab", "").contains("\"user_chat_id\":" + prefs().getInt("chat_id", 0)));
    }

    /**
     * Builds a fresh LoginActivity, fills both fields and taps the log-in button, leaving the
     * outcome to the caller. Callers that expect a refusal read message(), and those that expect
     * success call waitForStart.
     */
    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs two seconds of queued main-thread work before typing, so the screen's startup has
        // finished when the fields are filled.
        idle(Duration.ofSeconds(2));
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        tap(login, R.string.login_btn_log_in);
        return login;
    }

    @Test
    public void logInLandsOnThePhoneScreenForAnUnverifiedAccount() throws Exception {
        // Bob is registered with no phone number (last argument null). Log-in must therefore route
        // to phone verification, unlike Gus in the password test, who has a number and lands on
        // contact sync.
        Backend.Account bob = backend.registerUser("Bob", "Ray", "bob@mail.example", "secret1", null);
        LoginActivity login = logIn("bob@mail.example", "secret1");
        waitForStart(login);
        startedBy(login, PhoneVerificationActivity.class);
        assertEquals(String.valueOf(bob.id), prefs().getString("user_id", ""));
        assertEquals(bob.token, prefs().getString("user_token", ""));
        // Profile status 2 is the value StartTest's splash routing pairs with
        // PhoneVerificationActivity, so a restart would resume at this step.
        assertEquals(2, JUser.getInstance(context()).getProfileStatus());
        chatAccountSaved();
    }

    @Test
    public void logInRulesAndRefusal() throws Exception {
        backend.registerUser("Bob", "Ray", "bob@mail.example", "secret1", null);
        // The refusals are checked in this order: empty email, malformed email, short password,
        // then wrong password. The first three are caught on the screen and shown in tvError; only
        // the last reaches the server and comes back in the message dialog.
        LoginActivity login = logIn("", "");
        assertEquals("Please enter email address.", error(login));
        type(login, R.id.etEmail, "bob@mail");
        tap(login, R.string.login_btn_log_in);
        assertEquals("Please enter a valid email address.", error(login));
        type(login, R.id.etEmail, "bob@mail.example");
        // Three characters is under the six-character minimum the message states.
        type(login, R.id.etPassword, "abc");
        tap(login, R.string.login_btn_log_in);
        assertEquals("Password must be 6 to 32 characters long.", error(login));
        type(login, R.id.etPassword, "wrong12");
        tap(login, R.string.login_btn_log_in);
        assertEquals("Invalid email or password.", message());
        // A refused log-in must leave the started-activity queue empty.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void facebookIsCancelledUnlessItsAccountSignsIn() throws Exception {
        LoginSignUpActivity choice = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        // No Facebook test account is set yet, so this tap does not sign in and no screen may
        // start.
        tap(choice, R.string.login_continue_facebook);
        idle(Duration.ofSeconds(1));
        assertNull(shadowOf(choice).getNextStartedActivity());
        // Once a test account is set, the second tap signs in. The backend must then hold a new
        // user with this Facebook id and email, and JUser must carry the Facebook flag.
        LoginManager.getInstance().setTestAccount(new JSONObject().put("id", "fb77").put("first_name", "Cat")
                .put("last_name", "Poe").put("email", "cat@mail.example"));
        tap(choice, R.string.login_continue_facebook);
        waitForStart(choice);
        startedBy(choice, PhoneVerificationActivity.class);
        String profile = backend.call(Integer.parseInt(prefs().getString("user_id", "")), "GET", "profile_tab", "");
        assertTrue(profile.contains("\"email\":\"cat@mail.example\"") && profile.contains("\"facebook_id\":\"fb77\""));
        assertTrue(JUser.getInstance(context()).isLoginThroughFB());
        assertEquals(2, JUser.getInstance(context()).getProfileStatus());
        chatAccountSaved();
    }

    @Test
    public void facebookProfileRequestFailureShowsTheError() throws Exception {
        // This account has no email, and logOut clears any current token, so the sign-in below has
        // to obtain a fresh token.
        LoginManager.getInstance().setTestAccount(new JSONObject().put("id", "fb77").put("first_name", "Cat")
                .put("last_name", "Poe"));
        LoginManager.getInstance().logOut();
        LoginSignUpActivity choice = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        tap(choice, R.string.login_continue_facebook);
        // Runs main-looper tasks one at a time, at most 100, and stops as soon as a current access
        // token exists. Logging out right after that point is what the test relies on to make the
        // app's profile request fail with the message asserted below.
        for (int i = 0; i < 100 && AccessToken.getCurrentAccessToken() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        LoginManager.getInstance().logOut();
        assertEquals("The access token is not valid", message());
        assertNull(shadowOf(choice).getNextStartedActivity());
    }

    /**
     * Fills the sign-up form with fixed names and the password secret1, then taps create. The
     * email parameter lets a test try a malformed or taken address, and rePassword lets it make
     * the two password fields differ.
     */
    private SignUpWithEmailActivity signUpForm(String email, String rePassword) {
        SignUpWithEmailActivity form = Robolectric.buildActivity(SignUpWithEmailActivity.class).setup().get();
        idle(Duration.ofSeconds(2));
        type(form, R.id.etFirstName, "Dan");
        type(form, R.id.etLastName, "Kim");
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, "secret1");
        type(form, R.id.etRePassword, rePassword);
        tap(form, R.string.signup_btn_create_account);
        return form;
    }

    @Test
    public void signUpWithTheEmailCode() throws Exception {
        SignUpWithEmailActivity form = signUpForm("dan@mail.example", "secret1");
        waitForStart(form);
        Intent next = startedBy(form, EmailVerificationActivity.class);
        // Status 5 is the value StartTest pairs with EmailVerificationActivity.
        assertEquals(5, JUser.getInstance(context()).getProfileStatus());
        // Keeps the first code the backend issued, so the test can tell whether resending replaced
        // it.
        String first = backend.emailCode("dan@mail.example");
        EmailVerificationActivity verify = Robolectric.buildActivity(EmailVerificationActivity.class, next).setup().get();
        verify.findViewById(R.id.btnResendCode).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("We have sent a confirmation code to dan@mail.example.", ShadowToast.getTextOfLatestToast());
        String code = backend.emailCode("dan@mail.example");
        // Types a code that is known to be wrong. If the resend changed the code, the old first
        // code is used; otherwise the new code gets its first character replaced by x, e.g. 482913
        // becomes x82913.
        type(verify, R.id.etEmailCode, first.equals(code) ? "x" + code.substring(1) : first);
        verify.findViewById(R.id.btnVerifyEmail).performClick();
        assertEquals("The confirmation code is not correct.", message());
        // Dismisses the error dialog, so the next message() waits for a new dialog instead of
        // reading this one, which would still be the latest showing.
        ok();
        type(verify, R.id.etEmailCode, code);
        verify.findViewById(R.id.btnVerifyEmail).performClick();
        waitForStart(verify);
        startedBy(verify, PhoneVerificationActivity.class);
        String profile = backend.call(Integer.parseInt(prefs().getString("user_id", "")), "GET", "profile_tab", "");
        assertTrue(profile.contains("\"first_name\":\"Dan\"") && profile.contains("\"email\":\"dan@mail.example\""));
        assertEquals(2, JUser.getInstance(context()).getProfileStatus());
        chatAccountSaved();
    }

    @Test
    public void signUpAfterARestartAsksForTheFormAgain() throws Exception {
        SignUpWithEmailActivity form = signUpForm("dan@mail.example", "secret1");
        waitForStart(form);
        startedBy(form, EmailVerificationActivity.class);
        // Clearing JUser drops the pending sign-up data. The verification screen then has no form
        // to complete, and even a correct code sends the user back to the form with status 1.
        JUser.getInstance(context()).clear(context());
        EmailVerificationActivity verify = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        type(verify, R.id.etEmailCode, backend.emailCode("dan@mail.example"));
        verify.findViewById(R.id.btnVerifyEmail).performClick();
        startedBy(verify, SignUpWithEmailActivity.class);
        assertEquals(1, JUser.getInstance(context()).getProfileStatus());
    }

    @Test
    public void signUpRulesRefusalAndChangeEmail() throws Exception {
        backend.registerUser("Ann", "Lee", "ann@mail.example", "secret1", null);
        // Each attempt uses a fresh form. The malformed email and the mismatched passwords are
        // caught on screen, while Ann's address, registered above, is refused by the server.
        SignUpWithEmailActivity form = signUpForm("dan@mail", "secret1");
        assertEquals(form.getString(R.string.validation_email_valid), error(form));
        form = signUpForm("dan@mail.example", "secret2");
        assertEquals("Passwords don't match.", error(form));
        form = signUpForm("ann@mail.example", "secret1");
        assertEquals("This email is already registered.", message());
        assertNull(shadowOf(form).getNextStartedActivity());
        // The verification screen is built without an Intent. Its change-email link must still
        // lead back to the form and reset the status to 1.
        EmailVerificationActivity verify = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
        verify.findViewById(R.id.llChangeEmail).performClick();
        startedBy(verify, SignUpWithEmailActivity.class);
        assertEquals(1, JUser.getInstance(context()).getProfileStatus());
    }

    @Test
    public void phoneNumberWithTheCountryPickerThenTheOtp() throws Exception {
        Backend.Account eve = backend.registerUser("Eve", "Fox", "eve@mail.example", "secret1", null);
        // Writes Eve's id and token straight into the preferences, so the phone screen calls the
        // backend as Eve without a log-in step.
        prefs().edit().putString("user_id", String.valueOf(eve.id)).putString("user_token", eve.token).commit();
        PhoneVerificationActivity phone = Robolectric.buildActivity(PhoneVerificationActivity.class).setup().get();
        phone.findViewById(R.id.tvCountry).performClick();
        idle(Duration.ofMillis(100));
        // The picker is a DialogFragment found by its "country" tag once the tap has been
        // processed.
        tapRow((DialogFragment) phone.getSupportFragmentManager().findFragmentByTag("country"), "Canada (+1)");
        assertEquals("Canada (+1)", ((TextView) phone.findViewById(R.id.tvCountry)).getText().toString());
        // Five digits is too short and must produce the phone_number_error text on screen.
        type(phone, R.id.etPhone, "20255");
        phone.findViewById(R.id.btnSendCode).performClick();
        assertEquals(phone.getString(R.string.phone_number_error), error(phone));
        type(phone, R.id.etPhone, "2025550199");
        phone.findViewById(R.id.btnSendCode).performClick();
        waitForStart(phone);
        Intent next = startedBy(phone, OtpActivity.class);
        // The stored number joins the picked country's +1 prefix with the ten digits typed.
        assertEquals("+12025550199", JUser.getInstance(context()).getMobileNumber());
        // Status 3 is the value StartTest pairs with OtpActivity.
        assertEquals(3, JUser.getInstance(context()).getProfileStatus());

        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, next).setup().get();
        idle(Duration.ofSeconds(2));
        String first = backend.otp("2025550199");
        // Clearing earlier toasts lets the wait below detect the resend toast and not a leftover
        // one.
        ShadowToast.reset();
        otp.findViewById(R.id.btnResendCode).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String code = backend.otp("2025550199");
        // Uses the same wrong-code choice as the email test, built from the codes before and after
        // the resend.
        type(otp, R.id.etOtp, first.equals(code) ? "x" + code.substring(1) : first);
        tap(otp, R.string.verify_btn_verify);
        assertEquals("The verification code is not correct.", message());
        ok();
        idle(Duration.ofSeconds(2));
        type(otp, R.id.etOtp, code);
        tap(otp, R.string.verify_btn_verify);
        assertEquals("Your mobile number has been verified.", message());
        ok();
        // After the success dialog is dismissed, the screen must move on to contact sync and the
        // status must become 4, which has no route in StartTest's table.
        startedBy(otp, ContactSyncConfigrationScreen.class);
        assertTrue(backend.call(eve.id, "GET", "profile_tab", "").contains("\"mobile_verified\":true"));
        assertEquals(4, JUser.getInstance(context()).getProfileStatus());
    }

    /** Taps the picker's row that shows the text, as a finger does. */
    private static void tapRow(DialogFragment picker, String text) {
        // A RecyclerView only has child views for the positions laid out. The list therefore
        // scrolls to the row's index, taken from the phone screen's static instance and its
        // countryList, before searching the children.
        RecyclerView list = picker.getDialog().findViewById(R.id.recycler_view_for_country);
        list.scrollToPosition(PhoneVerificationActivity.phoneVerificationActivity.countryList.indexOf(text));
        idle(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.contentEquals(((TextView) row.findViewById(R.id.txt)).getText())) {
                long now = SystemClock.uptimeMillis();
                // The touch lands 5 pixels inside the row's top-left corner, with the up event 50
                // ms after the down. The list's own touch handling then selects the row, as a real
                // tap would, rather than a direct performClick.
                float x = row.getLeft() + 5, y = row.getTop() + 5;
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle(Duration.ofMillis(100));
                return;
            }
        }
        // If no laid-out child shows the text, the test fails here instead of leaving the country
        // unchanged.
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void forgottenPasswordThenTheLinkSetsTheNewOne() throws Exception {
        // Gus is given a phone number, so his final log-in lands on contact sync rather than phone
        // verification.
        backend.registerUser("Gus", "Hay", "gus@mail.example", "secret1", "2025550103");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.string.login_forgot_password);
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                startedBy(login, ForgotPasswordActivity.class)).setup().get();
        type(forgot, R.id.etEmail, "nobody@mail.example");
        tap(forgot, R.string.forgot_btn_recover);
        assertEquals("No account was found for nobody@mail.example.", message());
        ok();
        type(forgot, R.id.etEmail, "gus@mail.example");
        tap(forgot, R.string.forgot_btn_recover);
        assertEquals("We have sent a link to reset your password to gus@mail.example.", message());
        ok();

        // Builds the reset link in the form DeepLinkingActivity parses, carrying the backend's
        // reset token, and hands it to that activity directly.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/i?type=updatepassword&token=" + backend.resetToken("gus@mail.example")));
        DeepLinkingActivity deepLink = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        idle(Duration.ofMillis(100));
        RecoveryPasswordActivity recovery = Robolectric.buildActivity(RecoveryPasswordActivity.class,
                startedBy(deepLink, RecoveryPasswordActivity.class)).setup().get();
        type(recovery, R.id.etPassword, "newpass1");
        type(recovery, R.id.etRePassword, "newpass2");
        tap(recovery, R.string.recovery_btn_reset);
        assertEquals("Passwords don't match.", error(recovery));
        type(recovery, R.id.etRePassword, "newpass1");
        tap(recovery, R.string.recovery_btn_reset);
        assertEquals("Your password has been changed. Please log in.", message());
        ok();
        startedBy(recovery, LoginActivity.class);

        // The old password must now be refused and the new one accepted, which shows the reset
        // reached the server.
        logIn("gus@mail.example", "secret1");
        assertEquals("Invalid email or password.", message());
        ok();
        login = logIn("gus@mail.example", "newpass1");
        waitForStart(login);
        startedBy(login, ContactSyncConfigrationScreen.class);
        chatAccountSaved();
    }
}
