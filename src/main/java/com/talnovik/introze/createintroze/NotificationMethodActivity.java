/*
 * Lets the user pick how each of two people is notified about an introduction, then sends it to
 * the server. For each person from the intent, an app user is shown with a name and picture. For
 * anyone else, radio buttons are built from the locally stored emails and phones. Done checks that
 * each non-user has an email or a phone picked, then posts a form with Basic credentials from the
 * "user" preferences. The reply appears in a dialog. The shared flags isSuccess and
 * isFromValidation decide whether closing that dialog finishes the screen and with which result.
 */
package com.talnovik.introze.createintroze;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMethodActivity extends AppCompatActivity {


    private String TAG = "d" + NotificationMethodActivity.class.getSimpleName();
    private AlertDialog ad;
    private SharedPreferences spUser;
    /**
     * Profile picture URLs from the intent; when one is empty, the picture comes from the device
     * contact instead.
     */
    private String urlPic1, urlPic2;
    private LinearLayout llUser1Container, llUser2Container;
    private CustomProgress pd;
    private JSimpleBuilderNew builderErrorOk;
    private AlertDialog adErrorOk;
    /**
     * Set to true only after the server reports success; both dialogs' OK handlers read it to
     * choose the result.
     */
    private boolean isSuccess;
    /**
     * Each pair is created only when the matching person is shown as not an app user, and is read
     * in onClickBtnDone.
     */
    private RadioGroup rgEmail1, rgEmail2, rgPhone1, rgPhone2;
    /**
     * Values come from the users extra. A null userId means the person is sent by contact id,
     * email and phone; email and phone are overwritten by the radio selection in onClickBtnDone.
     */
    String id1, name1, userId1, contactId1, phone1, email1;
    String id2, name2, userId2, contactId2, phone2, email2;
    private AlertDialog introzeSuccessCreAlertDialog;
    private JSimpleBuilder builderIntrozeSuccessCreAlertDialog;
    /**
     * True while the dialog shows a local validation message, so closing it leaves the screen
     * open; it is set to false before every server message.
     */
    private boolean isFromValidation = false;
    View view4;
    View view5;
    private TextView tvSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_method);

        initDialog();

        initHeader();


        // Must be loaded before isIntrozeUser and isNotIntrozeUser run, because both read user_id
        // from it to strip the id prefix.
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        builderIntrozeSuccessCreAlertDialog = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                introzeSuccessCreAlertDialog.dismiss();

                // Any non-validation message closes the screen; only a sent introduction gives
                // RESULT_OK, so the caller keeps its form after a failure.
                if (!isFromValidation) {
                    if (isSuccess) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                }

            }
        });
        // Built once and reused by showDialog, which only changes the title and text before
        // showing it.
        introzeSuccessCreAlertDialog = builderIntrozeSuccessCreAlertDialog.create();
        // Not cancelable, so the OK button, which decides whether the screen finishes, is the only
        // way to close it.
        introzeSuccessCreAlertDialog.setCancelable(false);

        introzeSuccessCreAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        llUser1Container = findViewById(R.id.llUser1Container);
        llUser2Container = findViewById(R.id.llUser2Container);

        urlPic1 = getIntent().getStringExtra("url_profile1");
        urlPic2 = getIntent().getStringExtra("url_profile2");

        view4 = findViewById(R.id.view4);
        view5 = findViewById(R.id.view5);

        // Holds 12 strings. Indices 0 to 5 hold the first person's id, name, user id, contact id,
        // phone and email. Indices 6 to 11 hold the second person's id, name, user id, contact id,
        // email and phone, in that order.
        String[] users = getIntent().getStringArrayExtra("users");

        boolean isUser1Introze = getIntent().getBooleanExtra("is_user1_introze", false);
        id1 = users[0];
        name1 = users[1];
        userId1 = users[2];
        contactId1 = users[3];
        phone1 = users[4];
        email1 = users[5];

        if (isUser1Introze) {
            isIntrozeUser(llUser1Container, name1, id1, urlPic1);
        } else {
            // Each non-user gets a separately inflated layout, so the two people's radio groups
            // never share buttons. The _id1 extra is the local row key used to look up stored
            // emails and phones, defaulting to -1.
            LinearLayout llNotIntrozeUser = (LinearLayout)
                    LayoutInflater.from(NotificationMethodActivity.this).inflate(R.layout.is_not_introze_user, null);
            rgEmail1 = llNotIntrozeUser.findViewById(R.id.radioGender);
            rgPhone1 = llNotIntrozeUser.findViewById(R.id.rgPhone);
            isNotIntrozeUser(llUser1Container, llNotIntrozeUser, rgEmail1, rgPhone1,
                    id1, name1, getIntent().getLongExtra("_id1", -1));
        }

        boolean isUser2Introze = getIntent().getBooleanExtra("is_user2_introze", false);
        id2 = users[6];
        name2 = users[7];
        userId2 = users[8];
        contactId2 = users[9];
        email2 = users[10];
        phone2 = users[11];
        if (isUser2Introze) {
            isIntrozeUser(llUser2Container, name2, id2, urlPic2);
        } else {
            LinearLayout llNotIntrozeUser = (LinearLayout)
                    LayoutInflater.from(NotificationMethodActivity.this).inflate(R.layout.is_not_introze_user, null);
            rgEmail2 = llNotIntrozeUser.findViewById(R.id.radioGender);
            rgPhone2 = llNotIntrozeUser.findViewById(R.id.rgPhone);
            isNotIntrozeUser(llUser2Container, llNotIntrozeUser, rgEmail2, rgPhone2,
                    id2, name2, getIntent().getLongExtra("_id2", -1));
        }


        // SyncBuilder's constructor also assigns tvSync; this dialog's button dismisses it and
        // finishes the activity.
        ad = new SyncBuilder(this).create();
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


    }

    /**
     * Builds the dialog used to announce a successful send. Its OK finishes with RESULT_OK only
     * when isSuccess is set, and otherwise just closes the dialog.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderNew(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adErrorOk.dismiss();
                if (isSuccess) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The back button finishes without calling setResult, so the caller gets the activity default,
     * RESULT_CANCELED.
     */
    private void initHeader() {
        ((TextView) findViewById(R.id.txtHeader)).setText(getResources().getString(R.string.header_notification_method));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Posts the introduction as form parameters and shows a progress indicator until the reply
     * arrives. The callback routes success to adErrorOk and failures to the shared message dialog.
     */
    private void createIntroze() {
        StringBuilder body = new StringBuilder();
        // The relation type is sent as the decimal text of the int extra, and 0 when the extra is
        // absent; for example, 2 becomes "2".
        String selectedIndex = getIntent().getIntExtra("selected_index", 0) + "";
        // Credentials are user_id and user_token joined by a colon. For example, "42:abc" encodes
        // to "NDI6YWJj". NO_WRAP keeps the result on one line so it stays a single header value.
        String credential = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String base64credential = Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
        Builders.Any.B bb = Ion.with(this).load("POST",
                "https://api.app-service.example/create_introze")
                .setHeader("Authorization", "Basic " + base64credential);


        // A person with a user id is sent by that id alone. Otherwise the contact id plus the
        // email and phone picked in onClickBtnDone are sent, and one of those two may be null.
        if (userId1 != null) {
            bb.setBodyParameter("user_id_1", userId1);
        } else {
            bb.setBodyParameter("contact_id_1", contactId1)
                    .setBodyParameter("email_1", email1)
                    .setBodyParameter("phone_1", phone1);
        }

        if (userId2 != null) {
            bb.setBodyParameter("user_id_2", userId2);
        } else {
            bb.setBodyParameter("contact_id_2", contactId2)
                    .setBodyParameter("email_2", email2)
                    .setBodyParameter("phone_2", phone2);
        }
        bb.setBodyParameter("relation_type", selectedIndex)
                .setBodyParameter("reason", getIntent().getStringExtra("reason"));
        // The callback dismisses this indicator first, before any other step, on every path.
        pd = CustomProgress.show(NotificationMethodActivity.this, "", false, false, null);
        bb.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                pd.dismiss();
                Log.d(TAG, " CreateIntrozeResult " + result);
                // A null body means the request failed, with the cause in e. Closing the dialog
                // then finishes the screen with the result chosen from isSuccess.
                if (result == null) {
                    isFromValidation = false;
                    showDialog("Message", result);
                    return;
                }

                if (result != null)
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            // Clears the two intents that HomeActivity keeps in static fields once
                            // the server accepts the introduction.
                            HomeActivity.intent1 = null;
                            HomeActivity.intent2 = null;
                            isSuccess = true;
                            String message = jsonObject.getString("message");
                            // Success goes through adErrorOk rather than showDialog, so its OK
                            // returns RESULT_OK to the caller.
                            builderErrorOk.setErrorMessage("Your Introze has been sent!", message);
                            adErrorOk.show();
                        } else {
                            // If the reply has no message and no 401 errorCode, no dialog appears
                            // and the screen stays open for another try.
                            if (jsonObject.has("message")) {
                                isFromValidation = false;
                                showDialog("Message", jsonObject.getString("message"));
                            }
                            if (jsonObject.has("errorCode") && TextUtils.equals("401", jsonObject.getString("errorCode"))) {
                                isFromValidation = false;
                                showDialog("Authentication", "Authentication Problem");

                            }
                        }

                    } catch (JSONException e1) {
                    }
            }
        });

    }

    /**
     * Called from the Done button. A RadioGroup with nothing checked returns -1 as its checked id,
     * findViewById(-1) gives null, and so the value becomes null. Email and phone are separate
     * groups, so one of each may be picked and both are sent. For example, with only a phone
     * picked for user 1, email1 is null and phone1 is set, which passes the check. The first
     * person with neither picked stops the send with a validation dialog that keeps the screen
     * open.
     */
    public void onClickBtnDone(View view) {
        if (userId1 == null) {
            RadioButton rb = rgEmail1.findViewById(rgEmail1.getCheckedRadioButtonId());
            email1 = rb == null ? null : rb.getText().toString();
            rb = rgPhone1.findViewById(rgPhone1.getCheckedRadioButtonId());
            phone1 = rb == null ? null : rb.getText().toString();
            if (email1 == null && phone1 == null) {
                isFromValidation = true;
                showDialog("Alert", "Please select email or phone for user 1");
                return;
            }
        }
        if (userId2 == null) {
            RadioButton rb = rgEmail2.findViewById(rgEmail2.getCheckedRadioButtonId());
            email2 = rb == null ? null : rb.getText().toString();
            rb = rgPhone2.findViewById(rgPhone2.getCheckedRadioButtonId());
            phone2 = rb == null ? null : rb.getText().toString();
            if (email2 == null && phone2 == null) {
                isFromValidation = true;
                showDialog("Alert", "Please select email or phone for user 2");
                return;
            }
        }

        createIntroze();
    }

    /**
     * Reuses the one prebuilt dialog; the caller sets isFromValidation first, because that flag
     * decides what OK does.
     */
    private void showDialog(String title, String msg) {
        builderIntrozeSuccessCreAlertDialog.setErrorMessage(title, msg);
        introzeSuccessCreAlertDialog.show();
    }

    /**
     * Adds a row for an app user with the name and a picture. The picture comes from profileUrl
     * when that is non-empty, and otherwise from the device Contacts provider by the stripped id.
     */
    private void isIntrozeUser(View rootView, String name, String id, String profileUrl) {
        final TextView tv, tvShortName;
        final SimpleDraweeView sdv;
        String incomingId = id;
        // Ids carry the current user's id as a prefix; strip it to get the contact id
        String id2Delete = spUser.getString("user_id", "");
        // For example, with user_id "42", the id "42_1057" becomes "1057". If the rest is not
        // numeric, Long.parseLong below throws NumberFormatException.
        incomingId = incomingId.replace(id2Delete + "_", "");
        LinearLayout llUserview = (LinearLayout) LayoutInflater.from(NotificationMethodActivity.this).inflate(R.layout.is_introze_user, null);
        tv = llUserview.findViewById(R.id.tv);
        tv.setText(name);

        tvShortName = llUserview.findViewById(R.id.tvShortName);
        sdv = llUserview.findViewById(R.id.iv);
        Uri uriDefaultContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(incomingId));
        Uri uriContact = !TextUtils.isEmpty(profileUrl) ? Uri.parse(profileUrl) : uriDefaultContact;
        // The short-name text is hidden once an image loads. If loading fails, it shows
        // JUtils.firstLetterWord(name) in place of the picture.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo,
                                        Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(JUtils.firstLetterWord(name));
                tvShortName.setVisibility(View.VISIBLE);
            }
        };
        DraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener).setUri(uriContact).build();
        sdv.setController(controller);
        ((LinearLayout) rootView).addView(llUserview);
    }

    /**
     * Fills the non-user layout with one radio button per email and phone stored locally for
     * contact row _id, shows the picture from the device contact, and appends the layout to
     * rootView.
     */
    private void isNotIntrozeUser(View rootView, LinearLayout llUserView, RadioGroup rgEmail,
                                  RadioGroup rgPhone, String id, final String name, long _id) {
        String incomingId = id;
        String id2Delete = spUser.getString("user_id", "");
        incomingId = incomingId.replace(id2Delete + "_", "");

        List<TableEmail> tableEmails = new Select()
                .from(TableEmail.class)
                .where("Contacts =?", _id)
                .execute();
        // A 10-pixel white separator goes between buttons but not after the last one; for example,
        // 3 emails give 3 buttons and 2 separators. Non-button children do not affect which radio
        // button is checked.
        for (int i = 0; i < tableEmails.size(); i++) {
            RadioButton rbEmail = (RadioButton) LayoutInflater.from(this).inflate(R.layout.radio, null);
            rbEmail.setText(tableEmails.get(i).email);
            rgEmail.addView(rbEmail, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (i < tableEmails.size() - 1) {
                View separator = new View(this);
                separator.setBackgroundColor(getResources().getColor(android.R.color.white));
                rgEmail.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            }
        }
        // The email section stays hidden when the contact has no stored email, and the same holds
        // for phones below, so that group then has no choice to make.
        if (tableEmails.size() > 0) {
            llUserView.findViewById(R.id.llEmail).setVisibility(View.VISIBLE);
        }

        List<TablePhone> tablePhone = new Select()
                .from(TablePhone.class)
                .where("Contacts =?", _id)
                .execute();
        for (int i = 0; i < tablePhone.size(); i++) {
            RadioButton rbPhone = (RadioButton) LayoutInflater.from(this).inflate(R.layout.radio, null);
            rbPhone.setText(tablePhone.get(i).phone);
            rgPhone.addView(rbPhone, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (i < tablePhone.size() - 1) {
                View separator = new View(this);
                separator.setBackgroundColor(getResources().getColor(android.R.color.white));
                rgPhone.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            }
        }
        if (tablePhone.size() > 0) {
            llUserView.findViewById(R.id.llSMS).setVisibility(View.VISIBLE);

        }

        // view4 and view5 belong to the screen, not the row, so this change applies whichever
        // person triggers it.
        if (tableEmails.size() > 0 && tablePhone.size() > 0) {
            view4.setVisibility(View.VISIBLE);
            view5.setVisibility(View.INVISIBLE);
        }

        final TextView tvNameTemp;
        final SimpleDraweeView sdv;
        tvNameTemp = llUserView.findViewById(R.id.tvNameTemp);
        sdv = llUserView.findViewById(R.id.iv);
        // Unlike isIntrozeUser, no profile URL is used here; the picture always comes from the
        // Contacts provider by the stripped id.
        Uri uriDefaultContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(incomingId));
        // Hides the placeholder name once an image loads; if loading fails, it shows
        // JUtils.firstLetterWord(name) instead.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo,
                                        Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                tvNameTemp.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvNameTemp.setText(JUtils.firstLetterWord(name));
                tvNameTemp.setVisibility(View.VISIBLE);
            }
        };
        DraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener).setUri(uriDefaultContact).build();
        sdv.setController(controller);
        ((TextView) llUserView.findViewById(R.id.tvName)).setText(name);
        ((LinearLayout) rootView).addView(llUserView);

    }

    /**
     * Builds a dialog from the validation layout, stores its text view in tvSync, and insets the
     * content by 50 pixels on the left and right.
     */
    private class SyncBuilder extends AlertDialog.Builder implements View.OnClickListener {

        public SyncBuilder(Context context) {
            super(context);
            final LayoutInflater inflater = LayoutInflater.from(context);
            View llCreate = inflater.inflate(R.layout.dilaog_ed_validation, null);
            tvSync = llCreate.findViewById(R.id.tvEdValidation);
            setView(llCreate, 50, 0, 50, 0);
            (llCreate.findViewById(R.id.btnYay)).setOnClickListener(this);
        }

        /**
         * Closes the dialog and the whole screen, without setting a result.
         */
        @Override
        public void onClick(View v) {
            ad.dismiss();
            finish();
        }
    }

    /**
     * Builds a dialog from the success layout. Its OK finishes with RESULT_OK unless the message
     * came from validation.
     */
    private class IntrozeSuccessCreAlertDialog extends AlertDialog.Builder implements View.OnClickListener {
        public IntrozeSuccessCreAlertDialog(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View llCreate = inflater.inflate(R.layout.dialog_create_introze_success, null);
            setView(llCreate, 50, 0, 50, 0);
            (llCreate.findViewById(R.id.btnOk)).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            introzeSuccessCreAlertDialog.dismiss();

            if (!isFromValidation) {
                setResult(RESULT_OK);
                finish();

            }
        }
    }
}
