/*
 * Titles the header with the first and last name from the intent and builds a `FeedModel` from the
 * user id, the names and the picture URL extras. Missing name extras appear as "null" in the
 * title, because string concatenation turns null into that text.
 */
package com.talnovik.introze.payment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.R;
import com.talnovik.introze.feed.FeedModel;

public class MoneyProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_profile);
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setTextSize(12);

        Intent intent=getIntent();
        // `user_id` defaults to 0 when the extra is absent.
        int user_id=intent.getIntExtra("user_id",0);
        String first_name=intent.getStringExtra("first_name");
        String last_name=intent.getStringExtra("last_name");
        String url_pic=intent.getStringExtra("url_pic");
        tvHeader.setText(first_name + " " + last_name);
        FeedModel model=new FeedModel(user_id,first_name,last_name,url_pic);
    }
}
