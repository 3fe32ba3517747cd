/*
 * Shows a screen for claiming a referral code; beyond inflating its layout, it only sets an
 * upper-cased header title and shows a back button that closes the screen.
 */
package com.talnovik.introze.accounttab.claimreferralcode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.R;

public class ClaimReferralCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_referral_code);
        initHeader();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // toUpperCase() with no argument uses the device's default locale, so that locale's casing
        // rules shape the title.
        txtHeader.setText(getResources().getString(R.string.tv_claim_referral_code).toUpperCase());
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
