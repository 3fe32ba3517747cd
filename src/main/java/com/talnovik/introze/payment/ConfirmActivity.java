/*
 * Shows a summary of a "thank you" payment before it is sent: recipient, amount, fee percentage,
 * fee, total charged and card ending. All of these come from intent extras, including a JSON
 * `fees_detail` object. Sending POSTs the message, recipient id and amount, then reports the reply
 * in a dialog; after a success, closing the dialog finishes the screen. `getFeedDetails` can
 * refresh the three fee fields from the fee endpoint.
 */
package com.talnovik.introze.payment;

import android.content.Intent;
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
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnovik.introze.R;
import com.talnovik.introze.SuccessModel;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;

public class ConfirmActivity extends AppCompatActivity {

    private SharedPreferences spIntoze;
    private TextView tvAmount, tvCardEnding, tvUserName, tvProcessingFeeAmount, tvAmountCharge, tvProcessingFee;
    /**
     * The recipient's id and the whole-dollar amount, both 0 when their extras are absent.
     */
    private int userId, amount;
    private String name, last4, message;
    private CustomProgress pd;
    private final String TAG = "ConfirmActivity";
    private JSimpleBuilder builderError;
    private AlertDialog adError;
    private boolean isSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setTextSize(12);
        tvHeader.setText("CONFIRM");
        tvUserName = findViewById(R.id.tvRecipient2);
        tvAmount = findViewById(R.id.tvAmount2);
        tvProcessingFeeAmount = findViewById(R.id.tvProcessingFee2);
        tvCardEnding = findViewById(R.id.tvCardEnding2);
        tvAmountCharge = findViewById(R.id.tvAmountCharge);
        tvProcessingFee = findViewById(R.id.tvProcessingFee);

        Intent intent = getIntent();
        name = intent.getStringExtra("user_name");
        amount = intent.getIntExtra("amount", 0);
        message = intent.getStringExtra("message");
        userId = intent.getIntExtra("user_id", 0);
        last4 = intent.getStringExtra("last_4");
        // `fees_detail` is JSON with `fees` as a percentage string and `total_amount` as a number,
        // read by Gson into a `FeedDetail`.
        String feesDetailJson = intent.getStringExtra("fees_detail");
        FeedDetail feedDetail = new Gson().fromJson(feesDetailJson, FeedDetail.class);
        Log.d(TAG, amount + " " + userId + " " + message);
        tvUserName.setText(name);
        tvAmount.setText("$" + amount);
        tvProcessingFee.setText("Processing Fee (" + feedDetail.fees + "%):");
        // Example: amount 20 and `fees` "2.9" give 20 * 2.9 / 100 = 0.58, which formats as "0.58"
        // and displays as "$0.58". `String.format` uses the default locale, so the decimal
        // separator can differ. A non-numeric `fees` makes `parseFloat` throw.
        String fee = String.format("%.2f", amount * Float.parseFloat(feedDetail.fees) / 100);
        tvProcessingFeeAmount.setText("$" + fee);
        // Going through `Float.toString` and `BigDecimal` drops trailing zeros without exponent
        // notation. So 25.0 shows "$25", 20.58 shows "$20.58", and 100.0 shows "$100" rather than
        // "1E+2".
        BigDecimal total = new BigDecimal(feedDetail.totalAmount.toString());
        String value = total.stripTrailingZeros().toPlainString();
        tvAmountCharge.setText("$" + value);
        tvCardEnding.setText(last4);
        spIntoze = getSharedPreferences("user", MODE_PRIVATE);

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
        // Not cancelable, so the back key cannot close the dialog; it closes only through its
        // button.
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The progress dialog is dismissed in the callback before any branch runs. `message`,
     * `to_user_id` and `amount` are sent as form fields.
     */
    public void onClickBtnSendThankU(View view) {
        Log.d("user_id", "" + spIntoze.getString("user_id", null));
        pd = CustomProgress.show(this, null, false, false, null);
        Ion.with(this)
                .load("POST", "https://api.app-backend.example/send_thank_you")
                .setHeader("Authorization", JUtils.getHeader(spIntoze))
                .setBodyParameter("message", message)
                .setBodyParameter("to_user_id", userId + "")
                .setBodyParameter("amount", amount + "")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "" + result);
                        pd.dismiss();
                        // An empty body or one that is not JSON, such as an error page, counts as
                        // no response.
                        SuccessModel successModel = null;
                        try {
                            successModel = result == null ? null : new Gson().fromJson(result, SuccessModel.class);
                        } catch (JsonSyntaxException e1) {
                        }
                        if (successModel != null) {
                            if (TextUtils.equals("success", successModel.result)) {
                                // This is the only place `isSuccess` is set, so only after this
                                // reply does the dialog button close the screen.
                                isSuccess = true;
                                builderError.setErrorMessage("Success", "Your Thank You $$$ has been sent.");
                            } else {
                                // On any other result, the server's `message` field is shown.
                                builderError.setErrorMessage("Error", successModel.message);
                            }
                            adError.show();
                        } else {
                            builderError.setErrorMessage("Error", getString(R.string.error_no_response));
                            adError.show();
                        }
                    }
                });
    }

    /**
     * POSTs the amount to the fee endpoint, and on a reply with `success` true overwrites the fee
     * label, fee amount and total. Unlike `onCreate`, the fee here is printed as a raw float and
     * the total as the float's own string. For example, a total of 25 shows as "$25.0".
     */
    private void getFeedDetails() {
        Ion.with(this)
                .load("POST", "https://api.app-backend.example/fee_details")
                .setHeader("Authorization", JUtils.getHeader(spIntoze))
                .setBodyParameter("amount", amount + "")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "Result " + result);
                        FeedDetail feedDetail = null;
                        try {
                            // A request error gives null without parsing, and a body that is not
                            // JSON throws `JsonSyntaxException`, which also leaves null.
                            feedDetail = e != null ? null : new Gson().fromJson(result, FeedDetail.class);
                        } catch (JsonSyntaxException e1) {
                        }
                        if (feedDetail != null) {
                            if (feedDetail.success) {
                                tvProcessingFee.setText("Processing Fee (" + feedDetail.fees + "%):");
                                tvProcessingFeeAmount.setText("$" + (amount * Float.parseFloat(feedDetail.fees) / 100));
                                tvAmountCharge.setText("$" + feedDetail.totalAmount);
                            }

                        } else {
                            Log.d(TAG, "");
                        }
                    }
                });
    }

    /**
     * Gson model for the fee JSON. `totalAmount` is a boxed `Float` and stays null when the field
     * is absent, and `fees` stays a string until it is parsed where it is used.
     */
    public class FeedDetail {
        @Expose
        @SerializedName("success")
        public boolean success;
        @Expose
        @SerializedName("total_amount")
        public Float totalAmount;
        @Expose
        @SerializedName("fees")
        public String fees;
    }
}
