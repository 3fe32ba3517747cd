/*
 * Shows the terms of use page in a WebView, under a header whose back button closes the screen.
 */
package com.talnovik.introze;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TermsOfServicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_services);
        initHeader();
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("http://dev.appservice.example/termsofuse");
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // toUpperCase uses the default locale, so the title's casing follows the device language
        // rules.
        txtHeader.setText(getResources().getString(R.string.tv_terms_of_use).toUpperCase());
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
