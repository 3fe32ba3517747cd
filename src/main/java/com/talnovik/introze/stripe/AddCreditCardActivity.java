/*
 * Screen that checks typed card details locally, posts them with Ion to add_cc and shows the
 * outcome in one reusable dialog. onCreate wires the views and builds the dialog once. saveCard
 * validates the fields, shows a progress view and sends the request. The callback closes the
 * progress view, sets the dialog text from the reply and shows it. isSuccess, set only in that
 * callback, decides whether the dialog button closes the screen or just the dialog.
 */
package com.talnovik.introze.stripe;

import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.talnovik.introze.AppUrls;
import com.talnovik.introze.R;
import com.talnovik.introze.SuccessModel;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;

/**
 * Takes the card used to send thank-you money and saves it with the server (add_cc). After a
 * success the OK button closes the screen; get_cc then reports the card.
 */
public class AddCreditCardActivity extends AppCompatActivity {
    private final String TAG = "dAddCreditCardActivity";
    private EditText etCardNumber, etMonth, etYear, etCardHolderName;
    private TextView tvError;
    private SharedPreferences spUser;
    private CustomProgress pd;
    private JSimpleBuilder builderError;
    private AlertDialog adError;
    /**
     * Once true it stays true, so after one accepted card every later press of the dialog button
     * finishes the activity.
     */
    private boolean isSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);
        initHeader();
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        etCardNumber = findViewById(R.id.etCardNumber);
        etMonth = findViewById(R.id.etMonth);
        etYear = findViewById(R.id.etYear);
        etCardHolderName = findViewById(R.id.etCardHolderName);
        tvError = findViewById(R.id.tvError);
        findViewById(R.id.btnSaveCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCard();
            }
        });
        // One dialog and one click handler serve both outcomes. The handler reads isSuccess when
        // the button is pressed, not when the handler is built.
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
        // Not cancelable, so back presses and outside taps cannot close it; only the button
        // handler above decides what happens.
        adError.setCancelable(false);
        // Clears the window's default background so only the dialog's own content is drawn.
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.e_add_card).toUpperCase());
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void saveCard() {
        String cardNumber = etCardNumber.getText().toString().trim();
        String month = etMonth.getText().toString().trim();
        String year = etYear.getText().toString().trim();
        String name = etCardHolderName.getText().toString().trim();
        // matches() must fit the whole string. The card number must be 15 or 16 digits with no
        // spaces or dashes. The month must be 1 to 12 with an optional leading zero: "7" and "07"
        // pass, "00" and "13" fail. The year must be exactly four digits, and the name must be
        // non-empty after trimming.
        if (!cardNumber.matches("\\d{15,16}") || !month.matches("0?[1-9]|1[0-2]")
                || !year.matches("\\d{4}") || TextUtils.isEmpty(name)) {
            tvError.setText(getString(R.string.e_card_invalid));
            return;
        }
        // Clears the message from an earlier failed check before the request goes out.
        tvError.setText("");
        pd = CustomProgress.show(this, null, false, false, null);
        // The month is sent as a 0-based index (January = 0), as SendMoneyActivity sends it.
        Ion.with(this)
                .load("POST", AppUrls.MAIN + "add_cc")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .setBodyParameter("card_number", cardNumber)
                .setBodyParameter("month", (Integer.parseInt(month) - 1) + "")
                .setBodyParameter("year", year)
                .setBodyParameter("name", name)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The progress view is closed first, on every branch, so it never outlives
                        // the request.
                        pd.dismiss();
                        // Logs only whether a body arrived, never the card data or the reply text.
                        Log.d(TAG, "add card replied: " + (result != null));
                        // Any null result gets the no-response message, whatever the exception
                        // holds.
                        if (result != null) {
                            SuccessModel model = new Gson().fromJson(result, SuccessModel.class);
                            // Success is judged by the reply's "result" text being exactly
                            // "success", not by HTTP status. TextUtils.equals accepts null, so a
                            // missing result is treated as an error.
                            if (TextUtils.equals("success", model.result)) {
                                isSuccess = true;
                                builderError.setErrorMessage("Success", model.message);
                            } else {
                                builderError.setErrorMessage("Error", model.message);
                            }
                        } else {
                            builderError.setErrorMessage("Error", getString(R.string.error_no_response));
                        }
                        // The same dialog is shown for all three outcomes; only its title and
                        // message differ.
                        adError.show();
                    }
                });
    }
}
