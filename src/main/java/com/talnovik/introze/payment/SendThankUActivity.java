/*
 * Lets the user pick one of six fixed amounts and send it, with a message, to the user whose name,
 * picture and id arrive in the launching intent. On start it fetches the saved card from the
 * get_cc endpoint unless card JSON is already cached in the "user" preferences, and it caches the
 * reply when the reply holds month, year and name. The send button posts the chosen amount and
 * message to send_thank_you. Every outcome is reported through one shared dialog, whose dismiss
 * handler reads isCardMissing and isForAmount to decide whether to open card entry, close the
 * screen or stay. A separate chain runs a fee lookup, checks the cached card and hands amount,
 * message and fees to SendMoneyActivity or ConfirmActivity.
 */
package com.talnovik.introze.payment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnovik.introze.R;
import com.talnovik.introze.SendMoneyActivity;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.model.SuccessModelServer;
import com.talnovik.introze.stripe.AddCreditCardActivity;
import com.talnovik.introze.stripe.model.PaymentDetail;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class SendThankUActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private final String TAG = "dSendThankUActivity";
    private TextView tvShortName, tvNameDesc;
    private SimpleDraweeView ivProfile;
    private String userPic, userName;
    private int userId;
    private EditText etMessage;
    private SharedPreferences spIntoze;
    /**
     * One builder and one dialog serve every alert on this screen; the message is replaced just
     * before each show, so only the latest text is ever visible.
     */
    private JSimpleBuilder builderError;
    private AlertDialog adError;
    /**
     * Starts false, becomes true after the empty-amount alert and returns to false only after a
     * successful send. While it is true, dismissing an ordinary alert keeps the screen open
     * instead of finishing it.
     */
    private boolean isForAmount;
    private CustomProgress pd;
    /**
     * Set only by a failed card fetch and never cleared here, so from then on every dismissal of
     * the dialog opens card entry.
     */
    private boolean  isCardMissing;

    /**
     * Fee reply from the fee lookup; gotoAct serializes it back to JSON for the next screen's
     * intent.
     */
    ConfirmActivity.FeedDetail feesDetail;

    /**
     * Indexes line up with buttons and with currentPosition, so a button at index i sends money[i]
     * dollars; for example, index 3 sends 50.
     */
    private int[] money = new int[]{5, 10, 20, 50, 75, 100};
    private ToggleButton[] buttons = new ToggleButton[6];
    /**
     * Holds -1 while no amount is selected; onClickBtnSendThanks checks for this value before any
     * request is built.
     */
    private int currentPosition = -1;
    private SharedPreferences spUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_thanku);
        // spIntoze and spUser both open the same "user" preferences file, so the two fields read
        // the same keys.
        spIntoze = getSharedPreferences("user", MODE_PRIVATE);
        initHeader();

        tvShortName = findViewById(R.id.tvShortName);
        tvNameDesc = findViewById(R.id.tvNameDesc);
        ivProfile = findViewById(R.id.ivProfile);
        Intent intent = getIntent();
        userName = intent.getStringExtra("user_name");
        userPic = intent.getStringExtra("url_user_pic");
        // Falls back to 0 when the extra is absent, and that 0 is then posted as to_user_id.
        userId = intent.getIntExtra("user_id", 0);
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        tvNameDesc.setText(JUtils.uppercaseFirstLetters(userName) + "\'" + getString(R.string.send_thank_u));
        setUserPic();

        // The order of this array decides the amounts: btnFive sits at index 3, so it is labelled
        // $50.
        int[] ids = {R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFive,
                R.id.btnSix, R.id.btnSeven};

        for (int i = 0; i < ids.length; i++) {
            buttons[i] = findViewById(ids[i]);
            buttons[i].setTextOff("$" + money[i]);
            buttons[i].setTextOn("$" + money[i]);
            buttons[i].setOnCheckedChangeListener(this);
            // Unchecking a button that is already unchecked fires no change callback, so
            // currentPosition stays -1 after setup.
            buttons[i].setChecked(false);
        }

        etMessage = findViewById(R.id.etMessage);

        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
                // isCardMissing is set only when get_cc answers without success. Dismissing that
                // alert opens card entry and closes this screen.
                if (isCardMissing) {
                    startActivity(new Intent(SendThankUActivity.this,
                            AddCreditCardActivity.class));
                    finish();
                } else if(!isForAmount)finish();
            }
        });
        adError = builderError.create();
        adError.setCancelable(false);
        // Clears the window's default background behind the dialog content.
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Runs after the dialog is built, because the card-fetch callback may show adError.
        getCardInfo();

    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_send_thank_you).toUpperCase());
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getCardInfo() {
        String jsonCard = spUser.getString(PaymentDetail.class.getName(), null);
        // TextUtils.isEmpty treats a missing key (null) and an empty string alike; any cached card
        // JSON skips the network call.
        if (TextUtils.isEmpty(jsonCard)) {
            getCardDetail();
        }
    }

    public void onClickBtnSendThanks(View v) {
        // With no button checked, the alert sets isForAmount, so dismissing it leaves the user on
        // this screen to pick an amount.
        if (currentPosition == -1) {
            isForAmount = true;
            builderError.setErrorMessage("Alert", "Please select amount to send");
            adError.show();
        } else {
            sendThankYouMoney();
        }
    }

    private void sendThankYouMoney() {
        Log.d("user_id", "" + spIntoze.getString("user_id", null));

        // A new progress dialog is created for each send and dismissed first thing in the
        // callback.
        pd = CustomProgress.show(this, null, false, false, null);

        Ion.with(this)
                .load("POST", "https://api.thanks-app.example/send_thank_you")
                .setHeader("Authorization", JUtils.getHeader(spIntoze))
                .setBodyParameter("message", etMessage.getText().toString())
                .setBodyParameter("to_user_id", "" + userId)
                .setBodyParameter("amount", "" + money[currentPosition])
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " sendThankYouResult " + result);

                        pd.dismiss();
                        // A null result means no response body, and an empty body or one that is
                        // not JSON counts the same. Otherwise the body is parsed without checking
                        // e, and the server's own message is shown on failure.
                        Gson gson = new Gson();
                        SuccessModelServer sms = null;
                        try {
                            sms = result == null ? null : gson.fromJson(result, SuccessModelServer.class);
                        } catch (JsonSyntaxException e1) {
                        }
                        if (sms != null) {
                            if (sms.success) {
                                // Clearing isForAmount makes dismissing the success alert close
                                // this screen.
                                isForAmount = false;
                                builderError.setErrorMessage("Success", "Your Thank You $$$ has been sent.");
                            } else {
                                // A parsed reply without success shows the server's message text
                                // in place of the generic error.
                                builderError.setErrorMessage("Error", sms.message);
                            }
                            adError.show();
                        } else {
                            builderError.setErrorMessage("Error", getString(R.string.error_no_response));
                            adError.show();
                        }
                    }
                });
    }

    private void swapAct() {
        // Reads the key named after SendMoneyActivity.PaymentDetail, a different class name from
        // the PaymentDetail key that getCardInfo reads and saveCardDetail writes.
        String json = spUser.getString(SendMoneyActivity.PaymentDetail.class.getName(), null);
        if (json == null) {
            getCardDetail();
        } else {
            gotoAct();
        }
    }

    /**
     * Posts the selected amount to fee_details; on a successful reply it continues to swapAct, and
     * otherwise it shows the generic no-response alert.
     */
    private void getFeedDetails() {

        pd = CustomProgress.show(this, null, false, false, null);
        Ion.with(SendThankUActivity.this)
                .load("POST", "https://api.thanks-app.example/fee_details")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .setBodyParameter("amount", "" + money[currentPosition])
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "Result Fees Detail" + result);
                        pd.dismiss();
                        Gson gson = new Gson();
                        feesDetail = null;
                        try {
                            // Unlike the send callback, a non-null exception here discards the
                            // result before any parsing, so a transport error always reaches the
                            // generic alert.
                            feesDetail = e != null ? null : gson.fromJson(result, ConfirmActivity.FeedDetail.class);
                        } catch (JsonSyntaxException e1) {
                        }
                        if (feesDetail != null) {
                            if (feesDetail.success) {
                                swapAct();
                            } else {
                                builderError.setErrorMessage(getString(R.string.error_no_response));
                                adError.show();
                            }

                        } else {
                            builderError.setErrorMessage(getString(R.string.error_no_response));
                            adError.show();
                            Log.d(TAG, "");
                        }
                    }
                });
    }

    private void gotoAct() {
        String message = etMessage.getText().toString();
        String cardJson = spUser.getString(SendMoneyActivity.PaymentDetail.class.getName(), null);
        // Without cached card JSON, the user goes to SendMoneyActivity flagged with
        // is_from_thank_u; with it, the user goes to ConfirmActivity along with the card's last
        // four digits.
        if (cardJson == null) {
            Intent intent = new Intent(this, SendMoneyActivity.class);
            intent.putExtra("user_name", userName);
            intent.putExtra("amount", money[currentPosition]);
            intent.putExtra("message", message);
            intent.putExtra("user_id", userId);
            intent.putExtra("fees_detail", new Gson().toJson(feesDetail));
            intent.putExtra("is_from_thank_u", true);
            startActivity(intent);
            // Finishing removes this screen from the back stack after the handoff.
            finish();
        } else {
            SendMoneyActivity.PaymentDetail cardDetail = new Gson()
                    .fromJson(cardJson, SendMoneyActivity.PaymentDetail.class);

            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("user_name", userName);
            intent.putExtra("amount", money[currentPosition]);
            intent.putExtra("message", message);
            intent.putExtra("user_id", userId);
            intent.putExtra("last_4", cardDetail.last4);
            intent.putExtra("fees_detail", new Gson().toJson(feesDetail));
            startActivity(intent);
            finish();
        }
    }

    private void setUserPic() {

        // The initials view acts as a fallback: it is hidden once the picture loads and filled
        // with two uppercase characters from the name when loading fails.
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(
                    String id,
                    Object imageInfo,
                    Animatable anim) {

                super.onFinalImageSet(id, imageInfo, anim);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {

                super.onFailure(id, throwable);

                tvShortName.setText(JUtils.getTwoUpperChar(userName));
                tvShortName.setVisibility(View.VISIBLE);
            }
        };


        AbstractDraweeController controller =
                Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setUri(userPic)
                        .build();

        ivProfile.setController(controller);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Unchecking the old button re-enters this method with isChecked false, which
            // recolours that button and sets -1 before the switch below picks the new index. For
            // example, with $10 selected (index 1), tapping $50 recolours index 1, then sets
            // currentPosition to 3 and turns its text white.
            if (currentPosition != -1) buttons[currentPosition].setChecked(false);
            switch (buttonView.getId()) {
                case R.id.btnOne:
                    currentPosition = 0;
                    break;
                case R.id.btnTwo:
                    currentPosition = 1;
                    break;
                case R.id.btnThree:
                    currentPosition = 2;
                    break;
                case R.id.btnFive:
                    currentPosition = 3;
                    break;
                case R.id.btnSix:
                    currentPosition = 4;
                    break;
                case R.id.btnSeven:
                    currentPosition = 5;
                    break;
            }

            buttons[currentPosition].setTextColor(getResources().getColor(android.R.color.white));
        } else {
            buttons[currentPosition].setTextColor(getResources().getColor(R.color.color_3C5BB4));
            currentPosition = -1;
        }

    }


    public void getCardDetail() {
        // Reuses the existing progress dialog when there is one, so repeated fetches do not stack
        // new dialogs.
        if (pd == null) {
            pd = CustomProgress.show(this, null, false, false, null);
        } else {
            pd.show();
        }

        // Builds a user_id:user_token pair for Basic auth; for example, id 42 and token t1 give
        // 42:t1 before encoding.
        String credential = spUser.getString("user_id", "") + ":" +
                spUser.getString("user_token", "");

        // NO_WRAP keeps the encoded value on one line with no trailing newline, which a header
        // value needs.
        String auth = "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("GET", "https://api.thanks-app.example/get_cc")
                .setHeader("Authorization", auth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("CardDetail", "" + result);
                        pd.dismiss();

                        PaymentDetail response = null;
                        try {
                            response = result == null ? null : new Gson().fromJson(result, PaymentDetail.class);
                        } catch (JsonSyntaxException e1) {
                        }
                        if (response != null) {
                            if (response.isSuccess()) {
                                // A successful reply missing month, year or name is neither cached
                                // nor reported, so the next launch fetches the card again.
                                if (response.getData().getMonth() != null &&
                                        response.getData().getYear() != null &&
                                        response.getData().getName() != null) {
                                    saveCardDetail(response);
                                }
                            } else {
                                isCardMissing = true;
                                builderError.setErrorMessage(response.message);
                                adError.show();
                            }
                        } else {
                            builderError.setErrorMessage(getString(R.string.error_no_response));
                            adError.show();
                        }
                    }
                });
    }

    private void saveCardDetail(PaymentDetail cardDetail) {
        Gson gson = new Gson();
        // commit writes synchronously under the key getCardInfo checks, so later launches skip the
        // get_cc request.
        spUser.edit().putString(PaymentDetail.class.getName(),
                gson.toJson(cardDetail)).commit();
    }
}
