package com.talnovik.introze.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.query.Select;
import com.eggheadgames.siren.Siren;
import com.eggheadgames.siren.SirenAlertType;
import com.eggheadgames.siren.SirenVersionCheckType;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnovik.introze.CreateIntrozeActivity;
import com.talnovik.introze.CreateIntrozeFragment;
import com.talnovik.introze.FeedFragment;
import com.talnovik.introze.FeedProfileActivity;
import com.talnovik.introze.FragmentActivity;
import com.talnovik.introze.IntroductionTypeActivity;
import com.talnovik.introze.LoginActivity;
import com.talnovik.introze.MatchDoneActivity;
import com.talnovik.introze.ProfileFragment;
import com.talnovik.introze.QuickBloxCredential;
import com.talnovik.introze.R;
import com.talnovik.introze.SettingActivity;
import com.talnovik.introze.SplashActivity;
import com.talnovik.introze.accounttab.AccountFragment;
import com.talnovik.introze.accounttab.SettingsActivityNew;
import com.talnovik.introze.activities.ActivityModel;
import com.talnovik.introze.activities.byu.ByUModel;
import com.talnovik.introze.async.BadgeCountAsyncTask;
import com.talnovik.introze.baseactivtyfragment.BaseActivity;
import com.talnovik.introze.feed.FeedAdapter;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JSimpleBuilderVertical;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.LogX;
import com.talnovik.introze.match.MatchFragment;
import com.talnovik.introze.moneysettingslist.MoneySettingsListActivity;
import com.talnovik.introze.payment.SendThankUActivity;
import com.talnovik.introze.pushnotification.GCMUtils;
import com.talnovik.introze.repository.server.rf.model.badge.BadgeUnreadCount;
import com.talnovik.introze.repository.server.rf.model.user.Email;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.talnovik.introze.selectcontact.SelectAdapter;
import com.talnovik.introze.selectcontact.SelectContactActivity;
import com.talnovik.introze.selectcontact.SelectContactNewActivity;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;
import com.talnovik.introze.workmanager.WorkDeviceToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.sample.utils.chat.ChatHelper;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.SmackException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements FeedAdapter.OnFeedBtnAddClickListener,
        FragmentActivity.OnAfterForULoadListener, SettingActivity.OnSettingClickListener,
        ProfileFragment.OnStatusClickListener, FeedProfileActivity.OnProfileClickListener,
        IntroductionTypeActivity.OnIntroTypeClickListener, SelectAdapter.ContactClickListener,
        FeedFragment.OnFeedCallBack, SelectContactActivity.OnAfterClickPopup, MatchFragment.onMatchClicked {

    private static final String CHAT_PASSWORD = com.talnovik.introze.jutil.Constant.CHAT_PASSWORD;

    /**
     * These are static, so the picked contacts and flags are shared with other screens and outlive
     * this activity while the process runs.
     */
    public static Intent intent1, intent2;
    public static boolean isFromFirst, isFromSearch, isFromNotification;
    public static int isFromCreate;
    public static int receiveCount, amount;
    public Button sendEmail;
    private LinearLayout llCreateIntroze;
    private FragmentRefreshListener fragmentRefreshListener;


    public interface FragmentRefreshListener {
        void onRefresh();
    }

    private Fragment oldFragment;
    private Button btnMyPoint;
    private SharedPreferences spUser;
    private ImageView ibSetting, ibSearch, ibDollar;
    private ImageButton ibBack;
    private TextView tvActivityCount, tvAccountCount, tvMatchCount, txtHeader;
    private LinearLayout llActivityCount, llAccountCount, llMatchCount, llBottomBar;
    /**
     * currentPosition starts at 2, the Create tab shown by onCreate.
     */
    private int backStackCount, relationType, activity4UUnreadCount, activityByUUnreadCount, currentPosition = 2;

    private AlertDialog adError, adInAppRedirection, adErrorOkVertical;
    /**
     * Back-stack names of pushed screens, newest last. onBackPressed removes the last one to know
     * which screen is being left.
     */
    private ArrayList<String> backstack = new ArrayList<>();
    private String byFullName, relFullName, activityModel, feedModel, activityModelData, deviceToken = null;
    private String category;
    private UserDetails userDetails;
    private boolean isForRedirection;

    private JUser jUser;
    public static TableContacts model1, model2;

    /**
     * The label and icon of one bottom tab; alView holds the five tabs in position order.
     */
    private class ViewModel {
        TextView tv;
        ImageView iv;

        public ViewModel(TextView tv, ImageView iv) {
            this.tv = tv;
            this.iv = iv;
        }
    }

    private ArrayList<ViewModel> alView = new ArrayList<>(5);
    /**
     * Indexed by screen position 0 to 17; positions 13 and 15 have an empty title.
     */
    private String[] titles = {"Activity", "Matches", "Create Introze", "Feed", "Account", "settings", "notification", "contact us",
            "manage contacts", "privacy policy", "terms of use", "NEW INTROZE INVITATION", "what i'm looking for",
            "", "NEW INTROZE INVITATION", "", "Contacts", "invite friends"};
    /*Activity --- Position 0
Matches --- Position 1
Feed --- Position 3
Account --- Position 4
Setting --- Position 5
    * */

    private int activityCount = 2;
    private String TAG = "dHomeActivity";

    /**
     * Order matters here. The header views are looked up before initHeader, alView is filled
     * before setMyFragment(2) indexes it, and push and deep-link routing run after the first tab
     * is shown so they replace it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        jUser = JUser.getInstance(this);

        sendEmail = findViewById(R.id.sendEmail);
        ibSetting = findViewById(R.id.imgBtn_setting);
        ibSearch = findViewById(R.id.imgBtn_search);
        ibDollar = findViewById(R.id.imgBtn_dollar);
        btnMyPoint = findViewById(R.id.btnMyPoint);
        ibBack = findViewById(R.id.ibBack);

        // initHeader reads ibBack, ibSearch, ibSetting, ibDollar, btnMyPoint and sendEmail, so
        // those lookups must come first.
        initHeader("Activity");
        QuickBloxCredential credential = new QuickBloxCredential();
        credential.initCredentials(this);

        spUser = getSharedPreferences("user", MODE_PRIVATE);
        // userDetails is read only here. A profile fetched later by getUserProfileFromServer is
        // saved but not put into this field, and isUser returns false while it is null.
        String json = spUser.getString(User.class.getName(), null);
        if (json != null) {
            User user = new Gson().fromJson(json, User.class);
            userDetails = user.userDetails;
        }

        // Runs before any Ion request, so they all use the trust managers set here.
        setUpSSL();

        // A stored profile lets the chat session start at once; otherwise the profile fetch starts
        // it after saving.
        if (TextUtils.isEmpty(spUser.getString(User.class.getName(), null))) {
            getUserProfileFromServer();
        } else {
            createSession(spUser.getInt("chat_id", 0));
        }

        spUser.edit().putBoolean("is_verified", true).commit();

        ((ImageView) findViewById(R.id.ivCreateIntroze)).setColorFilter(getResources().getColor(R.color.colorPrimary));
        int[] tvIds = new int[]{R.id.tvActivity, R.id.tvMatches,
                R.id.tvCreateIntroze, R.id.tvFeed, R.id.tvAccount};

        int[] ivIds = new int[]{R.id.ivActivity, R.id.ivMatches, R.id.ivCreateIntroze,
                R.id.ivFeed, R.id.ivAccount};

        for (int i = 0; i < ivIds.length; i++) {
            ViewModel vm = new ViewModel((TextView) findViewById(tvIds[i]), (ImageView) findViewById(ivIds[i]));
            alView.add(vm);
        }
        // Starts on the Create tab. currentPosition is already 2, so clearCurrentView and
        // setCurrentView both touch that tab.
        setMyFragment(2);

        llActivityCount = findViewById(R.id.llActivityCount);
        tvActivityCount = findViewById(R.id.tvActivityCount);
        llAccountCount = findViewById(R.id.llAccountCount);
        tvAccountCount = findViewById(R.id.tvAccountCount);
        llMatchCount = findViewById(R.id.llMatchCount);
        tvMatchCount = findViewById(R.id.tvMatchCount);

        Intent intent = getIntent();
        boolean isFromPush = intent.getBooleanExtra("is_from_push", false);

        Log.d(TAG, " isFromPush " + isFromPush);

        String category = intent.getStringExtra("type");
        String realId = intent.getStringExtra("realId");

        // A push opens its screen only for a user whose profile status is OTP-verified. Anyone
        // else goes back through the splash screen in a fresh task.
        if (isFromPush) {
            if (Constant.STATUS_OTP_VERIFIED == jUser.getProfileStatus()) {
                switchScreen(category, realId);
            } else {
                Intent intentSplash = new Intent(this, SplashActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK. finishAffinity then closes
                // this screen and those below it in the task.
                intentSplash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentSplash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentSplash);
                finishAffinity();
            }
        }

        // Only "invite" clears the stored deep link here. "introze" is tested apart from the other
        // three, but a screen name can match at most one of them.
        if (jUser.isForDeepLinking()) {
            if (TextUtils.equals("emailverification", jUser.getDeepLinkScreen())) {
                setMyFragment(4);
            } else if (TextUtils.equals("invite", jUser.getDeepLinkScreen())) {
                clearDeeplinkingData();
                onClickLlActivity(null);
            } else if (TextUtils.equals("matches", jUser.getDeepLinkScreen())) {
                JSession.category = jUser.getDeepLinkScreen();
                setMyFragment(1);
            }

            if (TextUtils.equals("introze", jUser.getDeepLinkScreen())) {
                isFromNotification = true;
                JSession.category = jUser.getDeepLinkScreen();
                if (jUser.getDeepLinkId() != null && !TextUtils.isEmpty(jUser.getDeepLinkId())) {
                    // The deep link id must be decimal digits; anything else throws
                    // NumberFormatException here.
                    JSession.rel_id = Integer.parseInt(jUser.getDeepLinkId());
                }
                onClickLlActivity(null);
            }
        }

        getDeviceToken();
        initCountTimer();

        // One error dialog is built here and reused. Callers set its message through builderError,
        // then show adError.
        builderError = new JSimpleBuilder(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        JUtils.setAppStatus(this, true);

        llBottomBar = findViewById(R.id.llBottomBar);
        adInAppRedirection = new InAppRedirectionBuilder(this).create();
        adInAppRedirection.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // registerToken enqueues the device-token worker only while the device is not marked
        // registered.
        if (!jUser.isDeviceRegister()) {
            registerToken();
        }

        llCreateIntroze = findViewById(R.id.llCreateIntroze);
        llCreateIntroze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // intent1 and intent2 hold the two people picked for a new introduction. Tapping
                // Create starts with both slots empty.
                intent1 = null;
                intent2 = null;
                onClickLlCreateIntroze();
            }

        });
    }


    /**
     * Gives Ion's default client the platform's default trust managers; init with a null KeyStore
     * selects the system store. If no factory can be made, the client keeps what it had.
     */
    public void setUpSSL() {
        Ion ion = Ion.getDefault(this);
        TrustManager[] trustManagers;
        try {
            // platform default trust store
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            trustManagers = factory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return;
        }

        ion.getHttpClient().getSSLSocketMiddleware()
                .setTrustManagers(trustManagers);
    }

    /**
     * All deep link fields are reset together and then saved in one call.
     */
    private void clearDeeplinkingData() {
        jUser.setDeepLinkId("");
        jUser.setForDeepLinking(false);
        jUser.setDeepLinkScreen("");
        jUser.setResetToken("");
        jUser.save(this);
    }

    /**
     * The names are stored first because setMyFragment(14) passes them to MatchDoneActivity.
     * onBackPressed leaves the current pushed screen before the match-done screen is pushed.
     */
    public void onGotoMatched(String byFullName, String relFullName, String activityModel) {
        this.byFullName = byFullName;
        this.relFullName = relFullName;
        this.activityModel = activityModel;
        onBackPressed();
        setMyFragment(14);
    }

    /**
     * Logs out of chat, then creates a QuickBlox session for the stored user and logs into chat
     * with it. is_chat_init is false from the start of this call until chat login succeeds, and
     * callChat refuses to open a chat meanwhile.
     */
    private void createSession(int chatId) {
        LogX.writeExternal(TAG + " createSession ");
        try {
            // Logging out of a connection that is not open throws NotConnectedException. It is
            // only printed, and the session is rebuilt either way.
            QBChatService.getInstance().logout();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        spUser.edit().putBoolean("is_chat_init", false).commit();
        final QBChatService chatService = QBChatService.getInstance();

        // The login is the stored user_id followed by the fixed suffix in the code; the password
        // is the stored user_token.
        final QBUser qbUser = new QBUser(spUser.getString("user_id", "") + "@gmail.com", spUser.getString("user_token", ""));
        QBAuth.createSession(qbUser).performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                // A success resets the try counter, so a later failure gets all 3 tries again.
                sessionTries = 0;
                Log.d(TAG, " createSession onSuccess " + session);
                Log.d(TAG, " qbSession.getUserId() " + session.getUserId());
                qbUser.setId(session.getUserId());
                // Chat login needs the id the session returned; the QBUser built above only had a
                // login and a password.
                chatService.login(qbUser, new QBEntityCallback() {

                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        qbUser.setPassword(spUser.getString("user_token", ""));
                        qbUser.setLogin("");
                        spUser.edit().putBoolean("is_chat_init", true).commit();
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.d(TAG, " createSession onError " + e.getMessage());
                        spUser.edit().putBoolean("is_chat_init", false).commit();
                        try {
                            QBChatService.getInstance().logout();
                        } catch (SmackException.NotConnectedException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, " createSession onError " + e.getMessage());
                Log.d("SessionError", "" + e);
                // Counts tries in a row. The 1st and 2nd failures start a new attempt; the 3rd
                // resets the counter and gives up, leaving is_chat_init false.
                if (++sessionTries < 3) {
                    createSession(spUser.getInt("chat_id", 0));
                } else {
                    sessionTries = 0;
                }
            }
        });
    }

    /**
     * Does nothing when not logged in. The service is destroyed only after a successful logout.
     */
    private void logoutFromChat() {
        final QBChatService chatService = QBChatService.getInstance();
        if (!chatService.isLoggedIn()) {
            Log.d(TAG, " logout return");
            return;
        }
        chatService.logout(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                Log.d(TAG, " logout onSuccess");
                chatService.destroy();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, " logout : QBResponseException " + e.getMessage());
            }
        });
    }

    private void getCurrentUser(final int ownerUserId) {
        Log.d("OwerChatId", "Chat Id" + ownerUserId);
        QBUsers.getUser(ownerUserId).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                login(qbUser);
            }

            @Override
            public void onError(QBResponseException e) {
                getCurrentUser(ownerUserId);
            }
        });
    }

    private void login(QBUser qbUser) {
        Log.d("LoginSuccessBe", "" + qbUser);
        qbUser.setPassword(spUser.getString("user_token", ""));
    }

    private Timer timerCount;

    /**
     * The first run is immediate (the start date is now), then it repeats every 100000 ms, i.e.
     * every 100 s. scheduleAtFixedRate runs missed periods back to back after a delay. The task
     * runs on the timer's own thread, so BadgeCountAsyncTask is started from there, not from the
     * UI thread. The timer is cancelled in onDestroy.
     */
    private void initCountTimer() {
        timerCount = new Timer("count");
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                new BadgeCountAsyncTask(HomeActivity.this).execute(new String[]{JUtils.getHeader(spUser)});
            }
        };
        timerCount.scheduleAtFixedRate(timerTask, new Date(), 100000);
    }

    /**
     * Gson maps the JSON keys named in SerializedName. The fields are boxed, so a missing key
     * reads as null.
     */
    public class AccountUnreadCountModel {
        @SerializedName("result")
        @Expose
        public String result;

        @SerializedName("unread_count")
        @Expose
        public Integer unreadCount;

        @SerializedName("amount")
        @Expose
        public Integer amount;

        @SerializedName("unread_rec_count")
        @Expose
        public Integer unreadRecCount;

        @SerializedName("unread_sent_count")
        @Expose
        public Integer unreadSentCount;
    }

    /**
     * Routes a push by its type. INTROZE_ACCEPTED and NEW_INTROZE_INVITATION open the Activity tab
     * and differ only in isFromNotification. THANK_YOU_RECEIVED opens the money list, and
     * INTROZE_CHAT opens Matches. Any other type leaves the Create tab showing. realId, when
     * given, must be decimal digits or parseInt throws.
     */
    private void switchScreen(String category, String realId) {
        Log.d(TAG, "Category " + category);
        if (TextUtils.equals("INTROZE_ACCEPTED", category)) {
            isFromNotification = false;
            JSession.category = category;
            if (realId != null && !TextUtils.isEmpty(realId)) {
                JSession.rel_id = Integer.parseInt(realId);
            }
            onClickLlActivity(null);
        } else if (TextUtils.equals("NEW_INTROZE_INVITATION", category)) {
            isFromNotification = true;
            JSession.category = category;
            if (realId != null && !TextUtils.isEmpty(realId)) {
                JSession.rel_id = Integer.parseInt(realId);
            }
            onClickLlActivity(null);
        } else if (TextUtils.equals("THANK_YOU_RECEIVED", category)) {
            JSession.category = category;
            if (realId != null && !TextUtils.isEmpty(realId)) {
                JSession.rel_id = Integer.parseInt(realId);
            }
            startActivity(new Intent(HomeActivity.this, MoneySettingsListActivity.class));
        } else if (TextUtils.equals("INTROZE_CHAT", category)) {
            JSession.category = category;
            setMyFragment(1);
        }
    }


    /**
     * Zero or negative counts hide the badge.
     */
    public void setActivityCount(int count) {
        if (count <= 0) {
            llActivityCount.setVisibility(View.GONE);
        } else {
            tvActivityCount.setText("" + count);
            llActivityCount.setVisibility(View.VISIBLE);
        }
    }

    public void setAccountCount(int count) {
        if (count <= 0) {
            llAccountCount.setVisibility(View.GONE);
        } else {
            tvAccountCount.setText("" + count);
            llAccountCount.setVisibility(View.VISIBLE);
        }
    }

    public void setMatchCount(int count) {
        if (count <= 0) {
            llMatchCount.setVisibility(View.GONE);
        } else {
            tvMatchCount.setText("" + count);
            llMatchCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * cur must be 0 to 4; alView holds only the five tabs.
     */
    private void clearCurrentView(int cur) {
        ViewModel vm = alView.get(cur);
        vm.iv.clearColorFilter();
        vm.tv.setTextColor(getResources().getColor(R.color.home_footer_unselected_tv));
    }


    private void setCurrentView(int cur) {
        ViewModel vm = alView.get(cur);
        vm.iv.setColorFilter(getResources().getColor(R.color.home_footer));
        vm.tv.setTextColor(getResources().getColor(R.color.home_footer));
    }

    /**
     * Returns when the tab is already showing, so a second tap does not rebuild its fragment.
     */
    public void onClickLlActivity(View v) {
        JUtils.hideSoftKeyboard(this);
        if (currentFragment instanceof FragmentActivity) {
            return;
        }

        selectedCurrentFragment = 0;
        setMyFragment(0);
    }


    public void onClickLlMatches(View v) {
        JUtils.hideSoftKeyboard(this);
        if (currentFragment instanceof MatchFragment) {
            return;
        }
        setMyFragment(1);
    }


    public void onClickLlCreateIntroze() {
        JUtils.hideSoftKeyboard(this);
        if (currentFragment instanceof CreateIntrozeFragment) {
            return;
        }
        setMyFragment(2);
    }

    public void onClickLlCreateIntrozeActivity() {
        startActivity(new Intent(this, CreateIntrozeActivity.class));
    }

    public void onClickLlFeeds(View v) {
        JUtils.hideSoftKeyboard(this);
        if (currentFragment instanceof FeedFragment) {
            return;
        }
        selectedCurrentFragment = 3;
        setMyFragment(3);
    }


    private Fragment currentFragment;
    private int selectedCurrentFragment = 2;

    public void onClickLlAccount(View v) {
        JUtils.hideSoftKeyboard(this);
        if (currentFragment instanceof ProfileFragment) {
            return;
        }

        setMyFragment(4);

    }


    /**
     * Shows screen cur. Positions 0 to 4 are the bottom tabs and the only indices of alView.
     * Larger values are screens pushed over a tab, or screens that only change the header. cur
     * must be 0 to 17, the indices of titles; anything else throws ArrayIndexOutOfBoundsException
     * when the header title is read.
     */
    private void setMyFragment(int cur) {

        // Going to a tab from a pushed screen: first turn currentPosition back into the tab the
        // user came from. clearCurrentView below indexes alView, which holds only 5 entries, so
        // leaving screen 16 with currentPosition still 16 would throw IndexOutOfBoundsException.
        if (cur < 5) {
            if (currentPosition >= 5) {
                // Tag "13" is shared by MatchFragment, FeedFragment and the contact picker, so the
                // fragment found under it decides which tab to restore.
                if (currentPosition == 13) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("13");
                    if (fragment instanceof FeedFragment) {
                        currentPosition = 3;
                    } else if (fragment instanceof MatchFragment) {
                        currentPosition = 1;
                    } else if (fragment instanceof SelectContactActivity) {
                        // isFromCreate records where the picker was opened from. 1 maps back to
                        // Feed (3), 2 to Activity (0) and any other value to Create (2). The same
                        // mapping is used for position 16 below and in onBackPressed.
                        if (isFromCreate == 1) {
                            currentPosition = 3;
                        } else if (isFromCreate == 2) {
                            currentPosition = 0;
                        } else {
                            currentPosition = 2;
                        }
                    }
                } else if (currentPosition == 11 || currentPosition == 14) {
                    // The invitation (11) and match-done (14) screens belong to the Activity tab.
                    // Every other pushed screen falls back to Account (4).
                    currentPosition = 0;
                } else {
                    if (currentPosition == 16) {
                        if (isFromCreate == 1) {
                            currentPosition = 3;
                        } else if (isFromCreate == 2) {
                            currentPosition = 0;
                        } else {
                            currentPosition = 2;
                        }
                    } else {
                        currentPosition = 4;
                    }
                }
                // POP_BACK_STACK_INCLUSIVE removes the named entry and every entry above it, so
                // the new tab is not left with pushed screens stacked behind it.
                for (String tag : backstack) {
                    getSupportFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }

        if (cur < 5) {
            // Indexing alView is only possible here because currentPosition was brought into 0 to
            // 4 above. When no pushed screen was showing, it already was in that range.
            clearCurrentView(currentPosition);
            setCurrentView(cur);
        }
        // This must be set before initHeader, which picks the header buttons by currentPosition
        // rather than by its argument.
        currentPosition = cur;

        // Only position 17 gets a suffix: "#1" while the first slot is being filled (isFromFirst),
        // otherwise "#2", e.g. "invite friends#2".
        initHeader(titles[currentPosition] + (currentPosition == 17 ? isFromFirst ? "#1" : "#2" : ""));
        Log.d("CurrentPosition", "Curent Positon " + currentPosition);
        // Tabs 0 to 4 replace the container without a back-stack entry. Screens 5, 12, 14, 15 and
        // 16 are pushed with their position as back-stack name, and that name is also appended to
        // backstack, which onBackPressed reads to restore the header. 11, 13 and 17 only change
        // the header and currentPosition; currentFragment and the container stay as they were.
        switch (cur) {
            case 0:
                currentFragment = new FragmentActivity();
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment).commit();
                break;
            case 1:
                currentFragment = new MatchFragment();
                // Tagged "13" so setMyFragment and onBackPressed can find it with
                // findFragmentByTag("13") and tell which tab to restore.
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment, "13").commit();
                break;
            case 2:
                currentFragment = new CreateIntrozeFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment, "tag").commit();
                break;
            case 3:
                currentFragment = new FeedFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment, "13").commit();
                break;
            case 4:
                currentFragment = new AccountFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment).commit();
                break;
            case 5:
                currentFragment = new SettingActivity();
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment).addToBackStack("5").commit();
                backstack.add("5");
                break;
            case 16:
                currentFragment = SelectContactActivity.getInstance(isFromCreate == 0);
                // Also tagged "13". Its back-stack name 16 is what onBackPressed maps back to the
                // tab the picker was opened from.
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment, "13").addToBackStack("16").commit();
                backstack.add("16");
                break;
            case 12:
                currentFragment = IntroductionTypeActivity.getInstance(relationType);
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment).addToBackStack("12").commit();
                backstack.add("12");
                break;
            case 14:
                currentFragment = MatchDoneActivity.getInstance(byFullName, relFullName, activityModel);
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment).addToBackStack("14").commit();
                backstack.add("14");
                break;
            case 15:
                currentFragment = MatchDoneActivity.getInstance(byFullName, relFullName, activityModel);
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, currentFragment).addToBackStack("15").commit();
                backstack.add("15");
                break;
            case 11:
            case 13:
            case 17:
            default:
                break;
        }
    }

    public void hideBottom(boolean flag) {
        if (flag) {
            llBottomBar.setVisibility(View.GONE);
        } else {
            llBottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void sendEMail() {

    }

    /**
     * Records which flow opened the picker (flag) and which slot the next pick fills (isFirst).
     * The new picker screen opens only in search mode.
     */
    public void onCreateClicked(int flag, boolean isFirst) {
        isFromCreate = flag;
        isFromFirst = isFirst;
        if (isFromSearch) {
            startActivity(new Intent(HomeActivity.this, SelectContactNewActivity.class));
        }
    }

    //this method is used for initialize header
    private void initHeader(String title) {
        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(title);

        if (currentPosition == 4) {
            ibBack.setVisibility(View.GONE);
            ibSearch.setVisibility(View.GONE);
            ibSetting.setVisibility(View.VISIBLE);
            ibDollar.setVisibility(View.GONE);
            btnMyPoint.setVisibility(View.GONE);
        } else if (currentPosition == 3) {
            ibBack.setVisibility(View.GONE);
            ibSetting.setVisibility(View.GONE);
            ibSearch.setVisibility(View.GONE);
            ibDollar.setVisibility(View.GONE);
            btnMyPoint.setVisibility(View.GONE);
        } else if (currentPosition == 0) {
            ibBack.setVisibility(View.GONE);
            ibSetting.setVisibility(View.GONE);
            ibSearch.setVisibility(View.GONE);
            ibDollar.setVisibility(View.GONE);
            btnMyPoint.setVisibility(View.GONE);
        } else if (currentPosition == 1) {
            ibBack.setVisibility(View.GONE);
            ibSetting.setVisibility(View.GONE);
            ibSearch.setVisibility(View.GONE);
            ibDollar.setVisibility(View.GONE);
            btnMyPoint.setVisibility(View.GONE);
        } else if (currentPosition == 16) {
            ibBack.setVisibility(View.VISIBLE);
            ibSetting.setVisibility(View.GONE);
            ibSearch.setVisibility(View.GONE);
            ibDollar.setVisibility(View.GONE);
            btnMyPoint.setVisibility(View.GONE);
        } else {
            ibBack.setVisibility(View.GONE);
            sendEmail.setVisibility(View.GONE);
            ibSearch.setVisibility(View.VISIBLE);
            ibSetting.setVisibility(View.GONE);
            btnMyPoint.setVisibility(View.GONE);
        }
        initActions();
    }

    private void initActions() {

        ibSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(HomeActivity.this, SettingsActivityNew.class), 0);
            }
        });

        btnMyPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, MoneySettingsListActivity.class));
            }
        });

        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEMail();
            }
        });

        // Fills the first empty slot. With both slots filled, the first slot is picked again.
        ibSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFromSearch = true;
                if (intent1 == null) {
                    onCreateClicked(0, true);
                } else if (intent2 == null) {
                    onCreateClicked(0, false);
                } else {
                    onCreateClicked(0, true);
                }

            }
        });

        // Acts only on the contact picker, and goes back only when isFromCreate is 0.
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment instanceof SelectContactActivity) {
                    ibBack.setVisibility(View.GONE);
                    if (isFromCreate == 0) {
                        onBackPressed();
                    }
                }
            }
        });
    }


    // amount detail at account page
    private void getAmountDetailFromServer() {
        // Stores the balance in the static amount and passes it on when the profile fragment is
        // showing. A null result leaves both unchanged.
        Ion.with(this)
                .load("GET", "https://api.service.example/profile_tab")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.d(TAG, "Amount " + result);
                if (result != null) {
                    User user = new Gson().fromJson(result, User.class);
                    if (user.success) {
                        amount = user.userDetails.balance;
                        if (currentFragment instanceof ProfileFragment) {
                            ((ProfileFragment) currentFragment).setTvAmount(user.userDetails.balance);
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks the person up among the stored contacts first. Only an app user with a nonzero id is
     * fetched from the server when not found. Either way intent1, the first slot, is filled and
     * the create screen opens. The "id" extra is user_id, an underscore and the contact
     * identifier, e.g. "12_345". "ci" gets the same value, but only for contacts not using the
     * app.
     */
    @Override
    public void onFeedCallBack(String identifier, boolean isIntrozeUser, int userId) {
        List<TableContacts> model = new Select().from(TableContacts.class).where("Identifier =?", identifier).execute();
        if (model.size() > 0) {
            TableContacts contacts = model.get(0);
            intent1 = new Intent();
            intent1.putExtra("url_profile", contacts.urlPic);
            intent1.putExtra("_id", contacts.getId());
            intent1.putExtra("id", spUser.getString("user_id", "") + "_" + contacts.identifier);
            intent1.putExtra("fn", contacts.firstName + " " + contacts.lastName);
            intent1.putExtra("iu", contacts.isIntroze);
            intent1.putExtra("ui", contacts.introzeUserId);
            if (!contacts.isIntroze) {
                intent1.putExtra("ci", spUser.getString("user_id", "") + "_" + contacts.identifier);
            }
            onClickLlCreateIntrozeActivity();
        } else if (isIntrozeUser && userId != 0) {
            Ion.with(this)
                    .load("GET", "https://api.service.example/get_user_detail/" + userId)
                    .setHeader("Authorization", JUtils.getHeader(spUser))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            Log.d(TAG, " userDetails " + result);
                            if (result != null) {
                                try {
                                    JSONObject object = new JSONObject(result);
                                    if (object.getBoolean("success")) {
                                        JSONObject data = object.getJSONObject("data");
                                        intent1 = new Intent();
                                        intent1.putExtra("url_profile", data.getString("user_image"));
                                        intent1.putExtra("_id", data.getInt("id"));
                                        intent1.putExtra("id", data.getString("identifier"));
                                        intent1.putExtra("fn", data.getString("first_name") + " " + data.getString("last_name"));
                                        intent1.putExtra("iu", true);
                                        intent1.putExtra("ui", data.getInt("id"));
                                        onClickLlCreateIntrozeActivity();
                                    }
                                } catch (JSONException ex) {
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onAfterForULoaded(final ArrayList<ActivityModel> list) {
        final ArrayList<Integer> rel_ids = new ArrayList<>();
        for (ActivityModel model : list) {
            rel_ids.add(model.relId);
        }
    }


    @Override
    public void onAfterByULoaded(final ArrayList<ByUModel> list) {
        final ArrayList<Integer> rel_ids = new ArrayList<>();
        for (ByUModel model : list) {
            rel_ids.add(model.relId);
        }
    }

    /**
     * Serialized before setMyFragment(11), which only changes the header.
     */
    @Override
    public void onGotoInvitation(ActivityModel model) {
        activityModelData = new Gson().toJson(model);
        setMyFragment(11);
    }


    @Override
    public void CreateIntrozeCallBack(String identifier) {
        List<TableContacts> model = new com.activeandroid.query.Select().from(TableContacts.class).where("Identifier =?", identifier).execute();
        if (model.size() > 0) {
            TableContacts contacts = model.get(0);
            intent1 = new Intent();
            intent1.putExtra("url_profile", contacts.urlPic);
            intent1.putExtra("_id", contacts.getId());
            intent1.putExtra("id", spUser.getString("user_id", "") + "_" + contacts.identifier);
            intent1.putExtra("fn", contacts.firstName + " " + contacts.lastName);
            intent1.putExtra("iu", contacts.isIntroze);
            intent1.putExtra("ui", contacts.introzeUserId);
            if (!contacts.isIntroze) {
                intent1.putExtra("ci", spUser.getString("user_id", "") + "_" + contacts.identifier);
            }
            onClickLlCreateIntrozeActivity();
        }
    }

    @Override
    public void gotoFeed() {
        selectedCurrentFragment = 3;
        setMyFragment(3);
    }

    @Override
    public void OnMatchedClickedListener(int id) {
        createSession(id);
    }

    int unreadCount = 0;

    @Override
    public void showUnreadCount(int count) {
        if (count > 0) {
            llMatchCount.setVisibility(View.VISIBLE);
            tvMatchCount.setText("" + count);
        } else {
            llMatchCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUnreadCountForActivity(int count) {
        Log.d(TAG, " unreadCount " + unreadCount);
        if (count > 0) {
            llActivityCount.setVisibility(View.VISIBLE);
            tvActivityCount.setText("" + count);
        } else {
            llActivityCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFeedBtnAddClicked(int id) {
        List<TableContacts> model = new com.activeandroid.query.Select()
                .from(TableContacts.class)
                .where("Identifier =?", id)
                .execute();
        if (model.size() > 0) {
            TableContacts contacts = model.get(0);
            intent1 = new Intent();
            intent1.putExtra("url_profile", contacts.urlPic);
            intent1.putExtra("_id", contacts.getId());
            intent1.putExtra("id", spUser.getString("user_id", "") + "_" + contacts.identifier);
            intent1.putExtra("fn", contacts.firstName + " " + contacts.lastName);
            intent1.putExtra("iu", contacts.isIntroze);
            intent1.putExtra("ui", contacts.introzeUserId);
            if (!contacts.isIntroze) {
                intent1.putExtra("ci", spUser.getString("user_id", "") + "_" + contacts.identifier);
            }
            onClickLlCreateIntrozeActivity();
        }
    }

    /**
     * The clear must be committed before is_first_time is written, or the clear would erase that
     * flag too.
     */
    @Override
    public void onLogoutClicked() {
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
        spUser.edit().clear().commit();
        spUser.edit().putBoolean("is_first_time", false).commit();
        startActivity(new Intent(HomeActivity.this, LoginActivity.class));
        finish();
    }

    /**
     * Request code 2000 signs out, 0 comes from SettingsActivityNew, and 1 comes from
     * FeedProfileActivity started in onContactClicked. For code 1, data must not be null on
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            if (LoginManager.getInstance() != null) {
                LoginManager.getInstance().logOut();
            }
            spUser.edit().putBoolean("is_verified", false).commit();
            startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            finish();
        }

        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                setMyFragment(4);
            } catch (Exception e) {
            }
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Goes back to Feed when the profile screen blocked or muted the person; otherwise
            // opens create with that person.
            if (data.getBooleanExtra("is_from_block_mute", false)) {
                gotoFeed();
            } else {
                onFeedCallBack(data.getStringExtra("identifier"), false, 0);
            }
        }
    }

    /** Tries of the first profile fetch and of the chat session in a row (3 at most each). */
    private int profileTries = 0;
    private int sessionTries = 0;

    /**
     * Fetches the profile when none is stored, saves it under User's class name, and only then
     * starts the chat session. A reply that is not JSON, or that says success false, is asked
     * again, up to 3 tries in all. Credentials go as Basic auth, "user_id:user_token" in Base64:
     * e.g. "12:abc" gives "Basic MTI6YWJj".
     */
    private void getUserProfileFromServer() {
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String authStr = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Ion.with(this).load("GET", "https://api.service.example/profile_tab")
                .setHeader("Authorization", "Basic " + authStr)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.d("SettingProfileResult", "" + result);
                User model = null;
                try {
                    model = new Gson().fromJson(result, User.class);
                } catch (JsonSyntaxException ex) {
                }
                if (model != null) {
                    if (model.success) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            JSONObject object = resultJson.getJSONObject("data");
                            List<Email> emailList = model.userDetails.emails;
                            // When multiple_email is present, it replaces the emails Gson read.
                            // Each entry keeps its id (0 when absent, from optInt) and
                            // is_verified. A JSONException here is ignored and the profile is
                            // still saved.
                            if (object.optJSONArray("multiple_email") != null) {
                                JSONArray jsonArray = object.getJSONArray("multiple_email");
                                emailList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject emailJson = jsonArray.getJSONObject(i);
                                    String email = emailJson.getString("email");
                                    Integer id = emailJson.optInt("id");
                                    boolean is_verified = emailJson.getBoolean("is_verified");
                                    emailList.add(new Email(email, id, is_verified));
                                }
                            }
                        } catch (JSONException ex) {
                        }

                        // Saved before createSession, so the next onCreate takes the createSession
                        // branch instead of fetching again.
                        spUser.edit().putString(User.class.getName(), new Gson().toJson(model)).commit();
                        createSession(spUser.getInt("chat_id", 0));
                    } else if (++profileTries < 3) {
                        getUserProfileFromServer();
                    }
                } else if (++profileTries < 3) {
                    // no reply, or one that is not JSON; asked at most 3 times in all
                    getUserProfileFromServer();
                }
            }
        });
    }

    /**
     * Saves the chat id and sets is_chat_init false, so callChat refuses chat until a new session
     * has logged in.
     */
    private void getProfileFromServer() {
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String authStr = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Ion.with(this).load("GET", "https://api.service.example/profile_tab")
                .setHeader("Authorization", "Basic " + authStr)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                Log.d("SettingProfileResult", "" + result);
                if (e == null) {

                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getBoolean("success")) {
                            JSONObject data = object.getJSONObject("data");
                            ProfileModel user = new ProfileModel();
                            user.phones = data.getString("mobile");
                            user.email.add("email");
                            JSONArray jsonArray = data.optJSONArray("multiple_email");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    user.email.add("" + jsonArray.getString(i));
                                }
                            }
                            int id = data.getInt("user_chat_id");

                            spUser.edit().putInt("chat_id", id)
                                    .putString("profile_detail", new Gson().toJson(user)).commit();
                            spUser.edit().putBoolean("is_chat_init", false).commit();
                        }
                    } catch (JSONException ex) {

                    }
                }
            }
        });
    }

    /**
     * Saved as JSON under profile_detail.
     */
    public class ProfileModel {
        public String phones;
        public ArrayList<String> email = new ArrayList<>();
    }

    private void createQBSession(int chatId) {
    }

    @Override
    public void onGoToCreateIntroze() {
        setMyFragment(2);
    }

    /**
     * relationType is stored before setMyFragment(12) hands it to IntroductionTypeActivity. The
     * bottom bar comes back in onBackPressed or on cancel.
     */
    @Override
    public void onStatusClicked(int relationType) {
        hideBottom(true);
        this.relationType = relationType;
        setMyFragment(12);
    }

    @Override
    public void onProfileClicked(FeedModel model) {
    }

    @Override
    public void onContactUsClicked() {

    }

    @Override
    public void onMoneyClicked() {
        ibBack.setVisibility(View.VISIBLE);
    }

    @Override
    public void onManageContactClicked() {
    }

    @Override
    public void onInviteFriendsClicked() {
    }

    @Override
    public void onPrivacyPolicyClicked() {
    }


    @Override
    public void onNotificationClicked() {

    }

    @Override
    public void onTermsOfServiceClicked() {

    }

    @Override
    public void onIntrozeTypeCancelClicked() {
        hideBottom(false);
        onBackPressed();
    }

    /**
     * True when the contact has the profile's phone or email, compared as exact strings. False
     * while no profile is loaded.
     */
    private boolean isUser(long id) {
        if (userDetails == null) {
            return false;
        }

        List<TablePhone> phones = new Select().from(TablePhone.class).where("Contacts =? AND Phone =?", id, userDetails.phone).execute();
        if (phones.size() > 0) {
            return true;
        }

        List<TableEmail> emails = new Select().from(TableEmail.class).where("Contacts =? AND Email =?", id, userDetails.email).execute();
        return emails.size() > 0;
    }

    /**
     * In search mode, the profile screen opens with request code 1 and its result comes back in
     * onActivityResult. Otherwise the pick fills slot 1 or 2 according to isFromFirst, then either
     * returns to the create flow (isFromCreate 0) or opens the create screen. Blocked contacts are
     * ignored in both modes.
     */
    @Override
    public void onContactClicked(TableContacts model, boolean isFromFeed) {
        Log.d(TAG, " onContactClicked.....");
        if (isFromSearch) {

            if (model.isBlock) {
                return;
            }
            // user_id must be decimal digits; when none is stored, "0" is parsed.
            boolean isCurrentUser = Integer.parseInt(spUser.getString("user_id", "0")) == model.introzeUserId;
            FeedModel feedModel = new FeedModel(model.introzeUserId, model.firstName, model.lastName, "", "", 0, model.urlPic, isCurrentUser, "", String.valueOf(model.identifier));
            Intent intent = new Intent(HomeActivity.this, FeedProfileActivity.class);
            intent.putExtra("momentDetailsView", new Gson().toJson(feedModel));
            intent.putExtra("feed_coming_from", "from_home");

            startActivityForResult(intent, 1);

        } else {

            if (!model.isBlock) {
                JUtils.hideSoftKeyboard(this);
                // The user's own contact card cannot be picked for an introduction.
                if (isUser(model.getUniqueId())) {
                    builderError.setErrorMessage("Alert", "Sorry you cannot create an Introze for yourself.");
                    adError.show();
                    return;
                }

                if (isFromFeed && model.isIntroze) {
                    FeedModel feedModel = new FeedModel(model.introzeUserId, model.firstName, model.lastName, model.urlPic, "" + model.identifier);
                    feedModel.isMatched = model.isMatched;
                    feedModel.chatId = model.chatId;
                    onProfileClicked(feedModel);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("url_profile", model.urlPic);
                    intent.putExtra("_id", model.getUniqueId());
                    intent.putExtra("id", spUser.getString("user_id", "") + "_" + model.identifier);
                    intent.putExtra("fn", model.firstName + " " + model.lastName);
                    intent.putExtra("iu", model.isIntroze);
                    intent.putExtra("ui", model.introzeUserId);

                    if (!model.isIntroze) {
                        intent.putExtra("ci", spUser.getString("user_id", "") + "_" + model.identifier);
                    }
                    if (isFromFirst) {
                        intent1 = intent;
                    } else {
                        intent2 = intent;
                    }
                    if (isFromCreate == 0) {
                        onBackPressed();
                    } else {
                        onClickLlCreateIntrozeActivity();
                    }
                }
            }
        }
    }

    @Override
    public void onPaymentClickListener(TableContacts model) {
        JUtils.hideSoftKeyboard(this);
        Intent intent = new Intent(this, SendThankUActivity.class);
        intent.putExtra("user_id", model.introzeUserId);
        intent.putExtra("user_name", model.firstName + " " + model.lastName);
        String urlPic;
        if (model.urlPic == null) {
            Uri selectedImageUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, model.identifier);
            urlPic = selectedImageUri.toString();
        } else {
            urlPic = model.urlPic;
        }
        intent.putExtra("url_user_pic", urlPic);
        startActivity(intent);
    }

    @Override
    public void onChatClicked(TableContacts model) {
        JUtils.hideSoftKeyboard(this);
        callChat(model);
    }

    private void callChat(TableContacts model){
        // is_chat_init is true only after createSession's chat login succeeded.
        if (spUser.getBoolean("is_chat_init", false)) {
            JSession.chatUserName = model.firstName + " " + model.lastName;
            JSession.introzeId = "" + model.introzeUserId;
            JSession.urlRel = model.urlPic;
            openChat(model.chatId);
        } else {
            Toast.makeText(this, "Chat initializing please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    public  void openChat(int opponentId) {
        ArrayList<QBUser> qbUsers = new ArrayList<QBUser>();
        qbUsers.add(new QBUser(opponentId));
    }

    /**
     * Major and minor updates use FORCE alerts and patch updates SKIP; revision and version code
     * changes raise no alert.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Siren siren = Siren.getInstance(getApplicationContext());

        siren.setMajorUpdateAlertType(SirenAlertType.FORCE);
        siren.setMinorUpdateAlertType(SirenAlertType.FORCE);
        siren.setPatchUpdateAlertType(SirenAlertType.SKIP);
        siren.setRevisionUpdateAlertType(SirenAlertType.NONE);
        siren.setVersionCodeUpdateAlertType(SirenAlertType.NONE);


        siren.checkVersion(this, SirenVersionCheckType.IMMEDIATELY, "https://api.service.example/version.json");
        JUtils.setAppStatus(this, true);
        // Registered here and unregistered in onPause, so the three always come in pairs.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(brBadgeCount, new IntentFilter("badge_count_receiver"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("permission_access"));
        registerReceiver(pushBroadcastReceiver, new IntentFilter("push_messages_dialog"));
    }

    BroadcastReceiver brBadgeCount = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("badge_count");
            setBadgeCount(str);
        }
    };

    /**
     * Parses the badge JSON sent with the "badge_count_receiver" broadcast. The For-you and By-you
     * counts are stored only when getActivityUnreadCount() is above 0. A zero result hides the
     * badge but keeps the previous split.
     */
    private void setBadgeCount(String str) {
        BadgeUnreadCount model = new Gson().fromJson(str, BadgeUnreadCount.class);
        //for u and byu
        if (model.getActivityUnreadCount() > 0) {
            activity4UUnreadCount = model.activityForUUnreadCount;
            activityByUUnreadCount = model.activityByUUnreadCount;
            tvActivityCount.setText("" + model.getActivityUnreadCount());
            llActivityCount.setVisibility(View.VISIBLE);
        } else {
            llActivityCount.setVisibility(View.GONE);
        }

        // getMatchCountNew returns the count left by the previous completed dialog request; before
        // any reply that is 0. The request it starts updates the badge itself through
        // showUnreadCount when its reply arrives.
        int matchCount = getMatchCountNew();

        if (matchCount > 0) {
            llMatchCount.setVisibility(View.VISIBLE);
            tvMatchCount.setText("" + matchCount);
        } else {
            llMatchCount.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("permission");
            Log.d("PermissionBR", "" + str);
        }
    };

    private BroadcastReceiver pushBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(brBadgeCount);
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(pushBroadcastReceiver);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Paired with setAppStatus(true) in onCreate and onResume.
        JUtils.setAppStatus(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The badge count timer started in onCreate would otherwise keep running and hold this
        // screen.
        timerCount.cancel();
    }

    private JSimpleBuilderVertical builderErrorVertical;

    /**
     * Counts chat dialogs that have at least one unread message, not the messages themselves:
     * dialogs with 3, 0 and 1 unread give 2. Only the first 100 dialogs are requested. An error
     * leaves unreadCount and the badge unchanged. The count is read from Gson's output, so the
     * dialog must serialize a field named unread_messages_count.
     */
    private int getMatchCountNew() {
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setLimit(100);
        ChatHelper.getInstance().getDialogs(requestBuilder, new QBEntityCallback<ArrayList<QBChatDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBChatDialog> dialogs, Bundle args) {
                // Reset before counting, so an empty or missing list hides the badge.
                unreadCount = 0;
                if (dialogs == null || dialogs.size() <= 0) {
                } else {
                    String json = new Gson().toJson(dialogs);
                    Log.d(TAG, " getChatUserList : " + json);
                    try {
                        JSONArray array = new JSONArray(json);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            int unReadCount = object.getInt("unread_messages_count");
                            if (unReadCount > 0) {
                                unreadCount++;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showUnreadCount(unreadCount);
            }

            @Override
            public void onError(QBResponseException exc) {
            }
        });
        return unreadCount;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, " permission callback ");
        if (!checkPermission()) {
            requestPermissionDeny();
        }
    }

    private boolean checkPermission() {
        int readContactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        int writeContactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        return readContactPermission == PackageManager.PERMISSION_GRANTED &&
                writeContactPermission == PackageManager.PERMISSION_GRANTED &&
                writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED &&
                readExternalStoragePermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionDeny() {
        // shouldShowRequestPermissionRationale is false for all four only when the system will not
        // ask again or has never asked. Only then is the user offered the app settings.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_CONTACTS)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            initDialogVertical();
            builderErrorVertical.setErrorMessage("", getResources().getString(R.string.str_read_contact_permission_text));
            adErrorOkVertical.show();
        }
    }

    private void initDialogVertical() {
        builderErrorVertical = new JSimpleBuilderVertical(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnSettings:
                        adErrorOkVertical.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        // After opening app settings, finishAffinity closes this task's screens.
                        finishAffinity();
                        break;
                    case R.id.btnCancel:
                        adErrorOkVertical.dismiss();
                        break;
                }
            }
        });
        adErrorOkVertical = builderErrorVertical.create();
        // Not cancelable, so only the two buttons close it.
        adErrorOkVertical.setCancelable(false);
        adErrorOkVertical.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    public static final String AUTHORITY = "com.example.android.datasync.provider";
    public static final String ACCOUNT = "dummyaccount";
    public static final String ACCOUNT_TYPE = "example.com";

    ArrayList<Uri> uris = new ArrayList<>();

    /**
     * Makes two blocking requests in sequence, so it must stay in the background; get() waits for
     * each reply. A failed or non-success reply keeps that half's previous value, so the sum may
     * mix a fresh number with an old one, e.g. a fresh For-you 4 and an old By-you 1 give 5.
     */
    private class ActivityCountAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
            // NO_WRAP keeps the encoded credentials on one line; the default flags add a line
            // break that would end up inside the header value.
            final String authStr = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

            try {
                String str = "";
                str = Ion.with(HomeActivity.this)
                        .load("GET", "https://api.service.example/for_you_count")
                        .setHeader("Authorization", "Basic " + authStr)
                        .asString()
                        .get();
                Log.e(TAG, "For U Count Result " + str);
                JSONObject jsonObject = new JSONObject(str);
                if (TextUtils.equals("success", jsonObject.getString("result"))) {
                    activity4UUnreadCount = jsonObject.getInt("unread_count");
                }
            } catch (InterruptedException | ExecutionException | JSONException exc) {
            }

            try {
                String str = "";
                str = Ion.with(HomeActivity.this)
                        .load("GET", "https://api.service.example/by_you_count")
                        .setHeader("Authorization", "Basic " + authStr)
                        .asString()
                        .get();
                Log.d(TAG, "By You Count Result " + str);
                JSONObject jsonObject = new JSONObject(str);
                if (TextUtils.equals("success", jsonObject.getString("result"))) {
                    activityByUUnreadCount = jsonObject.getInt("unread_count");
                }
            } catch (InterruptedException | ExecutionException | JSONException exc) {
            }

            Log.d(TAG, "For U " + activity4UUnreadCount + " By U " + activityByUUnreadCount);
            return activity4UUnreadCount + activityByUUnreadCount;
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            setActivityCount(count);
        }
    }

    /**
     * The token arrives asynchronously; deviceToken stays null until then.
     */
    private void getDeviceToken() {
        GCMUtils utils = new GCMUtils(this) {
            @Override
            public void getGCMId(String gcmToken) {
                deviceToken = gcmToken;
                Log.d(TAG, " gcmId " + deviceToken);
            }
        };
    }

    /**
     * The device id is a UUID built from hashes. androidId's hash forms the high 64 bits;
     * tmDevice's hash, shifted into the upper half of the low 64 bits, is OR'ed with tmSerial's
     * hash. "" + null gives "null", so a missing value hashes as that word. The same three values
     * always give the same id. device_token is null until getDeviceToken's callback has run.
     */
    public void registerDevice() {
        String OSVERSION = System.getProperty("os.version");
        String MODEL = "" + Build.MODEL;
        TelephonyManager tManager = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = "" + tManager.getDeviceId();
        String tmSerial = "" + tManager.getSimSerialNumber();
        String androidId = ""
                + Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String authStr = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

        Ion.with(this)
                .load("POST", "https://api.service.example/device")
                .setHeader("Authorization", "Basic " + authStr)
                .setBodyParameter("device_unique_id", deviceId)
                .setBodyParameter("device_type", "Android")
                .setBodyParameter("device_model", MODEL)
                .setBodyParameter("device_os", OSVERSION)
                .setBodyParameter("device_token", deviceToken)
                .asString()
                .setCallback(new FutureCallback<String>() {

                    @Override
                    public void onCompleted(Exception e, String response) {
                        Log.d(TAG, "Device Register " + response);

                    }
                });
    }

    /**
     * This undoes the bookkeeping of the last pushed screen before super pops its fragment. It
     * takes the newest name off backstack, decides which screen is now showing and sets the header
     * for it. With backstack empty, only the platform behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (backstack.size() > 0) {
            currentPosition = Integer.parseInt(backstack.remove(backstack.size() - 1));
            // 11 and 14 return to the Activity tab, and 5 and 12 return to Account. Screen 12 hid
            // the bottom bar in onStatusClicked, so the bar is shown again here.
            if (currentPosition == 11 || currentPosition == 14) {
                currentPosition = 0;
                initHeader(titles[0]);
            } else if (currentPosition == 5 || currentPosition == 12) {
                hideBottom(false);
                currentPosition = 4;
                initHeader(titles[4]);
            } else if (currentPosition == 13) {
                // This is the same shared tag "13" as in setMyFragment; the fragment found decides
                // the tab.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("13");
                if (fragment instanceof FeedFragment) {
                    currentPosition = 3;
                    initHeader(titles[3]);
                } else if (fragment instanceof MatchFragment) {
                    currentPosition = 1;
                    initHeader(titles[3]);
                } else if (fragment instanceof SelectContactActivity) {
                    currentPosition = 16;
                    initHeader(titles[16]);
                }
            } else if (currentPosition == 16) {
                // This uses the same isFromCreate mapping as setMyFragment: 1 to Feed, 2 to
                // Activity, anything else to Create.
                if (isFromCreate == 1) {
                    currentPosition = 3;
                } else if (isFromCreate == 2) {
                    currentPosition = 0;
                } else {
                    currentPosition = 2;
                }
                initHeader(titles[currentPosition]);
            } else {
                // The only other name ever stored is 15. Its header becomes the title one index
                // lower, titles[14], and currentPosition stays 15.
                txtHeader.setText(titles[currentPosition - 1]);
            }
        }
        // Pops the fragment transaction whose name was just taken off backstack, or closes the
        // activity when the fragment back stack is empty.
        super.onBackPressed();
    }

    /**
     * Marks the given relations as read in "By you"; rel_ids is sent as one form value. On success
     * only the By-you part is zeroed and the badge shows the For-you part, e.g. 3 + 2 becomes 2.
     * Any failure goes through retryReadByUCount.
     */
    private void readByUCount(final String rel_ids) {
        Log.d(TAG, "Read By U Count " + rel_ids);
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String authStr = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Ion.with(HomeActivity.this).load("PUT", "https://api.service.example/mark_read_by")
                .setHeader("Authorization", "Basic " + authStr)
                .setBodyParameter("rel_id", rel_ids)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("ByUCount", "ForUCount " + result);
                        if (e == null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                String res = object.getString("result");
                                if (TextUtils.equals("success", res)) {
                                    readByUFailures = 0;
                                    activityByUUnreadCount = 0;
                                    setActivityCount(activityByUUnreadCount + activity4UUnreadCount);
                                } else {
                                    retryReadByUCount(rel_ids);
                                }
                            } catch (JSONException ex) {
                                retryReadByUCount(rel_ids);
                            }

                        } else {
                            retryReadByUCount(rel_ids);
                        }
                    }
                });
    }

    /**
     * Marks the given relations as read in "For you". On success only the For-you part is zeroed
     * and the badge shows the By-you part, e.g. 2 + 3 becomes 3. Any failure goes through
     * retryReadForUCount.
     */
    private void readForUCount(final String rel_ids) {
        Log.d(TAG, "Ids " + rel_ids);
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String authStr = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Ion.with(HomeActivity.this).load("PUT", "https://api.service.example/mark_read")
                .setHeader("Authorization", "Basic " + authStr)
                .setBodyParameter("rel_id", rel_ids)
                .asString()
                .setCallback(new FutureCallback<String>() {

                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("ForUCount", "ForUCount " + result);
                        if (e == null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                String res = object.getString("result");
                                if (TextUtils.equals("success", res)) {
                                    readForUFailures = 0;
                                    activity4UUnreadCount = 0;
                                    setActivityCount(activityByUUnreadCount + activity4UUnreadCount);
                                } else {
                                    retryReadForUCount(rel_ids);
                                }
                            } catch (JSONException ex) {
                                retryReadForUCount(rel_ids);
                            }

                        } else {
                            retryReadForUCount(rel_ids);
                        }
                    }
                });
    }

    /** Failed mark-read requests in a row; each is sent at most 3 times in all. */
    private int readByUFailures = 0;
    private int readForUFailures = 0;

    private void retryReadByUCount(String rel_ids) {
        if (++readByUFailures < 3) {
            readByUCount(rel_ids);
        } else {
            readByUFailures = 0;
        }
    }

    private void retryReadForUCount(String rel_ids) {
        if (++readForUFailures < 3) {
            readForUCount(rel_ids);
        } else {
            readForUFailures = 0;
        }
    }

    /**
     * The badge counts entries of new_match whose read_flag is 0, e.g. flags 0, 1, 0 show 2. A
     * reply without new_match hides it. Offline, this returns at once without counting a failure.
     */
    public void getMatchCount() {
        if (!JConnectionUtils.isConnectedToInternet(this)) {
            return;
        }
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String authStr = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Ion.with(this).load("GET", "https://api.service.example/new_match")
                .setHeader("Authorization", "Basic " + authStr)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e(TAG, "Match Count Result " + result);
                        if (result != null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (TextUtils.equals("success", object.getString("result"))) {
                                    // A success reply resets the failure count, so the next
                                    // failure gets all 3 tries.
                                    matchCountFailures = 0;
                                    boolean new_match = object.has("new_match");
                                    if (new_match) {
                                        JSONArray jsonArray = object.getJSONArray("new_match");
                                        int count = 0;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            int read_flag = jsonObject.getInt("read_flag");
                                            if (read_flag == 0) {
                                                count++;
                                            }
                                        }
                                        setMatchCount(count);
                                    } else {
                                        setMatchCount(0);
                                    }
                                } else {
                                    retryMatchCount();
                                }
                            } catch (JSONException ex) {
                                retryMatchCount();
                            }
                        } else {
                            retryMatchCount();
                        }
                    }
                });
    }

    /** Failed match count requests in a row; the count is asked at most 3 times in all. */
    private int matchCountFailures = 0;

    /** Asks again after a failure until 3 tries have failed; then the badge stays as it was. */
    private void retryMatchCount() {
        if (++matchCountFailures < 3) {
            getMatchCount();
        } else {
            matchCountFailures = 0;
        }
    }

    private JSimpleBuilder builderError;

    /**
     * Inflated once in onCreate, with 50 px of spacing left and right of the view.
     */
    private class InAppRedirectionBuilder extends AlertDialog.Builder implements View.OnClickListener {

        private Button btnYes, btnRedirection;

        public InAppRedirectionBuilder(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_reject_confirm, null);
            btnYes = v.findViewById(R.id.btnYes);
            btnYes.setOnClickListener(this);
            btnRedirection = v.findViewById(R.id.btnNo);
            btnRedirection.setOnClickListener(this);
            setView(v, 50, 0, 50, 0);
        }

        @Override
        public void onClick(View v) {
            v.getId();
        }
    }

    /**
     * Only a "success" result updates the static receiveCount and the badge.
     */
    private void getAccountUnreadCount() {
        Ion.with(this)
                .load("GET", "https://api.service.example/my_money")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "Account Unread " + result);
                        if (result != null) {
                            AccountUnreadCountModel model = new Gson().fromJson(result, AccountUnreadCountModel.class);
                            if (TextUtils.equals("success", model.result)) {
                                receiveCount = model.unreadRecCount;
                                setAccountCount(model.unreadRecCount);
                                if (currentFragment instanceof ProfileFragment) {
                                    ((ProfileFragment) currentFragment).setAccountCount(model.unreadRecCount);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The ids go as one comma-separated value: Gson gives "[4,7,9]" and the brackets are stripped
     * to "4,7,9". An empty list sends nothing.
     */
    public void markAccountRead(ArrayList<ProfileFragment.MyModel> list) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ProfileFragment.MyModel model : list) {
            ids.add(model.thankUId);
        }

        if (ids.size() <= 0) {
            return;
        }
        String arr = new Gson().toJson(ids);
        arr = arr.replace("[", "").replace("]", "");
        Ion.with(this)
                .load("POST", "https://api.service.example/mark_send_to")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .setBodyParameter("to_id", arr)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "Account Read " + result);
                        if (result != null) {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (TextUtils.equals("success", object.getString("result"))) {
                                    receiveCount = 0;
                                    setAccountCount(0);
                                }
                            } catch (JSONException ex) {
                            }
                        }
                    }
                });
    }

    public void beforeRegisterDevice() {

    }

    /**
     * One-time work with empty input; WorkDeviceToken gets nothing from this screen.
     */
    private void registerToken() {
        Data myData = new Data.Builder().build();
        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(WorkDeviceToken.class).setInputData(myData).build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(myWorkRequest);
        }
    }

    public FragmentRefreshListener getFragmentRefreshListener() {
        return fragmentRefreshListener;
    }

    public void setFragmentRefreshListener(FragmentRefreshListener refreshListener) {
        this.fragmentRefreshListener = refreshListener;
    }

    /**
     * Returns "" when the folder is missing or the file cannot be read. Each line read is followed
     * by '\n'.
     */
    private String readFile() {
        String textFile = "";
        File syncFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Introze/contact_sync/");
        if (syncFolder.exists()) {
            File errorFile = new File(syncFolder, "error_introze.txt");
            StringBuilder error = new StringBuilder();
            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(errorFile));
                String line;
                while ((line = br.readLine()) != null) {
                    error.append(line);
                    error.append('\n');
                }
                br.close();
            } catch (IOException e) {
                Log.d(TAG, "errorFile " + e.getMessage());
            }
            Log.d(TAG, "textFile " + error);
            textFile = error.toString();
        }
        return textFile;
    }
}
