/*
 * Fragment that lists contacts stored through ActiveAndroid, filters them by first name as the
 * user types, and reacts to contact callbacks. onCreateView builds the dialogs, copies the
 * create-account argument into a static flag read by SelectAdapter, restores the signed-in user
 * from JSON in the "user" preferences, and then loads contacts. The same load runs again when a
 * "load_contacts_from_db" broadcast arrives while the fragment is resumed, or when the manual sync
 * screen returns RESULT_OK. The resync button checks four permissions, requests them if needed,
 * and offers the app settings screen when all are refused without a rationale. The host must be a
 * HomeActivity that implements OnAfterClickPopup and, through the adapter's cast,
 * SelectAdapter.ContactClickListener.
 */
package com.talnovik.introze.selectcontact;

import android.Manifest;
import android.app.Activity;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.talnovik.introze.CallManualSyncActivity;
import com.talnovik.introze.R;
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

public class SelectContactActivity extends Fragment implements TextWatcher, SelectAdapter.ContactClickListener, View.OnClickListener {

    private String TAG = "dSelectContactActivity";
    private LinearLayout llContacts, llEmptyView;
    private SharedPreferences spUser;
    private Button btnReSync;
    private TextView tvError, tvErrorNew;
    private RecyclerView rv;
    /**
     * The list the adapter was built with. loadContactsFromDB refills it in place, so the adapter
     * sees the new rows through the same reference. filter always searches this full list.
     */
    private List<TableContacts> data = new ArrayList<>();
    /**
     * Raw query results, copied here before they are rebuilt into data with duplicate flags.
     */
    private List<TableContacts> dataTemp = new ArrayList<>();
    private SelectAdapter adapter;
    private AlertDialog adError, adErrorOk;
    private AlertDialog adErrorOkVertical;
    private JSimpleBuilder builderError;
    private JSimpleBuilderNew builderErrorOk;
    private JSimpleBuilderVertical builderErrorVertical;
    private UserDetails userDetails;
    private OnAfterClickPopup listenerGoToCreateIntroze;
    /**
     * Implemented by the host activity and called after the user taps OK on the adErrorOk dialog.
     */
    public interface OnAfterClickPopup {
        void onGoToCreateIntroze();
    }

    /**
     * Static so SelectAdapter can read it while binding rows. Each onCreateView overwrites it, so
     * the most recently created view decides its value.
     */
    static boolean isFromCreateAccount = false;

    public SelectContactActivity() {

    }

    /**
     * Stores the flag under "is_from_create_account". onCreateView reads getArguments() directly,
     * so instances need arguments set this way.
     */
    public static SelectContactActivity getInstance(boolean isForCreate){
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_from_create_account", isForCreate);
        SelectContactActivity selectContactActivity = new SelectContactActivity();
        selectContactActivity.setArguments(bundle);
        return selectContactActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.activity_select_contact,null);

        // Holds the user JSON, keyed by the User class name, and the "user_id" string used in
        // intent extras.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        // The dialogs are built before loadContactsFromDB runs at the end of this method, because
        // the load may show adErrorOk.
        initDialog();
        initDialogVertical();

        isFromCreateAccount = getArguments().getBoolean("is_from_create_account", false);

        btnReSync = v.findViewById(R.id.btnReSync);
        btnReSync.setOnClickListener(this);
        llEmptyView = v.findViewById(R.id.llEmptyView);
        tvError = v.findViewById(R.id.tvError);
        tvErrorNew = v.findViewById(R.id.tvErrorNew);
        llContacts = v.findViewById(R.id.llContacts);
        rv = v.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setHasFixedSize(true);
        adapter = new SelectAdapter(getActivity(), data);
        rv.setAdapter(adapter);

        EditText et = v.findViewById(R.id.et);
        et.addTextChangedListener(this);

        // General alert dialog, used for the self-introduction warning; its button only dismisses
        // it.
        builderError = new JSimpleBuilder(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // If no user JSON is stored, userDetails stays null, and isUser reads it.
        String json = spUser.getString(User.class.getName(), null);
        if (json != null) {
            User user = new Gson().fromJson(json, User.class);
            userDetails = user.userDetails;
        }

        Log.d(TAG, " search " + ((HomeActivity) getActivity()).isFromSearch);

        // Touching the list hides the keyboard. Returning false lets the RecyclerView still handle
        // the touch for scrolling. Any exception from hiding is ignored.
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    JUtils.hideSoftKeyboard(getActivity());
                } catch (Exception ignore) {}
                return false;
            }
        });

        loadContactsFromDB();

        return v;
    }

    /**
     * Rebuilds data from the database and refreshes the list and empty view. Search mode lists
     * only Introze members; otherwise all contacts are listed. Both orders are case-insensitive by
     * first name, and each row is copied with a duplicate flag that the adapter uses to show or
     * hide it.
     */
    private void loadContactsFromDB() {

        spUser.getBoolean("is_contact_sync_db", false);
        // Reset on every load. Only an empty table in normal mode sets it true, which makes
        // setEmptyView show the manual sync message instead of the no-users text.
        isDataAvailable = false;

            if (((HomeActivity) getActivity()).isFromSearch) {
                List<TableContacts> dataTemp = new Select().from(TableContacts.class).where("IsIntroze =?", true).orderBy("FirstName COLLATE NOCASE ASC").execute();
                // Both lists are cleared only when the query found rows, so an empty result leaves
                // the previous rows in place.
                if (dataTemp.size() > 0) {
                    this.dataTemp.clear();
                    data.clear();
                    this.dataTemp.addAll(dataTemp);

                    StringBuilder sbIu = new StringBuilder(" ");
                    for (int i = 0; i < this.dataTemp.size(); i++) {
                        // Deduplicates by introzeUserId through a space-separated string that
                        // starts with a space. Example: after "12 " is appended, a later id 12 is
                        // found as " 12 ", while id 2 is not, because " 2 " is not in " 12 ".
                        if (!(sbIu.toString().contains(" " + this.dataTemp.get(i).introzeUserId + " "))) {
                            sbIu.append(this.dataTemp.get(i).introzeUserId + " ");
                            // The first row for an introzeUserId is copied with the flag true, and
                            // later rows with false, which the adapter hides. For example, ids 5,
                            // 7, 5 give flags true, true, false.
                            data.add(new TableContacts(this.dataTemp.get(i).identifier, this.dataTemp.get(i).firstName,
                                    this.dataTemp.get(i).lastName, this.dataTemp.get(i).isIntroze, this.dataTemp.get(i).chatId, this.dataTemp.get(i).contactId,
                                    this.dataTemp.get(i).introzeUserId, this.dataTemp.get(i).isMatched, this.dataTemp.get(i).urlPic, this.dataTemp.get(i).isBlock, this.dataTemp.get(i).isMute, true, this.dataTemp.get(i).getId()));
                        } else {
                            data.add(new TableContacts(this.dataTemp.get(i).identifier, this.dataTemp.get(i).firstName,
                                    this.dataTemp.get(i).lastName, this.dataTemp.get(i).isIntroze, this.dataTemp.get(i).chatId, this.dataTemp.get(i).contactId,
                                    this.dataTemp.get(i).introzeUserId, this.dataTemp.get(i).isMatched, this.dataTemp.get(i).urlPic, this.dataTemp.get(i).isBlock, this.dataTemp.get(i).isMute, false, this.dataTemp.get(i).getId()));
                        }
                    }

                } else {
                    if (((HomeActivity) getActivity()).isFromSearch) {
                        // The OK button of this dialog also calls the host's onGoToCreateIntroze.
                        builderErrorOk.setErrorMessage("Message", "No introze user found.");
                        adErrorOk.show();
                    } else {
                        builderErrorOk.setErrorMessage("Message", "We are loading your contacts.\nPlease hold on.");
                        adErrorOk.show();
                    }
                }
            } else {
                // Normal mode queries every contact, members and non-members alike.
                List<TableContacts> dataTemp = new Select().from(TableContacts.class).orderBy("FirstName COLLATE NOCASE ASC").execute();
                if (dataTemp.size() > 0) {
                    this.dataTemp.clear();
                    data.clear();
                    this.dataTemp.addAll(dataTemp);

                    StringBuilder sbIu = new StringBuilder(" ");
                    for (int i = 0; i < this.dataTemp.size(); i++) {
                        if (!(sbIu.toString().contains(" " + this.dataTemp.get(i).introzeUserId + " "))) {
                            sbIu.append(this.dataTemp.get(i).introzeUserId + " ");
                            data.add(new TableContacts(this.dataTemp.get(i).identifier, this.dataTemp.get(i).firstName,
                                    this.dataTemp.get(i).lastName, this.dataTemp.get(i).isIntroze, this.dataTemp.get(i).chatId, this.dataTemp.get(i).contactId,
                                    this.dataTemp.get(i).introzeUserId, this.dataTemp.get(i).isMatched, this.dataTemp.get(i).urlPic, this.dataTemp.get(i).isBlock, this.dataTemp.get(i).isMute, true, this.dataTemp.get(i).getId()));
                        } else {
                            // A repeated introzeUserId is still added, with the flag true, when
                            // the row is not an Introze member. For example, rows A (member, id
                            // 9), B (member, id 9), C (non-member, id 0) and D (non-member, id 0)
                            // give A, C and D; only B is dropped.
                            if (!this.dataTemp.get(i).isIntroze)
                                data.add(new TableContacts(this.dataTemp.get(i).identifier, this.dataTemp.get(i).firstName,
                                        this.dataTemp.get(i).lastName, this.dataTemp.get(i).isIntroze, this.dataTemp.get(i).chatId, this.dataTemp.get(i).contactId,
                                        this.dataTemp.get(i).introzeUserId, this.dataTemp.get(i).isMatched, this.dataTemp.get(i).urlPic, this.dataTemp.get(i).isBlock, this.dataTemp.get(i).isMute, true, this.dataTemp.get(i).getId()));
                        }
                    }

                } else {
                    if (((HomeActivity) getActivity()).isFromSearch) {
                        builderErrorOk.setErrorMessage("Message", "No introze user found.");
                        adErrorOk.show();
                    } else {
                        // The contacts table is empty, so the resync button is offered.
                        isDataAvailable = true;
                        btnReSync.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The adapter is notified first, then setEmptyView decides which panel is visible from
            // the size of data.
            adapter.notifyDataSetChanged();
            setEmptyView();
    }

    /**
     * True only when the last full-list load found no contacts outside search mode.
     */
    boolean isDataAvailable;

    /**
     * Chooses among three states: a non-empty list shows the rows; an empty list after an empty
     * table load shows the manual sync message; any other empty list shows the no-Introze-users
     * text in place of the rows.
     */
    private void setEmptyView() {
        if (data.size() > 0) {
            llContacts.setVisibility(View.VISIBLE);
            llEmptyView.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
            tvErrorNew.setVisibility(View.GONE);
        } else {
            if (isDataAvailable) {
                llEmptyView.setVisibility(View.VISIBLE);
                tvError.setText("Your auto sync didn’t work right away. But don’t worry we have an easy fix. Please click on the manual sync button below. We promise this will work instantly. Thank you!");
            } else {
                tvErrorNew.setText("We haven't found any introze users in your contacts.");
                rv.setVisibility(View.GONE);
                llEmptyView.setVisibility(View.GONE);
                llContacts.setVisibility(View.VISIBLE);
                tvErrorNew.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // setEmptyView checks the full data list, not the filtered one. A search with no matches
        // therefore shows an empty list rather than the empty-state message.
        filter(s.toString());
        setEmptyView();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so the broadcast reloads contacts
        // only while this fragment is in the foreground.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("load_contacts_from_db"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the database reads and the view updates in
            // loadContactsFromDB happen there.
            loadContactsFromDB();
        }
    };

    public void onClickBtnSyncContact(View view) {
        // The empty view is hidden before SyncUtils is asked to start a sync.
        llEmptyView.setVisibility(View.GONE);
        SyncUtils.TriggerRefresh();
    }

    @Override
    public void onContactClicked(final TableContacts contacts, boolean isImageClicked) {
        Log.d(TAG, " onContactClicked ");
        if (!contacts.isBlock) {
            if (isUser(contacts.getId())) {
                builderError.setErrorMessage("Alert", "Sorry you cannot create an Introze for yourself.");
                adError.show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("url_profile", contacts.urlPic);
            intent.putExtra("_id", contacts.getId());
            // Joins the stored user_id and the device contact identifier with a dash. For example,
            // user "77" and identifier 42 give "77-42".
            intent.putExtra("id", spUser.getString("user_id", "") + "-" + contacts.identifier);
            intent.putExtra("fn", contacts.firstName + " " + contacts.lastName);
            intent.putExtra("iu", contacts.isIntroze);
            intent.putExtra("ui", contacts.introzeUserId);
            if (!contacts.isIntroze)
                intent.putExtra("ci", spUser.getString("user_id", "") + "-" + contacts.identifier);
        }
    }

    /**
     * Checks in order: the user's phone, the primary email, then each address in the emails list.
     * Each one is matched against rows linked to contact row cid, and the first match returns
     * true. Requires userDetails to have been restored in onCreateView.
     */
    private boolean isUser(long cid) {
        List<TablePhone> listPhone = new Select().from(TablePhone.class).where("Contacts =? AND Phone =?", cid, userDetails.phone).execute();
        if (listPhone.size() > 0) {
            return true;
        } else {
            List<TableEmail> list = new Select().from(TableEmail.class).where("Contacts =? AND Email =?", cid, userDetails.email).execute();
            if (list.size() > 0) {
                return true;
            } else {
                for (Email email : userDetails.emails) {
                    List<TableEmail> listEmail = new Select().from(TableEmail.class).where("Contacts =? AND Email =?", cid, email).execute();
                    if (listEmail.size() > 0) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public void onChatClicked(TableContacts contacts) {
    }

    @Override
    public void onPaymentClickListener(TableContacts contacts) {
        Log.d(TAG, " onPaymentClickListener ");
        // Blocked contacts get no payment screen. Others open SendThankUActivity with their
        // Introze id, full name and a picture source.
        if (!contacts.isBlock) {
            Intent intent = new Intent(getActivity(), SendThankUActivity.class);
            intent.putExtra("user_id", contacts.introzeUserId);
            intent.putExtra("user_name", contacts.firstName + " " + contacts.lastName);
            String strPic = null;
            // Picks the picture the same way the adapter does: the stored URL when present,
            // otherwise the device contact URI as a string.
            if (contacts.urlPic == null) {
                long idContact = contacts.identifier;
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idContact);
                strPic = uri.toString();
            } else {
                strPic = contacts.urlPic;
            }
            intent.putExtra("url_user_pic", strPic);
            startActivity(intent);
        }
    }

    private void initDialog() {

        builderErrorOk = new JSimpleBuilderNew(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog before handing control to the host. The host listener was
                // set in onAttach, which runs before onCreateView builds this dialog.
                adErrorOk.dismiss();
                listenerGoToCreateIntroze.onGoToCreateIntroze();
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnAfterClickPopup; otherwise attaching fails with a
        // ClassCastException.
        listenerGoToCreateIntroze = (OnAfterClickPopup) context;
    }

    private void filter(String text) {
        //new array list that will hold the filtered data
        ArrayList<TableContacts> filterdNames = new ArrayList<>();
        //looping through existing elements
        for (TableContacts s : data) {
            //if the existing elements contains the search input
            if (s.firstName.toLowerCase().contains(text.toLowerCase())) {
                //adding the element to filtered list
                filterdNames.add(s);
            }
        }

        //calling a method of the adapter class and passing the filtered list
        adapter.filterList(filterdNames);
    }

    @Override
    public void onClick(View view) {
        // Only the resync button is handled; the manual sync screen opens only when all four
        // permissions are already granted.
        switch (view.getId()) {
            case R.id.btnReSync:
                if (checkPermission()) {
                    checkRedirection();
                } else {
                    requestPermission();
                }
                break;
        }
    }

    private void checkRedirection() {
        Intent intent = new Intent(getActivity(), CallManualSyncActivity.class);
        // Request code 1 is what onActivityResult looks for before reloading.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Contacts reload only when the manual sync screen finishes with RESULT_OK for request 1.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadContactsFromDB();
        }
    }

    /**
     * Passed with the permission request; onRequestPermissionsResult does not check it.
     */
    final int PERMISSION_REQUEST_CODE = 12345;

    private boolean checkPermission() {

        int result_read_contact = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        int result_write_contact = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS);
        int result_write_external_storage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result_read_external_storage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        // True only when all four contact and storage permissions are granted.
        return result_read_contact == PackageManager.PERMISSION_GRANTED && result_write_contact == PackageManager.PERMISSION_GRANTED && result_write_external_storage == PackageManager.PERMISSION_GRANTED && result_read_external_storage == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks the live permission state instead of reading grantResults, so all four must be
        // granted before the sync screen opens.
        if (checkPermission()) {
            checkRedirection();
        } else {
            requestPermissionDeny();
        }
    }

    private void requestPermissionDeny() {

        // The settings dialog appears only when shouldShowRequestPermissionRationale is false for
        // all four permissions. If any one would still show a rationale, nothing is shown.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_CONTACTS)
                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS)
                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

            builderErrorVertical.setErrorMessage("", getResources().getString(R.string.str_read_contact_permission_text));
            adErrorOkVertical.show();
        }
    }

    private void initDialogVertical() {

        builderErrorVertical = new JSimpleBuilderVertical(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.btnCancel:
                        adErrorOkVertical.dismiss();
                        break;

                    case R.id.btnSettings:
                        adErrorOkVertical.dismiss();
                        // Opens this app's system details screen, built from the package name, so
                        // the user can grant permissions there.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        // After starting settings, finishAffinity closes this task's activities in
                        // the same affinity.
                        getActivity().finishAffinity();
                        break;

                    default:
                        break;
                }
            }
        });
        adErrorOkVertical = builderErrorVertical.create();
        // Not cancelable, so the dialog closes only through Cancel or Settings.
        adErrorOkVertical.setCancelable(false);
        adErrorOkVertical.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
