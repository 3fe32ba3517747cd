/*
 * Lets the user view and save bank details: a bank name, a 9-character routing number and an
 * account number of at least 6 characters. On create it fills the inputs from JSON cached in the
 * "user" preferences, or fetches them from check_bank_detail when nothing is cached;
 * pull-to-refresh fetches again. Saving validates locally, then POSTs to add_bank_detail with a
 * Basic header built from the stored user id and token. On success it caches the submitted values
 * and either opens AmountActivity or shows a dialog. Errors from both requests go to one shared
 * dialog.
 */
package com.talnovik.introze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.payment.AmountActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class AddBankDetailsActivity extends AppCompatActivity {
    private EditText etBankAccountNumber,etRoutingNumber,etNameOfBank;
    /**
     * Each tv*-prefixed label shows the error for the input it belongs to, while tvError is handed
     * to every JErrorTextWatcher together with the fill-all-fields message.
     */
    private TextView tvERoutingNumber,tvEAccountNumber,tvError,tvEBankName;
    /**
     * Private "user" preferences that hold user_id and user_token for the auth header, plus the
     * cached ReceiveModel JSON keyed by that class's name.
     */
    private SharedPreferences spUser;
    /**
     * Reassigned by each request before it starts, and dismissed in that request's callback.
     */
    private CustomProgress pd;
    private final String TAG = "ReceiveMoneyResult";
    private JSimpleBuilder builderError;
    /**
     * Built once in onCreate; showAlertMessage sets the message on builderError and shows this
     * same dialog, which the builder's click listener dismisses.
     */
    private AlertDialog adError;
    TextView tvText;
    /**
     * Set from the is_from_profile extra, which defaults to false; when true, a successful save
     * moves on to AmountActivity instead of showing a dialog.
     */
    private boolean isFromProfile;
    private SwipeRefreshLayout mySwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_money);
        isFromProfile = getIntent().getBooleanExtra("is_from_profile",false);
        initHeader();
        tvEBankName = findViewById(R.id.tvENameOfBank);
        tvError = findViewById(R.id.tvError);
        etNameOfBank = findViewById(R.id.etNameOfBank);
        etRoutingNumber = findViewById(R.id.etRoutingNumber);
        etBankAccountNumber = findViewById(R.id.etBankAccountNumber);
        // Besides the per-field watchers added below, every input gets a JErrorTextWatcher tied to
        // the shared tvError label.
        etNameOfBank.addTextChangedListener(new JErrorTextWatcher(tvError,getString(R.string.please_fill_out_all_fields),etNameOfBank));
        etRoutingNumber.addTextChangedListener(new JErrorTextWatcher(tvError,getString(R.string.please_fill_out_all_fields),etRoutingNumber));
        etBankAccountNumber.addTextChangedListener(new JErrorTextWatcher(tvError,getString(R.string.please_fill_out_all_fields),etBankAccountNumber));
        tvERoutingNumber = findViewById(R.id.tvERoutingNumber);
        etRoutingNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(TextUtils.isEmpty(editable)){
                    tvERoutingNumber.setText("Please enter routing number");
                } else if(editable.length()!=9){
                    tvERoutingNumber.setText("Routing number must be 9 digit long");
                } else{
                    tvERoutingNumber.setText("");
                }
            }
        });
        tvEAccountNumber = findViewById(R.id.tvEAccountNumber);
        etBankAccountNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(TextUtils.isEmpty(editable)){
                        tvEAccountNumber.setText("Please enter bank account");
                } else if(editable.length()<6){
                    tvEAccountNumber.setText("Bank account should not be less than 6 digit");
                } else {
                    tvEAccountNumber.setText("");
                }
            }
        });
        // Must be assigned before the cache read below and before getBankDetail, since both use
        // it.
        spUser = getSharedPreferences("user",MODE_PRIVATE);
        tvText = findViewById(R.id.tvText);
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        // Gives the dialog window a transparent background, so only the builder's own layout is
        // visible.
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mySwipeRefreshLayout = findViewById(R.id.srl);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // This method performs the actual data-refresh operation.
                        // The method calls setRefreshing(false) when it's finished.
                        getBankDetail();
                    }
                }
        );
        // Uses the cache first: JSON saved by an earlier successful save or fetch fills the inputs
        // with no network call, and only a missing or empty entry triggers a fetch.
        String strReceiveModel = spUser.getString(ReceiveModel.class.getName(),null);
        if(TextUtils.isEmpty(strReceiveModel)){
            getBankDetail();
        } else{
            setBankDetail(new Gson().fromJson(strReceiveModel,ReceiveModel.class));
        }
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_add_bank_detail).toUpperCase());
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
     * Copies only non-empty model values into the inputs, so a null or empty value leaves that
     * input's current text. Each setText also fires that input's watchers, which updates its error
     * labels.
     */
    private void setBankDetail(ReceiveModel receiveModel) {
        String bankName = receiveModel.name;
        String accountNumber = receiveModel.accountNumber;
        String routingNumber = receiveModel.routingNumber;
        if(!TextUtils.isEmpty(accountNumber)) etBankAccountNumber.setText(accountNumber);
        if(!TextUtils.isEmpty(routingNumber)) etRoutingNumber.setText(routingNumber);
        if(!TextUtils.isEmpty(bankName)) etNameOfBank.setText(bankName);
    }

    /**
     * Checks the name, then the routing number, then the account number, and stops at the first
     * failure after writing it to that input's label. Labels of later inputs are left as they
     * were.
     */
    public void onClickBtnSave(View view) {
        String name = etNameOfBank.getText().toString();
        if(TextUtils.isEmpty(name)){
            tvEBankName.setText("Please enter bank name");
            return;
        }
        String routingNumber = etRoutingNumber.getText().toString();
        if(TextUtils.isEmpty(routingNumber)){
            tvERoutingNumber.setText("Please enter Routing Number");
            return;
        }
        if(routingNumber.length()!=9){
            tvERoutingNumber.setText("Routing number must be 9 digit long");
            return;
        }
        final String accountNumber = etBankAccountNumber.getText().toString();
        if(TextUtils.isEmpty(accountNumber)){
            tvEAccountNumber.setText("Please enter bank number");
            return;
        }
        if(accountNumber.length()<6) {
            tvEAccountNumber.setText("Bank number should not be less then 6 digit");
            return;
        }
        // Joins user_id and user_token with a colon and Base64-encodes the result without line
        // breaks; for example, id 42 and token abc become the encoding of "42:abc". A missing key
        // contributes an empty string.
        String userId = spUser.getString("user_id","");
        userId += ":"+spUser.getString("user_token","");
        String credentials = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
        pd = CustomProgress.show(this, null, false, false, null);
        // Sends the three inputs as form fields. The callback does not read e, so only result
        // decides which message is shown.
        Ion.with(this).
                load("POST", AppUrls.MAIN+"add_bank_detail").
                setHeader("Authorization", "Basic "+credentials).
                setBodyParameter("account_number",accountNumber).
                setBodyParameter("routing_number", routingNumber).
                setBodyParameter("name", name).
                asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                pd.dismiss();
                Log.d(TAG,result+"");
                // A null result (no response) and a body that is not JSON, such as an error page,
                // both show the no-response message.
                SuccessModel successModel = null;
                try {
                    successModel = result == null ? null : new Gson().fromJson(result,SuccessModel.class);
                } catch (JsonSyntaxException ex) {
                }
                if(successModel!=null){
                    // Only the exact string "success" counts; any other result, including null,
                    // shows the server's message as an error.
                    if(TextUtils.equals("success",successModel.result)){
                        // Builds the cached model from the submitted values rather than from the
                        // response, so its message and result stay null.
                        ReceiveModel rm = new ReceiveModel(accountNumber, routingNumber, name);
                        String jsonModel = new Gson().toJson(rm);
                        // commit writes synchronously, so the cache is stored before
                        // AmountActivity starts.
                        spUser.edit().putString(ReceiveModel.class.getName(),jsonModel).commit();
                        if(isFromProfile){
                            Intent intent = new Intent(AddBankDetailsActivity.this, AmountActivity.class);
                            intent.putExtra("amount",getIntent().getIntExtra("amount",0));
                            // The routing number passed validation with exactly 9 characters, so
                            // this substring is safe: "123456789" gives "6789".
                            intent.putExtra("last_4",rm.routingNumber.substring(rm.routingNumber.length()-4));
                            startActivity(intent);
                            // Finishing this screen means Back from AmountActivity skips it.
                            finish();
                        } else{
                            showAlertMessage("Success", successModel.message);
                        }
                    } else{
                        showAlertMessage("Error", successModel.message);
                    }
                } else{
                    showAlertMessage("Error", getString(R.string.error_no_response));
                }
            }
        });
    }

    private void showAlertMessage(String title, String message) {
        builderError.setErrorMessage(message);
        adError.show();
    }

    /**
     * GETs check_bank_detail with the same Basic header and parses the reply into ReceiveModel,
     * whose status and bank fields arrive in one JSON object.
     */
    private void getBankDetail(){
        String userId = spUser.getString("user_id","");
        userId += ":"+spUser.getString("user_token","");
        String credentials = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP);
        pd = CustomProgress.show(this, null, false, false, null);
        Ion.with(this).
                load("GET", AppUrls.MAIN+"check_bank_detail").
                setHeader("Authorization", "Basic "+credentials).
                asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Stops the refresh spinner on every outcome; this is harmless when the fetch came
                // from onCreate rather than from a swipe.
                mySwipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                // The response carries bank account data, so only its presence is logged
                Log.d(TAG,"bank detail response received: "+(result!=null));
                ReceiveModel receiveModel = null;
                try {
                    receiveModel = result == null ? null : new Gson().fromJson(result,ReceiveModel.class);
                } catch (JsonSyntaxException ex) {
                }
                if(receiveModel!=null){
                    if(TextUtils.equals("success",receiveModel.result)){
                        // A success that lacks either the routing or the account number changes
                        // nothing: nothing is written to the cache, the inputs keep their text,
                        // and no dialog appears.
                        if(!TextUtils.isEmpty(receiveModel.routingNumber)&&!TextUtils.isEmpty(receiveModel.accountNumber)){
                            // Caches the whole response, including its message and result fields.
                            spUser.edit().putString(ReceiveModel.class.getName(), new Gson().toJson(receiveModel)).commit();
                            setBankDetail(receiveModel);
                        }
                    } else{
                        showAlertMessage("Error", receiveModel.message);
                    }
                } else{
                    showAlertMessage("Error",getString(R.string.error_no_response));
                }
            }
        });
    }

    /**
     * Serves both as the check_bank_detail reply and as the cached form in preferences. The
     * constructor sets only the three bank fields.
     */
    public class ReceiveModel {
        @SerializedName("message")
        @Expose
        public String message;
        @SerializedName("result")
        @Expose
        public String result;
        @SerializedName("account_number")
        @Expose
        public String accountNumber;
        @SerializedName("routing_number")
        @Expose
        public String routingNumber;
        @SerializedName("name")
        @Expose
        public String name;

        public ReceiveModel(String account_number, String routing_number, String name){
            this.accountNumber = account_number;
            this.routingNumber = routing_number;
            this.name = name;
        }
    }
}
