/*
 * Builds the settings screen: one clickable row per option, most of which open another activity,
 * plus a back button, two dialogs and a log-sharing action. All rows and the back button share
 * this activity as their click listener, and onClick chooses what to do by view id. Logout is a
 * two-step path: the Logout row only shows a yes/no dialog, and the dialog's Yes handler performs
 * the logout. That handler reads the stored user, clears local state, ends the chat session,
 * restarts contact sync and opens the login screen. A result from the account screen is passed on
 * to whoever opened this screen.
 */
package com.talnovik.introze.accounttab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.talnovik.introze.ContactUsActivity;
import com.talnovik.introze.InviteFriendsActivity;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.ManageContactsActivity;
import com.talnovik.introze.PrivacyPolicyActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.TermsOfServicesActivity;
import com.talnovik.introze.accounttab.blockedandmuteduser.BlockedAndMutedUserActivity;
import com.talnovik.introze.accounttab.claimreferralcode.ClaimReferralCodeActivity;
import com.talnovik.introze.accounttab.myaccount.MyAccountActivity;
import com.talnovik.introze.accounttab.mypoints.MyPointsActivity;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.ImageUtils;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JSimpleBuilderYesNo;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.LogX;
import com.talnovik.introze.notification.NotificationActivity;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.talnovik.introze.services.ManualContactSyncService;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.File;

import org.jivesoftware.smack.SmackException;

public class SettingsActivityNew extends AppCompatActivity implements View.OnClickListener {


    LinearLayout llAccount, llMyPoints, llMyMoney, llInviteFriends, llClaimReferralCode, llNotifications, llMoneyTransferSettings, llContactUs, llManageContacts, llBlockedAndMutedUser, llPrivacyPolicy, llTermsOfUse, llLogOut;
    private String TAG = "dSettingsActivityNew";
    /**
     * Single-button message dialog built in initDialogNew; its only handler dismisses it.
     */
    private JSimpleBuilderNew builderErrorOkNew;
    private AlertDialog adErrorOkNew;
    /**
     * Yes/no dialog built in initDialog; its Yes button runs the logout sequence.
     */
    private AlertDialog adErrorOk;
    private JSimpleBuilderYesNo builderErrorOk;
    /**
     * Filled only during logout, from the stored user record, before the preferences are wiped.
     */
    String userEmail, userId;
    private SharedPreferences spUser;
    private SharedPreferences.Editor editorUser;
    private JUser jUser;
    /**
     * One timestamp shared by the privacy policy and terms rows. A tap on either row within 2000
     * ms of the last accepted tap on either row is dropped. For example, privacy accepted at 10000
     * ms and terms tapped at 11500 ms gives 1500 < 2000, so terms does not open.
     */
    private long mLastClickTime = 0;
    LinearLayout llEmailLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        // The "user" preferences file holds the serialized User that logout reads.
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        editorUser = spUser.edit();

        jUser = JUser.getInstance(this);
        // Each dialog must exist before its row can be tapped. initView builds the logout dialog
        // and initDialogNew builds the message dialog, both before onCreate returns.
        initHeader();
        initView();
        initDialogNew();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_settings));

        ImageButton ib = findViewById(R.id.ibBack);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(this);
    }

    private void initView() {
        llAccount = findViewById(R.id.llAccount);
        llMyPoints = findViewById(R.id.llMyPoints);
        llMyMoney = findViewById(R.id.llMyMoney);
        llInviteFriends = findViewById(R.id.llInviteFriends);
        llClaimReferralCode = findViewById(R.id.llClaimReferralCode);
        llNotifications = findViewById(R.id.llNotifications);
        llMoneyTransferSettings = findViewById(R.id.llMoneyTransferSettings);
        llContactUs = findViewById(R.id.llContactUs);
        llManageContacts = findViewById(R.id.llManageContacts);
        llBlockedAndMutedUser = findViewById(R.id.llBlockedAndMutedUser);
        llPrivacyPolicy = findViewById(R.id.llPrivacyPolicy);
        llTermsOfUse = findViewById(R.id.llTermsOfUse);
        llEmailLog = findViewById(R.id.llEmailLog);
        llLogOut = findViewById(R.id.llLogOut);
        llAccount.setOnClickListener(this);
        llMyPoints.setOnClickListener(this);
        llMyMoney.setOnClickListener(this);
        llInviteFriends.setOnClickListener(this);
        llClaimReferralCode.setOnClickListener(this);
        llNotifications.setOnClickListener(this);
        llMoneyTransferSettings.setOnClickListener(this);
        llContactUs.setOnClickListener(this);
        llManageContacts.setOnClickListener(this);
        llBlockedAndMutedUser.setOnClickListener(this);
        llPrivacyPolicy.setOnClickListener(this);
        llTermsOfUse.setOnClickListener(this);
        llLogOut.setOnClickListener(this);
        llEmailLog.setOnClickListener(this);
        // The logout dialog is built here, after its row's listener is set.
        initDialog();
    }

    /**
     * Handles the back button and every row, dispatching on the clicked view's id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibBack:
                finish();
                break;
            case R.id.llAccount:
                // Request code 0 is what onActivityResult checks to pass on the account screen's
                // result.
                startActivityForResult(new Intent(this, MyAccountActivity.class), 0);

                break;
            case R.id.llMyPoints:


                startActivity(new Intent(this, MyPointsActivity.class));
                break;
            case R.id.llMyMoney:
                builderErrorOkNew.setErrorMessage("Message", "This feature is coming soon...", true);
                adErrorOkNew.show();
                break;
            case R.id.llInviteFriends:
                startActivity(new Intent(this, InviteFriendsActivity.class));

                break;
            case R.id.llClaimReferralCode:
                startActivity(new Intent(this, ClaimReferralCodeActivity.class));

                break;
            case R.id.llNotifications:
                startActivity(new Intent(this, NotificationActivity.class));


                break;
            case R.id.llMoneyTransferSettings:
                builderErrorOkNew.setErrorMessage("Message", "This feature is coming soon...", true);
                adErrorOkNew.show();
                break;
            case R.id.llContactUs:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
            case R.id.llManageContacts:
                startActivity(new Intent(this, ManageContactsActivity.class));
                break;
            case R.id.llBlockedAndMutedUser:
                startActivity(new Intent(this, BlockedAndMutedUserActivity.class));
                break;
            case R.id.llPrivacyPolicy:
                // ignore repeated taps within two seconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            case R.id.llTermsOfUse:
                // Uses the same timestamp as the privacy policy row, so the two rows debounce each
                // other.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                startActivity(new Intent(this, TermsOfServicesActivity.class));
                break;
            case R.id.llEmailLog:
                sendEMail();
                break;
            case R.id.llLogOut:
                // Only asks for confirmation; the logout itself runs in the listener built in
                // initDialog.
                builderErrorOk.setErrorMessage("Logout", "Are you sure  you want to logout?");
                adErrorOk.show();
                break;
        }
    }


    /**
     * Builds a non-cancelable yes/no dialog. The dialog is dismissed on either button, and only
     * the Yes button (tvYes) logs out.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderYesNo(SettingsActivityNew.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                adErrorOk.dismiss();
                if (view.getId() == R.id.tvYes) {
                    if (LoginManager.getInstance() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    Gson gson = new Gson();
                    // A serialized User must be stored under the User class name. The id and email
                    // are read here because the preferences are cleared a few lines below.
                    String user = spUser.getString(User.class.getName(), null);
                    UserDetails userDetails = gson.fromJson(user, User.class).userDetails;
                    userId = userDetails.id + "";
                    userEmail = userDetails.email;

                    HomeActivity.intent1 = null;
                    HomeActivity.intent2 = null;
                    // commit writes synchronously, so the file is empty before the two flags are
                    // written back as false.
                    getSharedPreferences("user", MODE_PRIVATE).edit().clear().commit();
                    spUser.edit().putBoolean("is_first_time", false).commit();
                    spUser.edit().putBoolean("is_contact_sync_db", false).commit();

                    // The in-memory user is reset and saved with only the not-first-time status
                    // set.
                    JUser.getInstance(SettingsActivityNew.this).clear(SettingsActivityNew.this);
                    JUser.getInstance(SettingsActivityNew.this).setProfileStatus(Constant.STATUS_NOT_FIRST_TIME);
                    JUser.getInstance(SettingsActivityNew.this).save(SettingsActivityNew.this);
                    // Clears the preferences again, resets setup state and starts the contact sync
                    // service.
                    insertIntoDBFirstTime();
                    logoutFromChat();
                    Intent i = new Intent(SettingsActivityNew.this, LoginActivity.class);

                    i.putExtra("is_from_logout", true);
                    startActivity(i);
                    // Finishes every activity in this task below this one as well, so Back from
                    // the login screen cannot return to signed-in screens.
                    finishAffinity();
                }
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Resets local setup state for the next session. It clears the "user" preferences, writes both
     * flags as false and marks setup_complete false in the default preferences. It then gives the
     * user a new S3 key built from the current time in milliseconds, for example
     * 1234567890123.txt, marks the model as not created, saves, and starts
     * ManualContactSyncService.
     */
    private void insertIntoDBFirstTime() {
        getSharedPreferences("user", MODE_PRIVATE).edit().clear().commit();
        spUser.edit().putBoolean("is_first_time", false).commit();
        spUser.edit().putBoolean("is_contact_sync_db", false).commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("setup_complete", false).commit();
        String s3Key = System.currentTimeMillis() + ".txt";
        JUser jUser = JUser.getInstance(this);
        jUser.setS3Key(s3Key);
        jUser.setModelCreated(false);
        jUser.save(this);
        Log.d(TAG, " s3Key " + jUser.getS3Key());
        startService(new Intent(this, ManualContactSyncService.class));
    }

    /**
     * Ends the chat session in two stages. The first is a direct logout whose
     * NotConnectedException is only logged. If the service still reports being logged in
     * afterwards, a callback-based logout is also issued.
     */
    private void logoutFromChat() {
        try {
            QBChatService.getInstance().logout();
            Log.d(TAG, " logout ");
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            Log.d(TAG, " logoutException " + e.getMessage());
        }
        final QBChatService chatService = QBChatService.getInstance();

        if (!chatService.isLoggedIn()) {
            Log.d(TAG, " logout return");
            return;
        }

        chatService.logout(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                Log.d(TAG, " logout onSuccess");
                // The chat service is destroyed only after the asynchronous logout succeeds; on
                // error it is left as is and only logged.
                chatService.destroy();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, " logout : QBResponseException " + e.getMessage());

            }
        });
    }

    /**
     * When the account screen (request code 0) returns RESULT_OK, this activity sets RESULT_OK
     * too, so its own caller receives it when it finishes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

            try {
                setResult(Activity.RESULT_OK);
            } catch (Exception p) {

            }

        }
    }


    /**
     * Offers the app log by email through a share chooser. LogX.readExternal runs first, then the
     * file introze_log_new.txt is looked up in the external storage root. The file is attached
     * through a FileProvider URI whose authority comes from ImageUtils.getFilesProvider. If the
     * file is missing or unreadable, only a toast is shown and no chooser opens.
     */
    private void sendEMail() {

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "App Log");
        i.putExtra(Intent.EXTRA_TEXT, "");
        LogX.readExternal();
        File file = new File(Environment.getExternalStorageDirectory(), "introze_log_new.txt");
        if (file.exists() && file.canRead()) {
            Uri uri = FileProvider.getUriForFile(this, ImageUtils.getFilesProvider(this), file);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(i, "Pick an Email provider"));
        } else {
            Toast.makeText(this, "Log file not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the single-button message dialog. Like the logout dialog, it is non-cancelable and
     * has a transparent window background.
     */
    private void initDialogNew() {
        builderErrorOkNew = new JSimpleBuilderNew(SettingsActivityNew.this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adErrorOkNew.dismiss();
            }
        });
        adErrorOkNew = builderErrorOkNew.create();
        adErrorOkNew.setCancelable(false);
        adErrorOkNew.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

}
