/*
 * Shows the match details layout under a header whose title is the upper-cased my-matches string,
 * with a back button that is made visible and closes the screen.
 */
package com.talnovik.introze.match.matchdetails;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.R;

public class MatchDetailsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_match_details);

        initHeader();
    }

    private void initHeader()
    {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // toUpperCase() with no argument follows the device's default locale, so the title's
        // casing can differ between languages.
        txtHeader.setText(getResources().getString(R.string.tv_my_matches).toUpperCase());

        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this activity and returns to the screen beneath it on the back stack.
                finish();
            }
        });
    }
}
