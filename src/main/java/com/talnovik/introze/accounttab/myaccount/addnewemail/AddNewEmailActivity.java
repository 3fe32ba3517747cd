/*
 * Lets the user add an email address to their account. onCreate builds the header, loads the saved
 * profile, wires the email field and button, prepares one reusable message dialog, and installs
 * trust managers into Ion's default client. A button click runs validateEditField. It rejects
 * empty, malformed or already-listed addresses, and only then calls callAPIForAddEmail, which
 * POSTs the address and shows the server's message in the dialog. isFromSuccess is shared between
 * the request callback and the dialog button; that button always finishes the screen and sets
 * RESULT_OK only after a successful add.
 */
package com.talnovik.introze.accounttab.myaccount.addnewemail;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.talnovik.introze.R;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.Validate;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewEmailActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "dAddNewEmailActivity";
    private EditText etEmail;
    private TextView tvErrorEmail;
    /**
     * Profile read once in initView; its emails list is the set that new addresses are checked
     * against for duplicates.
     */
    UserDetails userDetails;
    private Button btnAddEmail;
    private SharedPreferences spUser;
    private AlertDialog adErrorOk;
    private JSimpleBuilderNew builderErrorOk;
    /**
     * Reset to false at the start of every request and set to true only by a successful server
     * reply.
     */
    private boolean isFromSuccess;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_email);
        initHeader();
        initView();
        initDialog();
        // Runs last in onCreate but still before any request, because requests start only from a
        // button click.
        setUpSSL();
    }

    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText(getResources().getString(R.string.tv_new_email));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        // Reads the profile JSON saved under User's fully qualified class name; the parsed result
        // is dereferenced straight away, so this entry must already exist.
        String profileJsonData = spUser.getString(User.class.getName(), null);
        Gson gson = new Gson();
        UserDetails userDetailsUpdated = gson.fromJson(profileJsonData, User.class).userDetails;
        initProfileDetail(userDetailsUpdated);
        tvErrorEmail = findViewById(R.id.tvErrorEmail);
        etEmail = findViewById(R.id.etEmail);
        etEmail.addTextChangedListener(
                new JErrorTextWatcher(tvErrorEmail, getString(R.string.validation_email), etEmail));
        btnAddEmail = findViewById(R.id.btnAddEmail);
        btnAddEmail.setOnClickListener(this);
    }

    private void initProfileDetail(UserDetails userDetails) {
        this.userDetails = userDetails;

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddEmail) {
            validateEditField();
        }
    }

    private void validateEditField() {
        String etEmailString = etEmail.getText().toString().trim();

        if (TextUtils.isEmpty(etEmailString)) {
            // Whitespace-only input is cleared, and nothing is sent; no error text is set on this
            // path.
            etEmail.setText("");
            return;
        } else {
            if (!Validate.isEmailValid(etEmailString)) {
                // A malformed address gets the error background and message and returns before the
                // duplicate check and the request.
                etEmail.setBackgroundResource(R.drawable.bg_et_rounded_error);
                etEmail.addTextChangedListener(
                        new JErrorTextWatcher(tvErrorEmail, "Please enter a valid email address.", etEmail, "type_email"));

                tvErrorEmail.setText(getString(R.string.validation_email_valid));
                return;
            } else {
                for (int i = 0; i < userDetails.emails.size(); i++) {
                    if (TextUtils.equals(userDetails.emails.get(i).email, etEmailString)){
                        builderErrorOk.setErrorMessage("Message", "This email address already exists.");
                        adErrorOk.show();
                        return;
                    }
                }
            }
        }
        callAPIForAddEmail(etEmailString);

    }
    CustomProgress customProgress;
    private void callAPIForAddEmail(String etEmailString) {
        // Cleared first so the dialog button reads only this request's outcome.
        isFromSuccess = false;
        customProgress = CustomProgress.show(this,"", false, false, null);
        // Missing preferences default to empty strings; for example, id "7" and token "abc" give
        // "7:abc", encoded as "NzphYmM=". NO_WRAP keeps the header value on one line.
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String auth_encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Ion.with(AddNewEmailActivity.this)
                .load("POST", "https://api.service.example/add_email")
                .setHeader("Authorization", "Basic " + auth_encoded)
                .setBodyParameter("email", etEmailString).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String addEmailResponse) {
                        Log.d(TAG, " addEmailResponse " + addEmailResponse);
                        // Dismissed before anything else, so the progress closes on every outcome,
                        // including a failed request where the response is null.
                        customProgress.dismiss();
                        if (addEmailResponse != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(addEmailResponse);
                                // Both branches show the server's message; only isFromSuccess
                                // differs, and it decides the activity result when the dialog is
                                // dismissed.
                                if (jsonObject.getBoolean("success")) {
                                    isFromSuccess = true;
                                    builderErrorOk.setErrorMessage("Message", jsonObject.getString("message"));
                                    adErrorOk.show();
                                } else {
                                    isFromSuccess = false;
                                    builderErrorOk.setErrorMessage("Message", jsonObject.getString("message"));
                                    adErrorOk.show();
                                }
                            } catch (JSONException e1) {

                            }
                        }
                    }
                });
    }


    /**
     * One dialog serves the duplicate warning and both server replies; its button dismisses it and
     * finishes the activity every time.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderNew(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adErrorOk.dismiss();
                if (isFromSuccess) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }
        });
        adErrorOk = builderErrorOk.create();
        // Non-cancelable, so back or an outside tap cannot close the dialog without going through
        // the button's finish path.
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }
    public void setUpSSL() {
		// Use the platform's default certificate validation
		try {
			TrustManagerFactory trustManagerFactory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the system's default certificate store.
			trustManagerFactory.init((KeyStore) null);
			Ion.getDefault(this).getHttpClient().getSSLSocketMiddleware().
					setTrustManagers(trustManagerFactory.getTrustManagers());
		} catch (GeneralSecurityException e) {
			// If the factory cannot be built, the error is only logged, and Ion's client keeps the
			// trust managers it already had.
			Log.e(TAG, "setUpSSL", e);
		}
	}

}
