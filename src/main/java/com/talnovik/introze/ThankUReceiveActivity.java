/*
 * Hosts ThankUReceiveFragment under a titled header and passes on the intent's data string; the
 * back button finishes the activity.
 */
package com.talnovik.introze;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ThankUReceiveActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thank_u_receive);
        initHeader();
        // The data extra is forwarded untouched; if it is missing, the fragment receives null.
        // Only the fragment parses it.
        String data = getIntent().getStringExtra("data");
        getSupportFragmentManager().beginTransaction().add(R.id.container, ThankUReceiveFragment
                .getInstance(data)).commit();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_thank_you_received).toUpperCase());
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
