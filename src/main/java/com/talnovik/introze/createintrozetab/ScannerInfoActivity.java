/*
 * Displays a contact card and saves it to the phone. onCreate parses the JSON into card; when it
 * is absent or parses to null, the card layout is hidden and the scanning instructions shown.
 * Saving first checks WRITE_CONTACTS, requesting it and retrying from onRequestPermissionsResult
 * once granted, then inserts a raw contact and attaches name, mobile and email rows to it. The
 * scan button reopens QRCodeActivity and closes this screen.
 */
package com.talnovik.introze.createintrozetab;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.talnovik.introze.R;
import com.talnovik.introze.qrcode.QRCodeActivity;
import com.talnovik.introze.qrcode.QRCodeModel;

import java.util.ArrayList;

/**
 * Shows a contact card passed as QRCodeModel JSON in "data" (from an accepted invitation when
 * "isFromInvitation" is set, otherwise from a scanned code) and saves it to the phone's contacts.
 * Without a card it explains how to scan one.
 */
public class ScannerInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Matched in onRequestPermissionsResult to pick out this permission's answer.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_CONTACTS = 1;

    /**
     * Null when there is no usable data; the card views are filled only when it is set.
     */
    private QRCodeModel card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_info);

        boolean isFromInvitation = getIntent().getBooleanExtra("isFromInvitation", false);
        ((TextView) findViewById(R.id.txtHeader)).setText(getString(isFromInvitation
                ? R.string.scanner_header_add : R.string.scanner_header_scanned));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(this);
        findViewById(R.id.btnSaveContact).setOnClickListener(this);
        findViewById(R.id.btnScan).setOnClickListener(this);

        String data = getIntent().getStringExtra("data");
        if (data != null) {
            // Gson returns null for an empty string, which falls into the no-card branch below.
            card = new Gson().fromJson(data, QRCodeModel.class);
        }
        if (card == null) {
            findViewById(R.id.llCard).setVisibility(View.GONE);
            findViewById(R.id.llInfo).setVisibility(View.VISIBLE);
            return;
        }
        ((TextView) findViewById(R.id.tvName)).setText(getName());
        ((TextView) findViewById(R.id.tvMobile)).setText(card.mobile);
        ((TextView) findViewById(R.id.tvEmail)).setText(TextUtils.join("\n", getEmails()));
        if (!TextUtils.isEmpty(card.profileImage)) {
            ((SimpleDraweeView) findViewById(R.id.ivProfile)).setImageURI(card.profileImage);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibBack) {
            finish();
        } else if (v.getId() == R.id.btnSaveContact) {
            saveContact();
        } else if (v.getId() == R.id.btnScan) {
            // selected_tab 1 is passed to QRCodeActivity, and this screen finishes so Back from
            // there skips it.
            startActivity(new Intent(this, QRCodeActivity.class).putExtra("selected_tab", 1));
            finish();
        }
    }

    private String getName() {
        // Missing names become empty strings before joining and trimming, so a card with only a
        // last name shows "Smith", not "null Smith" or a leading space.
        String first = card.firstName == null ? "" : card.firstName;
        String last = card.lastName == null ? "" : card.lastName;
        return (first + " " + last).trim();
    }

    private ArrayList<String> getEmails() {
        // The single email goes first, then each non-empty multipleEmails entry not already
        // listed; email "A" with the list ["A", "", "B"] gives ["A", "B"].
        ArrayList<String> emails = new ArrayList<>();
        if (!TextUtils.isEmpty(card.email)) {
            emails.add(card.email);
        }
        if (card.multipleEmails != null) {
            for (String email : card.multipleEmails) {
                // contains is an exact, case-sensitive match, so one address in two letter cases
                // is kept twice.
                if (!TextUtils.isEmpty(email) && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        }
        return emails;
    }

    private void saveContact() {
        // Without the permission the save stops here; onRequestPermissionsResult calls saveContact
        // again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS},
                    PERMISSION_REQUEST_CODE_WRITE_CONTACTS);
            return;
        }
        // The raw contact comes first; the name, phone and email rows are attached to its id.
        Uri rawContactUri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        // The id is the last path segment of the Uri the insert returns; ".../raw_contacts/42"
        // gives 42.
        long rawContactId = ContentUris.parseId(rawContactUri);

        ContentValues name = new ContentValues();
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, card.firstName);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, card.lastName);
        insertData(rawContactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);

        // A mobile row, typed TYPE_MOBILE, is added only when the card has a number; each email
        // from the same de-duplicated list the screen shows becomes its own TYPE_OTHER row.
        if (!TextUtils.isEmpty(card.mobile)) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, card.mobile);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            insertData(rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
        }
        for (String address : getEmails()) {
            ContentValues email = new ContentValues();
            email.put(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
            email.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
            insertData(rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
        }
        Toast.makeText(this, getString(R.string.scanner_saved), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void insertData(long rawContactId, String mimeType, ContentValues values) {
        // Each data row needs its owning raw contact id and a MIME type naming its kind; both are
        // added to the caller's ContentValues.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, is ignored, so the user can
        // tap save again.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_CONTACTS && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveContact();
            } else {
                Toast.makeText(this, getString(R.string.scanner_denied), Toast.LENGTH_LONG).show();
            }
        }
    }
}
