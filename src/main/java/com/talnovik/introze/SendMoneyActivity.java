/*
 * Lets the user register a payment card and shows the card already on file. On creation it builds
 * the month and year picker dialogs and an error dialog. It then fills the form from the card JSON
 * cached in the "user" preferences, or calls getCardDetail to fetch it when no cache exists.
 * onClickBtnConfirm checks the form and posts it with a Basic auth header built from the stored
 * user id and token. On success it caches the card through saveCardDetail, which also refreshes
 * the fields, and when the is_from_thank_u extra is set it passes the payment extras on to
 * ConfirmActivity.
 */
package com.talnovik.introze;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.payment.ConfirmActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMoneyActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText etCardNumber, etMonth, etYear, etCardHolderName;
	/**
	 * The tvE* labels sit beside the inputs as error markers, and onClickBtnConfirm sets a label
	 * to "*" when its input fails a check.
	 */
	private TextView tvECardNumber, tvEMonth, tvEYear, tvECardholderName;
	String fontPathHeader = "itcavantgardestd-bold.ttf";
	String fontPathText = "sourcesanspro-light.ttf";
	Typeface tfHeader;
	Typeface tfText;
	/**
	 * Month labels are indexed 0 to 11, and both the picker and setCardDetail look a label up by
	 * that index, so the order must match the stored month values.
	 */
	private String[] months = {
			"Jan",
			"Feb",
			"Mar",
			"Apr",
			"May",
			"Jun",
			"Jul",
			"Aug",
			"Sep",
			"Oct",
			"Nov",
			"Dec"
	};
	/**
	 * Both picker dialogs are built once in onCreate and shown from onClick when llMonth or llYear
	 * is tapped.
	 */
	private AlertDialog adMonth;
	private AlertDialog adYear;
	/**
	 * Kept as a field because the year dialog's click handler reads the chosen label back from it.
	 */
	private ArrayAdapter arrayAdapterYears;
	/**
	 * One dialog serves every alert, error and success notice, and showErrorMessage gives builderE
	 * a new title and message before each show.
	 */
	private AlertDialog adE;
	private JSimpleBuilder builderE;
	/**
	 * Holds the progress dialog of the latest request, and each request's callback dismisses it.
	 */
	private CustomProgress pd;
	/**
	 * Read from the is_from_thank_u extra, it decides whether a successful save moves on to
	 * ConfirmActivity or only shows the server's message.
	 */
	private boolean isFromThankU;
	private int month;
	private int year;
	/**
	 * The "user" preferences hold the login id and token used for auth, and the cached card JSON
	 * under PaymentDetail's class name.
	 */
	private SharedPreferences spUser;
	TextView tvText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_money);
		tfText = Typeface.createFromAsset(getAssets(), fontPathText);
		tfHeader = Typeface.createFromAsset(getAssets(), fontPathHeader);
		tvECardNumber = findViewById(R.id.tvECardNumber);
		tvEMonth = findViewById(R.id.tvEMonth);
		tvEYear = findViewById(R.id.tvEYear);
		tvECardholderName = findViewById(R.id.tvECardholderName);
		etCardNumber = findViewById(R.id.etCardNumber);
		etCardNumber.addTextChangedListener(new JErrorTextWatcher(tvECardNumber, "*"));
		etMonth = findViewById(R.id.etDate);
		etMonth.addTextChangedListener(new JErrorTextWatcher(tvEMonth, "*"));
		etYear = findViewById(R.id.etDate1);
		etYear.addTextChangedListener(new JErrorTextWatcher(tvEYear, "*"));
		etCardHolderName = findViewById(R.id.etCardHolderName);
		etCardHolderName.addTextChangedListener(new JErrorTextWatcher(tvECardholderName, "*"));
		isFromThankU = getIntent().getBooleanExtra("is_from_thank_u", false);
		initHeader();
		spUser = getSharedPreferences("user", MODE_PRIVATE);
		tvText = findViewById(R.id.tvText);
		tvText.setTypeface(tfText);

		findViewById(R.id.llMonth).setOnClickListener(this);
		findViewById(R.id.llYear).setOnClickListener(this);
		// The getView override only calls through, so each row is the plain month-list layout with
		// its text in R.id.tv.
		ArrayAdapter arrayAdapterMonths =
				new ArrayAdapter<String>(this, R.layout.activity_send_money_month_list, R.id.tv) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						return super.getView(position, convertView, parent);
					}
				};
		for(int i = 0 ; i < 12; i++) {
			arrayAdapterMonths.add(months[i]);
		}
		// The builder variable is replaced with a new builder before the year dialog is made, so
		// each dialog keeps its own adapter and handler.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(SendMoneyActivity.this);
		builder.setAdapter(arrayAdapterMonths, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Stores the 0-based index (Jan = 0, Dec = 11), not the label. This index is what
				// gets posted as "month" and cached, and setCardDetail uses it to index months.
				month = i;
				etMonth.setText(months[i]);
			}
		});
		adMonth = builder.create();

		GregorianCalendar gc = new GregorianCalendar();
		int currentYear = gc.get(Calendar.YEAR);
		arrayAdapterYears =
				new ArrayAdapter<String>(this, R.layout.activity_send_money_month_list, R.id.tv) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						return super.getView(position, convertView, parent);
					}
				};
		// Offers only the current year and the nine after it. For example, if the current year is
		// Y, the choices run from Y to Y+9. A year outside that range can reach etYear only
		// through setCardDetail.
		for(int i = 0 ; i < 10; i++) {
			arrayAdapterYears.add((currentYear + i) + "");
		}
		builder = new AlertDialog.Builder(SendMoneyActivity.this);
		builder.setAdapter(arrayAdapterYears, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The label is the year itself, so it parses straight back to the int kept in the
				// year field.
				String year = arrayAdapterYears.getItem(i).toString();
				SendMoneyActivity.this.year = Integer.parseInt(year);
				etYear.setText(year);
			}
		});
		adYear = builder.create();

		// The handler only dismisses adE, and with setCancelable(false) below, back presses and
		// outside taps do not close the dialog.
		builderE = new JSimpleBuilder(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adE.dismiss();
			}
		});
		adE = builderE.create();
		adE.setCancelable(false);
		adE.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The cache key is PaymentDetail's fully qualified class name, and a missing or empty
		// entry leads to a server fetch instead.
		String strPaymentDetail = spUser.getString(PaymentDetail.class.getName(), null);
		if(TextUtils.isEmpty(strPaymentDetail)) {
			getCardDetail();
		} else {
			Gson gson = new Gson();
			PaymentDetail cardDetail = gson.fromJson(strPaymentDetail, PaymentDetail.class);
			setCardDetail(cardDetail);
		}
	}

	/**
	 * Fills the form from a card record. The number field gets only the last four digits, so a new
	 * confirm needs the full number typed again, because four digits fail the length check. The
	 * month index is copied into month so that a later confirm posts it.
	 */
	private void setCardDetail(PaymentDetail cardDetail) {
		etCardNumber.setText(cardDetail.last4);
		this.month = cardDetail.month;
		etMonth.setText(months[this.month]);
		etYear.setText(cardDetail.year + "");
		etCardHolderName.setText(cardDetail.name);
	}

	/**
	 * commit writes synchronously before the form is refreshed, and the JSON saved here is what
	 * onCreate reads back on the next visit.
	 */
	private void saveCardDetail(PaymentDetail cardDetail) {
		spUser.edit().putString(PaymentDetail.class.getName(), new Gson().toJson(cardDetail)).commit();
		setCardDetail(cardDetail);
	}

	private void initHeader() {
		TextView textView = findViewById(R.id.txtHeader);
		textView.setText("SEND MONEY SETTINGS");
		textView.setTextSize(12);
		textView.setTypeface(tfHeader);
	}

	/**
	 * Also used for the success message, since the title is passed in.
	 */
	private void showErrorMessage(String title, String message) {
		builderE.setErrorMessage(title, message);
		adE.show();
	}

	/**
	 * Checks the number, then the month, then the year, then the name, and stops at the first
	 * failure, marking its label and showing one alert. The length check only accepts 15 or 16
	 * characters, so a 14-character entry fails, and the characters themselves are not checked to
	 * be digits here.
	 */
	public void onClickBtnConfirm(View view) {
		final String cardNumber = this.etCardNumber.getText().toString();
		if(TextUtils.isEmpty(cardNumber)) {
			tvECardNumber.setText("*");
			showErrorMessage("Alert", "Please enter card number");
			return;
		} else if(cardNumber.length() < 15 || cardNumber.length() > 16) {
			tvECardNumber.setText("*");
			showErrorMessage("Alert", "Card number must be 15 or 16 digits.");
			return;
		}

		final String month = this.etMonth.getText().toString();
		if(TextUtils.isEmpty(month)) {
			tvEMonth.setText("*");
			showErrorMessage("Alert", "Please select month");
			return;
		}

		final String year = this.etYear.getText().toString();
		if(TextUtils.isEmpty(year)) {
			tvEYear.setText("*");
			showErrorMessage("Alert", "Please select year");
			return;
		}

		final String cardHolderName = this.etCardHolderName.getText().toString();
		if(TextUtils.isEmpty(cardHolderName)) {
			tvECardholderName.setText("*");
			showErrorMessage("Alert", "Please enter card holder name");
			return;
		}

		String user_id = spUser.getString("user_id", "");
		String token = spUser.getString("user_token", "");
		// For user id 42 and token abc, the Base64 input is "42:abc". NO_WRAP keeps the encoded
		// value on one line, as a header value needs.
		String user_id_token = user_id + ":" + token;
		String auth = "Basic " + Base64.encodeToString(user_id_token.getBytes(), Base64.NO_WRAP);
		pd = CustomProgress.show(this, null, false, false, null);
		Ion.with(this)
				.load("POST", "https://api.payments.example/add_cc")
				.setHeader("Authorization", auth)
				.setBodyParameter("card_number", cardNumber)
				.setBodyParameter("month", this.month + "")
				.setBodyParameter("year", year)
				.setBodyParameter("name", cardHolderName)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						Log.d("PaymentDetail", result + "");
						// The progress dialog is dismissed before any branch runs, so it closes on
						// success, on error and when no response comes.
						pd.dismiss();
						// A null result shows the generic no-response message. So does a body that
						// is not JSON or has no "result" key, because getString throws
						// JSONException in both cases.
						if(result != null) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								String resultStr = jsonObject.getString("result");
								if(TextUtils.equals("success", resultStr)) {
									// Only the last four digits are stored, so for a 16-digit
									// number the substring starts at index 12. The month is read
									// from the field when the callback runs.
									PaymentDetail paymentDetail = new PaymentDetail(
											cardNumber.substring(cardNumber.length() - 4),
											cardHolderName,
											SendMoneyActivity.this.month,
											Integer.parseInt(year));
									saveCardDetail(paymentDetail);
									// Forwards the payment extras this screen received, plus the
									// new last four digits. It then finishes, so going back from
									// ConfirmActivity does not return here.
									if(isFromThankU) {
										Intent intent = getIntent();
										Intent intentConfirm = new Intent(SendMoneyActivity.this, ConfirmActivity.class);
										intentConfirm.putExtra("user_name", intent.getStringExtra("user_name"));
										intentConfirm.putExtra("amount", intent.getIntExtra("amount", 0));
										intentConfirm.putExtra("message", intent.getStringExtra("message"));
										intentConfirm.putExtra("user_id", intent.getIntExtra("user_id", 0));
										intentConfirm.putExtra("last_4", paymentDetail.last4);
										intentConfirm.putExtra("fees_detail", intent.getStringExtra("fees_detail"));
										startActivity(intentConfirm);
										finish();
									} else {
										showErrorMessage("Success", jsonObject.getString("message"));
									}
								} else {
									showErrorMessage("Error", jsonObject.getString("message"));
								}
							} catch(JSONException e1) {
								showErrorMessage("Error", getString(R.string.error_no_response));
							}
						} else {
							showErrorMessage("Error", getString(R.string.error_no_response));
						}
					}
				});
	}

	/**
	 * Fetches the card on file with the same Basic auth as the confirm. The card is cached and
	 * shown only when result is "success" and month, year and name are all present. A success with
	 * any of them missing changes nothing and shows no message.
	 */
	public void getCardDetail() {
		String user_id = spUser.getString("user_id", "");
		String token = spUser.getString("user_token", "");
		String user_id_token = user_id + ":" + token;
		String auth = "Basic " + Base64.encodeToString(user_id_token.getBytes(), Base64.NO_WRAP);
		pd = CustomProgress.show(this, null, false, false, null);
		Ion.with(this)
				.load("GET", "https://api.payments.example/get_cc")
				.setHeader("Authorization", auth)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						Log.d("CardDetail", result + "");
						pd.dismiss();
						Gson gson = new Gson();
						// Gson maps the response straight onto PaymentDetail, so the server's
						// field names must match the @SerializedName keys. An empty body or one that
						// is not JSON counts as no response.
						PaymentDetail cardDetail = null;
						try {
							cardDetail = result == null ? null : gson.fromJson(result, PaymentDetail.class);
						} catch(JsonSyntaxException e1) {
						}
						if(cardDetail != null) {
							if(TextUtils.equals("success", cardDetail.result)) {
								if(cardDetail.month != null && cardDetail.year != null && cardDetail.name != null) {
									saveCardDetail(cardDetail);
								}
							} else {
								showErrorMessage("Error", cardDetail.message);
							}
						} else {
							showErrorMessage("Error", getString(R.string.error_no_response));
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		// Only the two picker rows are registered with this listener, so any other id falls
		// through and does nothing.
		switch(view.getId()) {
			case R.id.llMonth: {
				adMonth.show();
				break;
			}
			case R.id.llYear: {
				adYear.show();
				break;
			}
		}
	}

	public class PaymentDetail {
		@SerializedName("result")
		@Expose
		public String result;

		@SerializedName("month")
		@Expose
		public Integer month;

		@SerializedName("year")
		@Expose
		public Integer year;

		@SerializedName("last_4")
		@Expose
		public String last4;

		@SerializedName("name")
		@Expose
		public String name;

		@SerializedName("card_type")
		@Expose
		public String cardType;

		@SerializedName("message")
		@Expose
		public String message;

		/**
		 * Used for the locally saved record, so result, cardType and message stay null in what
		 * gets cached.
		 */
		public PaymentDetail(String last4, String cardHoldName, Integer month, Integer year) {
			this.last4 = last4;
			this.name = cardHoldName;
			this.month = month;
			this.year = year;
		}
	}
}
