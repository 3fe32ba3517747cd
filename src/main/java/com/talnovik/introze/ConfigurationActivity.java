/*
 * Shows three status messages in turn over a progress dialog, then opens HomeActivity as the root
 * of a fresh task. Each step posts the next one on the activity's Handler: the first message stays
 * 1.5 s, the second 1.5 s and the third 3 s, so about 6 seconds in all. onDestroy removes every
 * pending post, so no step runs after the activity is gone.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.home.HomeActivity;

public class ConfigurationActivity extends AppCompatActivity {
    Thread thread = new Thread();
    TextView tvConfiguration;
    CustomProgress customProgress;
    /**
     * Created during activity construction on the main thread, so the posted steps run on the UI
     * thread and can update views.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        initView();
    }

    private void initView() {
        tvConfiguration = findViewById(R.id.tvConfiguration);
        tvConfiguration.setText("Syncing your Contacts");
        customProgress = CustomProgress.show(this, "", false, false, null);
        setConfigurationMsgFirst();
    }

    private void setConfigurationMsgFirst() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setConfigurationMsgSecond();
            }
        }, 1500);
    }

    private void setConfigurationMsgSecond() {
        tvConfiguration.setText("Setting up your feed");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setConfigurationMsgThird();
            }
        }, 1500);
    }

    private void setConfigurationMsgThird() {
        tvConfiguration.setText("Setting up your profile");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismisses the progress dialog before leaving, so it does not outlive this
                // activity's window.
                customProgress.dismiss();
                Intent intent= new Intent(ConfigurationActivity.this, HomeActivity.class);
                // CLEAR_TASK takes effect only together with NEW_TASK. Together they clear the
                // existing task, so HomeActivity becomes its root and Back cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finishAffinity();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // a rotation starts the sequence again; Back ends it
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
