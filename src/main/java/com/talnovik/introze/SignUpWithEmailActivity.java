/*
 * Runs the email sign-up screen: it checks the name, email and password fields locally, then asks
 * the backend to send an email verification code. On success it saves the details in the JUser
 * profile and moves to EmailVerificationActivity. A separate path creates a QuickBlox session,
 * registers a chat user and reports its id to the backend before opening
 * PhoneVerificationActivity. Two custom dialogs, ad and adErrorOk, are built once in onCreate and
 * reused for every error shown later. Both network calls use Ion callbacks, which dismiss the
 * shared customProgress overlay before acting on the result.
 */
package com.talnovik.introze;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.Validate;
import com.talnovik.introze.services.InsertIntoDBService;
import com.talnovik.introze.workmanager.WorkerGetIntrozeUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpWithEmailActivity extends AppCompatActivity {

    private EditText etFirstName, etLastName, etEmail, etPassword, etRePassword;
    private TextView tvError, tvErrorFN, tvErrorLN, tvErrorEmail, tvErrorPassword, tvErrorRePassword;
    /**
     * Log tag used by every Log.d call in this activity.
     */
    private String TAG = "dSignUpWithEmailActivity";
    private ProgressDialog pd;
    private SharedPreferences spUser;
    private SharedPreferences.Editor editorUser;
    /**
     * Generic error dialog, built from builder in onCreate and shown through showAlertDialog.
     */
    private AlertDialog ad;
    private JSimpleBuilder builder;
    /**
     * Server-message dialog, built in initDialog and shown with the text the backend or Ion
     * returned.
     */
    private AlertDialog adErrorOk;
    private JSimpleBuilderNew builderErrorOk;
    /**
     * Profile object loaded in onCreate; each change is persisted only when save is called
     * afterwards.
     */
    private JUser jUser;
    /**
     * Progress overlay created in onClickBtnCreateAccount and dismissed by both network callbacks,
     * so it must be shown before either request's callback runs.
     */
    CustomProgress customProgress;

    /**
     * Characters that the filter below refuses when they are typed one at a time.
     */
    private String blockCharacterSet = "@~#^|$%&*!_,-,2,+,),/,*,=(,+,*,\u00a3,\u00a5,.,`\u2022\u221a\u03c0\u00f7\u00b6\u2206\u00a2\u20ac\u00b0{}\u00a9\u00ae\u2122\u2105[]?;:'\\<>\u25cf\u25cb\u25a1\u25a0\u2664\u2661\u25c7\u2667\u2606\u25aa\ufe0e\u00a4\u300a\u300b\u00a1\u00bf\u20a9\"";

    /**
     * Rejects an inserted fragment when the whole fragment occurs as a substring of
     * blockCharacterSet. Returning "" drops the input and returning null keeps it. A single typed
     * "@" is therefore dropped, while a pasted "a@" is kept because that exact pair is not in the
     * set.
     */
    private InputFilter filter = new InputFilter() {

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            if (source != null && blockCharacterSet.contains("" + source)) {
                return "";
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_with_email);

        // The device-register flag is cleared and saved before any UI is built, so the stored
        // profile starts each sign-up unregistered.
        jUser = JUser.getInstance(SignUpWithEmailActivity.this);
        jUser.setDeviceRegister(false);
        jUser.save(SignUpWithEmailActivity.this);

        initHeader();

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");

        initialization();
        setFocusChangeListener();

        spUser = getSharedPreferences("user", MODE_PRIVATE);
        editorUser = spUser.edit();

        // The click listener closes ad, so this generic error dialog can only be dismissed by its
        // own button.
        builder = new JSimpleBuilder(SignUpWithEmailActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

        ad = builder.create();
        // Not cancelable, so back or outside taps cannot close the dialog; the transparent window
        // lets the builder's own rounded layout show without the default frame.
        ad.setCancelable(false);
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initDialog();
    }

    /**
     * The QuickBlox chat sign-up starts only after a session exists; a failed session shows a
     * toast and nothing else happens.
     */
    private void createSession() {
        QBAuth.createSession().performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession result, Bundle params) {
                singup();
            }

            @Override
            public void onError(QBResponseException e) {
                Toast.makeText(SignUpWithEmailActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers a QuickBlox user built from stored credentials rather than the typed email. The
     * login and email are both the stored user_id plus a fixed mail suffix, the password is
     * user_token, and the full name joins the two name fields with a space.
     */
    private void singup() {
        Random r = new Random();
        int i1 = r.nextInt(9000);

        String img = "Jordan".replace(" ", "20");

        QuickBloxCredential qbCredential = new QuickBloxCredential();
        qbCredential.initCredentials(SignUpWithEmailActivity.this);
        String user_id_token = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");

        // HTTP Basic credentials are "user_id:user_token" in Base64; for example "42:t" becomes
        // "NDI6dA==". NO_WRAP keeps the value on one line, as an HTTP header needs.
        final String basic = Base64.encodeToString(user_id_token.getBytes(), Base64.NO_WRAP);
        QBUser user = new QBUser();
        user.setPassword(spUser.getString("user_token", ""));
        user.setFullName(etFirstName.getText().toString() + " " + etLastName.getText().toString());
        user.setEmail(spUser.getString("user_id", "") + "@gmail.com");
        user.setLogin(spUser.getString("user_id", "") + "@gmail.com");

        StringifyArrayList<String> tags = new StringifyArrayList<String>();
        tags.add("myChatRoom");
        user.setTags(tags);


        // On QuickBlox success the new chat id is posted to the backend. Only a non-null reply
        // stores chat_id and moves on, so a failed post leaves the user on this screen with an
        // error dialog.
        QBUsers.signUp(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(final QBUser user, Bundle params) {

                Ion.with(SignUpWithEmailActivity.this)
                        .load("POST", "https://api.app-backend.example//add_chat_id")
                        .setHeader("Authorization", "Basic " + basic)
                        .setBodyParameter("user_chat_id", "" + user.getId())
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                customProgress.dismiss();
                                if (result != null) {
                                    editorUser.putInt("chat_id", user.getId());
                                    editorUser.commit();
                                    Intent intent = new Intent(SignUpWithEmailActivity.this, PhoneVerificationActivity.class);
                                    // NEW_TASK with CLEAR_TOP, followed by finish, keeps this
                                    // screen from staying under PhoneVerificationActivity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    showAlertDialog(getString(R.string.error_no_response));
                                }
                            }
                        });

            }

            @Override
            public void onError(QBResponseException e) {
                Toast.makeText(SignUpWithEmailActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds the error labels and inputs. Every input gets a JErrorTextWatcher tied to the shared
     * tvError label with the "fill out all fields" message.
     */
    private void initialization() {


        tvError = findViewById(R.id.tvError);
        tvErrorFN = findViewById(R.id.tvErrorFN);
        tvErrorLN = findViewById(R.id.tvErrorLN);
        tvErrorEmail = findViewById(R.id.tvErrorEmail);
        tvErrorPassword = findViewById(R.id.tvErrorPassword);
        tvErrorRePassword = findViewById(R.id.tvErrorRePassword);

        etFirstName = findViewById(R.id.etFirstName);
        etFirstName.addTextChangedListener(new JErrorTextWatcher(tvError, getString(R.string.please_fill_out_all_fields), etFirstName));

        etLastName = findViewById(R.id.etLastName);
        etLastName.addTextChangedListener(new JErrorTextWatcher(tvError, getString(R.string.please_fill_out_all_fields), etLastName));

        etEmail = findViewById(R.id.etEmail);
        etEmail.addTextChangedListener(new JErrorTextWatcher(tvError, getString(R.string.please_fill_out_all_fields), etEmail));

        etPassword = findViewById(R.id.etPassword);
        etPassword.addTextChangedListener(new JErrorTextWatcher(tvError, getString(R.string.please_fill_out_all_fields), etPassword));

        etRePassword = findViewById(R.id.etRePassword);
        etRePassword.addTextChangedListener(new JErrorTextWatcher(tvError, getString(R.string.please_fill_out_all_fields), etRePassword));
    }

    /**
     * When a field loses focus while holding text, its normal rounded background is restored,
     * which removes the error background that validation may have set.
     */
    private void setFocusChangeListener() {
        etFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && etFirstName.getText().toString().length() > 0) {
                    etFirstName.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
                }
            }
        });
        etLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && etLastName.getText().toString().length() > 0) {
                    etLastName.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
                }
            }
        });
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && etEmail.getText().toString().length() > 0) {
                    etEmail.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
                }
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && etPassword.getText().toString().length() > 0) {
                    etPassword.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
                }
            }
        });
        etRePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b && etRePassword.getText().toString().length() > 0) {
                    etRePassword.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
                }
            }
        });
    }

    private void initHeader() {
        TextView header = findViewById(R.id.txtHeader);
        header.setText(getResources().getString(R.string.header_sign_up));
    }

    /**
     * Time of the last accepted Create Account tap, in elapsedRealtime milliseconds; 0 lets the
     * first tap through.
     */
    private long mLastClickTime = 0;

    /**
     * Button handler, bound from the layout. The checks run in this order and the first failure
     * returns: connectivity, empty first name, last name and email, email format, empty passwords,
     * password match, password length, then the double-tap guard.
     */
    public void onClickBtnCreateAccount(View v) {


        if (!JConnectionUtils.isConnectedToInternet(SignUpWithEmailActivity.this)) {
            showAlertDialog(getString(R.string.no_internet));
            return;
        }

        JUtils.hideSoftKeyboard(SignUpWithEmailActivity.this);

        // Names and email are trimmed, but passwords are kept as typed, so spaces count toward
        // their length and the match check.
        final String fn = etFirstName.getText().toString().trim();
        final String ln = etLastName.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString();
        final String rePassword = etRePassword.getText().toString();

        // A whitespace-only value such as "   " trims to empty. Resetting the field to "" fires
        // its text watcher, because setText notifies TextWatchers.
        if (TextUtils.isEmpty(fn)) {
            etFirstName.setText("");
            return;
        }

        if (TextUtils.isEmpty(ln)) {
            etLastName.setText("");
            return;
        }

        if (TextUtils.isEmpty(email)) {
            etEmail.setText("");
            return;
        }

        if (!Validate.isEmailValid(email)) {
            // Marks the field red and adds an email-specific watcher before putting the message in
            // tvError.
            etEmail.setBackgroundResource(R.drawable.bg_et_rounded_error);
            etEmail.addTextChangedListener(new JErrorTextWatcher(tvError, "Please enter a valid email address.", etEmail, "type_email"));
            tvError.setText(getString(R.string.validation_email_valid));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            etPassword.setText("");
            return;
        }

        if (TextUtils.isEmpty(rePassword)) {
            etRePassword.setText("");
            return;
        }

        if (!TextUtils.equals(rePassword, password)) {
            etRePassword.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvError.setText("Passwords don't match.");
            return;
        }

        // Length must be 6 to 32 characters inclusive; "abc12" (5) is rejected and "abc123" (6)
        // passes. This runs only after the two entries match.
        if (password.length() < 6 || password.length() > 32) {
            tvError.setText(getString(R.string.validation_password_limit));
            return;
        }


        // Ignores taps within 2000 ms of the last accepted one. A tap at 10000 ms followed by one
        // at 11500 ms gives 1500 < 2000, so it is dropped; a tap at 12100 ms is accepted.
        // Validation runs first, so error text still updates on ignored taps.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();


        // The overlay is not cancelable and stays up until the request's callback dismisses it.
        customProgress = CustomProgress.show(SignUpWithEmailActivity.this, "", false, false, null);
        Ion.with(SignUpWithEmailActivity.this)
                .load("POST", "https://api.app-backend.example/email/generate-code")
                .setBodyParameter("name", fn + " " + ln)
                .setBodyParameter("email", email)
                .asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String responseEmailVerification) {
                        customProgress.dismiss();
                        Log.d(TAG,  " responseEmailVerification " + responseEmailVerification);
                        if (responseEmailVerification != null) {
                            try {

                                // getBoolean throws JSONException when "success" is missing or not
                                // a boolean. That case goes to the catch below, where the
                                // exception is only printed and no dialog appears.
                                JSONObject jsonObject = new JSONObject(responseEmailVerification);
                                if (jsonObject.getBoolean("success")) {
                                    // Internal spaces are also stripped from the email before it
                                    // is stored with the passwords and names.
                                    jUser.setUserDetail(fn, ln, email.replace(" ", ""), password, rePassword);
                                    jUser.setProfileStatus(Constant.STATUS_EMAIL_NOT_VERIFIED);
                                    jUser.save(SignUpWithEmailActivity.this);

                                    startActivity(new Intent(SignUpWithEmailActivity.this, EmailVerificationActivity.class));
                                    finish();
                                } else {
                                    // A failed request shows the server's "message" field in the
                                    // OK dialog.
                                    builderErrorOk.setErrorMessage("Message", jsonObject.getString("message"));
                                    adErrorOk.show();
                                }


                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                        } else {
                            // A null body, which Ion passes when the request itself fails, is
                            // handed to the same dialog.
                            builderErrorOk.setErrorMessage("Message", responseEmailVerification);
                            adErrorOk.show();
                        }
                    }
                });

    }

    /**
     * Reuses the single ad dialog, so a later message replaces the text of an earlier one.
     */
    private void showAlertDialog(String message) {
        builder.setErrorMessage(message);
        ad.show();
    }

    /**
     * After the default back handling, SignUpTypeActivity is started explicitly and this activity
     * finishes, so back always leads to the sign-up type screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(SignUpWithEmailActivity.this, SignUpTypeActivity.class));
        finish();
    }

    /**
     * Enqueues one WorkerGetIntrozeUser run with empty input data; enqueueing is skipped when
     * getInstance returns null.
     */
    private void callGetIntrozeUser() {
        Data data = new Data.Builder().build();

        final OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerGetIntrozeUser.class).setInputData(data).build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(oneTimeWorkRequest);
        }
    }

    /**
     * Resets local state for a new account. The "user" file is cleared first and then the two
     * flags are written, so they survive the clear; spUser refers to that same file.
     */
    private void insertIntoDBFirstTime() {
        getSharedPreferences("user", MODE_PRIVATE).edit().clear().commit();
        spUser.edit().putBoolean("is_first_time", false).commit();
        spUser.edit().putBoolean("is_contact_sync_db", false).commit();
        // The setup_complete flag lives in the default preferences, which the clear above does not
        // touch, so it is reset separately.
        PreferenceManager.getDefaultSharedPreferences(SignUpWithEmailActivity.this).edit().putBoolean("setup_complete", false).commit();

        // The S3 key is the current millisecond timestamp plus ".txt". It is saved on jUser before
        // InsertIntoDBService starts.
        String s3Key = System.currentTimeMillis() + ".txt";
        jUser.setS3Key(s3Key);
        jUser.save(SignUpWithEmailActivity.this);
        Log.d(TAG, " s3Key " + jUser.getS3Key());
        startService(new Intent(SignUpWithEmailActivity.this, InsertIntoDBService.class));
    }

    /**
     * Same setup as ad in onCreate, but with JSimpleBuilderNew, whose setErrorMessage takes a
     * title and a message.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderNew(SignUpWithEmailActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adErrorOk.dismiss();
            }
        });

        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
