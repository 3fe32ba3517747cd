/*
 * Collects an email address, checks it locally and, when online and valid, sends it as a body
 * parameter in a PUT request through Ion to the forgot-password endpoint. The server's "message"
 * text, or a generic no-response error, is shown in one reused dialog. Back, the header back
 * button and the login link all open LoginActivity and finish this screen.
 */
package com.talnovik.introze;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.Validate;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    EditText etEmail;
    private TextView tvErrorEmail;
    private ProgressDialog pd;
    CustomProgress customProgress;
    private JSimpleBuilder builderError;
    private AlertDialog adError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        builderError = new JSimpleBuilder(this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adError.dismiss();
                    }
                });
        adError = builderError.create();
        // The dialog closes only through its button handler, not by back or outside touches.
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        initHeader();
        pd = new ProgressDialog(ForgotPasswordActivity.this);
        pd.setMessage("Please wait...");
        tvErrorEmail = findViewById(R.id.tvEmail);
        etEmail = findViewById(R.id.etEmail);
        // The first watcher is always attached; the second is added only if the text present at
        // creation fails Validate.isEmailValid.
        etEmail.addTextChangedListener(new JErrorTextWatcher(tvErrorEmail, "Please enter your email address.", etEmail));
        if (!Validate.isEmailValid(etEmail.getText().toString().trim())) {
            etEmail.addTextChangedListener(new JErrorTextWatcher(tvErrorEmail, "Please enter a valid email address.", etEmail));
        }
    }

    public void onClickTvAccount(View view) {
        startActivity(new Intent(this,SignUpTypeActivity.class));
        finish();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText("Forgot Password");
        ImageButton imageButton = findViewById(R.id.ibBack);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(this);
    }

    public void onClickBtnRecoverPassword(View view) {
        // Without connectivity the generic error is shown and no validation or request happens.
        if (!JConnectionUtils.isConnectedToInternet(this)) {
            showAlertMessage(getString(R.string.error_no_response));
            return;
        }
        String email = etEmail.getText().toString().trim();
        // Empty and badly formed addresses get separate messages and the error background, and
        // neither sends a request.
        if (TextUtils.isEmpty(email)) {
            etEmail.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvErrorEmail.setText("Please enter your email address.");
        } else if (!Validate.isEmailValid(etEmail.getText().toString().trim())) {
            etEmail.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvErrorEmail.setText("Please enter a valid email address.");
        } else {
            customProgress = CustomProgress.show(this,"",false,false,null);
            Ion.with(ForgotPasswordActivity.this)
                    .load("PUT", "https://api.service.example/forgot_password")
                    .setBodyParameter("email", email)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The loader is dismissed before any result handling, so it closes on
                            // success and on failure alike.
                            customProgress.dismiss();
                            // A non-null exception means the request failed; the dialog then shows
                            // the generic error.
                            if (e == null) {
                                Log.d("ForgotPass", "" + result);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String msg;
                                    // On success the field and its error text are cleared; in both
                                    // cases the server's message is shown, and a body without
                                    // valid JSON or keys falls back to the generic error.
                                    if (jsonObject.getBoolean("success")) {
                                        msg = jsonObject.getString("message");
                                        etEmail.setText("");
                                        tvErrorEmail.setText("");
                                    } else {
                                        msg = jsonObject.getString("message");
                                    }
                                    showAlertMessage(msg);
                                } catch (JSONException jsonException) {
                                    showAlertMessage(getString(R.string.error_no_response));
                                }
                            } else {
                                showAlertMessage(getString(R.string.error_no_response));
                            }
                        }
                    });
        }
    }

    private void showAlertMessage(String msg) {
        // The single dialog is reused, so each call replaces the previous message.
        builderError.setErrorMessage(msg);
        adError.show();
    }

    public void onClickTvLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leads to the login screen instead of the previous screen in the stack.
        super.onBackPressed();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ibBack) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
