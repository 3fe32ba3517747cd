/*
 * Offers three ways into the app from one screen: an email login button, a sign-up button and a
 * Facebook login button. On creation it clears the device-register flag on the shared JUser and
 * saves it, then wires the two plain buttons to this activity's onClick. The Facebook button uses
 * loginButton, callbackManager and callback inherited from FBLoginActivity.
 */
package com.talnovik.introze.loginflow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talnovik.introze.FBLoginActivity;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.SignUpTypeActivity;
import com.talnovik.introze.jutil.JUser;

import java.util.Arrays;

public class LoginSignUpActivity extends FBLoginActivity implements View.OnClickListener {

    private Button btnLoginWithEmail,btnSignUp;

    private JUser jUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sign_up);
        initView();
    }

    private void initView(){
        // The flag is cleared and saved before any button is usable, so every route out of this
        // screen starts with it false.
        jUser = JUser.getInstance(this);
        jUser.setDeviceRegister(false);
        jUser.save(this);
        btnLoginWithEmail = findViewById(R.id.btnLoginWithEmail);
        btnSignUp = findViewById(R.id.btnSignUp);
        btnLoginWithEmail.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        loginButton = findViewById(R.id.login_button);
        loginButton = findViewById(R.id.login_button_signup);
        // Facebook login asks only for the public profile and email read permissions.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Login results go through the inherited callbackManager to the inherited callback.
        loginButton.registerCallback(callbackManager, callback);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnLoginWithEmail:
                startActivity(new Intent(this, LoginActivity.class));
                // Finishing means Back from the email login screen does not return here.
                finish();
                break;
            case R.id.btnSignUp:
                startActivity(new Intent(this, SignUpTypeActivity.class));
                // As with email login, this screen is finished so it leaves the back stack.
                finish();
                break;
        }
    }
}
