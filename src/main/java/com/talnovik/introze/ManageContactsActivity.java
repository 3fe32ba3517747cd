/*
 * Contact count screen. showCount queries the local TableContacts table twice, once for all rows
 * and once for rows flagged IsIntroze, and puts both numbers into one formatted string. The sync
 * button starts CallManualSyncActivity for a result, and onActivityResult reloads the counts only
 * when that activity returns RESULT_OK under request code 1.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.talnovik.introze.tables.TableContacts;

/**
 * Shows how many phone-book contacts are synced (and how many of them use the app) and starts a
 * new contact sync.
 */
public class ManageContactsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the first showCount call, which writes into it.
     */
    private TextView tvContactsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_contacts);
        initHeader();
        tvContactsCount = findViewById(R.id.tvContactsCount);
        findViewById(R.id.btnSyncContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1: the count is read again when the sync reports RESULT_OK.
                startActivityForResult(new Intent(ManageContactsActivity.this, CallManualSyncActivity.class), 1);
            }
        });
        showCount();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_manage_contacts));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showCount() {
        // Each count loads every matching row and takes the list size; with 120 rows of which 15
        // are flagged, the text gets 120 and 15.
        int all = new Select().from(TableContacts.class).execute().size();
        int onApp = new Select().from(TableContacts.class).where("IsIntroze =?", true).execute().size();
        tvContactsCount.setText(getString(R.string.e_contacts_synced, all, onApp));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A cancelled or failed sync leaves the old numbers on screen.
            showCount();
        }
    }
}
