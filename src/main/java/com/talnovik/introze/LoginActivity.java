/*
 * Shows the email and password login screen, checks both fields on the device, posts them to the
 * login endpoint and, on success, stores the returned user record, id, token and chat id in the
 * "user" preferences before calling afterLoginSuccessStartActivity. onCreate sets up the error
 * dialog, field watchers, social login button and forgot-password link, and queues a background
 * work request for storage credentials. The JUser singleton is saved at several points so its
 * profile status and manual-sync flag persist. A shared mLastClickTime gates login and the two
 * policy links, so an accepted tap on any of them blocks taps on all three for 2000 ms.
 */
package com.talnovik.introze;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.LogX;
import com.talnovik.introze.jutil.Validate;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.services.InsertIntoDBService;
import com.talnovik.introze.workmanager.WorkerGetIntrozeUser;
import com.talnovik.introze.workmanager.WorkerGetS3Credential;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.FutureBuilder;
import com.koushikdutta.ion.builder.UrlEncodedBuilder;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FBLoginActivity implements View.OnClickListener{


    private String TAG="dLoginActivity";

    private EditText etEmail, etPassword;

    private TextView tvError, tvErrorEmail, tvErrorPassword;



    private ProgressDialog pd;

    /**
     * builderError builds adError once in onCreate; showAlertDialog later rewrites the builder's
     * title and message and shows that same dialog instance again.
     */
    private JSimpleBuilder builderError;
    private AlertDialog adError;

    /**
     * spUser is the private "user" preferences file; editorUser is one editor kept for the whole
     * activity, so values put on it are written only at its next commit.
     */
    private SharedPreferences spUser;
    private SharedPreferences.Editor editorUser;

    private LinearLayout btnSignUp;

    /**
     * Process-wide user state; each change made here is followed by save so it outlives this
     * screen.
     */
    private JUser jUser;

    /****
     * progress bar
     */
    CustomProgress customProgress;

    /**
     * From Logout
     */
    boolean isFromLogout;


    LinearLayout linLayOnForgotPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        jUser = JUser.getInstance(LoginActivity.this);
        // Clears the device-registration flag and saves it each time this screen is created,
        // before anything else runs.
        jUser.setDeviceRegister(false);
        jUser.save(LoginActivity.this);

        pd = new ProgressDialog(LoginActivity.this);
        pd.setMessage("Please wait...");
        this.builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });

        this.adError = builderError.create();
        // Back presses cannot cancel the dialog; only the builder's click listener, which calls
        // dismiss, closes it.
        adError.setCancelable(false);
        // The transparent window background removes the default dialog frame so only the inflated
        // layout shows.
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        editorUser = spUser.edit();

        Log.d(TAG, " userData1 " + spUser.getString("user_id", ""));
        Log.d(TAG, " userData2 " + spUser.getString("user_email", ""));
        Log.d(TAG, " userData3 " + jUser.isFromLogout());

        tvError = findViewById(R.id.tvError);

        tvErrorEmail = findViewById(R.id.tvErrorEmail);
        tvErrorPassword = findViewById(R.id.tvErrorPassword);

        etEmail = findViewById(R.id.etEmail);
        // Both fields report into the single tvError view rather than the per-field error views.
        etEmail.addTextChangedListener(new JErrorTextWatcher(tvError, "Please enter email address.", etEmail));
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Restores the normal rounded background once the field loses focus with text in
                // it, undoing the error background set by onClickBtnLogin; an empty field keeps
                // whatever background it has.
                if(!hasFocus && etEmail.getText().toString().length() > 0)
                {
                    etEmail.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
                }
            }
        });

        etPassword = findViewById(R.id.etPassword);
        etPassword.addTextChangedListener(new JErrorTextWatcher(tvError, "Please enter password", etPassword));
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && etPassword.getText().toString().length() > 0)
                {
                    etPassword.setBackgroundResource(R.drawable.shape_round_rect_edit_text);
                }
            }
        });

        btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(this);


        // Runs once, on the text the field holds at creation, so it decides whether a second
        // watcher is added rather than checking later input.
        if (!Validate.isEmailValid(etEmail.getText().toString().trim())) {
            etEmail.addTextChangedListener(new JErrorTextWatcher(tvError, "Please enter a valid email address.", etEmail));

        }



        /***********
         *  fb integration
         *
         */

        loginButton = findViewById(R.id.login_button);
        // Requests only the public profile and email permissions and routes the button's results
        // through the inherited callbackManager and callback.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(callbackManager, callback);

        linLayOnForgotPass=findViewById(R.id.linLayOnForgotPass);
        linLayOnForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                // Finishing here means back from the forgot-password screen does not return to
                // this login screen.
                finish();
            }
        });

        // Queued on every creation of this screen, whatever the login outcome.
        getS3Credential();


        LogX.deleteFolder();
    }

    public void onClickTvForgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);

        finish();
    }

    public void onClickTvSignUp(View view) {
        Intent intent = new Intent(this, SignUpWithEmailActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Checks connectivity, then email, then password, and stops at the first failure by setting an
     * error background and the shared tvError text; for example a 5-character password fails the 6
     * to 32 length check and no request is sent.
     */
    public void onClickBtnLogin(View v) {

        if (!JConnectionUtils.isConnectedToInternet(LoginActivity.this)) {
            showAlertDialog("Alert", getString(R.string.no_internet));
            return;
        }

        String email = etEmail.getText().toString();

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {

            etEmail.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvError.setText("Please enter email address.");

            return;
        } else if (!Validate.isEmailValid(etEmail.getText().toString().trim())) {

            etEmail.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvError.setText("Please enter a valid email address.");
            return;
        }

        String password = etPassword.getText().toString();

        // Check for a non-empty password of valid length.
        if (TextUtils.isEmpty(password)) {

            etPassword.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvError.setText("Please enter password.");
            return;
        }
        else if (password.length() < 6 || password.length() > 32) {
            etPassword.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvError.setText("Password must be 6 to 32 characters long.");
            return;
        }
        // Checked only after all field checks pass, so rejected attempts never start the 2000 ms
        // window; a second valid tap 1500 ms after an accepted one is dropped.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // The progress view cannot be cancelled by the user; the request callback dismisses it.
        customProgress = CustomProgress.show(LoginActivity.this, "", false,false, null);

        UrlEncodedBuilder builder = Ion.with(LoginActivity.this)
                .load("https://api.service.example/login")
                .setBodyParameter("email", email)
                .setBodyParameter("password", password);

        // The key is prefixed with the contact_sync/ folder, so an S3 key of abc is sent as
        // contact_sync/abc.
        builder.setBodyParameter("contact_s3_key", "contact_sync/"+jUser.getS3Key());

        ((FutureBuilder) builder).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // the response carries the user's token, so only its presence is logged
                        Log.d("LoginResult", "received: " + (result != null));

                        LogX.writeExternal("Login result received: " + (result != null));
                        customProgress.dismiss();
                        if (result != null) {
                            try {
                                JSONObject json = new JSONObject(result);
                                // do_manual_sync is optional; when present it is stored and saved,
                                // and a false value queues the user-fetch worker straight away,
                                // before success is even read.
                                if (json.has("do_manual_sync")) {
                                    jUser.setDoManualSync(json.getBoolean("do_manual_sync"));
                                    jUser.save(LoginActivity.this);

                                    if (!jUser.isDoManualSync()) {
                                        LogX.writeExternal("Login do manual sync "+jUser.isDoManualSync());
                                        callGetIntrozeUser();
                                    }

                                    Log.d(" isDoManualSync", "" + jUser.isDoManualSync());
                                }

                                // getBoolean throws if "success" is missing; the catch below
                                // reports that as no response.
                                boolean isSuccess = json.getBoolean("success");
                                if (isSuccess) {
                                    JSONObject data = json.getJSONObject("data");

                                    // The whole response body, not only its data object, is mapped
                                    // to User and stored as JSON under the User class name.
                                    User user = new Gson().fromJson(result, User.class);
                                    spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();

                                    // isVerified is a field inherited from the base activity, so
                                    // its value stays visible to that class after this callback.
                                    isVerified = data.getBoolean("mobile_verified");

                                    // This commit writes mobile_verified at once; the id, token
                                    // and chat id put below stay pending on the same editor until
                                    // the commit after the chat-id branch.
                                    editorUser.putBoolean("mobile_verified", isVerified).commit();

                                    editorUser.putString("user_id", "" + data.getInt("id"))
                                            .putString("user_token", data.getString("unique_token"));

                                    // Without user_chat_id in data, chat_id is not written here
                                    // and createChatAccount gets the first and last names instead.
                                    if (data.has("user_chat_id")) {
                                        editorUser.putInt("chat_id", data.getInt("user_chat_id"));
                                    } else {
                                        createChatAccount(data.getString("first_name"), data.getString("last_name"));
                                    }

                                    editorUser.commit();

                                    // A verified mobile number maps to STATUS_OTP_VERIFIED; any
                                    // other value maps to STATUS_SIGNUP_DONE.
                                    if (isVerified) {
                                        jUser.setProfileStatus(Constant.STATUS_OTP_VERIFIED);
                                    } else
                                        jUser.setProfileStatus(Constant.STATUS_SIGNUP_DONE);

                                    jUser.save(LoginActivity.this);

                                    afterLoginSuccessStartActivity();
                                } else {
                                    // A false success shows the server's own message text in the
                                    // error dialog.
                                    showAlertDialog("Error", json.getString("message"));
                                }
                            } catch (JSONException ex) {
                                // Malformed JSON or a missing field such as success, data or id
                                // lands here and shows the generic no-response error.
                                showAlertDialog("Error", getString(R.string.error_no_response));
                            }
                        } else {
                            customProgress.dismiss();
                        }
                    }
                });

    }


    /**
     * Enqueues a one-off WorkerGetIntrozeUser job with empty input data through the default
     * WorkManager instance, skipping it when that instance is null.
     */
    private void callGetIntrozeUser()
    {
        Data inputData= new Data.Builder()
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerGetIntrozeUser.class)
                .setInputData(inputData)
                .build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(workRequest);
        }
    }
    // register contact sync db
    private void insertIntoDBFirstTime()
    {
        getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit().clear().commit();

        spUser.edit().putBoolean("is_first_time", false).commit();
        spUser.edit().putBoolean("is_contact_sync_db",false).commit();

        PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                .edit().putBoolean("setup_complete", false).commit();


        startService(new Intent(LoginActivity.this, InsertIntoDBService.class));
    }
    /**
     * Same pattern as callGetIntrozeUser, but for WorkerGetS3Credential.
     */
    private void getS3Credential()
    {
        Data inputData= new Data.Builder()
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WorkerGetS3Credential.class)
                .setInputData(inputData)
                .build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(workRequest);
        }
    }
    /**
     * Reuses the single dialog, so a second message replaces the first rather than stacking.
     */
    private void showAlertDialog(String title, String msg) {

        builderError.setErrorMessage(title, msg);
        adError.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities below this one in the task that share its
        // affinity, so back from login leaves those screens too.
        finishAffinity();



    }

    public void onClickBtnSignUp(View v) {

    }

    @Override
    public void onClick(View v) {
        // Only btnSignUp is registered with this listener; it opens the sign-up type choice and
        // finishes this screen.
        switch (v.getId()) {
            case R.id.btnSignUp:
                startActivity(new Intent(this, SignUpTypeActivity.class));
                finish();
                break;
        }

    }

    /**
     * Shared by onClickBtnLogin, onClickTermsService and onClickPrivacyPolicy; 0 lets the first
     * tap on any of them through.
     */
    private long mLastClickTime = 0;
    public void onClickTermsService(View view) {
        // mis-clicking prevention, using threshold of 2000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        Intent intentTermServ = new Intent(this, TermsOfServicesActivity.class);
        startActivity(intentTermServ);
    }

    public void onClickPrivacyPolicy(View view) {
        // mis-clicking prevention, using threshold of 2000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        Intent intentTermServ = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intentTermServ);
    }

    private String blockCharacterSet = "@~#^|$%&*!_,-,2,+,),/,*,=(,+,*,£,¥,.";
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };


}
