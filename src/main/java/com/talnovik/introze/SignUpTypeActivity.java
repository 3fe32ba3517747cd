/*
 * Entry screen for choosing how to sign up: email sign-up, the social login button, or links to
 * login, terms, privacy and password reset. The login button is wired to the inherited
 * callbackManager and callback. On creation it clears the device-register flag on the shared JUser
 * and saves it. The link handlers share a single 2-second tap guard through mLastClickTime.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.talnovik.introze.jutil.JUser;

import java.util.Arrays;

public class SignUpTypeActivity extends FBLoginActivity {

    private Button btnSignUp;
    private JUser jUser;
    /**
     * Shared by every guarded handler, so a tap on one link also blocks the others for two
     * seconds. For example, a tap at 10,000 ms elapsed opens a screen, a tap at 11,500 ms is
     * ignored, and a tap at 12,100 ms goes through.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_type);
        jUser = JUser.getInstance(this);
        jUser.setDeviceRegister(false);
        jUser.save(this);
        btnSignUp = findViewById(R.id.btnSignUp);
        // This listener has no tap guard, and it finishes this screen after opening email sign-up.
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpTypeActivity.this, SignUpWithEmailActivity.class);
                startActivity(intent);
                finish();
            }
        });

        loginButton = findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(callbackManager, callback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unlike onClickTvLogins, this finishes the screen, so going back from login does not return
     * here.
     */
    public void onClickTvLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void onClickTvLogins(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onClickTermsService(View view) {
        if(SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(this, TermsOfServicesActivity.class));
    }

    public void onClickPrivacyPolicy(View view) {
        if(SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    public void onClickTvForgotPassword(View view) {
        if(SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void onClickBtnSignUp(View view) {
        if(SystemClock.elapsedRealtime() - mLastClickTime < 2000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(this, SignUpWithEmailActivity.class));
    }
}
