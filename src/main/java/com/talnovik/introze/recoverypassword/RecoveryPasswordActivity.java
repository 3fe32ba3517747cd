/*
 * The two fields are checked locally, then sent with JUser's reset token as a PUT form request
 * through Ion, and the server's message is shown in one reused dialog. isFromSuccess, taken from
 * the reply, decides whether the dialog's OK button goes on to LoginActivity. A successful reset
 * clears the saved token. The back button always goes to login.
 */
package com.talnovik.introze.recoverypassword;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened from an update-password link: sets a new password with the link's reset token, then
 * leads to the login screen.
 */
public class RecoveryPasswordActivity extends AppCompatActivity {

    private String TAG = "dRecoveryPasswordActivity";
    private EditText etPassword, etRePassword;
    private TextView tvError;
    private JUser jUser;
    private JSimpleBuilder builder;
    private AlertDialog ad;
    /**
     * Success flag of the last reply; false until a reply arrives, so dialogs for local errors
     * only close.
     */
    private boolean isFromSuccess;
    CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_password);
        jUser = JUser.getInstance(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.recovery_header));
        tvError = findViewById(R.id.tvError);
        etPassword = findViewById(R.id.etPassword);
        etPassword.addTextChangedListener(new JErrorTextWatcher(tvError, "Please enter password.", etPassword));
        etRePassword = findViewById(R.id.etRePassword);
        etRePassword.addTextChangedListener(new JErrorTextWatcher(tvError, "Please enter password.", etRePassword));

        // After a change the OK button leads to login; after an error it only closes the dialog.
        builder = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                if (isFromSuccess) {
                    openLogin();
                }
            }
        });
        // One dialog is reused; showAlertDialog swaps in the message and shows it again.
        ad = builder.create();
        // Not cancelable, so OK is the only way out, and it is OK that runs the step to login
        // after a success.
        ad.setCancelable(false);
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void onClickBtnResetPassword(View view) {
        // Checked first, so no field error shows while offline.
        if (!JConnectionUtils.isConnectedToInternet(this)) {
            showAlertDialog(getString(R.string.no_internet));
            return;
        }
        String password = etPassword.getText().toString();
        String rePassword = etRePassword.getText().toString();
        // Emptiness is checked before comparing, since two empty fields would otherwise pass the
        // equality check.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(rePassword)) {
            tvError.setText(getString(R.string.please_fill_out_all_fields));
            return;
        }
        // A mismatch marks the repeat field with the error background.
        if (!TextUtils.equals(password, rePassword)) {
            etRePassword.setBackgroundResource(R.drawable.bg_et_rounded_error);
            tvError.setText(getString(R.string.recovery_passwords_differ));
            return;
        }
        // Only the first field is measured, since both are equal by now: 5 characters is rejected,
        // 6 accepted, 33 rejected.
        if (password.length() < 6 || password.length() > 32) {
            tvError.setText(getString(R.string.validation_password_limit));
            return;
        }
        // Shown before the request and dismissed first in the callback, whatever the outcome.
        customProgress = CustomProgress.show(this, "", false, false, null);
        // Token, password and confirmation go as form body fields, and the reply is read as a raw
        // string.
        Ion.with(this)
                .load("PUT", "https://api.service.example/reset_password")
                .setBodyParameter("token", "" + jUser.getResetToken())
                .setBodyParameter("password", password)
                .setBodyParameter("c_password", rePassword)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        customProgress.dismiss();
                        Log.d(TAG, " resetPassword " + result);
                        // On a network failure the result is null; the exception is only logged
                        // through the null result, not shown.
                        if (result == null) {
                            showAlertDialog(getString(R.string.error_no_response));
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // If "success" is missing, getBoolean throws before assignment and the
                            // earlier flag stays; if only "message" is missing, the flag is
                            // already set when the generic error shows.
                            isFromSuccess = jsonObject.getBoolean("success");
                            if (isFromSuccess) {
                                // The token is cleared and saved only on success; after a failure
                                // it stays for another attempt.
                                jUser.setResetToken(null);
                                jUser.save(RecoveryPasswordActivity.this);
                            }
                            showAlertDialog(jsonObject.getString("message"));
                        } catch (JSONException ex) {
                            showAlertDialog(getString(R.string.error_no_response));
                        }
                    }
                });
    }

    private void showAlertDialog(String message) {
        builder.setErrorMessage(message);
        ad.show();
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes this screen, then login is opened, so back never returns to the screen
        // before it.
        openLogin();
    }
}
