/*
 * Shows the Introze levels screen. It inflates the levels layout and styles its header with a bold
 * font loaded from the app assets.
 */
package com.talnovik.introze;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class IntrozeLevelActivity extends AppCompatActivity {

    private TextView txtHeader;

    private Typeface tfHeader;

    String fontPathHeader = "itcavantgardestd-bold.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introze_level1);

        // The font is loaded before initHeader runs, because initHeader applies tfHeader to the
        // header.
        tfHeader=Typeface.createFromAsset(getAssets(),fontPathHeader);

        initHeader("INTROZE LEVELS");
    }

    private void initHeader(String title){
        txtHeader=findViewById(R.id.txtHeader);
        txtHeader.setText(title);
        // setTextSize with a plain float is measured in scaled pixels, so the header follows the
        // user's font-size setting.
        txtHeader.setTextSize(12.0f);
        txtHeader.setTypeface(tfHeader);
    }
}
