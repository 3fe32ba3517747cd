/*
 * Runs the screen where the user enters the confirmation code sent to their phone and has the
 * server check it. onCreate builds the dialogs and views and gives Ion the platform's default
 * trust managers. onClickBtnOtp sends the code through the Retrofit service with the stored header
 * and mobile number; on success it stores the returned User JSON and marks the profile as
 * OTP-verified. The dismiss handlers of both message dialogs read the shared isFromSuccess flag:
 * when it is true they open the contact sync configuration screen and close the activities below.
 * The resend button submits the mobile number again through Ion.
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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManagerFactory;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OtpActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaced with a fresh instance after a successful verification, so later reads see the
     * status saved there.
     */
    private JUser jUser;
    Button btnResendCode;
    private ProgressDialog pd;
    private SharedPreferences spUser;
    private EditText etOtp;
    private TextView tvError;
    private AlertDialog adError;
    private JSimpleBuilder builderError;
    private AlertDialog confirmPhoneAlertDialog;
    private String TAG = "dOtpActivity";
    /**
     * Written only by the verify callback and read by both dialog button handlers to decide
     * between leaving the screen and just closing the dialog.
     */
    private boolean isFromSuccess;
    private AlertDialog adErrorOk;
    private JSimpleBuilderNew builderErrorOk;
    /**
     * Holds the elapsedRealtime of the last accepted submit; starting at 0 lets the first tap
     * through once the device has been up more than two seconds.
     */
    private long mLastClickTime = 0;
    CustomProgress customProgress;
    LinearLayout llClickResendOtp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        jUser = JUser.getInstance(this);
        // Built once here, with a transparent window background so only the inflated layout's own
        // background shows.
        confirmPhoneAlertDialog = new ConfirmPhoneAlertDialog(this).create();
        confirmPhoneAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This handler leaves the screen only when the last verification succeeded; otherwise it
        // just closes the dialog so the user can retry.
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
                if(isFromSuccess){
                    Intent intent = new Intent(OtpActivity.this, ContactSyncConfigrationScreen.class);
                    // NEW_TASK plus CLEAR_TOP, followed by finishAffinity, finishes this activity
                    // and those below it in the task, so Back cannot return to code entry.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishAffinity();
                }
            }
        });
        adError = builderError.create();
        // Not cancelable, so the button handler, and with it the navigation, is the only way to
        // close the dialog.
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initHeader();
        // Must run before any verify callback, because those callbacks show adErrorOk through
        // builderErrorOk.
        initDialog();
        tvError = findViewById(R.id.tvError);
        btnResendCode = findViewById(R.id.btnResendCode);
        btnResendCode.setOnClickListener(this);
        etOtp = findViewById(R.id.etOtp);
        etOtp.addTextChangedListener(new JErrorTextWatcher(tvError, "Please Enter Confirmation Code"));
        // The "user" preferences supply user_id and user_token and also receive the serialized
        // User after a successful verification.
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait...");
        // Set to true on entry; the success path sets it back to false before it saves the
        // OTP-verified status.
        JUser.setIsVerified(this, true);
        // Runs during creation so Ion already has its trust managers when the resend request goes
        // out.
        setUpSSL();
    }

    private void initHeader(){
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.confirmation_code));
    }

    public void onClickBtnOtp(View view) {
        String otp = etOtp.getText().toString();
        // An empty code shows the error and returns before the debounce timestamp is touched, so
        // it does not block the next real submit.
        if (TextUtils.isEmpty(otp)) {
            tvError.setText("Please Enter Confirmation Code");
            return;
        }
        String encodedUserNameAndPassword = Base64.encodeToString((spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "")).getBytes(), Base64.NO_WRAP);
        // Ignore repeated taps within two seconds
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        // Updated only after the guard passes, so ignored taps do not extend the window: with a
        // last accept at 10000 ms, a tap at 11500 is dropped (1500 < 2000) and one at 12100 is
        // sent.
        mLastClickTime = SystemClock.elapsedRealtime();

        // Shown before the request; both callbacks dismiss it first.
        customProgress = CustomProgress.show(OtpActivity.this, "", false, false, null);

        RFService rfService = RFClient.getClient().create(RFService.class);
        // Sends the header built from the user preferences, the mobile number held by JUser and
        // the typed code.
        rfService.verifyOtp(JUtils.getHeader(spUser),jUser.getMobileNumber(), otp).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                customProgress.dismiss();
                // Non-2xx replies and empty bodies only remove the loader and show no message.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // An OkHttp response body can be read only once, so the string is kept and
                        // parsed twice: as JSON for the success flag and by Gson into User.
                        String otpResponse = response.body().string();
                        Log.d(TAG," otpResponse "+otpResponse);
                        JSONObject json = new JSONObject(otpResponse);
                        if (json.getBoolean("success")) {
                            User user = new Gson().fromJson(otpResponse, User.class);
                            // Stored under User's fully qualified class name; commit writes
                            // synchronously, so the data is saved before the dialog appears.
                            spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                            isFromSuccess = true;
                            JUser.setIsVerified(OtpActivity.this, false);
                            // Fetched again after setIsVerified so the status is set and saved on
                            // the current instance.
                            jUser = JUser.getInstance(OtpActivity.this);
                            jUser.setProfileStatus(Constant.STATUS_OTP_VERIFIED);
                            jUser.save(OtpActivity.this);
                            // Shows the server's message; because isFromSuccess is now true, the
                            // OK button moves on to contact sync configuration.
                            builderErrorOk.setErrorMessage("Message", json.getString("message"));
                            adErrorOk.show();
                        }else{
                            // Cleared so the OK button just closes the dialog and the user stays
                            // on this screen.
                            isFromSuccess = false;
                            builderErrorOk.setErrorMessage("Message", json.getString("message"));
                            adErrorOk.show();
                        }
                    } catch (IOException e) {
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                customProgress.dismiss();
                // Shows the transport error text; isFromSuccess keeps its previous value.
                builderErrorOk.setErrorMessage("Message", t.getMessage());
                adErrorOk.show();
            }
        });
    }

    /**
     * Uses adError, whose OK handler navigates only when isFromSuccess is set.
     */
    private void showAlertDialog(String message) {
        builderError.setErrorMessage(message);
        adError.show();
    }

    @Override
    public void onClick(View v) {
        // Only the resend button is registered with this listener.
        switch (v.getId()) {
            case R.id.btnResendCode:
                resendOtp();
                break;
        }
    }

    private void resendOtp(){
        // user_id and user_token joined by a colon form Basic credentials; NO_WRAP keeps the
        // Base64 on one line so the header carries no newline.
        String encodedUserNameAndPassword = Base64.encodeToString((spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "")).getBytes(), Base64.NO_WRAP);
        customProgress = CustomProgress.show(OtpActivity.this, "", false, false, null);
        // A PUT with mobile as a form body parameter.
        Ion.with(this)
                .load("PUT", "https://api.service.example/add_mobile")
                .setHeader("Authorization", "Basic " + encodedUserNameAndPassword)
                .setBodyParameter("mobile", jUser.getMobileNumber())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        Log.d(TAG," resendOtp"+response);
                        customProgress.dismiss();
                        // response is null when the request fails. Only a reply with success true
                        // gives feedback, as a toast of the server's message.
                        if (response != null) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                if (jsonResponse.getBoolean("success")) {
                                    Toast.makeText(OtpActivity.this,jsonResponse.getString("message"),Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                            }
                        }
                    }
                });
    }

    private void initDialog(){
        // Same navigation rule as builderError's handler, applied to the dialog used by the verify
        // callbacks.
        builderErrorOk = new JSimpleBuilderNew(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adErrorOk.dismiss();
                if(isFromSuccess) {
                    Intent intent = new Intent(OtpActivity.this, ContactSyncConfigrationScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishAffinity();
                }
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // Uses the platform's default certificate validation for Ion requests
    public void setUpSSL(){
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's installed CA certificates.
            trustManagerFactory.init((KeyStore) null);
            Ion.getDefault(this).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagerFactory.getTrustManagers());
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Log.e(TAG, "setUpSSL", e);
        }
    }

    /**
     * An AlertDialog builder for the thank-you layout; its button always dismisses the dialog and
     * navigates, without checking isFromSuccess.
     */
    private class ConfirmPhoneAlertDialog extends AlertDialog.Builder implements View.OnClickListener {

        public ConfirmPhoneAlertDialog(Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirmation_code_thanks, null);
            // Adds 50 px of spacing on the left and right of the custom view.
            setView(view, 50, 0, 50, 0);
            view.findViewById(R.id.btnYay).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            confirmPhoneAlertDialog.dismiss();
            Intent intent = new Intent(OtpActivity.this, ContactSyncConfigrationScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finishAffinity();
        }
    }
}
