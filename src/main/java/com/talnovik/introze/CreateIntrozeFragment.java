/*
 * Lets the user pick two phone contacts, a category and a reason, then launches
 * NotificationMethodActivity with them. Contact picks arrive as Intents, either through
 * onMyActivityResult with codes 1000 and 1001 or through initFirstPerson and initSecondPerson.
 * Each path looks up the contact's phone and email in the Contacts provider, stores them in the
 * per-person fields and loads the avatar with Fresco. Category taps set selectIndex and reveal the
 * reason box, and the create button checks both picks and the reason before starting the next step
 * with code 1003. A RESULT_OK for that code calls clearScreen, which restores the placeholders.
 */
package com.talnovik.introze;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.createintroze.NotificationMethodActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JFile;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.qrcode.QRCodeActivity;
import com.talnovik.introze.selectcontact.SelectContactActivity;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;
import com.talnovik.introze.workmanager.WorkerCallManualSync;

import java.io.InputStream;

public class CreateIntrozeFragment extends Fragment implements OnClickListener {
    /**
     * Log tag made of the class's simple name prefixed with "d".
     */
    private String         TAG           = "d"+CreateIntrozeFragment.class.getSimpleName();
    private JSimpleBuilder builderError;
    private AlertDialog    adError;
    private RelativeLayout rlFirst, rlSecond;
    private SharedPreferences spUser;

    private TextView tvTopTitle, tvTopDescription, tvUser1, tvUser2, tvIntrozeFirst, tvIntrozeSecond;
    private LinearLayout llSelected, llScanner;
    /**
     * Panels in the order Business, Friendship, Dating, Mutual interest; index i matches
     * selectIndex i + 1 as set in onClick.
     */
    private LinearLayout[] llCategories = new LinearLayout[4];
    private SimpleDraweeView ivUser1, ivUser2;
    private EditText etReason;
    private LinearLayout llReason, formContainer;

    /**
     * Per-person selection data: fields ending in 1 belong to person 1 and fields ending in 2 to
     * person 2, and both sets are packed into the users array when create is pressed.
     */
    String contactId1, contactId2;
    String phone1, phone2;
    String email1, email2;
    String name1, name2;
    String userId1, userId2;
    String iid1, iid2;
    /**
     * Row ids from the "_id" extra: -1 when the extra is missing and 0 after clearScreen; equal
     * values block the create button.
     */
    long _id1, _id2;
    /**
     * Taken from the "iu" extra, false when absent, and forwarded as is_user1_introze and
     * is_user2_introze.
     */
    private boolean isIntroze1, isIntroze2;
    /**
     * Taken from the "url_profile" extra; only onMyActivityResult sets these, and initFirstPerson
     * and initSecondPerson leave them unchanged.
     */
    private String urlPic1, urlPic2;
    private JUser jUser;

    // whether the first person has been selected
    private boolean isFirstSelected;
    //create introze selection dialog
    private AlertDialog createIntrozeSelDialog;
    /**
     * Builder behind createIntrozeSelDialog, used to set the message before each show.
     */
    private JSimpleBuilder builderCreateIntrozeSelDialog;
    /**
     * Category chosen in onClick, 1 to 4. It is 1 (Business, the panel shown first) until a category
     * panel is tapped and is never reset by clearScreen.
     */
    private int selectIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against
        // container.
        View mainView = inflater.inflate(R.layout.fragment_create_introze, null);
        jUser = JUser.getInstance(getActivity());
        tvTopTitle = mainView.findViewById(R.id.tvTopTitle);
        tvTopDescription = mainView.findViewById(R.id.tvTopDescription);

        // The listener refers to createIntrozeSelDialog, which is assigned a few lines later; this
        // works because a click can only come after the dialog exists and is shown.
        builderCreateIntrozeSelDialog = new JSimpleBuilder(getActivity(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                createIntrozeSelDialog.dismiss();
            }
        });

        createIntrozeSelDialog = builderCreateIntrozeSelDialog.create();
        createIntrozeSelDialog.setCancelable(false);
        // A transparent window background leaves only the dialog layout's own drawing visible.
        createIntrozeSelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ivUser1 = mainView.findViewById(R.id.imgUser1);
        // Placeholder person icon stays as the background until Fresco delivers an image.
        ivUser1.setBackgroundResource(R.drawable.ic_person_int);

        ivUser2 = mainView.findViewById(R.id.imgUser2);
        ivUser2.setBackgroundResource(R.drawable.ic_person_int);

        tvUser1 = mainView.findViewById(R.id.tvUser1);
        tvUser2 = mainView.findViewById(R.id.tvUser2);

        llCategories[0] = mainView.findViewById(R.id.llBusiness);
        // Business starts as the remembered panel, matching selectIndex 1, so the first category
        // tap hides it before showing its own panel.
        llSelected = llCategories[0];
        // The tap targets llB, llF, llD and llM are separate views from the panels they reveal.
        mainView.findViewById(R.id.llB).setOnClickListener(this);
        llCategories[1] = mainView.findViewById(R.id.llFriendship);
        mainView.findViewById(R.id.llF).setOnClickListener(this);
        llCategories[2] = mainView.findViewById(R.id.llDating);
        mainView.findViewById(R.id.llD).setOnClickListener(this);
        llCategories[3] = mainView.findViewById(R.id.llMutualInterest);
        mainView.findViewById(R.id.llM).setOnClickListener(this);

        tvIntrozeFirst = mainView.findViewById(R.id.tvIntrozeFirst);
        tvIntrozeSecond = mainView.findViewById(R.id.tvIntrozeSecond);

        // These "user" preferences supply user_id, which onMyActivityResult strips from picked
        // ids.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        rlFirst = mainView.findViewById(R.id.rlFirst);
        rlSecond = mainView.findViewById(R.id.rlSecond);

        rlFirst.setOnClickListener(this);
        rlSecond.setOnClickListener(this);

        Button btnCreateIntroze = mainView.findViewById(R.id.btnCreateIntroze);
        btnCreateIntroze.setOnClickListener(this);

        etReason = mainView.findViewById(R.id.etMessage);
        llReason = mainView.findViewById(R.id.llReason);

        llScanner = mainView.findViewById(R.id.llScanner);
        formContainer = mainView.findViewById(R.id.formContainer);

        // Shared error dialog for the create button checks, with the same dismiss-on-click wiring
        // as the selection alert.
        builderError = new JSimpleBuilder(getActivity(), new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                adError.dismiss();
            }
        });

        adError = builderError.create();
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Replays picks kept in HomeActivity's static intents as if they had returned with codes
        // 1000 and 1001, so a recreated view shows them again; onMyActivityResult does not clear
        // these statics.
        if (HomeActivity.intent1 != null) {
            onMyActivityResult(1000, getActivity().RESULT_OK, HomeActivity.intent1);
        }

        if (HomeActivity.intent2 != null) {
            onMyActivityResult(1001, getActivity().RESULT_OK, HomeActivity.intent2);
        }

        mainView.findViewById(R.id.btnQRCodeGenerate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens tab 0 of QRCodeActivity; the scan button below opens tab 1.
                Intent intent = new Intent(getActivity(), QRCodeActivity.class);
                intent.putExtra("selected_tab", 0);
                startActivity(intent);
            }
        });

        mainView.findViewById(R.id.btnQRCodeScan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), QRCodeActivity.class);
                intent.putExtra("selected_tab", 1);
                startActivity(intent);
            }
        });

        return mainView;
    }

    /**
     * Entry point for results routed in from outside: 1000 fills person 1, 1001 fills person 2,
     * and 1003 with RESULT_OK resets the screen; any other code is ignored.
     */
    public void onMyActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
            case 1001:
                // A cancelled pick leaves the current selections unchanged.
                if (resultCode != getActivity().RESULT_OK) {
                    return;
                }
                String iid = data.getStringExtra("id");
                // Removes the "<user_id>_" prefix, so with user_id "42" and id "42_17" contactId
                // becomes "17". If what remains is not a number, Long.parseLong below throws
                // NumberFormatException.
                String contactId = iid.replace(spUser.getString("user_id", "") + "_", "");
                String uriString = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)) + "";
                String urlPic = data.getStringExtra("url_profile");
                // A profile URL in the result replaces the contact-photo URI as the avatar source.
                if (urlPic != null) {
                    uriString = urlPic;
                }

                String email = getEmailId(getActivity().getContentResolver(), contactId);

                ContentResolver cr = getActivity().getContentResolver();
                // The contact id is concatenated into the selection, so it must be numeric; only
                // the first phone row is used.
                Cursor          cursor       =
                        cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                        " = " + contactId, null, null);

                String phone = null;
                // phone stays null when the contact has no phone rows.
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    phone = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                cursor.close();
                String fn = data.getStringExtra("fn");
                if (requestCode == 1000) {
                    urlPic1 = urlPic;
                    _id1 = data.getLongExtra("_id", -1);
                    isIntroze1 = data.getBooleanExtra("iu", false);
                    int ui = data.getIntExtra("ui", 0);
                    // A "ui" of 0, or a missing one, means no user id; otherwise it becomes its
                    // decimal string, so 57 becomes "57".
                    userId1 = ui == 0 ? null : (ui + "");
                    name1 = fn;
                    // Besides the avatar, this switches the header to the person 2 prompt.
                    loadImageFirst(uriString);
                    // Setting this lets a tap on rlSecond open the picker.
                    isFirstSelected = true;
                    tvIntrozeFirst.setText(fn);
                    phone1 = phone;
                    email1 = email;
                    contactId1 = data.getStringExtra("ci");
                    iid1 = iid;
                } else if (requestCode == 1001) {
                    urlPic2 = urlPic;
                    _id2 = data.getLongExtra("_id", -1);
                    isIntroze2 = data.getBooleanExtra("iu", false);
                    int ui = data.getIntExtra("ui", 0);
                    userId2 = ui == 0 ? null : (ui + "");
                    contactId2 = data.getStringExtra("ci");
                    iid2 = iid;
                    email2 = email;
                    name2 = fn;
                    loadImageSecond(uriString);
                    tvIntrozeSecond.setText(fn);
                    phone2 = phone;
                    // The form container becomes visible only after a person 2 pick made through
                    // this path.
                    formContainer.setVisibility(View.VISIBLE);
                }

                break;
            case 1003:
                if (resultCode == getActivity().RESULT_OK) {
                    clearScreen();
                }
                break;
        }
    }

    /**
     * Loads person 1's avatar and moves the header to the person 2 prompt. If loading fails, the
     * avatar falls back to the placeholder icon plus the text that JUtils.firstLetterWord gives
     * for name1.
     */
    private void loadImageFirst(String uriString) {
        tvTopTitle.setText("Please select 2nd person");
        tvTopDescription.setText("Tap on Person 2 Circle below\nto search your contacts:");
        tvTopTitle.setVisibility(View.VISIBLE);
        tvTopDescription.setVisibility(View.VISIBLE);

        // Resets the person 2 label to its placeholder.
        tvIntrozeSecond.setText(getString(R.string.create_introze_dummy_user2));

        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(
                    String id,
                    Object imageInfo,
                    Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                // A loaded picture hides the fallback text over the avatar.
                tvUser1.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser1.setBackgroundResource(R.drawable.ic_person_int);
                // name1 is read when the failure callback runs, not when loading starts.
                tvUser1.setText(JUtils.firstLetterWord(name1));
                tvUser1.setVisibility(View.VISIBLE);
            }
        };

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(
                listener).setUri(uriString).build();

        ivUser1.setController(controller);
    }

    /**
     * Loads person 2's avatar, restores the main header and hides the scanner row; its failure
     * fallback works like loadImageFirst's but uses name2.
     */
    private void loadImageSecond(String uriString) {
        tvTopTitle.setText("MAKE AN INTRODUCTION");
        tvTopDescription.setText("Introduce two of your phone contacts\nto each other");
        llScanner.setVisibility(View.GONE);

        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(
                    String id,
                    Object imageInfo,
                    Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvUser2.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser2.setBackgroundResource(R.drawable.ic_person_int);
                tvUser2.setText(JUtils.firstLetterWord(name2));
                tvUser2.setVisibility(View.VISIBLE);
            }
        };

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(
                listener).setUri(uriString).build();

        ivUser2.setController(controller);
    }

    /**
     * Returns the screen to its starting look after NotificationMethodActivity reports RESULT_OK.
     */
    private void clearScreen() {
        isFirstSelected = false;

        // Zeroing both ids makes them equal, so pressing create before new picks shows the "2
        // different people" alert. Only these ids and isFirstSelected are reset; names, phones,
        // user ids and selectIndex keep their values until they are overwritten.
        _id1 = 0;
        _id2 = 0;

        llScanner.setVisibility(View.VISIBLE);
        // Both helpers change the header text, and loadImageSecond hides llScanner, so the text
        // and visibility set below must stay after these calls.
        loadImageFirst(JFile.getUriFromResource(getActivity(), R.drawable.user_dummy_img)
                .toString());
        loadImageSecond(JFile.getUriFromResource(getActivity(), R.drawable.user_dummy_img)
                .toString());
        ivUser1.setBackgroundResource(R.drawable.ic_person_int);
        ivUser2.setBackgroundResource(R.drawable.ic_person_int);

        tvUser1.setText("");
        tvUser2.setText("");

        tvIntrozeFirst.setText(getString(R.string.create_introze_dummy_user1));
        tvIntrozeSecond.setText(getString(R.string.create_introze_dummy_user2));

        etReason.setText("");

        llReason.setVisibility(View.GONE);
        llScanner.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.GONE);

        // Hides the last chosen category panel, though llSelected still refers to it.
        llSelected.setVisibility(View.GONE);
        tvTopDescription.setText("Tap on Person 1 Circle below\nto search your contacts:");
        tvTopTitle.setText("Make an introduction!");

        tvTopTitle.setVisibility(View.VISIBLE);
        tvTopDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the Intent's "id" directly as the contact id, without the prefix stripping done in
     * onMyActivityResult. Unlike loadImageFirst, it leaves the header texts and urlPic1 unchanged.
     */
    public void initFirstPerson(Intent intent) {
        String contactId = intent.getStringExtra("id");
        Uri uri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(contactId));

        String email = getEmailId(getActivity().getContentResolver(), contactId);

        ContentResolver cr     = getActivity().getContentResolver();
        // Same single-row phone lookup as onMyActivityResult; phone stays null when the contact
        // has none.
        Cursor          cursor = cr
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                " = " + contactId, null, null);

        String phone = null;
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            phone = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        cursor.close();

        String fn = intent.getStringExtra("fn");
        // Set to -1 when the "_id" extra is missing.
        _id1 = intent.getLongExtra("_id", -1);
        isIntroze1 = intent.getBooleanExtra("iu", false);
        int ui = intent.getIntExtra("ui", 0);
        userId1 = ui == 0 ? null : (ui + "");

        name1 = fn;

        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(
                    String id,
                    Object imageInfo,
                    Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvUser1.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser1.setBackgroundResource(R.drawable.ic_person_int);
                tvUser1.setText(JUtils.firstLetterWord(name1));
                tvUser1.setVisibility(View.VISIBLE);
            }
        };

        // The controller loads the contact's content Uri, never a profile URL.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(
                listener).setUri(uri).build();

        ivUser1.setController(controller);

        isFirstSelected = true;

        tvIntrozeFirst.setText(fn);

        phone1 = phone;
        email1 = email;
        contactId1 = intent.getStringExtra("ci");

        // iid1 holds the raw id here, not a prefixed one.
        iid1 = contactId;
        // Clearing the static stops onCreateView from replaying this pick.
        HomeActivity.intent1 = null;
    }

    /**
     * Same steps as initFirstPerson, for the person 2 fields and avatar.
     */
    public void initSecondPerson(Intent intent) {
        String contactId = intent.getStringExtra("id");
        Uri uri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(contactId));

        String email = getEmailId(getActivity().getContentResolver(), contactId);

        ContentResolver cr     = getActivity().getContentResolver();
        Cursor          cursor = cr
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                        null, null);

        String phone = null;
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            phone = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        cursor.close();

        String fn = intent.getStringExtra("fn");
        _id2 = intent.getLongExtra("_id", -1);
        isIntroze2 = intent.getBooleanExtra("iu", false);
        int ui = intent.getIntExtra("ui", 0);
        userId2 = ui == 0 ? null : (ui + "");

        name2 = fn;

        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(
                    String id,
                    Object imageInfo,
                    Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvUser2.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser2.setBackgroundResource(R.drawable.ic_person_int);
                tvUser2.setText(JUtils.firstLetterWord(name2));
                tvUser2.setVisibility(View.VISIBLE);
            }
        };

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(
                listener).setUri(uri).build();

        ivUser2.setController(controller);

        // This sets isFirstSelected too, so after this call rlSecond opens without the alert even
        // if person 1 was never set.
        isFirstSelected = true;

        tvIntrozeSecond.setText(fn);

        phone2 = phone;
        email2 = email;
        contactId2 = intent.getStringExtra("ci");

        // iid2 holds the raw id, as in initFirstPerson.
        iid2 = contactId;
        // Clearing the static stops onCreateView from replaying this pick.
        HomeActivity.intent2 = null;
    }

    //region get Email
    private String getEmailId(ContentResolver cr, final String id) {
        Cursor   emailCur;
        String   email;
        // The id is bound as a selection argument here, unlike the phone queries, which
        // concatenate it.
        emailCur = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{id}, null);

        // Returns an empty string, not null, when the contact has no email rows.
        email = "";
        // keeps the last address found for the contact
        while (emailCur.moveToNext()) {
            email = emailCur.getString(
                    emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
        emailCur.close();

        return email;
    }

    //endregion

    //region Contact Photo get
    public Bitmap loadContactPhoto(ContentResolver cr, long id) {
        // Builds the contact's URI from its row id and reads the photo through the Contacts
        // provider.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        // A contact with no stored photo yields null, and BitmapFactory.decodeStream also returns
        // null for data it cannot decode.
        if (input == null) {
            return null;
        }
        return BitmapFactory.decodeStream(input);
    }

    //endregion

    @Override
    public void onClick(View v) {
        Intent i = new Intent(getActivity(), SelectContactActivity.class);
        i.putExtra("is_from_create_account", true);
        // Routes taps by view id: the two person circles, the create button and the four category
        // targets.
        if (v.getId() == R.id.rlFirst) {
            ((HomeActivity) getActivity()).isFromSearch = false;
            ((HomeActivity) getActivity()).onCreateClicked(0, true);
            // The two HomeActivity calls above mark a person 1 pick that is not from search before
            // the picker opens.
            startActivity(new Intent(getActivity(), SelectContactNewActivity.class));
        } else if (v.getId() == R.id.rlSecond) {
            // Person 2 requires isFirstSelected; otherwise the alert is shown and nothing is
            // opened.
            if (!isFirstSelected) {
                builderCreateIntrozeSelDialog.setErrorMessage("Alert", "Please select person #1");
                createIntrozeSelDialog.show();
                return;
            }

            // For person 2 the scanner row is hidden and HomeActivity is called with false instead
            // of true; no activity is started here.
            llScanner.setVisibility(View.GONE);
            ((HomeActivity) getActivity()).isFromSearch = false;
            ((HomeActivity) getActivity()).onCreateClicked(0, false);
        } else if (v.getId() == R.id.btnCreateIntroze) {
            // Catches the same contact picked twice, and also two unset picks, which are both 0
            // after clearScreen or both -1 when "_id" was missing.
            if (_id1 == _id2) {
                builderError.setErrorMessage(
                        "Alert", "Please select 2 different people for your Introze.");
                adError.show();
                return;
            }

            String reason = etReason.getText().toString();
            // Text made only of spaces passes, because TextUtils.isEmpty checks only for null or
            // length 0.
            if (TextUtils.isEmpty(reason)) {
                builderError.setErrorMessage("Please enter a reason for your introze.");
                adError.show();
                return;
            }

            Intent intent = new Intent(getActivity(), NotificationMethodActivity.class);
            // Twelve strings, six per person in the order iid, name, userId, contactId, phone,
            // email. The array carries no keys, so this order is the contract with its reader.
            String[] users = {iid1, name1, userId1,
                    contactId1, phone1, email1, iid2, name2, userId2, contactId2, phone2, email2};
            intent.putExtra("is_user1_introze", isIntroze1);
            intent.putExtra("is_user2_introze", isIntroze2);
            intent.putExtra("users", users);
            intent.putExtra("selected_index", selectIndex);
            intent.putExtra("reason", reason);
            intent.putExtra("_id1", _id1);
            intent.putExtra("_id2", _id2);
            intent.putExtra("url_profile1", urlPic1);
            intent.putExtra("url_profile2", urlPic2);
            // Code 1003 comes back to onActivityResult, which clears the screen on RESULT_OK.
            startActivityForResult(intent, 1003);
        } else if (v.getId() == R.id.llB) {
            // Each category tap shows the reason box, hides the scanner, swaps the visible panel
            // and records the category number from 1 to 4; the other three branches differ only in
            // the index.
            llReason.setVisibility(View.VISIBLE);
            llScanner.setVisibility(View.GONE);
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[0];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 1;

            // Moves focus to the reason field so the user can type right away.
            etReason.requestFocus();
        } else if (v.getId() == R.id.llF) {
            llReason.setVisibility(View.VISIBLE);
            llScanner.setVisibility(View.GONE);
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[1];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 2;

            etReason.requestFocus();
        } else if (v.getId() == R.id.llD) {
            llReason.setVisibility(View.VISIBLE);
            llScanner.setVisibility(View.GONE);
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[2];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 3;

            etReason.requestFocus();
        } else if (v.getId() == R.id.llM) {
            llReason.setVisibility(View.VISIBLE);
            llScanner.setVisibility(View.GONE);
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[3];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 4;

            etReason.requestFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 1003 is handled here; codes 1000 and 1001 are handled only in
        // onMyActivityResult.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1003:
                if (resultCode == getActivity().RESULT_OK) {
                    clearScreen();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only logs the manual-sync and S3 upload state; nothing is started from here.
        if(jUser.isDoManualSync()){
            if (TextUtils.isEmpty(jUser.getS3Key())) {
                Log.d(TAG, " isEmpty ");

            } else {
                Log.d(TAG, " isNotEmpty ");
                if( jUser.isS3FileUploaded()){
                    Log.d(TAG, " s3FileUploaded ");
                }else{
                    Log.d(TAG, " s3FileNotUploaded ");
                }
            }
        }


    }


    /**
     * Alert builder that inflates its own layout with 50-pixel left and right spacing; its button
     * dismisses the fragment's createIntrozeSelDialog.
     */
    private class CreateIntrozeSelDialog extends AlertDialog.Builder implements OnClickListener {

        public CreateIntrozeSelDialog(Context context) {
            super(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View           v        = inflater.inflate(R.layout.dialog_introze_sel_vali, null);

            TextView tvEdValidation = v.findViewById(R.id.tvEdValidation);
            setView(v, 50, 0, 50, 0);

            v.findViewById(R.id.btnYay).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Dismisses the dialog held in the fragment field, not a dialog this builder created.
            createIntrozeSelDialog.dismiss();
        }
    }

    /**
     * Enqueues a one-time WorkerCallManualSync request with empty input data.
     */
    private void callGetIntrozeUser(){
        Data.Builder data = new Data.Builder();
        Data         toSentData   = data.build();

        OneTimeWorkRequest manualSyncRequest = new OneTimeWorkRequest.Builder(WorkerCallManualSync.class)
                .setInputData(toSentData)
                .build();
        if(WorkManager.getInstance()!=null){
            WorkManager.getInstance().enqueue(manualSyncRequest);
        }

    }
}
