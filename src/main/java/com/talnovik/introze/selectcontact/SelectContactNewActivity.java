/*
 * Shows the contacts stored in the local database as a searchable list and turns a tap into a pick
 * for an Introze. onCreate reads the saved user from the "user" SharedPreferences, builds the
 * dialogs and the list, then calls loadContactsFromDB. That method fills the shared data list from
 * the TableContacts table, keeping only Introze users when HomeActivity.isFromSearch is set, and
 * setEmptyView then chooses which panel to show. A tapped contact is packed into an Intent and
 * stored in HomeActivity.intent1 or intent2, after which the activity either returns RESULT_OK or
 * opens CreateIntrozeActivity. A broadcast, the manual sync screen's result, and the resync button
 * with its permission flow all lead back to reloading from the database.
 */
package com.talnovik.introze.selectcontact;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.CallManualSyncActivity;
import com.talnovik.introze.CreateIntrozeActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JSimpleBuilderVertical;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.mysyncadapter.SyncUtils;
import com.talnovik.introze.payment.SendThankUActivity;
import com.talnovik.introze.repository.server.rf.model.user.Email;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own text watcher, row listener and click handler, so the search box, the adapter
 * rows and the resync button all call back into this one instance.
 */
public class SelectContactNewActivity extends AppCompatActivity implements TextWatcher, SelectAdapter.ContactClickListener, View.OnClickListener {

    private String TAG = "dSelectContactActivity";

    private RecyclerView rv;
    private SelectAdapter adapter;
    /**
     * Given to SelectAdapter in onCreate and also searched by filter; loads clear and refill it in
     * place instead of replacing it.
     */
    private List<TableContacts> data = new ArrayList<>();
    /**
     * Raw query result, copied row by row into data with the first-of-user flag set.
     */
    private List<TableContacts> dataTemp = new ArrayList<>();
    private SharedPreferences spUser;
    private boolean isFromActivity = false;
    private UserDetails userDetails;
    static boolean isFromCreateAccount;
    /**
     * Set true only when the whole contact table is empty outside search mode; setEmptyView then
     * shows the manual-sync message.
     */
    boolean isDataAvailable;

    private LinearLayout llEmptyView;
    private TextView tvError,tvErrorNew;
    private Button btnReSync;
    private LinearLayout llContacts;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_contact);
        spUser = getSharedPreferences("user", MODE_PRIVATE);

        initGetIntent();
        initHeader();
        // The dialogs must exist before loadContactsFromDB runs at the end of onCreate, because an
        // empty search result shows adErrorOk at once.
        initDialog();
        initDialogVertical();
        isFromCreateAccount = getIntent().getBooleanExtra("is_from_create_account", false);
        btnReSync = findViewById(R.id.btnReSync);
        btnReSync.setOnClickListener(this);
        llEmptyView = findViewById(R.id.llEmptyView);
        tvError = findViewById(R.id.tvError);
        tvErrorNew = findViewById(R.id.tvErrorNew);
        llContacts = findViewById(R.id.llContacts);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);
        adapter = new SelectAdapter(this, data);
        rv.setAdapter(adapter);

        EditText et = findViewById(R.id.et);
        et.addTextChangedListener(this);
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The stored User JSON supplies userDetails, which isUser compares against a contact's
        // phones and emails; if nothing is stored, userDetails stays null.
        String user = spUser.getString(User.class.getName(), null);
        if (user != null) {
            User u = (new Gson()).fromJson(user, User.class);
            userDetails = u.userDetails;
        }
        // Touching the list hides the keyboard; returning false leaves the event unconsumed, so
        // scrolling and row taps still reach the RecyclerView.
        rv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    JUtils.hideSoftKeyboard(SelectContactNewActivity.this);
                }catch (Exception ignored){}
                return false;
            }
        });

        loadContactsFromDB();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_contacts));

        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initGetIntent() {
        isFromActivity = getIntent().getBooleanExtra("is_from_activity", false);
    }

    /**
     * Rebuilds data from TableContacts sorted by first name, ignoring case, then refreshes the
     * adapter and the empty view. In search mode only rows with IsIntroze true are read, and every
     * row is kept; the flag passed just before the id is true only for the first row of each
     * introzeUserId. For example, ids 5, 5, 7 give three rows flagged true, false, true. Outside
     * search mode, a repeated introzeUserId is dropped unless that row is not an Introze user.
     */
    private void loadContactsFromDB() {

        boolean isContactSyncedToLocalDB = spUser.getBoolean("is_contact_sync_db", false);

        // Reset on every load so that an earlier empty result does not keep showing the
        // manual-sync message.
        isDataAvailable = false;
        if (HomeActivity.isFromSearch) {

            List<TableContacts> contactList = new Select().from(TableContacts.class).where("IsIntroze =?", true).orderBy("FirstName COLLATE NOCASE ASC").execute();

            if (contactList.size() > 0) {
                dataTemp.clear();
                data.clear();
                dataTemp.addAll(contactList);
                // space-separated ids of users already listed, with a leading space so that
                // " 2 " is not found in " 12 ", to mark duplicates
                String temp = " ";
                for (int i = 0; i < dataTemp.size(); i++) {
                    if (!temp.contains(" " + dataTemp.get(i).introzeUserId + " ")) {
                        temp += dataTemp.get(i).introzeUserId + " ";
                        // First row seen for this introzeUserId, so the flag before the id is
                        // true.
                        data.add(new TableContacts(dataTemp.get(i).identifier, dataTemp.get(i).firstName, dataTemp.get(i).lastName, dataTemp.get(i).isIntroze, dataTemp.get(i).chatId, dataTemp.get(i).contactId, dataTemp.get(i).introzeUserId, dataTemp.get(i).isMatched, dataTemp.get(i).urlPic, dataTemp.get(i).isBlock, dataTemp.get(i).isMute, true, dataTemp.get(i).getId()));
                    }else{
                        // A later row for the same user is still listed in search mode, but with
                        // the flag false.
                        data.add(new TableContacts(dataTemp.get(i).identifier, dataTemp.get(i).firstName, dataTemp.get(i).lastName, dataTemp.get(i).isIntroze, dataTemp.get(i).chatId, dataTemp.get(i).contactId, dataTemp.get(i).introzeUserId, dataTemp.get(i).isMatched, dataTemp.get(i).urlPic, dataTemp.get(i).isBlock, dataTemp.get(i).isMute, false, dataTemp.get(i).getId()));
                    }
                }
            } else {
                if (HomeActivity.isFromSearch) {
                    builderErrorOk.setErrorMessage("Message", "No introze user found.");
                    adErrorOk.show();
                }
                else{
                    builderErrorOk.setErrorMessage("Message", "We are loading your contacts.\nPlease hold on.");
                    adErrorOk.show();
                }
            }
        } else {

                // Outside search mode, every contact row is read, whether or not it is an Introze
                // user.
                List<TableContacts> contactList = new Select().from(TableContacts.class).orderBy("FirstName COLLATE NOCASE ASC").execute();

                if (contactList.size() > 0) {
                    dataTemp.clear();
                    data.clear();
                    dataTemp.addAll(contactList);
                    String temp = " ";
                    for (int i = 0; i < dataTemp.size(); i++) {
                        if (!temp.contains(" " + dataTemp.get(i).introzeUserId + " ")) {
                            temp += dataTemp.get(i).introzeUserId + " ";
                            data.add(new TableContacts(dataTemp.get(i).identifier, dataTemp.get(i).firstName, dataTemp.get(i).lastName, dataTemp.get(i).isIntroze, dataTemp.get(i).chatId, dataTemp.get(i).contactId, dataTemp.get(i).introzeUserId, dataTemp.get(i).isMatched, dataTemp.get(i).urlPic, dataTemp.get(i).isBlock, dataTemp.get(i).isMute, true, dataTemp.get(i).getId()));
                        } else {
                            // A repeated introzeUserId is kept only when the row is not an Introze
                            // user, and it is then flagged true like a first row; two non-Introze
                            // rows that share an introzeUserId value both appear.
                            if (!dataTemp.get(i).isIntroze) {
                                data.add(new TableContacts(dataTemp.get(i).identifier, dataTemp.get(i).firstName, dataTemp.get(i).lastName, dataTemp.get(i).isIntroze, dataTemp.get(i).chatId, dataTemp.get(i).contactId, dataTemp.get(i).introzeUserId, dataTemp.get(i).isMatched, dataTemp.get(i).urlPic, dataTemp.get(i).isBlock, dataTemp.get(i).isMute, true, dataTemp.get(i).getId()));
                            }
                        }
                    }
                } else {
                    if (HomeActivity.isFromSearch) {
                        builderErrorOk.setErrorMessage("Message", "No introze user found.");
                        adErrorOk.show();
                    }
                    else {
                        // Empty table outside search: this marks the manual-sync state and reveals
                        // the resync button.
                        isDataAvailable = true;
                        btnReSync.setVisibility(View.VISIBLE);
                    }
                }
        }

        // Runs after every branch; in the empty branches data is not cleared, so rows from an
        // earlier load stay listed.
        adapter.notifyDataSetChanged();
        setEmptyView();
    }

    /**
     * Picks one of three states from data alone. With rows, the list is shown. With no rows and
     * isDataAvailable set, the empty panel shows the manual-sync text. Otherwise the list is
     * hidden and the "no introze users" text is shown. Because filter leaves data unchanged, a
     * search with no match does not switch to either empty state.
     */
    private void setEmptyView() {
        if(data!=null && data.size()>0){
            llContacts.setVisibility(View.VISIBLE);
            llEmptyView.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
            tvErrorNew.setVisibility(View.GONE);

        }else if(isDataAvailable) {
            llEmptyView.setVisibility(View.VISIBLE);
            tvError.setText("Your auto sync didn\u2019t work right away. But don\u2019t worry we have an easy fix. Please click on the manual sync button below. We promise this will work instantly. Thank you!");
        }else{
            tvErrorNew.setText("We haven't found any introze users in your contacts.");
            rv.setVisibility(View.GONE);
            llEmptyView.setVisibility(View.GONE);
            llContacts.setVisibility(View.VISIBLE);
            tvErrorNew.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Handles a tap on a row or its avatar. Blocked contacts are ignored, and picking a contact
     * whose phone or email is the user's own shows an alert. Taps other than the avatar of an
     * Introze user pack the contact into an Intent with the keys url_profile, _id, id, fn, iu and
     * ui, plus ci for non-Introze contacts. The Intent goes to HomeActivity.intent1 when
     * isFromFirst is set, and to intent2 otherwise. Both isFromSearch branches run the same steps.
     */
    @Override
    public void onContactClicked(TableContacts contacts, boolean isImageClicked) {
        Log.d(TAG, " onContactClicked.....");
        if (HomeActivity.isFromSearch) {
            if (contacts.isBlock) {
                return;
            }
            if (!contacts.isBlock) {

                JUtils.hideSoftKeyboard(this);

                if (isUser(contacts.getUniqueId())) {
                    builderError.setErrorMessage("Alert", "Sorry you cannot create an Introze for yourself.");
                    adError.show();
                    return;
                }

                if(isImageClicked && contacts.isIntroze){
                    FeedModel feedModel = new FeedModel(contacts.introzeUserId, contacts.firstName, contacts.lastName, contacts.urlPic, contacts.identifier + "");
                    feedModel.isMatched = contacts.isMatched;
                    feedModel.chatId = contacts.chatId;
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra("url_profile", contacts.urlPic);
                    intent.putExtra("_id", contacts.getUniqueId());
                    // The id combines the saved user_id and the device contact identifier with an
                    // underscore; user_id "u1" and identifier 42 give "u1_42", or "_42" when no
                    // user_id is saved.
                    intent.putExtra("id", spUser.getString("user_id", "") + "_" + contacts.identifier);
                    intent.putExtra("fn", contacts.firstName + " " + contacts.lastName);
                    intent.putExtra("iu", contacts.isIntroze);
                    intent.putExtra("ui", contacts.introzeUserId);
                    if (!contacts.isIntroze) {
                        intent.putExtra("ci", spUser.getString("user_id", "") + "_" + contacts.identifier);
                    }

                    // HomeActivity keeps two pick slots, and isFromFirst decides which one this
                    // selection fills.
                    if (HomeActivity.isFromFirst) {

                        HomeActivity.intent1 = intent;
                    } else {
                        HomeActivity.intent2 = intent;
                    }

                    // The pick travels through HomeActivity's static field, not through the
                    // result, so RESULT_OK is set with no data Intent.
                    if (isFromActivity) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                    onClickLlCreateIntroze();

                }
            }

            }
        } else {
            if (contacts.isBlock) {
                return;
            }
            if (!contacts.isBlock) {
                JUtils.hideSoftKeyboard(this);

                if (isUser(contacts.getUniqueId())) {
                    builderError.setErrorMessage("Alert", "Sorry you cannot create an Introze for yourself.");
                    adError.show();
                    return;
                }

                if(isImageClicked && contacts.isIntroze){
                    FeedModel feedModel = new FeedModel(contacts.introzeUserId, contacts.firstName, contacts.lastName, contacts.urlPic, contacts.identifier + "");
                    feedModel.isMatched = contacts.isMatched;
                    feedModel.chatId = contacts.chatId;
                }
                else{
                    Intent intent = new Intent();
                    intent.putExtra("url_profile", contacts.urlPic);
                    intent.putExtra("_id", contacts.getUniqueId());
                    intent.putExtra("id", spUser.getString("user_id", "") + "_" + contacts.identifier);
                    intent.putExtra("fn", contacts.firstName + " " + contacts.lastName);
                    intent.putExtra("iu", contacts.isIntroze);
                    intent.putExtra("ui", contacts.introzeUserId);
                    if (!contacts.isIntroze) {
                        intent.putExtra("ci", spUser.getString("user_id", "") + "_" + contacts.identifier);
                    }

                    if (HomeActivity.isFromFirst) {
                        HomeActivity.intent1 = intent;
                    } else {
                        HomeActivity.intent2 = intent;
                    }
                    if (isFromActivity) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                    onClickLlCreateIntroze();

                }
            }

        }
    }
}

    /**
     * Finishing right after the start keeps back navigation from returning to this list.
     */
    private void onClickLlCreateIntroze() {
        startActivity(new Intent(this, CreateIntrozeActivity.class));
        finish();
    }

    /**
     * Returns true when the contact with this unique id has a phone equal to the user's phone, or
     * an email equal to the user's main email or to any entry in userDetails.emails. It stops at
     * the first match. Each query matches the Contacts column of TablePhone or TableEmail against
     * contactId.
     */
    private boolean isUser(long contactId) {
        // search for self number
        List<TablePhone> phoneNos = new Select().from(TablePhone.class).where("Contacts =? AND Phone =?", contactId, userDetails.phone).execute();
        if (phoneNos.size() > 0) {
            return true;
        }

        // search for self email
        List<TableEmail> emails = new Select().from(TableEmail.class).where("Contacts =? AND Email =?", contactId, userDetails.email).execute();
        if (emails.size() > 0) {
            return true;
        }

        // search for all other emails
        for (Email email : userDetails.emails) {
            emails = new Select().from(TableEmail.class).where("Contacts =? AND Email =?", contactId, email.email).execute();
            if (emails.size() > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onChatClicked(TableContacts contacts) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Each edit filters again from the full data list, so deleting characters widens the result;
     * an empty box matches every row.
     */
    @Override
    public void afterTextChanged(Editable s) {
        filter(s.toString());
        setEmptyView();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPaymentClickListener(TableContacts contacts) {
        Log.d(TAG, " onPaymentClickListener ");
        if(!contacts.isBlock) {
            Intent intent = new Intent(this, SendThankUActivity.class);
            intent.putExtra("user_id", contacts.introzeUserId);
            intent.putExtra("user_name", contacts.firstName + " " + contacts.lastName);
            String urlUserPic = "";
            if (contacts.urlPic == null) {
                urlUserPic = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.identifier).toString();
            } else {
                urlUserPic = contacts.urlPic;
            }
            intent.putExtra("url_user_pic", urlUserPic);
            startActivity(intent);
        }
    }

    /**
     * These are created during onCreate, adError inline and the other two in initDialog and
     * initDialogVertical; each click handler dismisses its own dialog.
     */
    private AlertDialog adError,adErrorOk,adErrorOkVertical;
    private JSimpleBuilder builderError;
    private JSimpleBuilderNew builderErrorOk;
    private JSimpleBuilderVertical builderErrorVertical;

    private void initDialog() {
        builderErrorOk = new JSimpleBuilderNew(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adErrorOk.dismiss();
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The receiver is live only while the activity is resumed, so a "load_contacts_from_db"
     * broadcast sent while paused triggers no reload, and onResume does not reload by itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mBroadcastReceiver, new IntentFilter("load_contacts_from_db"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContactsFromDB();
        }
    };

    /**
     * The public method with a single View parameter is the form Android requires for an
     * android:onClick handler. It hides the empty panel and asks SyncUtils for a refresh.
     */
    public void onClickBtnSyncContact(View v) {
        llEmptyView.setVisibility(View.GONE);
        SyncUtils.TriggerRefresh();
    }

    /**
     * Case-insensitive substring match on first name only: "ann" matches "Joanna", but not a
     * contact whose last name alone is "Ann". The matches go to adapter.filterList, and data is
     * left unchanged.
     */
    private void filter(String text) {
        ArrayList<TableContacts> filteredList = new ArrayList<>();

        for (TableContacts item : data) {

            if (item.firstName.toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item);
            }
        }

        adapter.filterList(filteredList);
    }

    /**
     * The resync button opens the manual sync screen only when all four contact and storage
     * permissions are held; otherwise it requests them.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnReSync){

            if (checkPermission()) {
                checkRedirection();
            } else {
                requestPermission();
            }
        }
    }

    private void checkRedirection() {
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(new Intent(this, CallManualSyncActivity.class),1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful manual sync reloads; a cancelled one leaves the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            loadContactsFromDB();
        }
    }

    final int PERMISSION_REQUEST_CODE = 12345;

    /**
     * True only when every one of the four permissions is granted; one missing permission sends
     * the user through the request flow again.
     */
    private boolean checkPermission() {

        int readContact = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int writeContact = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        return readContact == PackageManager.PERMISSION_GRANTED
                && writeContact == PackageManager.PERMISSION_GRANTED
                && writeStorage == PackageManager.PERMISSION_GRANTED
                && readStorage == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * The outcome is checked again through checkPermission rather than from grantResults, so the
     * request code is never examined.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (checkPermission()) {
            checkRedirection();
        } else {
            requestPermissionDeny();
        }
    }

    /**
     * shouldShowRequestPermissionRationale returns false after a denial with "don't ask again", so
     * the dialog pointing to app settings appears only when none of the four permissions would get
     * a rationale.
     */
    private void requestPermissionDeny() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            builderErrorVertical.setErrorMessage("", getResources().getString(R.string.str_read_contact_permission_text));
            adErrorOkVertical.show();
        }
    }

    /**
     * btnSettings opens this app's details page in system settings, and finishAffinity closes this
     * task's activities; btnCancel only dismisses. setCancelable(false) means back or an outside
     * tap cannot close the dialog, so one of the two buttons must be used.
     */
    private void initDialogVertical() {
        builderErrorVertical = new JSimpleBuilderVertical(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnSettings:
                        adErrorOkVertical.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finishAffinity();
                        break;
                    case R.id.btnCancel:
                        adErrorOkVertical.dismiss();
                        break;
                }
            }
        });
        adErrorOkVertical = builderErrorVertical.create();
        adErrorOkVertical.setCancelable(false);
        adErrorOkVertical.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
