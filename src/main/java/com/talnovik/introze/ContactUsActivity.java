/*
 * Contact screen with a back arrow that finishes the activity and a button that opens an email to
 * the support address from string resources, with the contact-us title as subject. If no installed
 * app handles the email, a short toast appears instead of a crash.
 */
package com.talnovik.introze;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows how to reach support and opens an email to it.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initHeader();
        findViewById(R.id.btnEmailUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // The title is upper-cased in the default locale at run time, so the resource string
        // itself stays in normal case.
        txtHeader.setText(getResources().getString(R.string.e_contact_us).toUpperCase());
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto Uri offers only apps that handle mailto links, not every app
        // that can share text.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.e_support_email)));
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.e_contact_us));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.e_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }
}
