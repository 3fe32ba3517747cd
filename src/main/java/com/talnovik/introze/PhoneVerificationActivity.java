/*
 * Collects a phone number and registers it with the server. initCountries builds the sorted
 * country list and preselects the device locale's country; the static phoneVerificationActivity
 * lets CountryDialogFragment read countryList and push a choice back through updateUi. sendMobile
 * checks the picked index and the digit count, sends dialing code plus number in an authorised
 * PUT, and on success stores the number and phone-number status in JUser before opening
 * OtpActivity. An empty, failed or unparsable reply shows a message in one reused, non-cancelable
 * alert.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.PhoneNumberTextWatcher;
import com.talnovik.introze.loginflow.countrypicker.Country;
import com.talnovik.introze.loginflow.countrypicker.CountryDialogFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone number screen: the user picks a country in CountryDialogFragment and enters the number,
 * which is sent to the server; the server texts a code and OtpActivity checks it.
 */
public class PhoneVerificationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The live screen, read by the country picker for its list and current selection.
     */
    public static PhoneVerificationActivity phoneVerificationActivity;
    /**
     * Index of the picked row in countryList, -1 while nothing is picked.
     */
    public int pos = -1;
    /**
     * Display strings "Name (+code)" in the same order as countries, so one index is valid in both
     * lists.
     */
    public ArrayList<String> countryList = new ArrayList<>();
    private ArrayList<Country> countries = new ArrayList<>();

    private String TAG = "dPhoneVerificationActivity";
    private TextView tvCountry, tvError;
    private EditText etPhone;
    private JUser jUser;
    private JSimpleBuilder builder;
    private AlertDialog ad;
    CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        // Set before the picker can open so the fragment finds this instance; cleared again in
        // onDestroy.
        phoneVerificationActivity = this;
        jUser = JUser.getInstance(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.phone_header));
        tvCountry = findViewById(R.id.tvCountry);
        tvError = findViewById(R.id.tvError);
        etPhone = findViewById(R.id.etPhone);
        etPhone.addTextChangedListener(new PhoneNumberTextWatcher(etPhone, tvError));
        Button btnSendCode = findViewById(R.id.btnSendCode);
        tvCountry.setOnClickListener(this);
        btnSendCode.setOnClickListener(this);

        // Built once: each error calls setErrorMessage on the builder and shows the same dialog,
        // whose button only dismisses it.
        builder = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        ad = builder.create();
        ad.setCancelable(false);
        // A transparent window background means the default dialog background is not drawn behind
        // the builder's layout.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initCountries();
    }

    /**
     * Fills the picker's list sorted by name and preselects the device's country.
     */
    private void initCountries() {
        for (String row : getResources().getStringArray(R.array.phone_countries)) {
            // Each row is split on '|' into three fields; the second gets a leading '+' to form
            // the dialing code.
            String[] parts = row.split("\\|");
            countries.add(new Country(parts[0], "+" + parts[1], parts[2]));
        }
        Collections.sort(countries, Country.NameComparator);
        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            countryList.add(country.getCountryName() + " (" + country.getCountryCode() + ")");
            // Locale.getDefault().getCountry() gives a region code such as "US", matched without
            // regard to case. With no match pos stays -1 and sendMobile asks for a country; with
            // several matches the last one wins.
            if (country.getCountryShortName().equalsIgnoreCase(Locale.getDefault().getCountry())) {
                pos = i;
                tvCountry.setText(countryList.get(i));
            }
        }
    }

    /**
     * Called by the country picker after a row is tapped.
     */
    public void updateUi() {
        // Nothing changes unless the picker's static isPicked flag is set; its pos is used
        // directly as an index into countries, so the picker must list rows in this same order.
        if (CountryDialogFragment.isPicked) {
            pos = CountryDialogFragment.pos;
            tvCountry.setText(CountryDialogFragment.pickedCountry);
            tvError.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCountry:
                CountryDialogFragment dialogFragment = new CountryDialogFragment();
                Bundle args = new Bundle();
                args.putBoolean("fullScreen", true);
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "country");
                break;
            case R.id.btnSendCode:
                sendMobile();
                break;
        }
    }

    private void sendMobile() {
        String number = JUtils.getNumeric(etPhone.getText().toString());
        if (pos == -1) {
            tvError.setText(getString(R.string.phone_select_country_error));
            return;
        }
        // Exactly ten digits are required for every country: 9876543210 passes, 9 or 11 digits
        // fail.
        if (number.length() != 10) {
            tvError.setText(getString(R.string.phone_number_error));
            return;
        }
        // With "+91" picked and 9876543210 entered, mobile is "+919876543210"; final so the
        // callback can store it.
        final String mobile = countries.get(pos).getCountryCode() + number;
        SharedPreferences spUser = getSharedPreferences("user", MODE_PRIVATE);
        // The Basic credentials are the stored user_id and user_token joined by ':' and
        // Base64-encoded; NO_WRAP keeps the header on one line, and missing preferences give an
        // empty id or token.
        String encodedUserNameAndPassword = Base64.encodeToString((spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "")).getBytes(), Base64.NO_WRAP);
        customProgress = CustomProgress.show(this, "", false, false, null);
        Ion.with(this)
                .load("PUT", "https://api.service.example/add_mobile")
                .setHeader("Authorization", "Basic " + encodedUserNameAndPassword)
                .setBodyParameter("mobile", mobile)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        Log.d(TAG, " addMobile " + response);
                        customProgress.dismiss();
                        // A null response, as when the request fails with e set, gets the generic
                        // no-response message.
                        if (response == null) {
                            showAlertDialog(getString(R.string.error_no_response));
                            return;
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // getBoolean throws when "success" is missing or not a boolean, which
                            // lands in the JSONException branch with the same generic message.
                            if (jsonResponse.getBoolean("success")) {
                                Toast.makeText(PhoneVerificationActivity.this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                                jUser.setMobile(mobile);
                                jUser.setProfileStatus(Constant.STATUS_PHONE_NUMBER);
                                jUser.save(PhoneVerificationActivity.this);
                                startActivity(new Intent(PhoneVerificationActivity.this, OtpActivity.class));
                                // Finishing here means Back from OtpActivity does not return to
                                // the number form.
                                finish();
                            } else {
                                showAlertDialog(jsonResponse.getString("message"));
                            }
                        } catch (JSONException e1) {
                            showAlertDialog(getString(R.string.error_no_response));
                        }
                    }
                });
    }

    private void showAlertDialog(String message) {
        builder.setErrorMessage(message);
        ad.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only if it still points here, so a newer instance
        // created first keeps its link.
        if (phoneVerificationActivity == this) {
            phoneVerificationActivity = null;
        }
    }
}
