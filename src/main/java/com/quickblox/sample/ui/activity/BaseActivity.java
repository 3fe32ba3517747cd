package com.quickblox.sample.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The common base of the chat screens. */
public class BaseActivity extends AppCompatActivity {
}
