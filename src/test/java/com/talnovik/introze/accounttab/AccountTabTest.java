/*
 * Drives the account tab end to end against an in-process backend. Each test seeds accounts and
 * data through backend calls, launches screens under Robolectric, taps their views, and then
 * checks both the shown text and what the backend stored. Flow between screens is followed by
 * catching the started intent, building the next activity from it, and passing its result back to
 * the caller with returnResult. Failure cases use replies set up with backend.fail for a method
 * and path. Afterwards the backend is queried to confirm what was or was not saved.
 */
package com.talnovik.introze.accounttab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import backend.Backend;

import com.google.gson.Gson;
import com.talnovik.introze.AddBankDetailsActivity;
import com.talnovik.introze.EScreens;
import com.talnovik.introze.R;
import com.talnovik.introze.SplashActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.payment.AmountActivity;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** E1, E2, E9: the account tab, its "introduce me to" texts, bank details and withdrawal. */
public class AccountTabTest extends EScreens {

    /**
     * Registers Bob as a second user, switches payments on, adds his card and has him send a
     * thank-you of amount to the given account. That amount is what the tab later shows as the
     * balance: 5 here shows as "5", and 20 in the bank test shows as "$20". Bob is returned for
     * further calls.
     */
    private Backend.Account thanked(Backend.Account to, int amount) {
        Backend.Account bob = backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
        backend.setPaymentsPay(true);
        backend.call(bob.id, "POST", "add_cc", "card_number=4242424242424242&month=5&year=2031&name=Bob");
        backend.call(bob.id, "POST", "send_thank_you", "to_user_id=" + to.id + "&amount=" + amount + "&message=Thanks");
        return bob;
    }

    /**
     * Counts how many of the five star icons are visible. The tests tie this count to the points
     * total: 10 points gives 1 star and 600 points gives 3.
     */
    private static int stars(HomeActivity home) {
        int shown = 0;
        for (int id : new int[]{R.id.ivStarFirst, R.id.ivStarSecond, R.id.ivStarThird, R.id.ivStarFourth, R.id.ivStarFifth}) {
            shown += home.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void accountTabShowsTheServerDataAndAPictureFromTheGallery() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = thanked(ann, 5);
        Backend.Account carl = backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null);
        // This feed entry with status Startups is what the Business text shows below.
        backend.call(ann.id, "POST", "add_feed", "feed_type=1&feed_status=Startups");
        // One introduction by Ann is worth 10 points, which the tab shows as "10 points" with one
        // star.
        backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&user_id_2=" + carl.id + "&relation_type=1&reason=Meet");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ofSeconds(1));
        // The splash screen starts its next activity asynchronously, so the test waits for that
        // intent before opening home from it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        HomeActivity home = open(splash, HomeActivity.class);
        // The account tab is opened only once home has cached the profile JSON under the User
        // class name in the user preferences.
        waitFor(() -> context().getSharedPreferences("user", 0).getString(User.class.getName(), null) != null);
        home.findViewById(R.id.llAccount).performClick();
        waitFor(() -> "10 points".equals(text(home, R.id.tvPoints)));
        assertEquals(1, stars(home));
        assertEquals("Ann Tester", text(home, R.id.tvName));
        assertEquals("5", text(home, R.id.tvBalance));
        assertEquals("Startups", text(home, R.id.tvBusiness));

        // the gallery holds a 400x300 photo; the user picks it, crops it and it becomes the picture
        ContentValues inGallery = new ContentValues();
        inGallery.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        // Inserting into the media store gives a content URI. Its DATA column gives the file path
        // behind that URI, and a real JPEG is then written to that path.
        Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
        File photo;
        try (Cursor row = home.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            photo = new File(row.getString(0));
        }
        // The parent directory may not exist in the test file system, so it is created before
        // ImageIO writes the blank 400x300 image.
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Tapping the picture opens a chooser dialog. Choosing the gallery starts an ACTION_PICK
        // intent, whose result is delivered by hand with the gallery URI.
        home.findViewById(R.id.ivProfile).performClick();
        tapDialog(R.id.llGallery);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked image goes to the cropper. The cropper is built from that request and
        // confirmed through the second child of its content root's first child.
        Intent cropRequest = startedBy(home, CropImageActivity.class);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        returnResult(home, cropRequest, cropper);

        // The upload is asynchronous. The test first waits for profile_image in the profile, then
        // strips everything up to /introze-media/ from the image URL and decodes the rest to get
        // the stored object key.
        waitFor(() -> backend.call(ann.id, "GET", "profile_tab", "").contains("profile_image"));
        String url = new Gson().fromJson(backend.call(ann.id, "GET", "profile_tab", ""), User.class).userDetails.userImage;
        String key = Uri.decode(url.replaceAll(".*/introze-media/", ""));
        waitFor(() -> backend.object(key) != null);
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(backend.object(key)));
        // The cropped upload is square. A 400x300 source comes back as 300x300, the shorter side.
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        // The cached profile must also pick up the new URL, so the server and the local copy
        // agree.
        waitFor(() -> context().getSharedPreferences("user", 0).getString(User.class.getName(), "").contains(url));
    }

    @Test
    public void theFourTextsSaveToTheServerAndShowOnTheAccountTab() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        Backend.Account bob = backend.registerUser("Bob", "Smith", "bob@mail.example", "secret1", null);
        Backend.Account carl = backend.registerUser("Carl", "Jones", "carl@mail.example", "secret1", null);
        // Sixty introductions at 10 points each give the 600 points and the three stars checked
        // below.
        for (int i = 0; i < 60; i++) {
            backend.call(ann.id, "POST", "create_introze", "user_id_1=" + bob.id + "&user_id_2=" + carl.id + "&relation_type=1&reason=Meet");
        }
        HomeActivity home = accountTab();
        waitFor(() -> "600 points".equals(text(home, R.id.tvPoints)));
        assertEquals(3, stars(home));
        // Before any text is saved, Dating shows the str_dating1 resource.
        assertEquals(home.getString(R.string.str_dating1), text(home, R.id.tvDating));
        // The Dating edit icon opens the editor, and the focus assertion checks that the Dating
        // field is focused.
        home.findViewById(R.id.ivEditD).performClick();
        Intent request = startedBy(home, EditRelationShipTypeActivity.class);
        EditRelationShipTypeActivity edit = Robolectric.buildActivity(EditRelationShipTypeActivity.class, request).setup().get();
        assertTrue(edit.findViewById(R.id.etDating).hasFocus());
        type(edit, R.id.etBusiness, "Investors in green energy");
        type(edit, R.id.etFriendship, "Weekend hikers");
        type(edit, R.id.etDating, "Someone who reads");
        type(edit, R.id.etMutualInterest, "Chess");
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(edit::isFinishing);
        returnResult(home, request, edit);

        assertEquals("Investors in green energy", text(home, R.id.tvBusiness));
        assertEquals("Weekend hikers", text(home, R.id.tvFriendship));
        assertEquals("Someone who reads", text(home, R.id.tvDating));
        assertEquals("Chess", text(home, R.id.tvMutualFriend));
        String profile = backend.call(ann.id, "GET", "profile_tab", "");
        // The server keeps the four texts together under feed, in the order business, friendship,
        // dating, mutual_interests.
        assertTrue(profile, profile.contains("\"feed\":{\"business\":\"Investors in green energy\",\"friendship\":"
                + "\"Weekend hikers\",\"dating\":\"Someone who reads\",\"mutual_interests\":\"Chess\"}"));
    }

    @Test
    public void bankDetailsSaveAndTheBalanceIsWithdrawn() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        thanked(ann, 20);
        HomeActivity home = accountTab();
        // With no bank details stored yet, Withdrawal leads to the add-bank screen.
        home.findViewById(R.id.llWithdrawal).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        AddBankDetailsActivity bank = open(home, AddBankDetailsActivity.class);
        type(bank, R.id.etNameOfBank, "First Bank");
        type(bank, R.id.etRoutingNumber, "021000089");
        type(bank, R.id.etBankAccountNumber, "12345678");
        tap(bank, "Save");
        waitFor(bank::isFinishing);
        // The three typed values are stored as account_number, routing_number and name.
        assertTrue(backend.call(ann.id, "GET", "check_bank_detail", "").contains("\"account_number\":\"12345678\",\"routing_number\":\"021000089\",\"name\":\"First Bank\""));

        // After the save, the bank screen has started the amount screen, which is opened from it
        // here.
        AmountActivity amount = open(bank, AmountActivity.class);
        waitFor(() -> "$20".equals(text(amount, R.id.tvAmount)));
        // tvLast4 takes the last four digits of the routing number: 021000089 gives 0089.
        assertEquals("0089", text(amount, R.id.tvLast4));
        tap(amount, "Confirm");
        waitFor(() -> "You will receive your money within 3 to 5 business days.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        // Dismissing the success dialog closes the amount screen, and the server balance drops to
        // 0.
        assertTrue(amount.isFinishing());
        assertTrue(backend.call(ann.id, "GET", "profile_tab", "").contains("\"balance\":0"));
    }

    @Test
    public void bankFieldsAreCheckedAndRefusalsShown() throws Exception {
        grantPermissions();
        user("Ann", "ann@mail.example");
        AddBankDetailsActivity bank = Robolectric.buildActivity(AddBankDetailsActivity.class).setup().get();
        // On an empty form, the bank-name check is the one reported.
        tap(bank, "Save");
        assertEquals("Please enter bank name", text(bank, R.id.tvENameOfBank));
        type(bank, R.id.etNameOfBank, "First Bank");
        // Eight digits fail the local nine-digit length check.
        type(bank, R.id.etRoutingNumber, "02100008");
        tap(bank, "Save");
        assertEquals("Routing number must be 9 digit long", text(bank, R.id.tvERoutingNumber));
        // Nine characters pass the local length check even with a letter in them, so the
        // five-digit account number is what gets refused locally.
        type(bank, R.id.etRoutingNumber, "02100008x");
        type(bank, R.id.etBankAccountNumber, "12345");
        tap(bank, "Save");
        assertEquals("Bank number should not be less then 6 digit", text(bank, R.id.tvEAccountNumber));
        type(bank, R.id.etBankAccountNumber, "123456");
        tap(bank, "Save");
        // With every local check passed, the server's refusal of the routing number is shown in a
        // dialog.
        waitFor(() -> "The routing number must have 9 digits.".equals(dialogText(R.id.tvEdValidation)));

        // with nothing to withdraw, the server's refusal is shown
        type(bank, R.id.etRoutingNumber, "021000089");
        tapDialog(R.id.btnOk);
        tap(bank, "Save");
        waitFor(() -> "Your bank details have been saved.".equals(dialogText(R.id.tvEdValidation)));
        // The screen is built with an amount extra of 10 yet shows $0, so the shown amount does
        // not follow that extra.
        AmountActivity amount = Robolectric.buildActivity(AmountActivity.class,
                new Intent(context(), AmountActivity.class).putExtra("amount", 10)).setup().get();
        waitFor(() -> "$0".equals(text(amount, R.id.tvAmount)));
        tap(amount, "Confirm");
        waitFor(() -> "You have no money to withdraw.".equals(dialogText(R.id.tvEdValidation)));
    }

    @Test
    public void bankRepliesThatAreNotJsonShowTheNoResponseMessage() throws Exception {
        grantPermissions();
        user("Ann", "ann@mail.example");
        HomeActivity home = accountTab();
        // Both bank endpoints now return something that is not JSON: an HTML error page and an
        // empty 502 body.
        backend.fail("GET", "check_bank_detail", 500, "<html><body>Internal Server Error</body></html>");
        backend.fail("POST", "add_bank_detail", 502, "");
        home.findViewById(R.id.llWithdrawal).performClick();
        // The progress dialog from the Withdrawal tap must still close even though the reply
        // cannot be parsed.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        AddBankDetailsActivity bank = Robolectric.buildActivity(AddBankDetailsActivity.class).setup().get();
        String noResponse = bank.getString(R.string.error_no_response);
        // On start, the bank screen shows the error_no_response text for the HTML reply.
        waitFor(() -> noResponse.equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);
        type(bank, R.id.etNameOfBank, "First Bank");
        type(bank, R.id.etRoutingNumber, "021000089");
        type(bank, R.id.etBankAccountNumber, "12345678");
        tap(bank, "Save");
        waitFor(() -> noResponse.equals(dialogText(R.id.tvEdValidation)));
        // After the empty save reply, the screen stays open.
        assertFalse(bank.isFinishing());
    }

    @Test
    public void aSaveAfterARefusalSendsOnlyTheTextsAsTheyAreNow() throws Exception {
        grantPermissions();
        Backend.Account ann = user("Ann", "ann@mail.example");
        accountTab();
        EditRelationShipTypeActivity edit = Robolectric.buildActivity(EditRelationShipTypeActivity.class).setup().get();
        // The first save gets a success:false reply, and its message is shown.
        backend.fail("POST", "add_feeds", 200, "{\"success\":false,\"message\":\"Please try again later.\"}");
        type(edit, R.id.etBusiness, "Investors");
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Please try again later.".equals(dialogText(R.id.tvEdValidation)));
        tapDialog(R.id.btnOk);

        // the server is back (with the same account); the user empties business and fills dating
        backend.reset();
        Backend.Account again = backend.registerUser("Ann", "Tester", "ann@mail.example", "secret1", null);
        assertEquals(ann.id, again.id);
        context().getSharedPreferences("user", 0).edit().putString("user_token", again.token).commit();
        type(edit, R.id.etBusiness, "");
        type(edit, R.id.etDating, "Someone who reads");
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(edit::isFinishing);
        String profile = backend.call(ann.id, "GET", "profile_tab", "");
        // The second save carries the fields as they are now: business emptied, friendship still
        // empty, dating filled. Nothing from the refused save is kept.
        assertTrue(profile, profile.contains("\"feed\":{\"business\":\"\",\"friendship\":\"\",\"dating\":\"Someone who reads\""));
    }

    @Test
    public void aPictureWithoutAFilePathIsCroppedAndARefusedCameraIsNotAskedForAgain() throws Exception {
        grantPermissions();
        user("Ann", "ann@mail.example");
        HomeActivity home = accountTab();
        // This picture is a plain file URI in the cache directory, with no media-store row behind
        // it.
        File photo = new File(context().getCacheDir(), "beach.jpg");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        home.findViewById(R.id.ivProfile).performClick();
        tapDialog(R.id.llGallery);
        Intent pick = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A file URI like this reaches the cropper unchanged as its crop_source extra.
        assertEquals(Uri.fromFile(photo), startedBy(home, CropImageActivity.class).getParcelableExtra("crop_source"));

        // The camera permission is denied, then the fragment's result callback is called by hand
        // with a denial.
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        AccountFragment account = null;
        // The loop keeps the last AccountFragment among home's fragments.
        for (androidx.fragment.app.Fragment shown : home.getSupportFragmentManager().getFragments()) {
            account = shown instanceof AccountFragment ? (AccountFragment) shown : account;
        }
        // Comparing the last requested permission by identity, before and after the denial, shows
        // that no new request was made.
        Object asked = shadowOf(home).getLastRequestedPermission();
        account.onRequestPermissionsResult(AccountFragment.PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
    }
}
