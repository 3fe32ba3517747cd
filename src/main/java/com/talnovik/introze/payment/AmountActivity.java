/*
 * Shows a withdrawal screen with the card's last four digits and an amount, both taken from the
 * intent. It then asks the profile endpoint for the user's balance and shows that in place of the
 * intent amount. Confirm sends a PUT to the withdraw endpoint and reports the outcome in a dialog.
 * After a success, the dialog's button closes the whole screen instead of only the dialog.
 */
package com.talnovik.introze.payment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.talnovik.introze.R;
import com.talnovik.introze.SuccessModel;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class AmountActivity extends AppCompatActivity {

    private final String TAG = "AmountActivity";
    private TextView tvLast4, tvAmount;
    private SharedPreferences spIntroze;
    private CustomProgress pd;
    private JSimpleBuilder builderError;
    private AlertDialog adError;
    /**
     * Set only after a withdraw reply with result "success"; from then on the dialog button
     * finishes the activity.
     */
    private boolean isSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount);
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText("Amount");
        tvLast4 = findViewById(R.id.tvLast4);
        tvAmount = findViewById(R.id.tvAmount);
        spIntroze = getSharedPreferences("user", MODE_PRIVATE);
        tvLast4.setText(getIntent().getStringExtra("last_4"));
        // The intent amount is whole dollars and defaults to 0 when the extra is absent, so 25
        // shows "$25". It stays on screen until the balance request returns.
        tvAmount.setText("$" + getIntent().getIntExtra("amount", 0));
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSuccess) {
                    finish();
                } else {
                    adError.dismiss();
                }
            }
        });
        adError = builderError.create();
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getAmountDetailFromServer();
    }

    /**
     * The progress dialog is dismissed in the callback whatever the outcome. Only a reply whose
     * parsed `success` is true replaces the amount with `userDetails.balance`.
     */
    private void getAmountDetailFromServer() {
        pd = CustomProgress.show(this, null, false, false, null);
        Ion.with(this)
                .load("GET", "https://api.app-backend.example/profile_tab")
                .setHeader("Authorization", JUtils.getHeader(spIntroze))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("SettingProfileResult", "" + result);
                        pd.dismiss();
                        // A null result, as when the request fails, leaves the intent amount
                        // showing.
                        if (result != null) {
                            User user = new Gson().fromJson(result, User.class);
                            if (user.success) {
                                tvAmount.setText("$" + user.userDetails.balance);
                            }
                        }
                    }
                });
    }

    /**
     * Sends a PUT with no body and no progress dialog. The dialog then shows one of three things:
     * the success text, the server's `error` field, or the no-response string.
     */
    public void onClickBtnConfirm(View view) {
        Ion.with(this)
                .load("PUT", "https://api.app-backend.example/withdraw_amount")
                .setHeader("Authorization", JUtils.getHeader(spIntroze))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "" + result);
                        if (result != null) {
                            SuccessModel successModel = new Gson().fromJson(result, SuccessModel.class);
                            // This is the only branch that sets `isSuccess`, so only this message
                            // leads to the screen closing.
                            if (TextUtils.equals(successModel.result, "success")) {
                                isSuccess = true;
                                builderError.setErrorMessage("Success", "You will receive your money within 3 to 5 business days.");
                            } else {
                                builderError.setErrorMessage(successModel.error);
                            }
                            adError.show();
                        } else {
                            builderError.setErrorMessage(getString(R.string.error_no_response));
                            adError.show();
                        }
                    }
                });
    }

    /**
     * Leaves without making any request.
     */
    public void onClickBtnCancel(View view) {
        finish();
    }
}
