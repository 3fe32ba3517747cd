/*
 * Shows and edits the signed-in user's profile: names, phone and up to three email addresses. The
 * profile is read from a JSON copy of User cached in the "user" preferences under User's class
 * name. onCreate renders that cache, or fetches the profile with getUserDetail when the cache is
 * absent or an email-verification deep link is pending; a successful fetch re-renders the form and
 * rewrites the cache. Saving checks the names and posts them with the password in one request. On
 * success it renames the QuickBlox user through a session-then-update chain, broadcasts the
 * change, patches the cache and finishes with RESULT_OK. Every server call authenticates with a
 * Basic header built from the cached user_id and user_token.
 */
package com.talnovik.introze.accounttab.myaccount;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnovik.introze.R;
import com.talnovik.introze.accounttab.EmailModel;
import com.talnovik.introze.accounttab.UserEmailAdapter;
import com.talnovik.introze.accounttab.myaccount.addnewemail.AddNewEmailActivity;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends AppCompatActivity implements View.OnClickListener, UserEmailAdapter.onEmailVerifiedClickListener {
    private String TAG = "dMyAccountActivity";
    private TextView etFirstName, etLastName, etNewPassword;
    private EditText etPhone;
    private Button btnSave;
    private JUser jUser;
    private SharedPreferences spUser;
    private User user;
    private LinearLayout llAddEmail, llMain;
    private RecyclerView rvAddEmail;
    private UserEmailAdapter userEmailAdapter;
    /**
     * The adapter holds this same list instance, so initProfileDetail refills it in place and
     * notifies the adapter; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<EmailModel> dataEmail = new ArrayList<>();
    /**
     * Progress dialog used only by UpdateAsyncTask, created on first use and reused afterwards;
     * customProgress serves the direct Ion requests instead.
     */
    private CustomProgress pd;
    private AlertDialog adError, adErrorOk;
    private JSimpleBuilder builderError;
    private JSimpleBuilderNew builderErrorOk;
    CustomProgress customProgress;

    /**
     * Every character in this string, commas included, is refused by filter when typed on its own
     * into the name fields.
     */
    private String blockCharacterSet = "@~#^|$%&*!_,-,2,+,),/,*,=(,+,*,£,¥,.";

    private InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole inserted text is tested for occurrence inside blockCharacterSet: typing
            // "@" or "." returns "" and drops it, while pasting "Ann" passes because that run is
            // not in the set. A deletion has an empty source, which is always contained, but
            // replacing it with "" still deletes.
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            // Returning null keeps the inserted text unchanged.
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        // jUser must be set before initView, which reads its deep-link state.
        jUser = JUser.getInstance(this);
        initHeader();
        initView();
        // adErrorOk is needed only by the email-verification reply, which arrives after onCreate,
        // so building it here is early enough.
        initDialog();
        // Replaces the trust managers of the shared Ion client used by later requests.
        setUpSSL();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_my_account));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        // Gson returns null for a null string, so user stays null when nothing is cached until a
        // fetch succeeds.
        user = new Gson().fromJson(spUser.getString(User.class.getName(), null), User.class);
        etFirstName = findViewById(R.id.etFirstName);
        etFirstName.setFilters(new InputFilter[]{filter});
        etLastName = findViewById(R.id.etLastName);
        etLastName.setFilters(new InputFilter[]{filter});
        etNewPassword = findViewById(R.id.etNewPassword);
        llAddEmail = findViewById(R.id.llAddEmail);
        llAddEmail.setOnClickListener(this);
        // The phone row starts hidden; initProfileDetail reveals it only for a non-empty phone.
        llMain = findViewById(R.id.llMain);
        llMain.setVisibility(View.GONE);
        etPhone = findViewById(R.id.etPhone);
        rvAddEmail = findViewById(R.id.rvAddEmail);
        rvAddEmail.setNestedScrollingEnabled(false);
        rvAddEmail.setLayoutManager(new LinearLayoutManager(this));
        userEmailAdapter = new UserEmailAdapter(this, dataEmail, this);
        rvAddEmail.setAdapter(userEmailAdapter);
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        // Back presses and outside taps are disabled below, so this button is how the error dialog
        // closes.
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.setCancelable(false);
        // A transparent window background leaves only the builder's own layout visible.
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String sUserDetails = spUser.getString(User.class.getName(), null);
        // Three cases: no cache means a fetch; a pending email-verification deep link clears the
        // link and fetches, bypassing the cache; otherwise the cached profile is shown with no
        // request.
        if (TextUtils.isEmpty(sUserDetails)) {
            getUserDetail();
        } else {
            if (jUser.isForDeepLinking() && TextUtils.equals("emailverification", jUser.getDeepLinkScreen())) {
                // Cleared before the fetch, so the link is acted on once and a later visit uses
                // the cache.
                clearDeeplinkingData();
                getUserDetail();
            } else {
                User mUser = new Gson().fromJson(sUserDetails, User.class);
                initProfileDetail(mUser.userDetails);
            }
        }
    }

    private void clearDeeplinkingData() {
        jUser.setDeepLinkId("");
        jUser.setForDeepLinking(false);
        jUser.setDeepLinkScreen("");
        jUser.save(this);
    }

    /**
     * Copies a profile into the form and rebuilds dataEmail from its emails; a null or empty
     * emails list leaves dataEmail empty. getPhone() must not return null, because its length is
     * read directly.
     */
    private void initProfileDetail(UserDetails userDetails) {
        etFirstName.setText(userDetails.firstName);
        etLastName.setText(userDetails.lastName);
        dataEmail.clear();
        if (userDetails.emails != null) {
            if (userDetails.emails.size() > 0) {
                for (int i = 0; i < userDetails.emails.size(); i++) {
                    dataEmail.add(new EmailModel(userDetails.emails.get(i).id, userDetails.emails.get(i).email, userDetails.emails.get(i).isVerified));
                }
            }
        }
        // A non-empty phone reveals the phone row; an empty one leaves the row's visibility as it
        // was.
        if (userDetails.getPhone().length() > 0) {
            llMain.setVisibility(View.VISIBLE);
            etPhone.setText(userDetails.getPhone());
        }
        // Together the two tests mean three or more emails: with 2 the add row shows, with 3 it
        // hides.
        if (dataEmail.size() == 3 || dataEmail.size() > 2) {
            llAddEmail.setVisibility(View.GONE);
        } else {
            llAddEmail.setVisibility(View.VISIBLE);
        }
        // The adapter reads dataEmail directly, so this notification is what makes the rebuilt
        // list appear.
        userEmailAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the profile and caches it. The cache is written only when the response parses and
     * reports success. A network error, an empty body or one that is not JSON changes nothing.
     */
    private void getUserDetail() {
        // Credentials are "user_id:user_token" from preferences, with empty strings for missing
        // keys. NO_WRAP keeps the Base64 text on one line, as a header value needs. Example: id 7
        // and token abc give "Basic " followed by the Base64 of "7:abc".
        String userCredentials = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("GET", "https://api.service.example/profile_tab")
                .setHeader("Authorization", basicAuth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String userDetailsAccount) {
                        Log.d(TAG, " userDetailsAccount " + userDetailsAccount);
                        User uDetails = null;
                        try {
                            // A null body means the request failed; malformed text makes Gson
                            // throw JsonSyntaxException, which leaves uDetails null.
                            uDetails = userDetailsAccount == null ? null : new Gson().fromJson(userDetailsAccount, User.class);
                        } catch (JsonSyntaxException e1) {
                        }
                        if (uDetails != null) {
                            if (uDetails.success) {
                                // The fetched profile is the one a later save edits.
                                user = uDetails;
                                initProfileDetail(uDetails.userDetails);
                                // commit() writes synchronously, so the cache is stored before
                                // this callback returns.
                                spUser.edit().putString(User.class.getName(), new Gson().toJson(uDetails)).commit();
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // One listener serves both views: btnSave checks the names before saving, and llAddEmail
        // opens the add-email screen.
        switch (v.getId()) {
            case R.id.btnSave:
                // Only the names are required; an empty password passes and is still sent.
                if (TextUtils.isEmpty(etFirstName.getText().toString())) {
                    builderError.setErrorMessage("Alert", "Please enter your First Name");
                    adError.show();
                    return;
                }
                if (TextUtils.isEmpty(etLastName.getText().toString())) {
                    builderError.setErrorMessage("Alert", "Please enter your Last Name");
                    adError.show();
                    return;
                }
                updateInfo(v);
                break;
            case R.id.llAddEmail:
                // Request code 9898 is matched in onActivityResult to refetch the profile after an
                // email is added.
                startActivityForResult(new Intent(this, AddNewEmailActivity.class), 9898);
                break;
        }
    }

    public void updateInfo(View view) {
        JUtils.hideSoftKeyboard(this);
        // Offline, the save stops here with a message and sends no request.
        if (!JConnectionUtils.isConnectedToInternet(this)) {
            builderError.setErrorMessage("No internet connection is available");
            adError.show();
            return;
        }
        final String mFN = etFirstName.getText().toString();
        final String mLN = etLastName.getText().toString();
        final String mPass = etNewPassword.getText().toString();
        // Field values are read here on the main thread and handed to the callbacks as finals.
        updateUserDetails(mFN, mLN, mPass);
    }

    /**
     * Sends the names and password in one request. The cached user, when one was loaded, is edited
     * on success.
     */
    private void updateUserDetails(final String mFN, final String mLN, final String mPass) {
        String userCredentials = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
        // The progress dialog is dismissed as the callback's first step, so it closes whatever the
        // outcome.
        customProgress = CustomProgress.show(this, "", false, false, null);
        Ion.with(this)
                .load("https://api.service.example/updateUserProfile")
                .setHeader("Authorization", basicAuth)
                .setBodyParameter("first_name", mFN)
                .setBodyParameter("last_name", mLN)
                .setBodyParameter("password", mPass)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String sUserDetails) {
                        Log.d(TAG, " updateUserDetails" + sUserDetails);
                        customProgress.dismiss();
                        // A failed request, a reply without a boolean success, or success false
                        // all end silently, with the screen still open.
                        if (sUserDetails != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(sUserDetails);
                                boolean mSuccess = jsonObject.getBoolean("success");
                                if (mSuccess) {
                                    // The QuickBlox rename runs asynchronously, and its outcome
                                    // does not affect this save.
                                    createSession(mFN, mLN);
                                    // Receivers registered for this action learn that the user
                                    // details changed.
                                    Intent intent = new Intent("broadcast_user_details_update");
                                    sendBroadcast(intent);
                                    // Without a loaded profile (its fetch failed) there is none to
                                    // edit; the refresh below fetches it.
                                    if (user != null) {
                                        user.userDetails.firstName = mFN;
                                        user.userDetails.lastName = mLN;
                                        spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                                    }
                                    // The refetch replaces the patched cache with the server's
                                    // copy when it succeeds.
                                    getUserDetail();
                                    // RESULT_OK tells the caller that the profile changed.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            } catch (JSONException e1) {
                            }
                        }
                    }
                });
    }

    private void createSession(final String mFN, final String mLN) {
        QBUser userToCreate = new QBUser(spUser.getString("user_id", "") + "@gmail.com", spUser.getString("user_token", ""));
        QBAuth.createSession(userToCreate).performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                Log.d(TAG, "createSessionSuccess " + qbSession.getUserId());
                updateUserDetailsOnQuickBlox(mFN, mLN, qbSession.getUserId());
            }

            @Override
            public void onError(QBResponseException e) {
                // A session failure is only logged; the server-side save already stands.
                Log.d(TAG, "createSessionError " + e.getMessage());
            }
        });
    }

    /**
     * Sends a QBUser carrying only the id and full name; for example, "Ann" and "Lee" become "Ann
     * Lee".
     */
    private void updateUserDetailsOnQuickBlox(String mFN, String mLN, Integer userId) {
        QBUser qbUser = new QBUser();
        qbUser.setId(userId);
        qbUser.setFullName(mFN + " " + mLN);
        QBUsers.updateUser(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                Log.d(TAG, " quickbloxSuccess ");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, " quickbloxonError  " + e.getMessage());
            }
        });
    }

    @Override
    public void OnEmailVerifiedClickedListener(int pos) {
        // pos indexes dataEmail, the same list the adapter displays, so it maps to the tapped row.
        int id = dataEmail.get(pos).getId();
        performEmailVerification(id);
    }

    /**
     * Asks the server to send a verification link for the email with this id.
     */
    private void performEmailVerification(int id) {
        String userCredentials = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
        customProgress = CustomProgress.show(this, "", false, false, null);
        Ion.with(this)
                .load("GET", "https://api.service.example/email/send-link/" + id)
                .setHeader("Authorization", basicAuth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, " resultVerify " + result);
                        customProgress.dismiss();
                        // Success and failure both show the server's message in the OK dialog. A
                        // missing message or a non-JSON body throws JSONException and shows
                        // nothing, as does a null result.
                        try {
                            if (result != null) {
                                JSONObject jsonObject = new JSONObject(result);
                                boolean mSuccess = jsonObject.getBoolean("success");
                                if (mSuccess) {
                                    builderErrorOk.setErrorMessage("Message", jsonObject.getString("message"));
                                    adErrorOk.show();
                                } else {
                                    builderErrorOk.setErrorMessage("Message", jsonObject.getString("message"));
                                    adErrorOk.show();
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A second save path: runs blocking updates on a background thread in the order first name,
     * last name, password, each only for a non-empty argument.
     */
    private class UpdateAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is built once and shown again on later runs.
            if (pd == null) {
                pd = CustomProgress.show(MyAccountActivity.this, null, false, true, null);
            }
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // params must hold at least three entries; only the password result reaches
            // onPostExecute.
            if (!TextUtils.isEmpty(params[0])) updateFN(params[0]);
            if (!TextUtils.isEmpty(params[1])) updateLN(params[1]);
            if (!TextUtils.isEmpty(params[2])) return updatePassword(params[2]);
            return null;
        }

        /** s: why the password was not changed ("" when unknown), or null. */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The password field is cleared whatever the outcome.
            etNewPassword.setText("");
            // The isFinishing() check keeps the dialog from showing on a closing activity.
            if (s != null && !isFinishing()) {
                builderError.setErrorMessage(TextUtils.isEmpty(s) ? getString(R.string.error_no_response) : s);
                adError.show();
            }
            // Stores the in-memory user with any names that updateFN and updateLN accepted, then
            // refetches to replace it with the server's copy.
            spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
            getUserDetail();
            pd.dismiss();
        }
    }

    private void updateFN(final String firstName) {
        try {
            Future<String> future = Ion.with(MyAccountActivity.this)
                    .load("PUT", "https://api.service.example/update_first_name")
                    .setHeader("Authorization", JUtils.getHeader(spUser))
                    .setBodyParameter("first_name", firstName)
                    .asString();
            // future.get() blocks until the reply arrives, so this must run off the main thread,
            // as it does in doInBackground.
            String res = future.get();
            // Only a "result" of "success" changes the in-memory name; any other reply or failure
            // leaves the name as it was and is ignored.
            if (TextUtils.equals(new JSONObject(res).getString("result"), "success")) {
                user.userDetails.firstName = firstName;
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
        }
    }

    /**
     * Returns null when the server changed the password, else its message, or "" when the request
     * failed or the reply could not be read.
     */
    private String updatePassword(final String password) {
        try {
            JSONObject jo = new JSONObject(Ion.with(MyAccountActivity.this)
                    .load("POST", "https://api.service.example/change_password")
                    .setHeader("Authorization", JUtils.getHeader(spUser))
                    .setBodyParameter("password", password)
                    .asString().get());
            // Example: {"result":"fail"} with no message gives "" through optString, which
            // onPostExecute shows as error_no_response.
            return TextUtils.equals(jo.getString("result"), "success") ? null : jo.optString("message");
        } catch (InterruptedException | ExecutionException | JSONException e) {
            // An interruption, a failed request or an unreadable reply all yield "", the
            // unknown-reason case.
            return "";
        }
    }

    /**
     * Last-name counterpart of updateFN, with the same blocking call and the same success test.
     */
    private void updateLN(final String lastName) {
        try {
            Future<String> future = Ion.with(MyAccountActivity.this)
                    .load("PUT", "https://api.service.example/update_last_name")
                    .setHeader("Authorization", JUtils.getHeader(spUser))
                    .setBodyParameter("last_name", lastName)
                    .asString();
            String res = future.get();

            if (TextUtils.equals(new JSONObject(res).getString("result"), "success")) {
                user.userDetails.lastName = lastName;
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9898 is the add-email request; a cancelled add returns another result code and triggers
        // no fetch.
        if (requestCode == 9898 && resultCode == RESULT_OK) {
            getUserDetail();
        }
    }

    /**
     * Builds the OK-only message dialog used for email-verification replies; like adError, it
     * cannot be cancelled and has a transparent window.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderNew(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adErrorOk.dismiss();
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setUpSSL() {
        // Use the platform's default certificate validation
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            // This applies to the shared default Ion client, not to this screen alone.
            Ion.getDefault(this).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagerFactory.getTrustManagers());
        } catch (GeneralSecurityException e) {
            // On failure the client keeps its previous trust managers, and only a log line records
            // the failure.
            Log.d(TAG, "setUpSSL " + e.getMessage());
        }
    }
}
