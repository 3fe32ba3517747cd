/*
 * Drives a profile settings screen: it reads a Gson-serialized User from the "user" preferences,
 * shows its names, phone, main email and one removable row per extra email, and forwards
 * navigation taps to the host activity through OnSettingClickListener. The in-memory user is the
 * shared state. Deletes, name and password changes and server refreshes edit it, write it back as
 * JSON with commit(), and then getProfileDetail redraws the name, phone and email views and the
 * email rows from it. Name and password changes run as blocking Ion requests inside one AsyncTask,
 * and deletes go through a Retrofit service. Adding an email posts through Ion and then reloads
 * the whole profile from the server.
 */
package com.talnovik.introze;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JErrorTextWatcher;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.Validate;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.repository.server.rf.model.user.Email;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingActivity extends Fragment {

    private static final String TAG = "SettingActivity";
    LinearLayout linLayInviteFriend, linLayNotification, linLayPrivacyPolicy, linLayTermsOfService, linLayContactUs, linLayManageContacts;
    TextView tvSendMoney, tvReceiveMoney, tvNotification, tvPrivacyPolicy, tvTermsOfService, tvContactUs, tvManageContacts;
    /**
     * Preferences file "user": the User JSON under the User class name, plus "user_id" and
     * "user_token", which several Ion calls join as id:token for Basic auth.
     */
    private SharedPreferences spUser;
    /**
     * adError is one alert reused for every message: callers set its text through builderError and
     * then show it.
     */
    private AlertDialog adEmail, adError;
    private JSimpleBuilder builderError;
    private LinearLayout llEmailContainer;
    private RFService rfService;
    /**
     * The host activity, cast in onAttach; every navigation row and the logout button call into
     * it.
     */
    private OnSettingClickListener settingClickListener;
    /**
     * One model per extra email row, in row order; getProfileDetail clears and refills it from
     * user.userDetails.emails.
     */
    private ArrayList<EmailModel> alEmails = new ArrayList<>();
    private EditText etFirstName, etLastName, etPassword;
    private TextView tvEmail, tvPhone;
    private String firstName, lastName, email, phone;
    /**
     * One progress dialog shared by the requests; onDeleteEmail and UpdateAsyncTask create it only
     * when it is null, while addEmail replaces it on every call.
     */
    private CustomProgress pd;
    // Outstanding update requests; the profile is saved once this reaches zero
    int pendingUpdates = 2;
    /**
     * In-memory copy of the stored user; updates change it in place, then afterUpdate or
     * onPostExecute write it back and redraw from it.
     */
    private User user;
    /**
     * View-side record of one extra email: id is the server's id, sent when deleting or updating,
     * and tvEmail is the row's text view, attached by addEmails.
     */
    private class EmailModel {
        String email;
        int id;
        boolean isVerified;
        TextView tvEmail;

        public EmailModel(String email, int id, boolean isVerified) {
            this.email = email;
            this.id = id;
            this.isVerified = isVerified;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // Inflated with no parent, so layout params on the XML root are not applied; the returned
        // view is attached by the fragment system.
        View view = layoutInflater.inflate(R.layout.activity_settings, null);
        // Retrofit service used only by onDeleteEmail; the other requests go through Ion.
        rfService = RFClient.getClient().create(RFService.class);
        etFirstName = view.findViewById(R.id.etFirstName);
        // The values set here are overwritten by getProfileDetail at the end of this method, which
        // fills these views from the stored user.
        etFirstName.setText(firstName);
        etLastName = view.findViewById(R.id.etLastName);
        etLastName.setText(lastName);
        etPassword = view.findViewById(R.id.etPassword);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvEmail.setText(email);
        tvPhone = view.findViewById(R.id.tvPhone);
        tvPhone.setText(phone);
        linLayInviteFriend = view.findViewById(R.id.linLayInviteFriend);
        linLayInviteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation row only forwards to the host; settingClickListener is set in
                // onAttach, which runs before this view is created.
                settingClickListener.onInviteFriendsClicked();
            }
        });
        linLayNotification = view.findViewById(R.id.linLayNotification);
        linLayNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingClickListener.onNotificationClicked();
            }
        });
        linLayPrivacyPolicy = view.findViewById(R.id.linLayPrivacyPolicy);
        linLayPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingClickListener.onPrivacyPolicyClicked();
            }
        });
        linLayTermsOfService = view.findViewById(R.id.linLayTermsOfService);
        linLayTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingClickListener.onTermsOfServiceClicked();
            }
        });
        linLayContactUs = view.findViewById(R.id.linLayContactUs);
        linLayContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingClickListener.onContactUsClicked();
            }
        });
        linLayManageContacts = view.findViewById(R.id.linLayManageContacts);
        linLayManageContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingClickListener.onManageContactClicked();
            }
        });

        // Opened here, before the User JSON is read from it below and before any tap can reach the
        // requests that read the id, token or auth header from it.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // One dialog instance is created and reused, so text typed into it stays there when it is
        // shown again.
        AddEmailDialog addEmailDialog = new AddEmailDialog(getActivity());
        adEmail = addEmailDialog.create();
        // Transparent window background, so only the inflated layout's own drawing shows.
        adEmail.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        llEmailContainer = view.findViewById(R.id.llEmailContainer);
        tvSendMoney = view.findViewById(R.id.tvSendMoney);
        tvReceiveMoney = view.findViewById(R.id.tvReceiveMoney);
        tvNotification = view.findViewById(R.id.tvNotification);
        tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy);
        tvTermsOfService = view.findViewById(R.id.tvTermsOfServices);
        tvContactUs = view.findViewById(R.id.tvContactUs);
        tvManageContacts = view.findViewById(R.id.tvManageContacts);

        Button btnLogout = view.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingClickListener.onLogoutClicked();
            }
        });
        // Opens the add-email dialog; addEmail runs only after the dialog's input passes
        // validation.
        view.findViewById(R.id.llAddEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.onClickTvAddEmail(v);
            }
        });
        view.findViewById(R.id.llReceiveMoney).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTvReceiveMoney(v);
            }
        });
        view.findViewById(R.id.llSendMoney).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEtSendMoney(v);
            }
        });
        view.findViewById(R.id.ivClearFirstName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFirstName(v);
            }
        });
        view.findViewById(R.id.ivClearLastName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLastName(v);
            }
        });
        view.findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both names must be non-empty before any request, so the empty checks in
                // doInBackground only ever skip the password when reached from here. Example:
                // first "Ann", last "" shows "Please Enter Last Name" and sends nothing.
                // builderError is assigned further down this method, before any tap can arrive.
                if (TextUtils.isEmpty(etFirstName.getText().toString())) {
                    builderError.setErrorMessage("Alert","Please Enter First Name");
                    adError.show();
                    return;
                }
                if (TextUtils.isEmpty(etLastName.getText().toString())) {
                    builderError.setErrorMessage("Alert","Please Enter Last Name");
                    adError.show();
                    return;
                }
                updateInfo(v);
            }
        });
        Log.d(TAG, "Local Response " + spUser.getString(User.class.getName(), null));
        // The stored User JSON is required: user is dereferenced on the next lines and again in
        // getProfileDetail.
        user = new Gson().fromJson(spUser.getString(User.class.getName(), null), User.class);

        Log.d(TAG, "fb_id " + user.userDetails.facebookId);
        // A facebookId that is neither empty nor "0" makes the password field non-focusable, so it
        // cannot be typed into; an id of "0" counts the same as none.
        if (!TextUtils.equals(user.userDetails.facebookId, "0") && !TextUtils.isEmpty(user.userDetails.facebookId))
            etPassword.setFocusable(false);
        // The click handler only closes the alert; the message is set by whichever code shows it.
        builderError = new JSimpleBuilder(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.setCancelable(false);

        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Draws the stored profile without a network call; the server copy is fetched only after
        // an email is added.
        getProfileDetail();
        return view;
    }

    /**
     * Rebuilds the rows from scratch; removing all views first keeps the list from doubling on
     * each redraw. Each row's text view is stored in its model so update requests can read what
     * the row shows, and its clear icon deletes by the model's server id.
     */
    private void addEmails() {
        llEmailContainer.removeAllViews();
        for (final EmailModel emailModel : alEmails) {
            final LinearLayout ll = (LinearLayout) LayoutInflater.from(getActivity())
                    .inflate(R.layout.activity_setting_email, null);
            TextView tvEmail = ll.findViewById(R.id.tvEmail);
            tvEmail.setText(emailModel.email);
            emailModel.tvEmail = tvEmail;
            ll.findViewById(R.id.ivClear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteEmail(emailModel.id);
                }
            });
            llEmailContainer.addView(ll);
        }
    }

    /**
     * Deletes one extra email on the server, then drops the first entry with that id from the
     * user's list and lets afterUpdate save and redraw, which removes the row. The list is changed
     * only after a successful reply, so a refusal or failure leaves the row in place.
     */
    private void onDeleteEmail(final int emailId) {
        Call<SuccessModel> call = rfService.onDeleteEmail(JUtils.getHeader(spUser), emailId);
        // Reuses the shared progress dialog when one already exists.
        if (pd == null) pd = CustomProgress.show(getActivity(), null, false, false, null);
        else pd.show();
        call.enqueue(new Callback<SuccessModel>() {
            @Override
            public void onResponse(Call<SuccessModel> call, Response<SuccessModel> response) {
                // Dismissed first so the spinner closes whether or not the reply is a success.
                pd.dismiss();
                if (response.isSuccessful()) {
                    // The break stops the loop right after the removal, so it never walks on over
                    // the shifted list.
                    for (int i = 0; i < user.userDetails.emails.size(); i++)
                        if (user.userDetails.emails.get(i).id == emailId) {
                            user.userDetails.emails.remove(i);
                            break;
                        }
                    afterUpdate();
                } else if (isAdded()) {
                    // Once the user has left this screen, the refusal is not shown.
                    builderError.setErrorMessage(getString(R.string.error_no_response));
                    adError.show();
                }
            }

            @Override
            public void onFailure(Call<SuccessModel> call, Throwable error) {
                pd.dismiss();
                if (isAdded()) {
                    builderError.setErrorMessage(getString(R.string.error_no_response));
                    adError.show();
                }
            }
        });
    }

    public void clearFirstName(View view) {
        etFirstName.setText("");
    }

    public void clearLastName(View view) {
        etLastName.setText("");
    }

    /**
     * The three fields are read here on the main thread and handed to the task, so its background
     * thread never reads views. With no connection only the alert is shown and nothing is sent.
     */
    public void updateInfo(View view) {
        JUtils.hideSoftKeyboard(getActivity());
        if (!JConnectionUtils.isConnectedToInternet(getActivity())) {
            builderError.setErrorMessage("No internet connection is available");
            adError.show();
            return;
        }

        new UpdateAsyncTask().execute(etFirstName.getText().toString(), etLastName.getText().toString(),
                etPassword.getText().toString());
    }

    /**
     * Runs the blocking name and password requests off the main thread: onPreExecute shows the
     * spinner, doInBackground sends the requests one after another, and onPostExecute reports,
     * saves and redraws.
     */
    private class UpdateAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creates the shared progress dialog only on first use; later runs reuse it.
            if (pd == null) pd = CustomProgress.show(getActivity(), null, false, true, null);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Each helper blocks on Ion's get(), so the requests go strictly in order: first name,
            // last name, password. Example: "Ann", "Lee", "" sends two PUTs, skips the password
            // and returns null, so no alert is shown.
            if (!TextUtils.isEmpty(params[0]))
                updateFN(params[0]);
            if (!TextUtils.isEmpty(params[1]))
                updateLN(params[1]);

            if (!TextUtils.isEmpty(params[2]))
                return updatePassword(params[2]);

            return null;
        }

        /**
         * Runs on the main thread after all three blocking requests return, with the reason the
         * password was not changed ("" when unknown), or null. Only the name fields are changed
         * in the user object, so storing it here keeps the "user" preferences in step with what
         * the server accepted before the form is redrawn.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Clears the password field whether or not the change succeeded, so the password is
            // not left on screen; a change that failed is reported.
            etPassword.setText("");
            if (s != null && isAdded()) {
                builderError.setErrorMessage(TextUtils.isEmpty(s) ? getString(R.string.error_no_response) : s);
                adError.show();
            }
            spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
            // A refused or failed rename leaves user unchanged, so this redraw puts the old name
            // back in the field.
            getProfileDetail();
            pd.dismiss();
        }
    }

    /**
     * Posts a password change with Basic auth built from user_id and user_token. The callback
     * counts as one finished update whatever the outcome, so neither an exception nor a refusal
     * keeps pendingUpdates from reaching zero.
     */
    private void changePassword(final String password) {
        String id = spUser.getString("user_id", "");
        String token = spUser.getString("user_token", "");

        String credentials = id + ":" + token;
        // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
        final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        Ion.with(this)
                .load("POST", "https://api.profile-service.example/change_password")
                .setHeader("Authorization", "Basic " + base64EncodedCredentials)
                .setBodyParameter("password", password)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        etPassword.setText("");
                        pendingUpdates--;
                        if (pendingUpdates == 0) {
                            pd.dismiss();
                            afterUpdate();
                        }
                    }
                });
    }

    /**
     * Sends the first name from the field; an empty field counts as done at once, with no request.
     * With pendingUpdates starting at 2, a success here takes it to 1 and a last-name success to
     * 0, which dismisses the spinner, saves and redraws.
     */
    private void updateFirstName() {
        final String fn = etFirstName.getText().toString();
        if (TextUtils.isEmpty(fn)) {
            pendingUpdates--;
            return;
        }

        String id = spUser.getString("user_id", "");
        String token = spUser.getString("user_token", "");

        String credentials = id + ":" + token;
        final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        Ion.with(this)
                .load("PUT", "https://api.profile-service.example/update_first_name")
                .setHeader("Authorization", "Basic " + base64EncodedCredentials)
                .setBodyParameter("first_name", fn)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("FirstNameU", "" + result);
                        // A null result means the request itself failed, and the same update is
                        // sent again (see retryUpdate). A reply that parses but is not "success"
                        // is also sent again.
                        // A reply that is not JSON counts as finished and is not resent.
                        if (result != null) {
                            try {
                                JSONObject jo = new JSONObject(result);
                                boolean isSuccess = TextUtils.equals(jo.getString("result"), "success");
                                if (isSuccess) {
                                    // The name is copied into user only after the server answers
                                    // success, so afterUpdate saves only a name the server
                                    // accepted on this path.
                                    user.userDetails.firstName = fn;
                                    pendingUpdates--;
                                    if (pendingUpdates == 0) {
                                        pd.dismiss();
                                        afterUpdate();
                                    }
                                } else {
                                    retryUpdate(() -> updateFirstName());
                                }

                            } catch (JSONException e1) {
                                pendingUpdates--;
                                if (pendingUpdates == 0) {
                                    pd.dismiss();
                                    afterUpdate();
                                }
                            }
                        } else {
                            retryUpdate(() -> updateFirstName());
                        }
                    }
                });
    }

    /** Failed tries counted toward the updates being resent; every third ends one of them. */
    private int failedUpdateTries = 0;

    /**
     * Resends a failed or refused update, at most twice in a row; then that update counts as
     * finished, as a reply that is not JSON does.
     */
    private void retryUpdate(Runnable update) {
        // The counter is shared by every update that calls this method, so failures of different
        // requests add up. Trace: 0 becomes 1 and resends, 1 becomes 2 and resends, 2 becomes 3
        // and the update is dropped with the counter back at 0.
        if (++failedUpdateTries < 3) {
            update.run();
        } else {
            failedUpdateTries = 0;
            pendingUpdates--;
            if (pendingUpdates == 0) {
                pd.dismiss();
                afterUpdate();
            }
        }
    }

    /**
     * commit() writes the JSON synchronously before the redraw; the redraw then reads the
     * in-memory user, not the preferences.
     */
    private void afterUpdate() {
        spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
        getProfileDetail();
    }

    /**
     * Same flow as updateFirstName for the last name, except that a failed request is detected by
     * a non-null exception rather than by a null result.
     */
    private void updateLastName() {
        final String ln = etLastName.getText().toString();
        if (TextUtils.isEmpty(ln)) {
            pendingUpdates--;
            return;
        }

        String id = spUser.getString("user_id", "");
        String token = spUser.getString("user_token", "");

        String credentials = id + ":" + token;
        final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        Ion.with(this)
                .load("PUT", "https://api.profile-service.example/update_last_name")
                .setHeader("Authorization", "Basic " + base64EncodedCredentials)
                .setBodyParameter("last_name", ln)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("LastNameU", "" + result);
                        if (e == null) {
                            try {
                                JSONObject jo = new JSONObject(result);
                                boolean isSuccess = TextUtils.equals(jo.getString("result"), "success");
                                if (isSuccess) {
                                    user.userDetails.lastName = ln;
                                    pendingUpdates--;
                                    if (pendingUpdates == 0) {
                                        pd.dismiss();
                                        afterUpdate();
                                    }
                                } else {
                                    retryUpdate(() -> updateLastName());
                                }
                            } catch (JSONException e1) {
                                pendingUpdates--;
                                if (pendingUpdates == 0) {
                                    pd.dismiss();
                                    afterUpdate();
                                }
                            }
                        } else {
                            retryUpdate(() -> updateLastName());
                        }
                    }
                });

    }

    /**
     * Redraws from the in-memory user only, with no request. It sets the name, phone and main
     * email views, then rebuilds alEmails and the rows so each model's id matches an entry of the
     * user's email list. userDetails.emails must not be null.
     */
    private void getProfileDetail() {
        UserDetails userDetails = user.userDetails;
        String firstName = userDetails.firstName,
                lastName = userDetails.lastName,
                phone = userDetails.getPhone(),
                email = userDetails.email;

        etFirstName.setText(firstName);
        etLastName.setText(lastName);
        tvEmail.setText(email);
        tvPhone.setText(phone);
        alEmails.clear();
        for (Email em : userDetails.emails) {
            String strEmail = em.email;
            // The Integer id is unboxed into the model's int field.
            Integer id = em.id;
            boolean isVerified = em.isVerified;
            alEmails.add(new EmailModel(strEmail, id, isVerified));
        }
        addEmails();
    }

    /**
     * Fetches the profile, and when "success" is true replaces the names, phone and main email in
     * user. The extra email list is replaced only when "multiple_email" is an array; when it is
     * absent or not an array, the stored emails stay. The result is saved and redrawn, while a
     * parse error or a missing key shows its message in a toast instead.
     */
    private void getProfileDetailFromServer() {
        String id = spUser.getString("user_id", "");
        String token = spUser.getString("user_token", "");

        String credentials = id + ":" + token;
        final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        Ion.with(this)
                .load("GET", "https://api.profile-service.example/profile_tab")
                .setHeader("Authorization", "Basic " + base64EncodedCredentials)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("ProfileResult", "" + result);
                        if (result != null) {
                            try {
                                JSONObject root = new JSONObject(result);
                                // This reply uses a boolean "success" flag, unlike the "result"
                                // string the update calls check; a false flag changes nothing and
                                // shows nothing.
                                if (root.getBoolean("success")) {
                                    JSONObject data = root.getJSONObject("data");
                                    String strFirstName = data.getString("first_name");
                                    String strLastName = data.getString("last_name");
                                    String strPhone = data.getString("mobile");
                                    String strEmail = data.getString("email");

                                    UserDetails details = user.userDetails;
                                    // Same list object as the one inside user, so clearing and
                                    // refilling it changes user in place.
                                    List<Email> userEmails = details.emails;
                                    if (data.optJSONArray("multiple_email") != null) {
                                        JSONArray jaEmails = data.getJSONArray("multiple_email");
                                        alEmails.clear();
                                        userEmails.clear();
                                        for (int i = 0; i < jaEmails.length(); i++) {
                                            JSONObject email = jaEmails.getJSONObject(i);
                                            String strEmailE = email.getString("email");
                                            // optInt gives 0 when "id" is missing or not a number;
                                            // getString and getBoolean throw instead, ending the
                                            // parse in the catch below.
                                            Integer idE = email.optInt("id");
                                            boolean isVerified = email.getBoolean("is_verified");
                                            alEmails.add(new EmailModel(strEmailE, idE, isVerified));
                                            userEmails.add(new Email(strEmailE, idE, isVerified));
                                        }
                                    }

                                    details.firstName = strFirstName;
                                    details.lastName = strLastName;
                                    details.phone = strPhone;
                                    details.email = strEmail;

                                    spUser.edit().putString(User.class.getName(), new Gson().toJson(user))
                                            .commit();
                                    Log.d(TAG, "MyFormat " + new Gson().toJson(user));
                                    // Rebuilds alEmails once more from userDetails.emails, which
                                    // now holds the same entries just added to it.
                                    getProfileDetail();
                                }
                            } catch (JSONException e1) {
                                Toast.makeText(getActivity(), "" + e1.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A null result means the request failed, and the exception's text is
                            // toasted.
                            Toast.makeText(getActivity(), "" + e, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void onClickEtSendMoney(View view) {
        // Opens the send-money screen as a separate activity.
        startActivity(new Intent(getActivity(), SendMoneyActivity.class));
    }

    public void onClickTvReceiveMoney(View view) {
        // Opens the bank-details screen as a separate activity.
        startActivity(new Intent(getActivity(), AddBankDetailsActivity.class));
    }

    public void onClickTvAddEmail(View view) {
        adEmail.show();
    }

    /**
     * Posts a new email, then on success reloads the whole profile so the new row appears with the
     * id the server gave it. A refusal shows the server's "message" when present, otherwise the
     * generic no-response text. Each call opens a new spinner, and the callback dismisses it
     * before handling the reply.
     */
    private void addEmail(String strEmail) {
        String id = spUser.getString("user_id", "");
        String token = spUser.getString("user_token", "");

        String credentials = id + ":" + token;
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        pd = CustomProgress.show(getActivity(), null, false, true, null);
        Ion.with(this)
                .load("POST", "https://api.profile-service.example/add_email")
                .setHeader("Authorization", "Basic " + base64EncodedCredentials)
                .setBodyParameter("email", strEmail)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("SettingActivityResult", "" + result);
                        pd.dismiss();
                        if (e == null) {
                            try {
                                JSONObject rootObject = new JSONObject(result);
                                boolean isSuccess = TextUtils.equals("success",
                                        rootObject.getString("result"));
                                if (isSuccess) {
                                    getProfileDetailFromServer();

                                } else {
                                    if (rootObject.has("message")) {
                                        builderError.setErrorMessage(rootObject.getString("message"));
                                        adError.show();
                                    } else {
                                        builderError.setErrorMessage(getString(R.string.error_no_response));
                                        adError.show();
                                    }
                                }
                            } catch (JSONException e1) {
                                builderError.setErrorMessage(getString(R.string.error_no_response));
                                adError.show();
                            }
                        } else {
                            builderError.setErrorMessage(getString(R.string.error_no_response));
                            adError.show();
                        }
                    }
                });

    }

    /**
     * Sends the text currently shown in the row, but copies model.email, which is the text from
     * when the row was built, into the user object on success. Non-success replies and failed
     * requests resend the same position (see retryUpdate).
     */
    private void updateEmail(final int position) {
        // position is read again on every resend, so it refers to whatever alEmails holds at that
        // moment; it must still be a valid index then, or get() throws.
        final EmailModel model = alEmails.get(position);
        String id = spUser.getString("user_id", "");
        String token = spUser.getString("user_token", "");

        String credentials = id + ":" + token;
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        Ion.with(this)
                .load("POST", "https://api.profile-service.example/update_email")
                .setHeader("Authorization", "Basic " + base64EncodedCredentials)
                .setBodyParameter("email", model.tvEmail.getText().toString())
                .setBodyParameter("email_id", "" + model.id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("SettingActivity", "Email Update " + result);
                        if (e == null) {
                            try {
                                JSONObject jo = new JSONObject(result);
                                boolean isSuccess = TextUtils.equals(jo.getString("result"), "success");
                                if (isSuccess) {
                                    List<Email> emails = user.userDetails.emails;
                                    for (Email email : emails)
                                        if (email.id == model.id) {
                                            email.email = model.email;
                                            break;
                                        }
                                    pendingUpdates--;
                                    if (pendingUpdates == 0) {
                                        pd.dismiss();
                                        afterUpdate();
                                    }
                                } else {
                                    retryUpdate(() -> updateEmail(position));
                                }
                            } catch (JSONException e1) {
                                pendingUpdates--;
                                if (pendingUpdates == 0) {
                                    pd.dismiss();
                                    afterUpdate();
                                }
                            }
                        } else {
                            retryUpdate(() -> updateEmail(position));
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnSettingClickListener, or this cast throws ClassCastException.
        // Attaching happens before onCreateView, so the row handlers always find the listener set.
        settingClickListener = (OnSettingClickListener) context;
    }

    /**
     * Callbacks the host activity implements; each is called by one row of the settings screen or
     * by the logout button.
     */
    public interface OnSettingClickListener {

        void onInviteFriendsClicked();

        void onNotificationClicked();

        void onPrivacyPolicyClicked();

        void onTermsOfServiceClicked();

        void onContactUsClicked();

        void onManageContactClicked();

        void onLogoutClicked();
    }

    public void onClickBtnLogout(View view) {

    }

    /**
     * Builds the add-email dialog: it checks the typed address and, when it is valid, closes the
     * dialog and starts addEmail. Its view is inset 80 on the left and right and 0 at the top and
     * bottom.
     */
    private class AddEmailDialog extends AlertDialog.Builder implements View.OnClickListener {
        EditText etEmail;
        TextView tvErrorEmail, tvText1, tvText2;

        public AddEmailDialog(Context context) {
            super(context);
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_add_email, null);
            setView(v, 80, 0, 80, 0);
            etEmail = v.findViewById(R.id.etEmail);
            tvErrorEmail = v.findViewById(R.id.tvEmailError);
            etEmail.addTextChangedListener(new JErrorTextWatcher(tvErrorEmail,
                    "Please Enter Email Address"));
            tvText1 = v.findViewById(R.id.tvText1);
            tvText2 = v.findViewById(R.id.tvText2);
            v.findViewById(R.id.btnAdd).setOnClickListener(this);
            v.findViewById(R.id.btnCancel).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnAdd:
                    String strEmail = etEmail.getText().toString();
                    // An empty or invalid address stops here with a message under the field, and
                    // the dialog stays open so the user can correct it.
                    if (TextUtils.isEmpty(strEmail)) {
                        tvErrorEmail.setText("Please Enter Email Address");
                        return;
                    }
                    if (!Validate.isEmailValid(strEmail)) {
                        tvErrorEmail.setText("Please Enter Valid Email Address");
                        return;
                    }
                    // Closes the dialog before the request starts; the typed text stays for the
                    // next showing, since the same dialog is reused.
                    adEmail.dismiss();
                    addEmail(strEmail);
                    break;
                case R.id.btnCancel:
                    adEmail.dismiss();
                    break;
            }
        }
    }

    /**
     * Blocking rename: get() waits for the reply, so this must run off the main thread, as it does
     * in doInBackground. Any failure or refusal is swallowed and user keeps the old name, which
     * the redraw in onPostExecute then shows.
     */
    private void updateFN(final String firstName) {
        try {
            String response =
                    Ion.with(SettingActivity.this)
                            .load("PUT", "https://api.profile-service.example/update_first_name")
                            .setHeader("Authorization", JUtils.getHeader(spUser))
                            .setBodyParameter("first_name", firstName)
                            .asString().get();
            JSONObject jo = new JSONObject(response);
            boolean isSuccess = TextUtils.equals(jo.getString("result"), "success");
            if (isSuccess) {
                user.userDetails.firstName = firstName;
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
        }
    }

    /**
     * Same as updateFN for the last name, setting lastName only on a "success" reply.
     */
    private void updateLN(final String lastName) {
        try {
            String response =
                    Ion.with(SettingActivity.this)
                            .load("PUT", "https://api.profile-service.example/update_last_name")
                            .setHeader("Authorization", JUtils.getHeader(spUser))
                            .setBodyParameter("last_name", lastName)
                            .asString().get();
            JSONObject jo = new JSONObject(response);
            boolean isSuccess = TextUtils.equals(jo.getString("result"), "success");
            if (isSuccess) {
                user.userDetails.lastName = lastName;
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
        }
    }

    /**
     * Blocking call. Returns null when the server changed the password, else its message, or ""
     * when the request failed or the reply could not be read.
     */
    private String updatePassword(final String password) {
        try {
            String response =
                    Ion.with(SettingActivity.this)
                            .load("POST", "https://api.profile-service.example/change_password")
                            .setHeader("Authorization", JUtils.getHeader(spUser))
                            .setBodyParameter("password", password)
                            .asString().get();
            JSONObject jo = new JSONObject(response);
            // Example: {"result":"fail","message":"Too short"} returns "Too short"; a refusal with
            // no "message" returns "", which onPostExecute shows as the generic error. A missing
            // "result" throws and also returns "".
            return TextUtils.equals(jo.getString("result"), "success") ? null : jo.optString("message");
        } catch (InterruptedException | ExecutionException | JSONException e) {
            return "";
        }
    }

    /**
     * Blocking email update: sends the row's current text and, on success, copies that text into
     * both the model and the user entry whose id matches, so a later save keeps it. It must run
     * off the main thread; a failure or refusal leaves both unchanged.
     */
    private void updateE(final SettingActivity.EmailModel model) {
        try {
            String response =
                    Ion.with(SettingActivity.this)
                            .load("POST", "https://api.profile-service.example/update_email")
                            .setHeader("Authorization", JUtils.getHeader(spUser))
                            .setBodyParameter("email", model.tvEmail.getText().toString())
                            .setBodyParameter("email_id", "" + model.id)
                            .asString().get();
            JSONObject jo = new JSONObject(response);
            boolean isSuccess = TextUtils.equals(jo.getString("result"), "success");
            if (isSuccess) {
                List<Email> emails = user.userDetails.emails;
                for (Email email : emails)
                    if (email.id == model.id) {
                        model.email = model.tvEmail.getText().toString();
                        email.email = model.email;
                        break;
                    }

            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
        }
    }

}
