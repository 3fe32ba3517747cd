/*
 * Drives the thank-you and payment screens under Robolectric against an in-process Backend. Each
 * test registers accounts, seeds cards and thank-yous straight through backend.call, then opens
 * activities with Intents and checks the text and dialogs they show. Backend.fail gives one
 * endpoint an error status with a non-JSON body, and setPaymentsPay decides whether charges go
 * through. The "user" shared preferences hold the signed-in id and token, and some tests rewrite
 * them to change who is signed in.
 */
package com.talnovik.introze.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.gson.Gson;
import com.quickblox.core.InProcessService;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.AddBankDetailsActivity;
import com.talnovik.introze.EScreens;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.SendMoneyActivity;
import com.talnovik.introze.SettingActivity;
import com.talnovik.introze.SettingsToggle;
import com.talnovik.introze.ThankUReceiveActivity;
import com.talnovik.introze.accounttab.mymoney.MyMoneyActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.moneysettingslist.MoneySettingsListActivity;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.stripe.AddCreditCardActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** E7, E8, E10: thank-you lists and detail, sending a thank-you, the legacy settings and small screens. */
public class MoneyTest extends EScreens {

    /**
     * Registers a fresh Bob on each call, with a fixed name so screens can be checked for "Bob
     * Smith".
     */
    private Backend.Account bob() {
        return backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
    }

    /**
     * Sets payments to pay and saves a card for the sender before posting, so the thank-you is
     * recorded as paid without walking the send screens. The message goes into the form body
     * unescaped.
     */
    private void thank(Backend.Account from, Backend.Account to, int amount, String message) {
        backend.setPaymentsPay(true);
        backend.call(from.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=X");
        backend.call(from.id, "POST", "send_thank_you", "to_user_id=" + to.id + "&amount=" + amount + "&message=" + message);
    }

    /**
     * setup() runs create, start and resume, so the screen's startup work, such as looking up the
     * saved card, has already begun when the activity is returned.
     */
    private SendThankUActivity sendThanks(Backend.Account to) {
        Intent open = new Intent(context(), SendThankUActivity.class).putExtra("user_id", to.id)
                .putExtra("user_name", "bob smith").putExtra("url_user_pic", "");
        return Robolectric.buildActivity(SendThankUActivity.class, open).setup().get();
    }

    @Test
    public void sentAndReceivedThankYousListAndOneOpensItsDetail() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = bob();
        Backend.Account carl = backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null);
        thank(bob, ann, 10, "Thanks for Carl!");
        thank(ann, carl, 5, "Great intro");
        // The greedy leading .* means the last "thank_you_id" in the raw JSON reply is captured.
        // Ann has received exactly one thank-you, from Bob, so that is its id. For example, a
        // reply ending in "thank_you_id":7,... yields "7".
        String id = backend.call(ann.id, "GET", "thank_you_received", "").replaceAll(".*\"thank_you_id\":(\\d+).*", "$1");

        // a "thank you received" push opens the list, which opens that thank-you
        Intent push = new Intent(context(), HomeActivity.class).putExtra("is_from_push", true)
                .putExtra("type", "THANK_YOU_RECEIVED").putExtra("realId", id);
        // The extras imitate a THANK_YOU_RECEIVED push, which the home screen is expected to
        // forward to the list screen and then, through realId, to that thank-you's detail.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, push).setup().get();
        MoneySettingsListActivity money = open(home, MoneySettingsListActivity.class);
        RecyclerView list = money.findViewById(R.id.rv);
        // The list loads asynchronously. Ann received only Bob's thank-you, so the received tab
        // settles at one row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Bob Smith", text(row(list, 0), R.id.tvFullName));
        assertEquals("$10", text(row(list, 0), R.id.tvMoney));
        // The detail screen opens without any click, driven by the realId carried over from the
        // push.
        ThankUReceiveActivity detail = open(money, ThankUReceiveActivity.class);
        assertEquals("$10", text(detail, R.id.tvDollar));
        assertEquals("Bob Smith", text(detail, R.id.tvName1));
        assertEquals("Thanks for Carl!", text(detail, R.id.tvMessage));

        money.findViewById(R.id.llThankYouSent).performClick();
        // The count alone cannot show that the tab switched, because both tabs hold one row. The
        // name must also change to Carl, whom Ann thanked.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && "Carl Jones".equals(text(row(list, 0), R.id.tvFullName)));
        assertEquals("Great intro", text(row(list, 0), R.id.tvFeed));
        row(list, 0).performClick();
        // Tapping a sent row starts no activity. Only received rows lead to the detail screen.
        assertNull(shadowOf(money).getNextStartedActivity());
        money.findViewById(R.id.llThankYouReceived).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && "Bob Smith".equals(text(row(list, 0), R.id.tvFullName)));
        row(list, 0).performClick();
        assertEquals("Thanks for Carl!", text(open(money, ThankUReceiveActivity.class), R.id.tvMessage));
    }

    @Test
    public void aUserWithNoCardAddsOneAndTheThankYouIsDeclinedThenPaid() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = bob();
        // Ann has no card yet, so the send screen raises the no-card dialog on start.
        SendThankUActivity send = sendThanks(bob);
        assertEquals("Bob Smith's help deserves a thank you.", text(send, R.id.tvNameDesc));
        waitFor(() -> "You have no card on file. Please add a card.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        AddCreditCardActivity card = open(send, AddCreditCardActivity.class);
        assertTrue(send.isFinishing());
        type(card, R.id.etCardNumber, "4242424242424242");
        type(card, R.id.etMonth, "12");
        // The year is two years ahead so the card is never expired, whenever the test runs.
        type(card, R.id.etYear, "" + (Calendar.getInstance().get(Calendar.YEAR) + 2));
        type(card, R.id.etCardHolderName, "Ann Tester");
        card.findViewById(R.id.btnSaveCard).performClick();
        waitFor(() -> "Your Visa ending in 4242 has been saved.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        assertTrue(card.isFinishing());
        // The typed month 12 is expected back from the server as 11, one lower.
        assertTrue(backend.call(ann.id, "GET", "get_cc", "").contains("\"month\":11"));

        // the billing service declines until it is set to pay
        for (String reply : new String[]{"Your card ending in 4242 was declined.", "Your Thank You $$$ has been sent."}) {
            SendThankUActivity again = sendThanks(bob);
            // Waits until the card detail is cached in preferences under its class name, so the
            // lookup has finished before the amount is chosen.
            waitFor(() -> context().getSharedPreferences("user", 0).contains(com.talnovik.introze.stripe.model.PaymentDetail.class.getName()));
            // Only the paid pass moves money. Bob's balance of "10" checked below therefore means
            // this button picks $10.
            again.findViewById(R.id.btnTwo).performClick();
            type(again, R.id.etMessage, "For the intro");
            tap(again, "Send thanks");
            waitFor(() -> reply.equals(dialogText(R.id.tvEdValidation)));
            tapDialog(R.id.btnOk);
            assertTrue(again.isFinishing());
            backend.setPaymentsPay(true);
        }

        // the recipient's account tab shows the money
        context().getSharedPreferences("user", 0).edit().clear().putString("user_id", "" + bob.id)
                .putString("user_token", bob.token).commit();
        InProcessService.signUp(new QBUser(bob.id + "@gmail.com", bob.token));
        assertEquals("10", text(accountTab(), R.id.tvBalance));
    }

    @Test
    public void cardAndAmountAreChecked() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        AddCreditCardActivity card = Robolectric.buildActivity(AddCreditCardActivity.class).setup().get();
        type(card, R.id.etCardNumber, "4242424242424242");
        // Month 13 is rejected by the screen itself and shown in tvError, with no request made.
        type(card, R.id.etMonth, "13");
        type(card, R.id.etYear, "2031");
        type(card, R.id.etCardHolderName, "Ann Tester");
        card.findViewById(R.id.btnSaveCard).performClick();
        assertEquals(card.getString(R.string.e_card_invalid), text(card, R.id.tvError));
        type(card, R.id.etMonth, "5");
        // A number that differs only in its last digit gets past the screen's own check and is
        // refused by the server in a dialog instead.
        type(card, R.id.etCardNumber, "4242424242424241");
        card.findViewById(R.id.btnSaveCard).performClick();
        waitFor(() -> "Please enter a valid card number.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        // Neither attempt saved a card, so get_cc still reports failure.
        assertTrue(backend.call(ann.id, "GET", "get_cc", "").startsWith("{\"success\":false"));

        // The card is seeded so the send screen skips the no-card dialog and the amount check is
        // reached.
        backend.call(ann.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Ann");
        SendThankUActivity send = sendThanks(bob());
        // No amount has been chosen yet.
        tap(send, "Send thanks");
        assertEquals("Please select amount to send", dialogText(R.id.tvEdValidation));
        tapDialog(R.id.btnOk);
        send.findViewById(R.id.btnOne).performClick();
        // A second click on the same amount deselects it, as the same message is expected again.
        send.findViewById(R.id.btnOne).performClick();
        tap(send, "Send thanks");
        assertEquals("Please select amount to send", dialogText(R.id.tvEdValidation));
    }

    @Test
    public void theLegacySettingsWorkWhenTheHostShowsThem() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        HomeActivity home = accountTab();
        SettingActivity legacy = new SettingActivity();
        // SettingActivity is used here as a fragment. commitNow attaches it at once, so getView()
        // is not null on the next line.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, legacy).commitNow();
        View screen = legacy.getView();
        assertEquals("ann@mail.example", text(screen, R.id.tvEmail));

        // The fields are typed through home because the fragment's views sit inside the home
        // activity's hierarchy.
        type(home, R.id.etFirstName, "Anna");
        type(home, R.id.etPassword, "newsecret");
        screen.findViewById(R.id.btnUpdate).performClick();
        // The password field is cleared once the update reply is handled, which marks the request
        // as done.
        waitFor(() -> "".equals(text(screen, R.id.etPassword)));
        assertTrue(backend.call(ann.id, "GET", "profile_tab", "").contains("\"first_name\":\"Anna\""));
        // User id 0 makes the login call with no session; success proves the new password was
        // stored.
        assertTrue(backend.call(0, "POST", "login", "email=ann@mail.example&password=newsecret").startsWith("{\"success\":true"));
        // The cached User JSON in preferences must also carry the new first name, not just the
        // server.
        assertEquals("Anna", new Gson().fromJson(context().getSharedPreferences("user", 0)
                .getString(User.class.getName(), null), User.class).userDetails.firstName);

        screen.findViewById(R.id.llAddEmail).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etEmail)).setText("ann.work@mail.example");
        tapDialog(R.id.btnAdd);
        ViewGroup emails = screen.findViewById(R.id.llEmailContainer);
        // The primary address plus the added one make two rows.
        waitFor(() -> emails.getChildCount() == 2);
        assertEquals("ann.work@mail.example", text(emails.getChildAt(1), R.id.tvEmail));
        emails.getChildAt(1).findViewById(R.id.ivClear).performClick();
        waitFor(() -> emails.getChildCount() == 1);
        assertTrue(!backend.call(ann.id, "GET", "profile_tab", "").contains("ann.work@mail.example"));

        screen.findViewById(R.id.llReceiveMoney).performClick();
        open(home, AddBankDetailsActivity.class);
        screen.findViewById(R.id.llSendMoney).performClick();
        SendMoneyActivity card = open(home, SendMoneyActivity.class);
        waitFor(() -> "You have no card on file. Please add a card.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        type(card, R.id.etCardNumber, "4242424242424242");
        // Both pickers are AlertDialog lists. Month item 11 is stored as month 11, and year item 2
        // must be the current year plus two, as the check below expects.
        for (int picker : new int[]{R.id.llMonth, R.id.llYear}) {
            card.findViewById(picker).performClick();
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(null, picker == R.id.llMonth ? 11 : 2, 0);
        }
        type(card, R.id.etCardHolderName, "Ann Tester");
        tap(card, "Confirm");
        waitFor(() -> "Your Visa ending in 4242 has been saved.".equals(dialogText(R.id.tvEdValidation)));
        assertTrue(backend.call(ann.id, "GET", "get_cc", "").contains("\"month\":11,\"year\":"
                + (Calendar.getInstance().get(Calendar.YEAR) + 2)));

        screen.findViewById(R.id.btnLogout).performClick();
        open(home, LoginActivity.class);
        // Logout removes user_id from the preferences as well as starting the login screen.
        assertNull(context().getSharedPreferences("user", 0).getString("user_id", null));
    }

    @Test
    public void theSmallScreensWorkWhenTheHostStartsThem() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = bob();
        MyMoneyActivity myMoney = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
        myMoney.findViewById(R.id.llMoneySent).performClick();
        // Both tabs contain a btnSelect. After the sent tab is clicked, only its button text turns
        // white.
        Button sent = myMoney.findViewById(R.id.llMoneySent).findViewById(R.id.btnSelect);
        Button received = myMoney.findViewById(R.id.llMoneyReceived).findViewById(R.id.btnSelect);
        assertEquals(Color.WHITE, sent.getCurrentTextColor());
        assertTrue(Color.WHITE != received.getCurrentTextColor());

        Intent profile = new Intent(context(), MoneyProfileActivity.class).putExtra("first_name", "Bob Smith")
                .putExtra("last_name", "").putExtra("user_id", bob.id);
        // The header joins first and last name with a space, so an empty last name leaves a
        // trailing space: "Bob Smith ".
        assertEquals("Bob Smith ", text(Robolectric.buildActivity(MoneyProfileActivity.class, profile).setup().get(), R.id.txtHeader));

        // The toggle reads its state from the preference named by prefName in the preferences_key
        // file, which is set to on here.
        context().getSharedPreferences(context().getString(R.string.preferences_key), 0).edit().putBoolean("push_on", true).commit();
        SettingsToggle toggle = new SettingsToggle(myMoney, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.prefName, "push_on").addAttribute(R.attr.text, "Push").build());
        ((ViewGroup) myMoney.findViewById(android.R.id.content)).addView(toggle);
        // Running the looper for a second lets the toggle's movement finish before the circle
        // position and the hidden off oval are checked.
        idle(java.time.Duration.ofSeconds(1));
        assertEquals(context().getResources().getDimensionPixelSize(R.dimen.settings_toggle_width) / 2,
                toggle.findViewById(R.id.toggleCircle).getX(), 0.5);
        assertEquals(View.GONE, toggle.findViewById(R.id.background_oval_off).getVisibility());

        // the fee and confirm step, with the server's fee for $50
        backend.call(ann.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Ann");
        Intent confirm = new Intent(context(), ConfirmActivity.class).putExtra("user_name", "Bob Smith").putExtra("amount", 50)
                .putExtra("message", "Thanks").putExtra("user_id", bob.id).putExtra("last_4", "4242")
                .putExtra("fees_detail", backend.call(ann.id, "POST", "fee_details", "amount=50"));
        ConfirmActivity pay = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
        assertEquals("$1.45", text(pay, R.id.tvProcessingFee2));
        // The charge is the amount plus the fee: 50 + 1.45 = 51.45.
        assertEquals("$51.45", text(pay, R.id.tvAmountCharge));
        tap(pay, "Send");
        // This test never sets payments to pay, so the charge is declined.
        waitFor(() -> "Your card ending in 4242 was declined.".equals(dialogText(R.id.tvEdValidation)));
    }

    @Test
    public void aLateReplyOfTheOtherTabAndAnErrorPageLeaveTheListRight() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = bob();
        thank(bob, ann, 10, "Thanks for Carl!");
        thank(ann, backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null), 5, "Great intro");
        MoneySettingsListActivity money = Robolectric.buildActivity(MoneySettingsListActivity.class).setup().get();
        RecyclerView list = money.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        money.findViewById(R.id.llThankYouSent).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && "Carl Jones".equals(text(row(list, 0), R.id.tvFullName)));

        // the received list's reply arrives after the sent tab was chosen
        Dialog progress = ShadowDialog.getLatestDialog();
        money.getReceivedMoneyList();
        waitFor(() -> !progress.isShowing());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Carl Jones", text(row(list, 0), R.id.tvFullName));

        // an error page instead of the list shows the empty list
        backend.fail("GET", "thank_you_received", 500, "<html><body>Internal Server Error</body></html>");
        money.findViewById(R.id.llThankYouReceived).performClick();
        waitFor(() -> "You have not received any $$$ yet.".equals(text(money, R.id.tvErrorMessage)));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void paymentRepliesThatAreNotJsonShowTheNoResponseMessage() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = bob();
        backend.call(ann.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Ann");
        String fees = backend.call(ann.id, "POST", "fee_details", "amount=50");
        String noResponse = context().getString(R.string.error_no_response);
        SendThankUActivity send = sendThanks(bob);
        // The card must be cached before send_thank_you is made to fail, so the startup lookup is
        // not what meets the error.
        waitFor(() -> context().getSharedPreferences("user", 0).contains(com.talnovik.introze.stripe.model.PaymentDetail.class.getName()));
        backend.fail("POST", "send_thank_you", 502, "<html><body>Bad Gateway</body></html>");
        send.findViewById(R.id.btnTwo).performClick();
        tap(send, "Send thanks");
        waitFor(() -> noResponse.equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);

        Intent confirm = new Intent(context(), ConfirmActivity.class).putExtra("user_name", "Bob Smith").putExtra("amount", 50)
                .putExtra("message", "Thanks").putExtra("user_id", bob.id).putExtra("last_4", "4242").putExtra("fees_detail", fees);
        ConfirmActivity pay = Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get();
        tap(pay, "Send");
        waitFor(() -> noResponse.equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);

        // the saved card cannot be read: an empty reply and an error page
        backend.fail("GET", "get_cc", 500, "");
        // SendMoneyActivity requests the saved card when it starts.
        Robolectric.buildActivity(SendMoneyActivity.class).setup();
        waitFor(() -> noResponse.equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        backend.fail("GET", "get_cc", 500, "<html><body>Internal Server Error</body></html>");
        // Clearing the preferences also drops the cached card detail. The send screen must then
        // request get_cc again and meet the HTML error page.
        context().getSharedPreferences("user", 0).edit().clear().putString("user_id", "" + ann.id)
                .putString("user_token", ann.token).commit();
        sendThanks(bob);
        waitFor(() -> noResponse.equals(dialogText(R.id.tvEdValidation)));
    }

    @Test
    public void theLegacySettingsShowARefusedPasswordAndOutliveALateDeleteReply() throws Exception {
        grantPermissions();
        user("Ann", "ann@mail.example");
        HomeActivity home = accountTab();
        SettingActivity legacy = new SettingActivity();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, legacy).commitNow();
        View screen = legacy.getView();
        // "short" has five characters, below the six the server's message requires.
        type(home, R.id.etPassword, "short");
        screen.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> "Your password must be 6 to 32 characters long.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        // The password field is emptied even when the update is refused.
        assertEquals("", text(screen, R.id.etPassword));

        // the primary email cannot be deleted, and the refusal comes after the screen was left
        ((ViewGroup) screen.findViewById(R.id.llEmailContainer)).getChildAt(0).findViewById(R.id.ivClear).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The fragment is removed while the delete request is still pending.
        home.getSupportFragmentManager().beginTransaction().remove(legacy).commitNow();
        waitFor(() -> !progress.isShowing());
        // The late refusal must show no dialog once the screen has been left.
        assertNull(dialogText(R.id.tvEdValidation));
    }
}
