/*
 * Runs the screen where the user picks two contacts, chooses one of four categories, types a
 * reason and passes it all on to NotificationMethodActivity. Tapping a person slot opens
 * SelectContactNewActivity. When it returns OK, onActivityResult ignores the returned Intent and
 * replays HomeActivity.intent1 or intent2 through onMyActivityResult, which looks up the contact's
 * e-mail and phone and loads the photo. The static HomeActivity.intent1 and intent2 are shared
 * state: they are read on creation to prefill the slots and set to null on back, on clearScreen
 * and after initFirstPerson or initSecondPerson. Slot 2 can be picked only after slot 1, and the
 * create button needs two different _id values and a non-empty reason.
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
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.createintroze.NotificationMethodActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JFile;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.selectcontact.SelectContactActivity;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;
import com.talnovik.introze.workmanager.WorkerCallManualSync;

import java.io.IOException;
import java.io.InputStream;

/**
 * Registers itself as the click listener for the slots, the category rows and the create button,
 * so one onClick dispatches on the view id.
 */
public class CreateIntrozeActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "dCreateIntrozeFragment";
    /**
     * Request codes for the two contact pickers; they must differ from each other and from 1003,
     * which onActivityResult reserves for NotificationMethodActivity.
     */
    private int CALLBACK_FIRST = 1;
    private int CALLBACK_SECOND = 2;
    private SimpleDraweeView ivUser1, ivUser2;
    private TextView tvIntrozeFirst, tvIntrozeSecond;
    private EditText etReason;
    private RelativeLayout rlFirst, rlSecond;
    private SharedPreferences spUser;
    /**
     * Suffix 1 fields describe person #1 and suffix 2 fields describe person #2; onClick copies
     * them into the users array in a fixed order.
     */
    String phone1, phone2, name1, name2, contactId1, contactId2, email1, email2, iid1, iid2;
    String userId1, userId2;
    private JSimpleBuilder builderError;
    private AlertDialog  adError;
    private LinearLayout formContainer;
    /**
     * Set once slot 1 is filled; onClick refuses to open the slot 2 picker while it is false.
     */
    private boolean isFirstSelected;
    /**
     * Tapping llB, llF, llD or llM sets this to 1, 2, 3 or 4 respectively.
     */
    private int selectIndex = 1;
    /**
     * Panels in order Business, Friendship, Dating, MutualInterest, so panel index i matches
     * selectIndex i + 1.
     */
    private LinearLayout[] llCategories = new LinearLayout[4];
    private LinearLayout llSelected, llReason;
    Typeface typefaceHeavy;
    Typeface typefaceRoman;
    private TextView tvBusiness;
    private TextView tvDating;
    private TextView tvFriendship;
    private TextView tvInterests;
    private TextView tvTopTitle;
    private boolean isIntroze1, isIntroze2;
    private JSimpleBuilder builderCreateIntrozeSelDialog;
    private AlertDialog createIntrozeSelDialog;
    private ScrollView scrollView;
    private TextView tvUser1, tvUser2;
    private String urlPic1, urlPic2;

    /**
     * Both start at 0, so tapping create before any pick finds _id1 == _id2 and shows the "2
     * different people" alert. Picks without an "_id" extra store -1, and two such picks are also
     * treated as the same person.
     */
    long _id1, _id2;
    private JUser jUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView may replay saved picks at once, so the layout and header must already be in
        // place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_introze);
        initHeader();
        initView();
    }

    private void initHeader() {
        final TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_create_introze));
        ImageButton btnback = findViewById(R.id.ibBack);
        btnback.setVisibility(View.VISIBLE);
        // Clears the static picks before finishing, so the next time the screen opens, initView
        // does not prefill them.
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity.intent1 = null;
                HomeActivity.intent2 = null;

                finish();
            }
        });
    }

    private void initView() {
        jUser = JUser.getInstance(this);
        typefaceHeavy = ResourcesCompat.getFont(this, R.font.avenir_heavy);
        typefaceRoman = ResourcesCompat.getFont(this, R.font.avenir_roman);

        scrollView = findViewById(R.id.scrollView);
        tvBusiness = findViewById(R.id.tvBusiness);
        tvDating = findViewById(R.id.tvDating);
        tvFriendship = findViewById(R.id.tvFriendship);
        tvInterests = findViewById(R.id.tvInterests);

        tvTopTitle = findViewById(R.id.tvTopTitle);

        // The listener reads the createIntrozeSelDialog field only when clicked, after create()
        // below has assigned it.
        builderCreateIntrozeSelDialog = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createIntrozeSelDialog.dismiss();

            }
        });
        createIntrozeSelDialog = builderCreateIntrozeSelDialog.create();
        createIntrozeSelDialog.setCancelable(false);
        // Makes the window background transparent so only the inflated dialog content shows.
        createIntrozeSelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        ivUser1 = findViewById(R.id.imgUser1);
        ivUser1.setBackgroundResource(R.drawable.ic_person_int);
        ivUser2 = findViewById(R.id.imgUser2);
        ivUser2.setBackgroundResource(R.drawable.ic_person_int);

        tvUser1 = findViewById(R.id.tvUser1);
        tvUser2 = findViewById(R.id.tvUser2);

        llCategories[0] = findViewById(R.id.llBusiness);
        // The Business panel is the starting selection; each category tap hides llSelected before
        // pointing it at the new panel.
        llSelected = llCategories[0];
        findViewById(R.id.llB).setOnClickListener(this);

        llCategories[1] = findViewById(R.id.llFriendship);
        findViewById(R.id.llF).setOnClickListener(this);

        llCategories[2] = findViewById(R.id.llDating);
        findViewById(R.id.llD).setOnClickListener(this);

        llCategories[3] = findViewById(R.id.llMutualInterest);
        findViewById(R.id.llM).setOnClickListener(this);
        tvIntrozeFirst = findViewById(R.id.tvIntrozeFirst);
        tvIntrozeSecond = findViewById(R.id.tvIntrozeSecond);
        // Read in onMyActivityResult for "user_id", whose value plus "_" is stripped from the
        // picked contact id.
        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        rlFirst = findViewById(R.id.rlFirst);
        rlSecond = findViewById(R.id.rlSecond);

        rlFirst.setOnClickListener(this);
        rlSecond.setOnClickListener(this);

        Button btnCreateIntroze = findViewById(R.id.btnCreateIntroze);
        btnCreateIntroze.setOnClickListener(this);
        etReason = findViewById(R.id.etMessage);
        llReason = findViewById(R.id.llReason);
        formContainer = findViewById(R.id.formContainer);

        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Prefills slots from picks held in HomeActivity, using the same request codes as a live
        // result.
        if (HomeActivity.intent1 != null) {
            onMyActivityResult(1000, RESULT_OK, HomeActivity.intent1);
        }
        if (HomeActivity.intent2 != null)
            onMyActivityResult(1001, RESULT_OK, HomeActivity.intent2);


        // Enables and restyles the create button only while the reason has text, and scrolls to
        // the bottom on each change.
        etReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence != null && !TextUtils.isEmpty(charSequence.toString())) {
                    if (charSequence.toString().length() >= 1) {
                        btnCreateIntroze.setBackgroundResource(R.drawable.bg_green_btn_new);
                        btnCreateIntroze.setEnabled(true);
                    } else {
                        btnCreateIntroze.setBackgroundResource(R.drawable.btn_gradient_unselected);
                        btnCreateIntroze.setEnabled(false);
                    }
                } else {
                    btnCreateIntroze.setBackgroundResource(R.drawable.btn_gradient_unselected);
                    btnCreateIntroze.setEnabled(false);
                }

                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Request code 1003 with RESULT_OK clears the screen. Codes other than 1000 and 1001 are
     * ignored. For 1000 or 1001, data must carry an "id" extra that becomes a numeric contact id
     * once the prefix is removed.
     */
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                clearScreen();
            }
            return;
        }
        if (requestCode != 1000 && requestCode != 1001) {
            return;
        }
        if (resultCode == RESULT_OK) {
            String id = data.getStringExtra("id");
            String name = data.getStringExtra("fn");

            // Strip the "<user_id>_" prefix to get the raw contact id
            id = id.replace(spUser.getString("user_id", "") + "_", "");

            // Long.parseLong throws NumberFormatException if the stripped id is not numeric. For
            // example, user_id "42" and id "42_315" give 315, and the photo URI becomes the
            // contact's content URI ending in /315.
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
            String photoFinalUri = photoUri.toString();

            // A non-null "url_profile" replaces the contact photo URI as the image source; the raw
            // url is also kept in urlPic1 or urlPic2, and it may be null.
            String url = data.getStringExtra("url_profile");
            if (url != null)
                photoFinalUri = url;


            // E-mail comes back as "" when none is found, but the phone is null, so consumers of
            // the users array see both forms.
            String emailId = getEmailId(getContentResolver(), id);
            String phoneNumber = "";
            // The id is concatenated into the selection; only the first phone row's NUMBER is
            // taken.
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
            // moveToFirst is false on an empty cursor, so a contact with no phone leaves
            // phoneNumber null.
            if (phones.moveToFirst() && phones.getCount() > 0)
                phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            else phoneNumber = null;

            phones.close();

            // In the slot 1 branch, name1 is assigned before loadImageFirst because its failure
            // callback reads name1 to draw initials.
            if (requestCode == 1000) {
                urlPic1 = url;
                _id1 = data.getLongExtra("_id", -1);
                isIntroze1 = data.getBooleanExtra("iu", false);
                // An "ui" of 0 or a missing "ui" gives null; 57 gives the string "57".
                userId1 = data.getIntExtra("ui", 0) == 0 ? null : "" + data.getIntExtra("ui", 0);
                name1 = name;
                loadImageFirst(photoFinalUri);
                isFirstSelected = true;

                tvIntrozeFirst.setText(name);
                phone1 = phoneNumber;
                email1 = emailId;
                contactId1 = data.getStringExtra("ci");
                // iid1 keeps the full "id" extra, including the user prefix, while the local id
                // used for lookups was stripped.
                iid1 = data.getStringExtra("id");

            } else if (requestCode == 1001) {
                urlPic2 = url;
                _id2 = data.getLongExtra("_id", -1);
                isIntroze2 = data.getBooleanExtra("iu", false);
                userId2 = data.getIntExtra("ui", 0) == 0 ? null : "" + data.getIntExtra("ui", 0);
                contactId2 = data.getStringExtra("ci");
                iid2 = data.getStringExtra("id");
                email2 = emailId;
                name2 = name;
                loadImageSecond(photoFinalUri);

                tvIntrozeSecond.setText(name);
                phone2 = phoneNumber;

                formContainer.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Loads slot 1's image with Fresco. It also resets the second name label to its placeholder,
     * while name2 and the other slot 2 fields keep their values.
     */
    private void loadImageFirst(String photoFinalUri) {
        tvIntrozeSecond.setText(getString(R.string.create_introze_dummy_user2));

        ControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvUser1.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser1.setBackgroundResource(R.drawable.bg_user);
                tvUser1.setText(JUtils.firstLetterWord(name1));
                tvUser1.setVisibility(View.VISIBLE);
            }
        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(photoFinalUri)
                .build();
        ivUser1.setController(controller);
    }

    /**
     * Same as loadImageFirst for slot 2, using name2 and the slot 2 views, without touching any
     * label text.
     */
    private void loadImageSecond(String photoFinalUri) {

        ControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvUser2.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser2.setBackgroundResource(R.drawable.bg_user);
                tvUser2.setText(JUtils.firstLetterWord(name2));
                tvUser2.setVisibility(View.VISIBLE);
            }
        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(photoFinalUri)
                .build();
        ivUser2.setController(controller);
    }


    /**
     * Resets both slots, the category panel and the reason, then clears HomeActivity's static
     * picks and finishes the activity.
     */
    private void clearScreen() {
        isFirstSelected = false;
        _id1 = 0;
        _id2 = 0;
        // Loads the bundled dummy image into both slots through the same listeners, which also
        // hide the initials overlay.
        loadImageFirst(JFile.getUriFromResource(CreateIntrozeActivity.this, R.drawable.user_dummy_img).toString());
        loadImageSecond(JFile.getUriFromResource(CreateIntrozeActivity.this, R.drawable.user_dummy_img).toString());
        ivUser1.setBackgroundResource(R.drawable.ic_person_int);
        ivUser2.setBackgroundResource(R.drawable.ic_person_int);
        tvUser1.setText("");
        tvUser2.setText("");
        tvIntrozeFirst.setText(getString(R.string.create_introze_dummy_user1));
        tvIntrozeSecond.setText(getString(R.string.create_introze_dummy_user2));
        etReason.setText("");
        llReason.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.VISIBLE);
        llSelected.setVisibility(View.VISIBLE);
        HomeActivity.intent1 = null;
        HomeActivity.intent2 = null;
        finish();
    }

    /**
     * Fills slot 1 directly from an Intent. Unlike onMyActivityResult, it parses "id" as-is with
     * no prefix stripping, always uses the contact photo URI and does not set urlPic1. It then
     * clears HomeActivity.intent1.
     */
    public void initFirstPerson(Intent data) {
        String id = data.getStringExtra("id");
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));

        String emailId = getEmailId(getContentResolver(), id);
        String phoneNumber = "";

        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
        if (phones.moveToFirst() && phones.getCount() > 0)
            phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        else phoneNumber = null;

        phones.close();

        String name = data.getStringExtra("fn");
        // "_id" falls back to -1, and "ui" of 0 becomes a null userId1, as in onMyActivityResult.
        _id1 = data.getLongExtra("_id", -1);
        isIntroze1 = data.getBooleanExtra("iu", false);
        userId1 = data.getIntExtra("ui", 0) == 0 ? null : "" + data.getIntExtra("ui", 0);
        name1 = name;
        // name1 is assigned just above, so the failure callback can draw its initials.
        ControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvUser1.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser1.setBackgroundResource(R.drawable.bg_user);
                tvUser1.setText(JUtils.firstLetterWord(name1));
                tvUser1.setVisibility(View.VISIBLE);
            }
        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(photoUri)
                .build();
        ivUser1.setController(controller);
        isFirstSelected = true;
        tvIntrozeFirst.setText(name);
        contactId1 = data.getStringExtra("ci");
        iid1 = data.getStringExtra("id");
        phone1 = phoneNumber;
        email1 = emailId;
        HomeActivity.intent1 = null;

    }

    /**
     * Fills slot 2 the way initFirstPerson fills slot 1 (_id2, name2, ivUser2 and so on) and
     * clears HomeActivity.intent2.
     */
    public void initSecondPerson(Intent data) {
        String id = data.getStringExtra("id");
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));

        String emailId = getEmailId(getContentResolver(), id);

        String phoneNumber;

        // Same phone lookup as for slot 1: the first row's number, or null on an empty cursor.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

        if (phones.moveToFirst() && phones.getCount() > 0) {
            phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        } else
            phoneNumber = null;

        phones.close();

        String name = data.getStringExtra("fn");
        _id2 = data.getLongExtra("_id", -1);
        isIntroze2 = data.getBooleanExtra("iu", false);
        userId2 = data.getIntExtra("ui", 0) == 0 ? null : "" + data.getIntExtra("ui", 0);
        name2 = name;
        ControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvUser2.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                ivUser2.setBackgroundResource(R.drawable.bg_user);
                tvUser2.setText(JUtils.firstLetterWord(name2));
                tvUser2.setVisibility(View.VISIBLE);
            }
        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(photoUri)
                .build();
        ivUser2.setController(controller);
        isFirstSelected = true;
        tvIntrozeSecond.setText(name);

        phone2 = phoneNumber;
        email2 = emailId;

        contactId2 = data.getStringExtra("ci");
        iid2 = data.getStringExtra("id");

        HomeActivity.intent2 = null;
    }

    /**
     * Uses a bound "?" argument rather than concatenation. It walks every row, so with several
     * addresses the value from the final row is returned, and it returns "" when there are none.
     */
    private String getEmailId(ContentResolver cr, String contactId) {
        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
        String email = "";
        while (emails.moveToNext()) {
            // Keeps the last e-mail address found for the contact
            email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
        emails.close();
        return email;
    }

    /**
     * Returns null when the contact has no photo stream. The stream is closed once decoded.
     */
    public Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri)) {
            if (input == null) {
                return null;
            }
            // decodeStream returns null if the stream holds no decodable image.
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onClick(View view) {

        new Intent(CreateIntrozeActivity.this, SelectContactActivity.class)
                .putExtra("is_from_create_account", true);

        // Sets HomeActivity's static flags before opening the picker for slot 1; its result is
        // handled through CALLBACK_FIRST.
        if (view.getId() == R.id.rlFirst) {
            HomeActivity.isFromSearch = false;
            HomeActivity.isFromCreate = 0;
            HomeActivity.isFromFirst = true;
            Intent selectNewIntent = new Intent(CreateIntrozeActivity.this, SelectContactNewActivity.class);
            selectNewIntent.putExtra("is_from_activity", true);
            startActivityForResult(selectNewIntent, CALLBACK_FIRST);

        } else if (view.getId() == R.id.rlSecond) {
            // Slot 2 is blocked until slot 1 is filled, and an alert is shown instead.
            if (!isFirstSelected) {

                builderCreateIntrozeSelDialog.setErrorMessage("Alert","Please select person #1");
                createIntrozeSelDialog.show();
            } else {
                HomeActivity.isFromSearch = false;
                HomeActivity.isFromCreate = 0;
                HomeActivity.isFromFirst = false;
                Intent selectNewIntent = new Intent(CreateIntrozeActivity.this, SelectContactNewActivity.class);
                selectNewIntent.putExtra("is_from_activity", true);
                startActivityForResult(selectNewIntent, CALLBACK_SECOND);
            }

        } else if (view.getId() == R.id.btnCreateIntroze) {
            // Compares the stored _id values. For example, picking the same contact twice gives
            // equal values and shows the alert, and nothing is sent.
            if (_id1 == _id2) {
                builderError.setErrorMessage("Alert", "Please select 2 different people for your Introze.");
                adError.show();
            } else {
                String reason = etReason.getText().toString();
                // Guards against an empty reason even though the TextWatcher disables the button
                // while the field is empty.
                if (TextUtils.isEmpty(reason)) {
                    builderError.setErrorMessage("Please enter a reason for your introze.");
                    adError.show();
                    return;
                }

                Intent intent1 = new Intent(CreateIntrozeActivity.this, NotificationMethodActivity.class);
                // Indices 0 to 5 are person #1 (iid, name, userId, contactId, phone, email) and 6
                // to 11 are the same fields for person #2. Any entry may be null, and reordering
                // changes what each index holds for the receiver.
                String[] users = new String[]{iid1, name1, userId1, contactId1, phone1, email1, iid2, name2,
                        userId2, contactId2, phone2, email2};
                intent1.putExtra("is_user1_introze", isIntroze1);
                intent1.putExtra("is_user2_introze", isIntroze2);
                intent1.putExtra("users", users);
                // selectIndex is 1 to 4; it is 1 (Business, the panel shown as the initial
                // selection) until a category is tapped.
                intent1.putExtra("selected_index", selectIndex);
                intent1.putExtra("reason", reason);
                intent1.putExtra("_id1", _id1);
                intent1.putExtra("_id2", _id2);
                intent1.putExtra("url_profile1", urlPic1);
                intent1.putExtra("url_profile2", urlPic2);

                // A RESULT_OK from this request reaches onActivityResult as 1003 and clears the
                // screen.
                startActivityForResult(intent1, 1003);
            }

        } else if (view.getId() == R.id.llB) {
            // Each category tap sets the tapped label to the heavy font and the other three to
            // roman, swaps the visible panel, records selectIndex and focuses the reason field.
            tvBusiness.setTypeface(typefaceHeavy);
            tvDating.setTypeface(typefaceRoman);
            tvFriendship.setTypeface(typefaceRoman);
            tvInterests.setTypeface(typefaceRoman);

            llReason.setVisibility(View.VISIBLE);
            // The old panel must be hidden before llSelected is reassigned; otherwise it would
            // stay visible alongside the new one.
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[0];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 1;
            etReason.requestFocus();
        } else if (view.getId() == R.id.llF) {
            tvBusiness.setTypeface(typefaceRoman);
            tvDating.setTypeface(typefaceRoman);
            tvFriendship.setTypeface(typefaceHeavy);
            tvInterests.setTypeface(typefaceRoman);
            llReason.setVisibility(View.VISIBLE);
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[1];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 2;
            etReason.requestFocus();
        } else if (view.getId() == R.id.llD) {
            tvBusiness.setTypeface(typefaceRoman);
            tvDating.setTypeface(typefaceHeavy);
            tvFriendship.setTypeface(typefaceRoman);
            tvInterests.setTypeface(typefaceRoman);
            llReason.setVisibility(View.VISIBLE);
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[2];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 3;
            etReason.requestFocus();
        } else if (view.getId() == R.id.llM) {
            tvBusiness.setTypeface(typefaceRoman);
            tvDating.setTypeface(typefaceRoman);
            tvFriendship.setTypeface(typefaceRoman);
            tvInterests.setTypeface(typefaceHeavy);
            llReason.setVisibility(View.VISIBLE);
            llSelected.setVisibility(View.GONE);
            llSelected = llCategories[3];
            llSelected.setVisibility(View.VISIBLE);
            selectIndex = 4;
            etReason.requestFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                clearScreen();
            }
        } else if (requestCode == CALLBACK_FIRST) {
            if (resultCode == RESULT_OK) {
                setDataForFirstUser();
            }
        } else if (requestCode == CALLBACK_SECOND) {
            if (resultCode == RESULT_OK) {
                setDataForSecondUser();
            }
        }
    }

    private void setDataForFirstUser() {
        // If HomeActivity.intent1 is still null when the picker returns, slot 1 keeps its previous
        // contents.
        if (HomeActivity.intent1 != null)
            onMyActivityResult(1000, RESULT_OK, HomeActivity.intent1);
    }

    private void setDataForSecondUser() {
        // If HomeActivity.intent2 is still null when the picker returns, slot 2 keeps its previous
        // contents.
        if (HomeActivity.intent2 != null)
            onMyActivityResult(1001, RESULT_OK, HomeActivity.intent2);
    }


    /**
     * A builder that inflates dialog_introze_sel_vali with 50-pixel left and right insets; its
     * button dismisses the activity's createIntrozeSelDialog field, not the dialog built from this
     * builder.
     */
    private class CreateIntrozeSelDialog extends AlertDialog.Builder implements View.OnClickListener {
        public CreateIntrozeSelDialog(@NonNull Context context) {
            super(context);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_introze_sel_vali, null);
            TextView tvValidation = dialogView.findViewById(R.id.tvEdValidation);
            setView(dialogView, 50, 0, 50, 0);
            dialogView.findViewById(R.id.btnYay).setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            createIntrozeSelDialog.dismiss();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logs when a manual sync is flagged: whether the S3 key is empty and, if not,
        // whether the S3 file is uploaded. It changes no state.
        if (jUser.isDoManualSync()) {
            if (TextUtils.isEmpty(jUser.getS3Key())){
                Log.d(TAG, " isEmpty ");
            }
            else{
                Log.d(TAG, " isNotEmpty ");
                if (jUser.isS3FileUploaded()) {
                    Log.d(TAG, " s3FileUploaded ");
                } else {
                    Log.d(TAG, " s3FileNotUploaded ");
                }
            }
        }
    }

    /**
     * Enqueues one WorkerCallManualSync run with empty input data, through the no-argument
     * WorkManager.getInstance().
     */
    private void callGetIntrozeUser() {

        Data data = new Data.Builder().build();
        OneTimeWorkRequest callGetIntrozeUser = new OneTimeWorkRequest.Builder(WorkerCallManualSync.class)
                .setInputData(data)
                .build();

        if (WorkManager.getInstance() != null)
            WorkManager.getInstance().enqueue(callGetIntrozeUser);

    }

    @Override
    public void onBackPressed() {
        // Clears the static picks after the default back handling so a later launch starts with
        // empty slots.
        super.onBackPressed();
        HomeActivity.intent1 = null;
        HomeActivity.intent2 = null;


        finish();
    }
}
