/*
 * Completes email sign-up by checking a code the user received by email. The screen can resend the
 * code. On verify it posts the stored name, email, passwords, code and contact key to the user
 * endpoint, adding the saved invite code for introze or invite links. A successful reply stores
 * the returned id and unique token in the private "user" preferences, queues a chat-session
 * worker, marks sign-up done in JUser and opens phone verification. Failure replies go to one
 * reusable error dialog. The change-email control resets the status and returns to the email
 * sign-up form.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.workmanager.WorkerCallManualSync;
import com.talnovik.introze.workmanager.WorkerCreateChatSession;
import com.talnovik.introze.workmanager.WorkerGetIntrozeUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.FutureBuilder;
import com.koushikdutta.ion.builder.UrlEncodedBuilder;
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

public class EmailVerificationActivity extends AppCompatActivity implements View.OnClickListener {


    private String TAG = "dEmailVerificationActivity";

    /**
     * Editor for spUser. The sign-up and chat-id callbacks commit through it synchronously, so the
     * values are on disk before the next screen starts.
     */
    private SharedPreferences.Editor editorUser;
    private SharedPreferences spUser;
    private TextView tvError;
    private EditText etEmailCode;
    private Button btnVerifyEmail;
    private LinearLayout llChangeEmail;
    private Button btnResendCode;
    private JUser jUser;
    /**
     * builder sets the message text and creates ad, the single dialog that showAlertDialog shows
     * again for each error.
     */
    private JSimpleBuilder builder;
    private AlertDialog ad;
    /**
     * Replaced on each request. Every callback dismisses whichever instance was shown last.
     */
    private CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);

        //Important to store and retrieve sign-up data
        jUser = JUser.getInstance(this);

        //spUser stores basic information of a user like user_id, unique_token, intiated to store login data
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        //editorUser is used to store basic user information in 'spUser'
        editorUser = spUser.edit();

        //Initializing the toolbar
        initHeader();
        initView();
    }

    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        String text = getResources().getString(R.string.header_email_confirmation);
        tvHeader.setText(text);
    }

    private void initView() {
        //Linear Layout that will reset the flow and start SignUP WIth Email Activity
        llChangeEmail = findViewById(R.id.llChangeEmail);

        //Button that will resend the verification code to email i.e used for OTP
        btnResendCode = findViewById(R.id.btnResendCode);

        llChangeEmail.setOnClickListener(this);
        btnResendCode.setOnClickListener(this);

        //Textview that will used to display custom error message i.e OTP format invalid or Incorrect OTP
        tvError = findViewById(R.id.tvError);

        //Edittext that will used to get OTP for  Email verificaiton
        etEmailCode = findViewById(R.id.etEmailCode);
        etEmailCode.addTextChangedListener(new JErrorTextWatcher(tvError, "Please enter confirmation code.", etEmailCode));
        // When the field loses focus and is not empty, the normal rounded background returns,
        // replacing the error background that validateCode may have set.
        etEmailCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (etEmailCode.getText().toString().length() > 0)
                    etEmailCode.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
            }
        });

        //Button that will validate the OTP
        btnVerifyEmail = findViewById(R.id.btnVerifyEmail);
        btnVerifyEmail.setOnClickListener(this);

        //spUser stores basic information of a user like user_id, unique_token, intiated to store login data
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        //editorUser is used to store basic user information in 'spUser'
        editorUser = spUser.edit();

        //Used for getting a custom styled alert dialog for displaying errors
        builder = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss only hides the dialog, so the same instance can be shown again for the
                // next error.
                ad.dismiss();
            }
        });
        ad = builder.create();
        // Back and outside taps cannot close it, so it closes through the button listener above.
        ad.setCancelable(false);
        // The transparent window lets the builder's own layout shape show instead of the default
        // dialog frame.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVerifyEmail:
                validateCode();
                break;
            case R.id.llChangeEmail:
                // The status is saved as not-first-time before the email form opens, so the stored
                // state no longer marks this step.
                jUser.setProfileStatus(Constant.STATUS_NOT_FIRST_TIME);
                jUser.save(EmailVerificationActivity.this);
                Intent intent = new Intent(EmailVerificationActivity.this, SignUpWithEmailActivity.class);
                startActivity(intent);
                // Finished so that back from the email form does not return to this screen.
                finish();
                break;
            case R.id.btnResendCode:
                resendCode();
                break;
        }
    }

    //This method is used to Resend OTP
    private void resendCode() {
        // The callback dismisses this before anything else, so a null result or bad JSON still
        // removes it.
        customProgress = CustomProgress.show(EmailVerificationActivity.this, "", false, false, null);
        Ion.with(this)
                .load("POST", "https://api.service.example/email/generate-code")
                .setBodyParameter("name", jUser.getFirstName() + " " + jUser.getLastName())
                .setBodyParameter("email", jUser.getEmail())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        customProgress.dismiss();
                        Log.d(TAG, " responseResendVerification " + result);
                        if (result != null) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(result);
                                // Both outcomes toast the server's message. A reply without
                                // success or message is caught below and only logged, and a null
                                // result shows nothing.
                                if (jsonObject.getBoolean("success")) {
                                    Toast.makeText(EmailVerificationActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(EmailVerificationActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                        }

                    }
                });
    }

    /**
     * Checks the code locally before any request. Empty or whitespace-only input just clears the
     * field. A trimmed length other than 4 sets the error background and text, so "123" and
     * "12345" fail while " 1234 " passes.
     */
    private void validateCode() {
        String codeEmail = etEmailCode.getText().toString().trim();
        if (TextUtils.isEmpty(codeEmail)) {
            etEmailCode.setText("");
            return;
        }

        if (codeEmail.length() != 4) {
            etEmailCode.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvError.setText("Please enter valid confirmation code.");
            return;
        }
        // The password is kept in memory only, so after the app restarts the form is filled again.
        if (jUser.getPassword() == null) {
            // Runs the change-email branch of onClick, which resets the status and reopens the
            // email form.
            llChangeEmail.performClick();
            return;
        }
        customProgress = CustomProgress.show(EmailVerificationActivity.this, "", false, false, null);

        // Every sign-up field comes from JUser. contact_s3_key puts the contact_sync/ folder
        // before the stored key, so a key abc is sent as contact_sync/abc.
        UrlEncodedBuilder uriEncodedBuilder = Ion.with(this)
                .load("POST", "https://api.service.example/user")
                .setBodyParameter("first_name", jUser.getFirstName())
                .setBodyParameter("last_name", jUser.getLastName())
                .setBodyParameter("email", jUser.getEmail())
                .setBodyParameter("password", jUser.getPassword())
                .setBodyParameter("c_password", jUser.getcPassword())
                .setBodyParameter("email_code", codeEmail)
                .setBodyParameter("contact_s3_key", "contact_sync/" + jUser.getS3Key());

        // Only the introze and invite link types add invite_code. Both send the same value that
        // DeepLinkingActivity saved from the link.
        if (TextUtils.equals("introze", jUser.getDeepLinkScreen())) {
            uriEncodedBuilder.setBodyParameter("invite_code", jUser.getInviteCode());
        } else if (TextUtils.equals("invite", jUser.getDeepLinkScreen())) {
            uriEncodedBuilder.setBodyParameter("invite_code", jUser.getInviteCode());
        }

        ((FutureBuilder) uriEncodedBuilder).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // the response carries the user's unique token, so it is not logged
                        Log.d(TAG, " responseSignUp");
                        // Dismissed before parsing, so a JSON error cannot leave the progress
                        // dialog on screen; that error is reported as no response.
                        customProgress.dismiss();
                        if (result != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(result);
                                boolean doManualSync = false;
                                // do_manual_sync is handled before success is checked, so it is
                                // saved and acted on even when sign-up fails. False queues the
                                // introze-user worker at once; true only saves the flag.
                                if (jsonObject.has("do_manual_sync")) {
                                    doManualSync = jsonObject.getBoolean("do_manual_sync");
                                    jUser.setDoManualSync(doManualSync);
                                    jUser.save(EmailVerificationActivity.this);
                                    if (!jUser.isDoManualSync()) {
                                        callGetIntrozeUser();
                                    }
                                }

                                // A reply missing success or data throws here and lands in the
                                // catch, showing the no-response message.
                                if (jsonObject.getBoolean("success")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // The numeric id is stored as text, so 57 becomes "57",
                                    // matching the getString reads of user_id in this class.
                                    editorUser.putString("user_id", data.getInt("id") + "")
                                            .putString("user_token", data.getString("unique_token"));
                                    editorUser.commit();
                                    // Queued only after the commit, with the first and last name
                                    // as its input.
                                    createSessionWorkManager();
                                    jUser = JUser.getInstance(EmailVerificationActivity.this);
                                    // With the status saved as sign-up done, the next screen is
                                    // phone verification.
                                    jUser.setProfileStatus(Constant.STATUS_SIGNUP_DONE);
                                    jUser.save(EmailVerificationActivity.this);
                                    Intent intent = new Intent(EmailVerificationActivity.this, PhoneVerificationActivity.class);
                                    // Combined with finish below, these flags keep back from
                                    // returning to this screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    String msg = jsonObject.getString("message");
                                    showAlertDialog(msg);
                                }
                            } catch (JSONException ex) {
                                showAlertDialog(getString(R.string.error_no_response));
                            }

                        } else {
                            showAlertDialog(result);
                        }

                    }
                });
    }

    /**
     * Passes first_name and last_name to the chat-session worker. The request runs once and
     * nothing here observes its outcome.
     */
    private void createSessionWorkManager() {
        //declaring and initializing key-value pairs that will be responsible for sending any input data to the Workmanager.
        Data inputData = new Data.Builder()
                .putString("first_name", jUser.getFirstName())
                .putString("last_name", jUser.getLastName())
                .build();

        OneTimeWorkRequest getSessionWorkRequest = new OneTimeWorkRequest
                .Builder(WorkerCreateChatSession.class)
                .setInputData(inputData)
                .build();

//passing the object of OneTimeWorkRequest to WorkManager, so that a task has been enqueued.
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(getSessionWorkRequest);
        }
    }

    /**
     * Queues the introze-user worker with empty input. In this class it runs only when the sign-up
     * reply says manual sync is off.
     */
    private void callGetIntrozeUser() {
        //declaring and initializing key-value pairs that will be responsible for sending any input data to the Workmanager.
        Data inputData = new Data.Builder()
                .build();

        OneTimeWorkRequest manualSyncWorkRequest = new OneTimeWorkRequest
                .Builder(WorkerGetIntrozeUser.class)
                .setInputData(inputData)
                .build();

//passing the object of OneTimeWorkRequest to WorkManager, so that a task has been enqueued.
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(manualSyncWorkRequest);
        }
    }

    /**
     * Same one-off pattern as above, for the manual-sync worker, with empty input.
     */
    private void calManualSync() {
        //declaring and initializing key-value pairs that will be responsible for sending any input data to the Workmanager.
        Data inputData = new Data.Builder()
                .build();

        OneTimeWorkRequest manualSyncWorkRequest = new OneTimeWorkRequest
                .Builder(WorkerCallManualSync.class)
                .setInputData(inputData)
                .build();

//passing the object of OneTimeWorkRequest to WorkManager, so that a task has been enqueued.
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(manualSyncWorkRequest);
        }
    }

    /**
     * Opens a chat session first; only its success runs singup, and an error just shows a toast.
     */
    private void createSession() {
        QBAuth.createSession().performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                singup();
            }

            @Override
            public void onError(QBResponseException e) {
                Toast.makeText(EmailVerificationActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Registers a chat user whose password is the stored user_token and whose login and email are
     * the stored user_id under a fixed mail domain, tagged myChatRoom. It then reports the new
     * chat id to the server with the same Basic header used in DeepLinkingActivity.
     */
    private void singup() {

        Random random = new Random();
        int randomNumber = random.nextInt(9000);
        String user = "Jordan";
        String doctor = user.replace(" ", "20");
        // Credentials are set up before the sign-up call below.
        new QuickBloxCredential().initCredentials(EmailVerificationActivity.this);
        String unique_token, userId, auth_key;
        unique_token = spUser.getString("user_token", "");
        userId = spUser.getString("user_id", "");
        auth_key = userId + ":" + unique_token;
        final String basic = Base64.encodeToString(auth_key.getBytes(), Base64.NO_WRAP);
        final QBUser qbUser = new QBUser();
        qbUser.setPassword(spUser.getString("user_token",""));
        qbUser.setFullName(jUser.getFirstName() + " " + jUser.getLastName());
        qbUser.setEmail(spUser.getString("user_id","")+"@gmail.com");
        qbUser.setLogin(spUser.getString("user_id","")+"@gmail.com");
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        tags.add("myChatRoom");
        qbUser.setTags(tags);
        // The chat-id report is sent only after the chat sign-up succeeds, because it needs the id
        // that sign-up returns.
        QBUsers.signUp(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser signedUpUser, Bundle params) {
                Ion.with(EmailVerificationActivity.this)
                        .load("POST", "https://api.service.example/add_chat_id")
                        .setHeader("Authorization", "Basic " + basic)
                        .setBodyParameter("user_chat_id", signedUpUser.getId() + "")
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                customProgress.dismiss();
                                if (result != null) {
                                    // chat_id is saved only when the server replied. A null reply
                                    // saves nothing and shows the no-response dialog instead.
                                    editorUser.putInt("chat_id", signedUpUser.getId());
                                    editorUser.commit();
                                    Intent intent = new Intent(EmailVerificationActivity.this, PhoneVerificationActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else
                                    showAlertDialog(getString(R.string.error_no_response));
                            }
                        });

            }

            @Override
            public void onError(QBResponseException responseException) {
                Toast.makeText(EmailVerificationActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Updates the text through the builder before showing, so the single dialog always carries the
     * latest message.
     */
    private void showAlertDialog(String msg) {
        builder.setErrorMessage(msg);
        ad.show();
    }

}
