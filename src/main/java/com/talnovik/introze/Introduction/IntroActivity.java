/*
 * Single-button introduction: tapping Get Started opens LoginSignUpActivity and finishes this
 * screen.
 */
package com.talnovik.introze.Introduction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.R;
import com.talnovik.introze.loginflow.LoginSignUpActivity;

/**
 * First-run introduction; its button leads to the log-in or sign-up choice.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        Button btnGetStarted = findViewById(R.id.btnGetStarted);
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, LoginSignUpActivity.class));
                // Finishing removes the introduction from the back stack, so Back from the sign-up
                // choice does not show it again.
                finish();
            }
        });
    }
}
