/*
 * Two panels share the screen. One shows a QR image built from the signed-in user's profile, read
 * as Gson JSON from the "user" preferences. The other lets the user pick a picture, whose code is
 * read with ZXing. showMyCode runs once in onCreate whatever the starting tab is, so the own code
 * is ready when the user switches. A picked picture returns through onActivityResult, is decoded
 * by decode, and is parsed into QRCodeModel only as a check before the raw text goes to
 * ScannerInfoActivity.
 */
package com.talnovik.introze.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnovik.introze.R;
import com.talnovik.introze.createintrozetab.ScannerInfoActivity;
import com.talnovik.introze.repository.server.rf.model.user.Email;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Exchanges contact cards as QR codes. Tab 0 ("selected_tab") shows the signed-in user's card as a
 * QR image; tab 1 reads a card from a picture of a code and opens it in ScannerInfoActivity.
 */
public class QRCodeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to tell the picker's result apart.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Side in pixels requested from the QR writer; the bitmap takes its real size from the
     * returned matrix.
     */
    private static final int QR_SIZE = 512;
    /**
     * Longest side allowed when decoding a picked picture; larger pictures are subsampled by
     * powers of two until they fit.
     */
    private static final int MAX_PICTURE_SIDE = 1600;

    private Button btnMyCode, btnScan;
    private LinearLayout llMyCode, llScan;
    private ImageView ivQRCode;
    private TextView tvName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.qr_header));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(this);

        btnMyCode = findViewById(R.id.btnMyCode);
        btnScan = findViewById(R.id.btnScan);
        llMyCode = findViewById(R.id.llMyCode);
        llScan = findViewById(R.id.llScan);
        ivQRCode = findViewById(R.id.ivQRCode);
        tvName = findViewById(R.id.tvName);
        btnMyCode.setOnClickListener(this);
        btnScan.setOnClickListener(this);
        findViewById(R.id.btnChooseImage).setOnClickListener(this);

        // Drawn before the tab is chosen, so both panels are filled whatever "selected_tab" holds.
        showMyCode();
        // The extra defaults to 0, the own-code tab.
        selectTab(getIntent().getIntExtra("selected_tab", 0));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibBack) {
            finish();
        } else if (v.getId() == R.id.btnMyCode) {
            selectTab(0);
        } else if (v.getId() == R.id.btnScan) {
            selectTab(1);
        } else if (v.getId() == R.id.btnChooseImage) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(Intent.createChooser(pick, getString(R.string.qr_choose_picture)), PICK_IMAGE);
        }
    }

    private void selectTab(int tab) {
        // The button of the shown tab is disabled, which also marks it as the current one.
        btnMyCode.setEnabled(tab != 0);
        btnScan.setEnabled(tab == 0);
        // Only 0 shows the own code; any other value, such as 1, shows the scan panel.
        llMyCode.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        llScan.setVisibility(tab == 0 ? View.GONE : View.VISIBLE);
    }

    private void showMyCode() {
        // The profile is stored as JSON under the User class name; an absent key gives null and
        // the no-profile text.
        String json = getSharedPreferences("user", MODE_PRIVATE).getString(User.class.getName(), null);
        User user = json == null ? null : new Gson().fromJson(json, User.class);
        if (user == null || user.userDetails == null) {
            tvName.setText(getString(R.string.qr_no_profile));
            return;
        }
        UserDetails details = user.userDetails;
        QRCodeModel card = new QRCodeModel(details.id, details.firstName, details.lastName, details.email,
                details.userImage, details.phone);
        ArrayList<String> emails = new ArrayList<>();
        // Only verified addresses are collected; with none, multipleEmails stays null and Gson
        // leaves it out of the JSON.
        for (Email email : details.emails) {
            if (email.isVerified) {
                emails.add(email.email);
            }
        }
        if (emails.size() > 0) {
            card.setMultipleEmails(emails);
        }
        tvName.setText(details.firstName + " " + details.lastName);
        try {
            // The card is encoded as Gson JSON text, the same form onActivityResult parses back
            // after a scan.
            ivQRCode.setImageBitmap(encode(new Gson().toJson(card)));
        } catch (WriterException e) {
            // If encoding fails, the image stays empty and the no-profile text replaces the name.
            tvName.setText(getString(R.string.qr_no_profile));
        }
    }

    private Bitmap encode(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 is requested so non-ASCII names survive, matching the charset hint used in decode.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: module (x, y) goes to index y * width + x, with set modules
                // black and clear ones white.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a content Uri does nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String text = decode(data.getData());
            QRCodeModel card = null;
            try {
                // Text that is not JSON throws and is ignored, leaving card null; empty text also
                // gives null.
                card = text == null ? null : new Gson().fromJson(text, QRCodeModel.class);
            } catch (JsonSyntaxException e) {
            }
            // userId 0 means the text parsed but had no user_id, so a code holding something like
            // {"url":"x"} gets the toast.
            if (card == null || card.userId == 0) {
                Toast.makeText(this, getString(R.string.qr_not_found), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, ScannerInfoActivity.class);
            intent.putExtra("isFromInvitation", false);
            // The decoded text is passed as read, not re-serialized, so keys that QRCodeModel does
            // not know still reach the next screen.
            intent.putExtra("data", text);
            startActivity(intent);
        }
    }

    /**
     * Returns the text of the QR code in the picture, or null when the picture cannot be read or
     * holds no code. Large pictures are scaled down first.
     */
    private String decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions into outWidth and outHeight; no pixels are
            // loaded.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Example: a 4000×3000 picture gives 4000 > 1600, then 2000 > 1600, then 1000 ≤ 1600,
            // so inSampleSize 4 decodes about 1000×750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PICTURE_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            // The stream is opened again because the first pass consumed it.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // BitmapFactory returns null when the content is not a decodable image.
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER trades speed for better detection in photos.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            // When the picture holds no code, the reader throws a ReaderException, which the catch
            // below turns into null.
            return result.getText();
        } catch (IOException | ReaderException | SecurityException e) {
            return null;
        }
    }
}
