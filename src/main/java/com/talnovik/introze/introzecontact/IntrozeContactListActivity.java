/*
 * Lists the locally stored contacts flagged as app users and opens FeedProfileActivity for a
 * tapped contact. onCreate builds the header, then initView attaches the RecyclerView to an
 * adapter that holds the same list object as this activity. loadContactsFromDB then fills that
 * list from the ActiveAndroid contacts table. If the profile screen returns RESULT_OK, the
 * contact's identifier is passed back to whoever started this activity, and this activity closes.
 */
package com.talnovik.introze.introzecontact;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.FeedProfileActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.tables.TableContacts;

import java.util.ArrayList;
import java.util.List;

public class IntrozeContactListActivity extends AppCompatActivity implements IntrozeContactListAdapter.ContactClickListener {

    private SharedPreferences spUser;
    private LinearLayout llEmptyView, llContacts;
    /**
     * The adapter holds this same list instance, so the list is changed in place and followed by
     * notifyDataSetChanged rather than being reassigned.
     */
    private List<TableContacts> data = new ArrayList<>();
    private IntrozeContactListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introze_contact_list);
        initHeader();
        initView();
    }

    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText("Contact List");
        ImageButton imgBack = findViewById(R.id.ibBack);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        llEmptyView = findViewById(R.id.llEmptyView);
        llContacts = findViewById(R.id.llContacts);


        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);
        adapter = new IntrozeContactListAdapter(this, data, this);
        rv.setAdapter(adapter);
        loadContactsFromDB();
    }

    private void loadContactsFromDB() {
        boolean isSyncDB = spUser.getBoolean("is_contact_sync_db", false);
        // Selects rows whose IsIntroze is true, ordered by first name without regard to case. When
        // no rows match, the list is left unchanged, which is empty on first load, so the empty
        // view shows.
        List<TableContacts> mDataFromDb = new Select().from(TableContacts.class).where("IsIntroze =?", true).orderBy("FirstName COLLATE NOCASE ASC").execute();
        if (mDataFromDb.size() > 0) {
            data.clear();
            data.addAll(mDataFromDb);
        }
        adapter.notifyDataSetChanged();
        setEmptyView();
    }

    /**
     * Switches between the list and the empty placeholder based on how many contacts are loaded.
     */
    private void setEmptyView() {
        if (data.size() > 0) {
            llContacts.setVisibility(View.VISIBLE);
            llEmptyView.setVisibility(View.GONE);
        } else {

            llContacts.setVisibility(View.GONE);
            llEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContactClicked(int pos) {
        TableContacts contacts = data.get(pos);
        // user_id is stored as a string and parseInt throws on non-numeric text. A missing id
        // defaults to 0, which marks the contact as self only when its introzeUserId is also 0.
        boolean isSelf = Integer.parseInt(spUser.getString("user_id", "0")) == contacts.introzeUserId;
        // Fields the contact table does not supply are filled with empty strings and 0. The model
        // travels to the profile screen as JSON under momentDetailsView.
        FeedModel feedModel = new FeedModel(contacts.introzeUserId, contacts.firstName, contacts.lastName, "", "", 0, contacts.urlPic, isSelf, "", String.valueOf(contacts.identifier));
        Intent intent = new Intent(this, FeedProfileActivity.class);
        intent.putExtra("momentDetailsView", new Gson().toJson(feedModel));
        // Request code 1 is the one matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Inside this method, data is the result intent and shadows the contact list field.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // If the identifier extra is missing, null is forwarded to the caller.
            String contactId = data.getStringExtra("identifier");
            Intent intent = new Intent();
            intent.putExtra("identifier", contactId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
