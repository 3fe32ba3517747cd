/*
 * Keeps eight notification switches, four for push and four for email, in step with the `values`
 * array of "0"/"1" flags. That array is cached as a JSON array under "notification_setting" in the
 * "user" preferences and also stored on the server. On create, the cached array is used if
 * present; otherwise the settings are fetched with a GET. Both paths end in `initSettings`, which
 * sets the switches. Touching a switch sets `isFromClicked`, so the check change that follows
 * posts all eight flags, and a successful post rewrites the cache.
 */
package com.talnovik.introze.notification;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.talnovik.introze.R;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen of eight switches that mirror the user's notification settings. Each switch change is
 * written into values and, when the user caused it, sent to the server at once, but only after the
 * settings have loaded, since every post carries all eight.
 */
public class NotificationActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    /**
     * Push switches, mapped in this order to indexes 0 to 3 of values.
     */
    private SwitchCompat cbPushInvitation, cbPush4U, cbPushByU, cbPushReceiveMoney;
    /**
     * Email switches, mapped in this order to indexes 4 to 7 of values.
     */
    private SwitchCompat cbNotificationInvitation, cbNotification4U, cbNotificationByU, cbNotificationReceiveMoney;
    private String TAG = "dNotificationActivity";

    private SharedPreferences spUser;
    /**
     * One flag per server field, in the order of the POST parameters. The "0" defaults are what
     * the switches show and what gets posted when the server reports no settings. A cached array
     * read in `loadSettings` replaces this one entirely.
     */
    private String[] values = {"0", "0", "0", "0", "0", "0", "0", "0"};
    private AlertDialog adError;
    private JSimpleBuilder builderError;
    /**
     * Set by `onTouch` just before a touch toggles a switch, and cleared before the switches are
     * set in code. It stays set after a touch until one of those resets runs.
     */
    private boolean isFromClicked;
    /** Set once values hold the user's settings (cache or server), or the server has none. */
    private boolean isLoaded;
    TextView tvInvitationP, tvIntForUP, tvIntByUP, tvReceiveMoneyP;
    TextView tvInvitationE, tvIntForUE, tvIntByUE, tvReceiveMoneyE;
    TextView tvPushNotification, tvEmailNotification;
    CustomProgress progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);
        initHeader();
        // `initView` ends by loading settings, so every switch already has its listeners when
        // `initSettings` calls `setChecked`.
        initView();
    }


    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText(getResources().getString(R.string.tv_notifications));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Registers this activity as both the check listener and the touch listener of each switch. A
     * switch without the touch listener would update `values` but never post its changes. `spUser`
     * must be assigned before `loadSettings` runs at the end.
     */
    private void initView() {
        cbPushInvitation = findViewById(R.id.cbPushInvitation);
        cbPushInvitation.setOnCheckedChangeListener(this);
        cbPushInvitation.setOnTouchListener(this);
        cbPush4U = findViewById(R.id.cbPush4U);
        cbPush4U.setOnCheckedChangeListener(this);
        cbPush4U.setOnTouchListener(this);
        cbPushByU = findViewById(R.id.cbPushByU);
        cbPushByU.setOnCheckedChangeListener(this);
        cbPushByU.setOnTouchListener(this);
        cbPushReceiveMoney = findViewById(R.id.cbPushReceiveMoney);
        cbPushReceiveMoney.setOnCheckedChangeListener(this);
        cbPushReceiveMoney.setOnTouchListener(this);
        cbNotificationInvitation = findViewById(R.id.cbNotificationInvitation);
        cbNotificationInvitation.setOnCheckedChangeListener(this);
        cbNotificationInvitation.setOnTouchListener(this);
        cbNotification4U = findViewById(R.id.cbNotification4U);
        cbNotification4U.setOnCheckedChangeListener(this);
        cbNotification4U.setOnTouchListener(this);
        cbNotificationByU = findViewById(R.id.cbNotificationByU);
        cbNotificationByU.setOnCheckedChangeListener(this);
        cbNotificationByU.setOnTouchListener(this);
        cbNotificationReceiveMoney = findViewById(R.id.cbNotificationReceiveMoney);
        cbNotificationReceiveMoney.setOnCheckedChangeListener(this);
        cbNotificationReceiveMoney.setOnTouchListener(this);
        // The "user" preferences hold `user_id` and `user_token` for the auth header, plus the
        // cached settings array.
        spUser = getSharedPreferences("user", MODE_PRIVATE);

        tvInvitationP = findViewById(R.id.tvInvitationP);
        tvIntForUP = findViewById(R.id.tvIntForUP);
        tvIntByUP = findViewById(R.id.tvIntByUP);
        tvReceiveMoneyP = findViewById(R.id.tvReceiveMoneyP);
        tvInvitationE = findViewById(R.id.tvInvitationE);
        tvIntForUE = findViewById(R.id.tvIntForUE);
        tvIntByUE = findViewById(R.id.tvIntByUE);
        tvReceiveMoneyE = findViewById(R.id.tvReceiveMoneyE);
        tvPushNotification = findViewById(R.id.tvPushNotification);
        tvEmailNotification = findViewById(R.id.tvEmailNotification);

        // The dialog's button only dismisses it, and `setCancelable(false)` means the back key
        // does not close it.
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        loadSettings();
    }

    /**
     * The cache wins whenever it holds a non-empty string, so the server is asked only when
     * nothing is cached. A cached `["1","0","0","0","0","0","0","0"]` is read by Gson straight
     * into `values`.
     */
    private void loadSettings() {
        String setting = spUser.getString("notification_setting", null);
        if (TextUtils.isEmpty(setting)) {
            getSetting();
        } else {
            values = new Gson().fromJson(setting, String[].class);
            initSettings();
        }
    }

    /**
     * Clears `isFromClicked` first so the `setChecked` calls below are not posted, and sets
     * `isLoaded` so later touches are. Only an exact "1" turns a switch on; "0", any other string
     * or null leaves it off. `setChecked` fires `onCheckedChanged` only when the state really
     * changes, and that writes back the same flag.
     */
    private void initSettings() {
        isFromClicked = false;
        isLoaded = true;
        boolean isF4U = TextUtils.equals(values[0], "1");
        boolean isPush4U = TextUtils.equals(values[1], "1");
        boolean isPushByu = TextUtils.equals(values[2], "1");
        boolean isPushHR = TextUtils.equals(values[3], "1");
        boolean isMail = TextUtils.equals(values[4], "1");
        boolean isMail4U = TextUtils.equals(values[5], "1");
        boolean isMailByU = TextUtils.equals(values[6], "1");
        boolean isMailHR = TextUtils.equals(values[7], "1");
        cbPushInvitation.setChecked(isF4U);
        cbPush4U.setChecked(isPush4U);
        cbPushByU.setChecked(isPushByu);
        cbPushReceiveMoney.setChecked(isPushHR);
        cbNotificationInvitation.setChecked(isMail);
        cbNotification4U.setChecked(isMail4U);
        cbNotificationByU.setChecked(isMailByU);
        cbNotificationReceiveMoney.setChecked(isMailHR);
    }

    /**
     * Sends HTTP Basic auth built from "user_id:user_token" (for example Base64 of "42:abc") and
     * POSTs all eight flags as form fields. Only a JSON reply whose result is "success" updates
     * the cache. Errors, other results and non-JSON bodies leave the cache as it was, while the
     * switches keep their new state.
     */
    public void onClickBtnUpdateSetting(View view) {
        String value = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        // `NO_WRAP` keeps the encoded credentials on one line; a line break inside a header value
        // would split the header.
        String auth = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("POST", "https://api.app-backend.example/notification")
                .setHeader("Authorization", "Basic " + auth)
                .setBodyParameter("push_invite", values[0])
                .setBodyParameter("push_for_success", values[1])
                .setBodyParameter("push_by_success", values[2])
                .setBodyParameter("push_money", values[3])
                .setBodyParameter("email_invite", values[4])
                .setBodyParameter("email_for_success", values[5])
                .setBodyParameter("email_by_success", values[6])
                .setBodyParameter("email_money", values[7]).
                asString().
                setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " SettingUpdate " + result);
                        if (result != null) {
                            try {
                                JSONObject jResponse = new JSONObject(result);
                                String status = jResponse.getString("result");
                                if (TextUtils.equals("success", status)) {
                                    // The cache gets `values` as it is when the reply arrives, in
                                    // the same JSON array form that `loadSettings` reads.
                                    spUser.edit().putString("notification_setting", new Gson().toJson(values)).commit();
                                }
                            } catch (JSONException e1) {
                                // malformed response is ignored
                            }
                        }
                    }
                });
    }

    /**
     * Uses the same Basic auth as the POST. On success, each integer field is copied into `values`
     * as a string, for example `"push_invite":1` becomes "1" at index 0; the result is cached and
     * then applied to the switches. The reply "No settings available" keeps the "0" defaults but
     * still marks the screen loaded, so the user's first change is posted.
     */
    private void getSetting() {
        String value = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String auth = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("GET", "https://api.app-backend.example/notification")
                .setHeader("Authorization", "Basic " + auth).
                asString().
                setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " GetSetting " + result);
                        // A failure leaves the switches at their defaults of "0" and shows the
                        // error; switch changes are then not sent, so they cannot overwrite the
                        // server's settings with these defaults.
                        if (e == null) {
                            try {
                                JSONObject jResponse = new JSONObject(result);
                                String status = jResponse.getString("result");
                                if (TextUtils.equals("success", status)) {
                                    isFromClicked = false;
                                    JSONObject jDetail = jResponse.getJSONObject("notification_setting");
                                    // `getInt` throws `JSONException` for a missing or non-numeric
                                    // field. That error is caught below and shown, but the fields
                                    // already copied stay in `values` and `isLoaded` stays false.
                                    values[0] = jDetail.getInt("push_invite") + "";
                                    values[1] = jDetail.getInt("push_for_success") + "";
                                    values[2] = jDetail.getInt("push_by_success") + "";
                                    values[3] = jDetail.getInt("push_money") + "";
                                    values[4] = jDetail.getInt("email_invite") + "";
                                    values[5] = jDetail.getInt("email_for_success") + "";
                                    values[6] = jDetail.getInt("email_by_success") + "";
                                    values[7] = jDetail.getInt("email_money") + "";
                                    // Caching happens before `initSettings`, so the stored array
                                    // matches what the switches are about to show.
                                    spUser.edit().putString("notification_setting", new Gson().toJson(values)).commit();
                                    initSettings();
                                } else {
                                    String message = jResponse.getString("message");
                                    if (TextUtils.equals("No settings available", message)) {
                                        isLoaded = true;
                                    } else {
                                        // Any other server message is shown as-is. The screen
                                        // stays unloaded, so switch changes are not posted.
                                        showAlertDialog("Alert", message);
                                    }
                                }
                            } catch (JSONException e1) {
                                showAlertDialog("Alert", getString(R.string.error_no_response));
                            }
                        } else {
                            showAlertDialog("Alert", getString(R.string.error_no_response));
                        }
                    }
                });
    }

    /**
     * The message is set on the shared builder each time, then the single dialog made in
     * `initView` is shown.
     */
    private void showAlertDialog(String title, String message) {
        builderError.setErrorMessage(title, message);
        adError.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps each switch id to its index in `values`; an id not listed changes nothing but can
        // still trigger the post below.
        switch (buttonView.getId()) {
            case R.id.cbPushInvitation:
                values[0] = isChecked ? "1" : "0";
                break;
            case R.id.cbPush4U:
                values[1] = isChecked ? "1" : "0";
                break;
            case R.id.cbPushByU:
                values[2] = isChecked ? "1" : "0";
                break;
            case R.id.cbPushReceiveMoney:
                values[3] = isChecked ? "1" : "0";
                break;
            case R.id.cbNotificationInvitation:
                values[4] = isChecked ? "1" : "0";
                break;
            case R.id.cbNotification4U:
                values[5] = isChecked ? "1" : "0";
                break;
            case R.id.cbNotificationByU:
                values[6] = isChecked ? "1" : "0";
                break;
            case R.id.cbNotificationReceiveMoney:
                values[7] = isChecked ? "1" : "0";
                break;
        }

        // only changes made by the user are sent to the server, once the settings have loaded
        if (isFromClicked && isLoaded) {
            // The post runs after the flag above is written, so it carries the new value along
            // with the other seven.
            onClickBtnUpdateSetting(null);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        isFromClicked = true;
        return false;
    }
}
