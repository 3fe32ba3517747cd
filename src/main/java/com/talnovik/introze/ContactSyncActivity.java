/*
 * Displays the activity_contact_sync layout and provides a public click handler,
 * onClickBtnSyncContact, that takes the clicked View.
 */
package com.talnovik.introze;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ContactSyncActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_sync);
    }

    public void onClickBtnSyncContact(View view) {
    }
}
