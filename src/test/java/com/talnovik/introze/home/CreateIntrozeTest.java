/*
 * Drives the introduction flow against the in-process backend: two contacts are picked, a reason
 * is written, a notification method is chosen for each person, and the stored invitation is then
 * read back from both sides. The form test walks through each guard dialog, an expired-token
 * failure and a retry that must leave exactly one invitation. The QR test decodes the shown code
 * with ZXing and feeds a generated PNG into the scanner. The last test hands picker-style intents
 * straight to the home fragment and to the activity. Each test registers its accounts and contacts
 * before opening HomeActivity, then moves between screens by clicking views and taking the next
 * started activity.
 */
package com.talnovik.introze.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import backend.Backend;

import com.talnovik.introze.CreateIntrozeActivity;
import com.talnovik.introze.CreateIntrozeFragment;
import com.talnovik.introze.R;
import com.talnovik.introze.createintroze.NotificationMethodActivity;
import com.talnovik.introze.createintrozetab.ScannerInfoActivity;
import com.talnovik.introze.qrcode.QRCodeActivity;
import com.talnovik.introze.qrcode.QRCodeModel;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

public class CreateIntrozeTest extends HomeTestBase {
    @Test
    public void introducesAnAppUserToAContact() throws Exception {
        // Contact 11 is linked to Bob's registered account through the last argument. Carol at 12
        // has no account and carries an email instead, so the two slots hold one app user and one
        // plain contact.
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        contact(ann, 11, "Bob", "Stone", "5550000002", null, bob);
        contact(ann, 12, "Carol", "Reed", "5550000003", "carol@x.example", null);
        HomeActivity home = home(ann);

        home.findViewById(R.id.rlFirst).performClick();
        SelectContactNewActivity picker = open(home, SelectContactNewActivity.class);
        // Row 0 is Bob. Picking him here opens CreateIntrozeActivity with Bob already in the first
        // slot. The second pick at 65 comes back to the form as an activity result handed over by
        // result(create, picker).
        row(picker.findViewById(R.id.rv), 0).performClick();
        CreateIntrozeActivity create = open(picker, CreateIntrozeActivity.class);
        assertEquals("Bob Stone", text(create, R.id.tvIntrozeFirst));
        create.findViewById(R.id.rlSecond).performClick();
        picker = open(create, SelectContactNewActivity.class);
        row(picker.findViewById(R.id.rv), 1).performClick();
        result(create, picker);
        assertEquals("Carol Reed", text(create, R.id.tvIntrozeSecond));
        // The relation type read back at 86 is 3, while formRules taps no type and stores 1, so
        // this click is what selects type 3.
        create.findViewById(R.id.llD).performClick();
        ((EditText) create.findViewById(R.id.etMessage)).setText("You both love hiking");
        create.findViewById(R.id.btnCreateIntroze).performClick();

        NotificationMethodActivity method = open(create, NotificationMethodActivity.class);
        // llUser2Container holds the choices for the second person, Carol. Picking the first
        // button of this group gives user 2 a method, which Done requires, as formRules shows.
        View carol = method.findViewById(R.id.llUser2Container);
        RadioGroup emails = carol.findViewById(R.id.radioGender);
        ((RadioButton) emails.getChildAt(0)).performClick();
        method.findViewById(R.id.btnDone).performClick();
        // Done sends the request off the main thread, so the test polls until the confirmation
        // dialog appears before reading its text.
        waitFor(() -> dialogText() != null);
        assertEquals("We will let Bob Stone and Carol Reed know about your introduction.", dialogText());
        tapDialog();
        // Returning the notification screen's result to create must make the form finish.
        // HomeActivity.intent1 must be null by then.
        result(create, method);
        assertTrue(create.isFinishing());
        assertNull(HomeActivity.intent1);

        // by_you lists invitations Ann created. The joined string checks both first names,
        // relation type 3 and the reason in one assertion.
        JSONObject made = new JSONObject(backend.call(ann.id, "GET", "by_you", "")).getJSONArray("invitations").getJSONObject(0);
        assertEquals("Bob Carol 3 You both love hiking", made.getString("user1_first_name") + " "
                + made.getString("user2_first_name") + " " + made.getInt("relation_type") + " " + made.getString("reason"));
        // Seen from Bob through for_you, the invitation names the other person (Carol) and the
        // introducer (Ann).
        JSONObject seen = new JSONObject(backend.call(bob.id, "GET", "for_you", "")).getJSONArray("invitations").getJSONObject(0);
        assertEquals("Carol Ann", seen.getString("rel_user_first_name") + " " + seen.getString("userBy_first_name"));
    }

    @Test
    public void formRules() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        contact(ann, 11, "Bob", "Stone", "5550000002", null, bob);
        contact(ann, 12, "Carol", "Reed", "5550000003", "carol@x.example", null);
        HomeActivity home = home(ann);
        // Opening the form through HomeActivity's click handler, rather than from a picked
        // contact, leaves both slots empty.
        home.onClickLlCreateIntrozeActivity();
        CreateIntrozeActivity create = open(home, CreateIntrozeActivity.class);

        // With slot 1 empty, tapping slot 2 only raises a dialog asking for person 1; no picker is
        // opened.
        create.findViewById(R.id.rlSecond).performClick();
        assertEquals("Please select person #1", dialogText());
        tapDialog();
        pick(create, R.id.rlFirst, 0);
        // Row 0 twice puts Bob in both slots. The button stays disabled while the reason is empty,
        // and once a reason is set the click only raises the "2 different people" dialog.
        pick(create, R.id.rlSecond, 0);
        EditText reason = create.findViewById(R.id.etMessage);
        assertFalse(create.findViewById(R.id.btnCreateIntroze).isEnabled());
        reason.setText("Same street");
        create.findViewById(R.id.btnCreateIntroze).performClick();
        assertEquals("Please select 2 different people for your Introze.", dialogText());
        tapDialog();
        // Carol (row 1) replaces Bob in slot 2. Clearing the reason disables the button again, so
        // its state follows the text rather than being set once.
        pick(create, R.id.rlSecond, 1);
        reason.setText("");
        assertFalse(create.findViewById(R.id.btnCreateIntroze).isEnabled());
        reason.setText("Same street");
        create.findViewById(R.id.btnCreateIntroze).performClick();

        NotificationMethodActivity method = open(create, NotificationMethodActivity.class);
        // With no method chosen for user 2, Done only shows the dialog naming user 2.
        method.findViewById(R.id.btnDone).performClick();
        assertEquals("Please select email or phone for user 2", dialogText());
        tapDialog();
        RadioGroup phones = method.findViewById(R.id.llUser2Container).findViewById(R.id.rgPhone);
        ((RadioButton) phones.getChildAt(0)).performClick();
        // An invalid token in the "user" preferences makes the create request fail with an
        // authentication dialog. After that the form must stay open and keep Carol in slot 2.
        context().getSharedPreferences("user", 0).edit().putString("user_token", "expired").commit();
        method.findViewById(R.id.btnDone).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals("Authentication Problem", dialogText());
        tapDialog();
        result(create, method);
        assertFalse(create.isFinishing());
        assertEquals("Carol Reed", text(create, R.id.tvIntrozeSecond));

        // The real token is restored and the form is submitted again. The type is 1 because no
        // type was tapped, and the list holds exactly one invitation, so the failed attempt stored
        // nothing.
        context().getSharedPreferences("user", 0).edit().putString("user_token", ann.token).commit();
        create.findViewById(R.id.btnCreateIntroze).performClick();
        method = open(create, NotificationMethodActivity.class);
        phones = method.findViewById(R.id.llUser2Container).findViewById(R.id.rgPhone);
        ((RadioButton) phones.getChildAt(0)).performClick();
        method.findViewById(R.id.btnDone).performClick();
        waitFor(() -> dialogText() != null);
        tapDialog();
        JSONObject made = new JSONObject(backend.call(ann.id, "GET", "by_you", "")).getJSONArray("invitations").getJSONObject(0);
        assertEquals(1, made.getInt("relation_type"));
        assertEquals(1, new JSONObject(backend.call(ann.id, "GET", "by_you", "")).getJSONArray("invitations").length());
    }

    @Test
    public void qrCodeCardIsShownScannedAndSaved() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        HomeActivity home = home(ann);
        // Generate opens QRCodeActivity on Ann's own card, with her full name as the label.
        home.findViewById(R.id.btnQRCodeGenerate).performClick();
        QRCodeActivity mine = open(home, QRCodeActivity.class);
        assertEquals("Ann Tester", text(mine, R.id.tvName));
        // The bitmap in ivQRCode is read as ARGB pixels, decoded with ZXing and parsed by Gson
        // into QRCodeModel. The check therefore covers the encoded content and not only the
        // visible text.
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.ivQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        QRCodeModel card = new Gson().fromJson(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText(), QRCodeModel.class);
        assertEquals(ann.id + " ann@x.example 5550000001", card.userId + " " + card.email + " " + card.mobile);

        // Bob's card is encoded as a 400x400 QR matrix and drawn pixel by pixel: black where a
        // module is set, white elsewhere. Index i maps to x = i % 400 and y = i / 400, so i = 401
        // is pixel (1, 1).
        File photo = new File(context().getCacheDir(), "bob.png");
        String bob = new Gson().toJson(new QRCodeModel(7, "Bob", "Stone", "bob@x.example", "", "5550000002"));
        BitMatrix matrix = new QRCodeWriter().encode(bob, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage picture = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 400 * 400; i++) {
            picture.setRGB(i % 400, i / 400, matrix.get(i % 400, i / 400) ? 0 : 0xFFFFFF);
        }
        ImageIO.write(picture, "png", photo);
        home.findViewById(R.id.btnQRCodeScan).performClick();
        // The intent is peeked, not taken, so it stays queued for open. Its selected_tab extra
        // must be 1.
        Intent started = shadowOf(home).peekNextStartedActivity();
        QRCodeActivity scan = open(home, QRCodeActivity.class);
        assertEquals(1, started.getIntExtra("selected_tab", 0));
        scan.findViewById(R.id.btnChooseImage).performClick();
        // Choose image starts another activity. It is answered with RESULT_OK and the PNG's file
        // Uri, as a chooser would return it, which leads to ScannerInfoActivity.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ScannerInfoActivity scanned = open(scan, ScannerInfoActivity.class);
        assertEquals("Bob Stone 5550000002 bob@x.example", text(scanned, R.id.tvName) + " "
                + text(scanned, R.id.tvMobile) + " " + text(scanned, R.id.tvEmail));
        // Saving must add a phone-book entry found by Bob's mobile, with exactly one email, and
        // then finish the screen.
        scanned.findViewById(R.id.btnSaveContact).performClick();
        long saved = phoneBook.find("5550000002");
        assertEquals(1, phoneBook.emails(saved));
        assertTrue(scanned.isFinishing());
    }

    @Test
    public void secondPersonGoesToTheSecondSlot() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        contact(ann, 11, "Bob", "Stone", "5550000002", null, bob);
        contact(ann, 12, "Carol", "Reed", "5550000003", "carol@x.example", null);
        HomeActivity home = home(ann);
        // The Create tab hosts CreateIntrozeFragment in llContainer. Its init methods take picker
        // intents directly, without going through the picker screen.
        CreateIntrozeFragment form = (CreateIntrozeFragment) home.getSupportFragmentManager().findFragmentById(R.id.llContainer);
        // Bob goes in as an app user (userId set) and Carol as a plain contact (userId 0). Each
        // must land in its own slot, first in the fragment and then in the activity.
        form.initFirstPerson(person(11, "Bob Stone", 1, bob.id));
        form.initSecondPerson(person(12, "Carol Reed", 2, 0));
        assertEquals("Bob Stone Carol Reed", text(home, R.id.tvIntrozeFirst) + " " + text(home, R.id.tvIntrozeSecond));

        home.onClickLlCreateIntrozeActivity();
        CreateIntrozeActivity create = open(home, CreateIntrozeActivity.class);
        create.initFirstPerson(person(11, "Bob Stone", 1, bob.id));
        create.initSecondPerson(person(12, "Carol Reed", 2, 0));
        assertEquals("Bob Stone Carol Reed", text(create, R.id.tvIntrozeFirst) + " " + text(create, R.id.tvIntrozeSecond));
    }

    /** A picked contact as the picker hands it over, with a bare contact id. */
    private static Intent person(long id, String name, long row, int userId) {
        // iu is derived from userId, so 0 means "not an app user". The contact id travels as a
        // string, while _id stays a long.
        return new Intent().putExtra("id", "" + id).putExtra("fn", name).putExtra("_id", row)
                .putExtra("iu", userId != 0).putExtra("ui", userId);
    }

    /**
     * Taps a slot, chooses the given picker row and returns the result to create. In these tests
     * row 0 is Bob and row 1 is Carol.
     */
    private static void pick(CreateIntrozeActivity create, int slot, int row) {
        create.findViewById(slot).performClick();
        SelectContactNewActivity picker = open(create, SelectContactNewActivity.class);
        row(picker.findViewById(R.id.rv), row).performClick();
        result(create, picker);
    }
}
