/*
 * Lets the user share an invite link by copying it to the clipboard, sending it by email or
 * sending it by SMS. The invite code and first name come from the cached user JSON when present;
 * otherwise they come from a profile GET request. Each of the three actions first checks
 * inviteCode. While it is null, the action only starts the profile request, and the user taps
 * again after the reply fills it. The copy confirmation dialog is built once and reused.
 */
package com.talnovik.introze;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsActivity extends AppCompatActivity {
    LinearLayout llTvEmailInvite,llTvTextInvite,llCopy;
    TextView tvText,tvCode;
    /**
     * Both stay null until initProfileDetail runs or a profile reply succeeds. The click handlers
     * test only inviteCode before using both.
     */
    String inviteCode,userName;
    CustomProgress customProgress;
    JConnectionUtils cd;
    private SharedPreferences spUser;
    private AlertDialog adCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        initHeader();
        initView();
    }
    /**
     * Sets the screen title and shows the back button, which finishes the activity.
     */
    private void initHeader(){

        TextView txtHeader = findViewById(R.id.txtHeader);
        String headerText = getResources().getString(R.string.tv_invite_friends);

        txtHeader.setText(headerText);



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
        cd = new JConnectionUtils();
        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);

        // create alert dialog
        adCode = new CopyCodeDialog(InviteFriendsActivity.this).create();
        adCode.setCancelable(false);
        adCode.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        tvText = findViewById(R.id.tvText);
        tvCode = findViewById(R.id.tvCode);
        llCopy = findViewById(R.id.llCopy);
        llCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inviteCode == null) {
                    getProfileDetailFromServer();
                    return;
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip holds the full invite link with the code appended, not the bare code
                // that tvCode displays. "code" is only the clip's label.
                ClipData clip = ClipData.newPlainText("code", "https://app.example/i/" + inviteCode);
                clipboard.setPrimaryClip(clip);

                // Not cancelable by the back key. It closes through its OK button or a tap
                // anywhere on its view.
                adCode.show();
            }
        });

        llTvEmailInvite = findViewById(R.id.llTvEmailInvite);
        llTvEmailInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // inviteCode and userName come from the cached user or the profile request. A tap
                // before either has filled them asks for the profile again and sends nothing.
                if (inviteCode == null) {
                    getProfileDetailFromServer();
                    return;
                }
                final String code = inviteCode;
                String link = "https://app.example/i/" + code;

                String mailBody = userName + " has invited you to join Introze so you can make and receive great business and social introductions. Sign up here:\n" + link;

                Intent intent = new Intent(Intent.ACTION_SENDTO); // only email apps should handle this
                intent.setData(Uri.parse("mailto:"));
                // An empty recipient list leaves the choice of addresses to the user in the email
                // app.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Check out Introze!");
                intent.putExtra(Intent.EXTRA_TEXT, mailBody);
                startActivity(Intent.createChooser(intent, "Email via..."));
            }
        });

        llTvTextInvite = findViewById(R.id.llTvTextInvite);
        llTvTextInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inviteCode == null) {
                    getProfileDetailFromServer();
                    return;
                }

                final String code = inviteCode;
                String link = "https://app.example/i/" + code;

                String smsBody = userName + " has invited you to join Introze so you can make and receive great business and social introductions. Sign up here:\n" + link;
                // ACTION_VIEW with a bare "sms:" URI opens a messaging app with no recipient. The
                // "sms_body" extra pre-fills the message text.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sms:"));
                intent.putExtra("sms_body", smsBody);
                startActivity(intent);
            }
        });

        // A cached user is used without any network request. A missing or empty entry starts the
        // profile request instead.
        String userDetails = spUser.getString(User.class.getName(), null);
        if (TextUtils.isEmpty(userDetails)) {
            getProfileDetailFromServer();
        } else {
            User user = new Gson().fromJson(userDetails, User.class);
            initProfileDetail(user.userDetails);
        }
    }
    /**
     * Builds a Firebase dynamic link locally from the given code, which is used as the whole
     * deep-link URI. It returns mailBody followed by a newline, a space and the link.
     */
    public String   getDynamicLink(String code,String mailBody){
        String deeplink = code;
        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(deeplink))
                .setDomainUriPrefix("https://links.app.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.talnovik.introze")
                                .build())
                .setIosParameters(new DynamicLink.IosParameters.Builder("com.talnovik.introze-Dev").setAppStoreId("YOUR_APP_STORE_ID").build())
                .buildDynamicLink();

        Uri shortenURL = dynamicLink.getUri();

        String deepLinkWithReferral = mailBody+"\n "+shortenURL.toString();
        return  deepLinkWithReferral;
    }

    /**
     * tvCode must already be found, so initView looks up the views before it calls this method.
     */
    private void initProfileDetail(UserDetails userDetails) {

        userName = userDetails.firstName;
        inviteCode = userDetails.inviteCode;
        tvCode.setText(inviteCode);

    }

    /**
     * Sends the same Basic credentials, user_id:user_token Base64 encoded without wrapping. The
     * progress dialog is dismissed first in the callback, whatever the outcome.
     */
    private void getProfileDetailFromServer() {
        // server hit for get Introze Profile data
        String userIdAndToken = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String credentialsToken = Base64.encodeToString(userIdAndToken.getBytes(), Base64.NO_WRAP);


        customProgress = CustomProgress.show(InviteFriendsActivity.this, "", false, false, null);

        Ion.with(InviteFriendsActivity.this)
                .load("GET", "https://api.app.example/profile_tab")
                .setHeader("Authorization", "Basic " + credentialsToken)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                Log.d("ProfileResult ", "InviteFriends " + result);

                customProgress.dismiss();
                // A null result means the request itself failed, and the exception is shown in a
                // toast instead.
                if (result != null) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // The name and code are updated only when the reply's success flag is
                        // true. A JSON error leaves the earlier values in place and is shown in a
                        // toast, as a failed request is.
                        if (jObject.getBoolean("success")) {

                            Log.d("inviteCodeFriends", "" + inviteCode);

                            // The fields are read in order. If first_name is present but
                            // invite_code is missing, userName is already updated while inviteCode
                            // and tvCode keep their earlier values.
                            JSONObject dataObject = jObject.getJSONObject("data");
                            userName = dataObject.getString("first_name");
                            inviteCode = dataObject.getString("invite_code");
                            tvCode.setText(inviteCode);

                            Log.d("UserName", "" + userName);
                        }
                    } catch (JSONException e1) {
                        Toast.makeText(InviteFriendsActivity.this, "" + e1, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(InviteFriendsActivity.this, "" + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Inflates the "code copied" layout with side spacing of 80. The OK button and a tap on the
     * whole view both dismiss the dialog through onClick.
     */
    private class CopyCodeDialog extends AlertDialog.Builder implements View.OnClickListener {

        public CopyCodeDialog(Context context) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_code_copied, null);

            Button btnOk = view.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(this);

            setView(view, 80, 0, 80, 0);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // As an inner class, it reaches the activity's adCode field, which holds the dialog
            // created from this builder.
            adCode.dismiss();
        }
    }
}
