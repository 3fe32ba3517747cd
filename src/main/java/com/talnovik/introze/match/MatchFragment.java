/*
 * Runs the matches screen, which has two lists: a horizontal list of unread matches fetched from a
 * REST endpoint, and a vertical list of chat dialogs paged into the shared QbDialogHolder from the
 * chat service. Tapping a match marks it read on the server. If the stored chat-login flag is set,
 * it then creates a one-to-one dialog and opens ChatActivity; tapping a chat row logs in again and
 * opens that dialog. Push broadcasts, reconnects, dialog-manager callbacks and activity results
 * all load or add dialogs into the holder. updateDialogsAdapter then copies the holder into the
 * adapter and toggles the empty views. Chat listeners are registered from onResumeFinished once
 * chat is logged in, and removed across onPause, onStop and onDestroy.
 */
package com.talnovik.introze.match;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.talnovik.introze.R;
import com.talnovik.introze.base.BaseFragment;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JSimpleBuilderNew;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.LogX;
import com.talnovik.introze.match.chatlistnew.ChatListAdapter;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBIncomingMessagesManager;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.sample.managers.DialogsManager;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.quickblox.sample.ui.adapter.DialogsAdapter;
import com.quickblox.sample.utils.SharedPrefsHelper;
import com.quickblox.sample.utils.ToastUtils;
import com.quickblox.sample.utils.chat.ChatHelper;
import com.quickblox.sample.utils.qb.QbChatDialogMessageListenerImp;
import com.quickblox.sample.utils.qb.QbDialogHolder;
import com.quickblox.sample.utils.qb.VerboseQbChatConnectionListener;
import com.quickblox.sample.utils.qb.callback.QbEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.ConnectionListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the match list's tap listener, the chat list's row listener and the dialogs manager's
 * callback target, so all three feed the same dialog holder and views.
 */
public class MatchFragment extends BaseFragment implements MatchAdapter.OnMatchClickListener, ChatListAdapter.onChatItemClickListener, DialogsManager.ManagingDialogsCallbacks {

    /**
     * Page size for dialog requests, and the end-of-list test: a page shorter than this counts as
     * the last. With 250 dialogs the requests skip 0, 100 and 200, and the chain stops after the
     * third returns 50.
     */
    public static final int DIALOGS_PER_PAGE = 100;
    /**
     * Request code given to the Play services error dialog in checkPlayServicesAvailable.
     */
    private static final int PLAY_SERVICES_REQUEST_CODE = 9000;
    private static final int REQUEST_SELECT_PEOPLE = 174;
    /**
     * Request code ChatActivity is started with; onActivityResult reacts only to this code
     * together with RESULT_OK.
     */
    private static final int REQUEST_DIALOG_ID_FOR_UPDATE = 165;
    QBRequestGetBuilder requestBuilder;
    ArrayList<QBChatDialog> listDialogs;
    ChatListAdapter chatListAdapter;
    int userChatId;
    private String TAG = "dMatchFragment";
    private CustomProgress pd;
    private SharedPreferences spUser;
    private TextView tvNewMatches, tvMatchError, tvMessages, tvMatchErrorChat;
    private RecyclerView rvMatches, rvMatchChat;
    private ActionMode currentActionMode;
    private ConnectionListener chatConnectionListener;
    /**
     * Set when a match was marked read and its chat is being opened, so the next onResume
     * refetches the match list once.
     */
    private boolean isForChat = false;
    private AlertDialog adErrorOk;
    private LinearLayout llContainerError;
    private JSimpleBuilderNew builderErrorOk;
    private onMatchClicked listener;
    /**
     * Last accepted tap times in elapsedRealtime milliseconds, one for match rows and one for chat
     * rows, so a tap in one list never blocks the other.
     */
    private long mLastClickTimeTop = 0, mLastClickTime = 0;
    private QBIncomingMessagesManager incomingMessagesManager;
    private QBSystemMessagesManager systemMessagesManager;
    private BroadcastReceiver pushBroadcastReceiver;
    private DialogsAdapter dialogsAdapter;
    private RelativeLayout rlRelationChatList;
    /**
     * True while more dialog pages may exist. A short page sets it false, and only a clearing load
     * sets it back to true, so after the last page a non-clearing load fetches a single page.
     */
    private boolean hasMoreDialogs = true;
    private ProgressBar progress;
    private QBChatDialogMessageListener allDialogsMessagesListener;
    private SystemMessagesListener systemMessagesListener;
    private DialogsManager dialogsManager;
    private QBUser currentUser;
    private boolean isFromMarkRead = false;
    private boolean isProcessingResultInProgress = false;
    private JUser jUser;
    private int unreadCount = 0;
    /**
     * Failed createSession attempts in a row; reset to 0 on success and after the final retry.
     */
    private int sessionTries;
    /**
     * Unread matches for the top list. This same list object is given to MatchAdapter and is only
     * changed in place before the adapter is notified.
     */
    private ArrayList<MatchModel> alAllData = new ArrayList<>();
    private MatchAdapter adapter;

    /**
     * The listeners are built once per fragment so the same instances can be added to the chat
     * managers and later removed from them by reference.
     */
    public MatchFragment() {
        this.allDialogsMessagesListener = new MatchFragment.AllDialogsMessageListener();
        this.systemMessagesListener = new MatchFragment.SystemMessagesListener();
        this.dialogsManager = new DialogsManager();
    }

    /**
     * Expects a User saved as JSON in the private "user" preferences under the User class name.
     * With none, fromJson returns null and reading userDetails throws. initView starts the network
     * loads before the error dialog and connection listener exist; those are first read only by
     * later taps and by onResumeFinished.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_match, container, false);
        jUser = JUser.getInstance(getActivity());
        spUser = getActivity().getSharedPreferences("user", android.content.Context.MODE_PRIVATE);
        String json = spUser.getString(User.class.getName(), null);
        Gson gson = new Gson();
        User user = gson.fromJson(json, User.class);
        initProfileDetail(user.userDetails);
        // currentUser stays null when ChatHelper has no user; registerQbChatListeners sets it again
        // once chat is logged in. The message listener and chat-row taps read it.
        if (ChatHelper.getCurrentUser() != null) {
            this.currentUser = ChatHelper.getCurrentUser();
        }
        initView(view);
        initDialog();
        initConnectionListener(view);
        return view;
    }

    private void initProfileDetail(UserDetails userDetails) {
        userChatId = userDetails.userChatId;
    }

    /**
     * Initialising the factory with a null KeyStore loads the platform's default trust anchors,
     * and the resulting trust managers are installed on Ion's default SSL middleware. initView
     * calls this before its first Ion request. A GeneralSecurityException is only logged, and no
     * trust managers are set.
     */
    public void setUpSSL() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            Ion.getDefault(getActivity()).getHttpClient().getSSLSocketMiddleware().setTrustManagers(factory.getTrustManagers());
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Default trust managers unavailable", e);
        }
    }

    /**
     * Builds both lists and then starts the match fetch and the first dialog load.
     */
    private void initView(View view) {
        rlRelationChatList = view.findViewById(R.id.rlRelationChatList);
        tvNewMatches = view.findViewById(R.id.tvNewMatches);
        tvMatchError = view.findViewById(R.id.tvMatchError);
        llContainerError = view.findViewById(R.id.llContainerError);
        progress = view.findViewById(R.id.pb_dialogs);

        tvMessages = view.findViewById(R.id.tvMessages);
        tvMatchErrorChat = view.findViewById(R.id.tvMatchErrorChat);

        rvMatches = view.findViewById(R.id.rvMatches);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvMatches.setLayoutManager(mLayoutManager);
        adapter = new MatchAdapter(getActivity(), alAllData, this);
        rvMatches.setAdapter(adapter);


        rvMatchChat = view.findViewById(R.id.rvMatchChat);

        rvMatchChat.setLayoutManager(new LinearLayoutManager(getContext()));
        // The chat adapter starts from a snapshot of whatever the holder already contains, so
        // dialogs loaded earlier appear before any request returns.
        ArrayList<QBChatDialog> chatDialogArrayList = new ArrayList<>(QbDialogHolder.getInstance().getDialogs().values());

        chatListAdapter = new ChatListAdapter(chatDialogArrayList, getActivity(), this);
        rvMatchChat.setAdapter(chatListAdapter);
        setUpSSL();
        getMatchesListFromServer();


        unreadCount = 0;

        // A pending deep link is cleared first, then a fresh auth session and chat login are made
        // before dialogs load. Without one, dialogs load with the current login.
        if (jUser.isForDeepLinking()) {
            Log.d(TAG, " true ");
            clearDeeplinkingData();

            createSession();
        } else {
            Log.d(TAG, " false ");

            loadDialogsFromQbInUiThread(true);
        }

    }

    /**
     * Resets all four deep-link fields and saves JUser, so the deep-link branch in initView runs
     * once per link.
     */
    private void clearDeeplinkingData() {
        jUser.setDeepLinkId("");
        jUser.setForDeepLinking(false);
        jUser.setDeepLinkScreen("");
        jUser.setResetToken("");
        jUser.save(getActivity());
    }

    /**
     * Posts loadDialogsFromQb(true, false) to the UI thread, where its view changes must run; the
     * session and login callbacks go through this. getActivity() is dereferenced, so the fragment
     * must still be attached.
     */
    private void loadDialogsFromQbInUiThread(final boolean silentUpdate) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadDialogsFromQb(true, false);

            }
        });
    }

    /**
     * Fetches one page of dialogs and chains further pages until one comes back short.
     * silentUpdate chooses the inline spinner over the blocking dialog. clearDialogHolder restarts
     * at skip 0 and empties the holder only once the first page has arrived, so the old rows stay
     * visible in the meantime.
     */
    private void loadDialogsFromQb(final boolean silentUpdate, final boolean clearDialogHolder) {
        isProcessingResultInProgress = true;

        if (silentUpdate) {
            progress.setVisibility(View.VISIBLE);
        } else {
            showProgressDialog(R.string.dlg_loading);
        }

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setLimit(DIALOGS_PER_PAGE);
        // Without clearing, the skip equals the holder's size, so with 100 stored dialogs the next
        // request skips 100 and continues where they end.
        requestBuilder.setSkip(clearDialogHolder ? 0 : QbDialogHolder.getInstance().getDialogs().size());

        ChatHelper.getInstance().getDialogs(requestBuilder, new QBEntityCallback<ArrayList<QBChatDialog>>() {
            @Override
            public void onSuccess(ArrayList<QBChatDialog> dialogs, Bundle bundle) {
                if (dialogs.size() < DIALOGS_PER_PAGE) {
                    hasMoreDialogs = false;
                }

                // Trace of a clearing load that returns 30 dialogs: the short page first sets
                // hasMoreDialogs false, this branch sets it back to true, and one more request
                // follows with skip 30. That one returns 0, so the chain stops.
                if (clearDialogHolder) {
                    QbDialogHolder.getInstance().clear();
                    hasMoreDialogs = true;
                }
                QbDialogHolder.getInstance().addDialogs(dialogs);

                MatchFragment.this.updateDialogsAdapter();
                // Progress is hidden after each page. Any following page reuses the inline
                // spinner, because the chained call passes silentUpdate true.
                disableProgress();

                if (hasMoreDialogs) {
                    MatchFragment.this.loadDialogsFromQb(true, false);
                }
            }

            @Override
            public void onError(QBResponseException e) {
                // A failed page ends the chain and leaves hasMoreDialogs unchanged, so a later
                // non-clearing load resumes at the holder's size.
                disableProgress();
                ToastUtils.shortToast(e.getMessage());
            }
        });
    }

    private void createNewSession() {
        loginOnChat();
    }

    /**
     * Clears the in-progress flag and hides both indicators, whichever one loadDialogsFromQb
     * showed.
     */
    private void disableProgress() {
        isProcessingResultInProgress = false;
        hideProgressDialog();
        progress.setVisibility(View.GONE);
    }


    /**
     * Signs in to the user service with a login built from the stored user_id plus a fixed suffix,
     * and the stored user_token as password. On success it clears deep-link data, resets the
     * unread count and loads dialogs.
     */
    private void loginOnChat() {
        final QBUser user = new QBUser();
        user.setLogin(spUser.getString("user_id", "") + "@gmail.com");
        user.setPassword(spUser.getString("user_token", ""));
        QBUsers.signIn(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(final QBUser sessionUser, Bundle b) {
                clearDeeplinkingData();
                unreadCount = 0;
                loadDialogsFromQbInUiThread(true);
            }

            @Override
            public void onError(QBResponseException e) {
            }
        });

    }

    /**
     * Creates an auth session for the stored credentials, then logs in to the chat service. A
     * successful chat login sets is_chat_init, which callChat requires. Dialogs are loaded after
     * the chat login whether it succeeds or fails.
     */
    private void createSession() {
        final QBChatService chatService = QBChatService.getInstance();
        final QBUser qbuser = new QBUser(spUser.getString("user_id", "") + "@gmail.com", spUser.getString("user_token", ""));

        QBAuth.createSession(qbuser).performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                Log.d(TAG, " createSession onSuccess " + qbSession);
                Log.d(TAG, " qbSession.getUserId() " + qbSession.getUserId());
                sessionTries = 0;

                // The chat login needs the numeric user id, and only the session response supplies
                // it.
                qbuser.setId(qbSession.getUserId());
                chatService.login(qbuser, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        qbuser.setPassword(spUser.getString("user_token", ""));
                        qbuser.setLogin("");
                        // commit() writes synchronously, so the flag is stored before the dialog
                        // load starts.
                        spUser.edit().putBoolean("is_chat_init", true).commit();
                        unreadCount = 0;
                        loadDialogsFromQbInUiThread(true);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.d(TAG, " createSession onError " + e.getMessage());
                        clearDeeplinkingData();
                        unreadCount = 0;
                        loadDialogsFromQbInUiThread(true);
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, " createSession onError " + e.getMessage());
                Log.d("SessionError", "" + e);
                // Up to 3 tries in all, then the error is shown.
                if (++sessionTries < 3) {
                    createSession();
                } else {
                    sessionTries = 0;
                    ToastUtils.shortToast(e.getMessage());
                }
            }
        });
    }

    /**
     * Loads new matches with HTTP Basic auth built from user_id:user_token; NO_WRAP keeps the
     * Base64 value on a single header line. Only a "success" result rebuilds the list in place
     * from new_match; any other result leaves the previous entries. A null body skips parsing, and
     * the heading and empty state are refreshed either way.
     */
    private void getMatchesListFromServer() {
        String credentials = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        Builders.Any.B b = Ion.with(this)
                .load("GET", "https://api.matchapp.example/new_match");

        b.setHeader("Authorization", "Basic " + auth).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String matchResult) {
                Log.d(TAG, " matchResult" + matchResult);

                if (matchResult != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(matchResult);

                        if (TextUtils.equals("success", jsonObject.getString("result"))) {
                            alAllData.clear();

                            if (jsonObject.has("new_match")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("new_match");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // getString and getInt throw JSONException when a key is
                                    // missing, which ends the loop; entries added before that stay
                                    // in the list. The opt calls fall back to an empty string or
                                    // 0.
                                    String first_name = object.getString("rel_first_name");
                                    String last_name = object.getString("rel_last_name");

                                    // Spaces inside each inviter name part are removed before
                                    // joining, so first "A B" with last "C" gives "AB C".
                                    String byFirstName = object.getString("by_first_name").replace(" ", "");
                                    String byLastName = object.getString("by_last_name").replace(" ", "");

                                    String byName = byFirstName + " " + byLastName;
                                    String createOn = JUtils.getDateInDotFormat(object.getString("created_on"));
                                    Log.d("MyCreateOn", createOn + "hhkkkjj");
                                    boolean readFlag = false;
                                    // Only read_flag 1 counts as read; 0 or any other value keeps
                                    // the match.
                                    if (object.getInt("read_flag") == 1) {
                                        readFlag = true;
                                    }

                                    // Only unread matches are listed
                                    if (readFlag ==false) {
                                        MatchModel matchModel = new MatchModel(first_name + " " + last_name,
                                                first_name,
                                                object.getString("rel_user_image"),
                                                object.getInt("rel_chat_id"),
                                                byName,
                                                createOn,
                                                object.getInt("relation_type"),
                                                object.getInt("read_flag"),
                                                object.getInt("rel_id"),
                                                object.getInt("rel_user_id"),
                                                object.getInt("by_user_id"),
                                                object.getString("reason"),
                                                object.optString("by_user_image"),
                                                object.optString("by_fb_id"),
                                                object.optString("rel_identifier"),
                                                object.optString("by_identifier"),
                                                object.optString("rel_fb_id"),
                                                object.optInt("user1_chat_id"),
                                                object.optInt("user2_chat_id"),
                                                first_name,
                                                last_name);
                                        alAllData.add(matchModel);
                                    } else {

                                        MatchModel matchModel = new MatchModel(first_name + " " + last_name,
                                                first_name,
                                                object.getString("rel_user_image"),
                                                object.getInt("rel_chat_id"),
                                                byName,
                                                createOn,
                                                object.getInt("relation_type"),
                                                object.getInt("read_flag"),
                                                object.getInt("rel_id"),
                                                object.getInt("rel_user_id"),
                                                object.getInt("by_user_id"),
                                                object.getString("reason"),
                                                object.optString("by_user_image"),
                                                object.optString("by_fb_id"),
                                                object.optString("rel_identifier"),
                                                object.optString("by_identifier"),
                                                object.optString("rel_fb_id"),
                                                object.optInt("user1_chat_id"),
                                                object.optInt("user2_chat_id"),
                                                first_name,
                                                last_name);


                                    }


                                }
                            }

                        }

                        adapter.notifyDataSetChanged();
                        chatListAdapter.notifyDataSetChanged();
                    } catch (JSONException jsonException) {
                    }

                }
                setErrorMessagesForMatches();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * With matches, the heading gets the count appended, so 3 entries give the new_matches text
     * followed by "(3)", and the list replaces the error views. With none, the list is hidden and
     * the error views are shown.
     */
    private void setErrorMessagesForMatches() {
        if (alAllData.size() > 0) {
            tvNewMatches.setText(getActivity().getResources().getString(R.string.new_matches) + "(" + alAllData.size() + ")");
            rvMatches.setVisibility(View.VISIBLE);
            tvMatchError.setVisibility(View.GONE);
            llContainerError.setVisibility(View.GONE);
        } else {

            tvNewMatches.setText(getActivity().getResources().getString(R.string.new_matches));
            rvMatches.setVisibility(View.GONE);
            tvMatchError.setVisibility(View.VISIBLE);
            llContainerError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only from updateDialogsAdapter, right after listDialogs is assigned, so it is
     * non-null here. An empty list hides both chat containers and shows the chat error text.
     */
    private void setErrorMessagesForMatchesChatList() {
        if (listDialogs.size() > 0) {
            tvMatchErrorChat.setVisibility(View.GONE);
            rvMatchChat.setVisibility(View.VISIBLE);
            rlRelationChatList.setVisibility(View.VISIBLE);

        } else {

            tvMatchErrorChat.setVisibility(View.VISIBLE);
            rvMatchChat.setVisibility(View.GONE);
            rlRelationChatList.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores taps within 3000 ms of the last accepted one, measured on elapsedRealtime so
     * wall-clock changes do not matter. position indexes alAllData directly, the list the adapter
     * was built with.
     */
    @Override
    public void onMatchClicked(int position) {
        if (SystemClock.elapsedRealtime() - mLastClickTimeTop < 3000) {
            return;
        }
        mLastClickTimeTop = SystemClock.elapsedRealtime();

        markReadMatch(alAllData.get(position));
    }


    /**
     * id is a row position applied to a fresh copy of the holder's values, the same source
     * updateDialogsAdapter gives the adapter. Chat login runs again before opening, using
     * currentUser or, when that is null, the user stored by SharedPrefsHelper.
     */
    @Override
    public void OnChatItemClickedListener(int id) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        ArrayList<QBChatDialog> listDialogs = new ArrayList<>(QbDialogHolder.getInstance().getDialogs().values());
        QBChatDialog chatDialog = listDialogs.get(id);
        QBUser qbUser = currentUser != null ? currentUser : SharedPrefsHelper.getInstance().getQbUser();
        ChatHelper.getInstance().loginToChat(qbUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                // Starting with REQUEST_DIALOG_ID_FOR_UPDATE is what onActivityResult checks for
                // when the chat closes.
                ChatActivity.startForResult(getActivity(), REQUEST_DIALOG_ID_FOR_UPDATE, chatDialog);
            }

            @Override
            public void onError(QBResponseException e) {
                ToastUtils.shortToast(R.string.login_chat_login_error);
            }
        });
    }


    /**
     * Opens a one-to-one chat with the given chat user id. The progress view is created on first
     * use and reused afterwards, and createDialog dismisses it on either outcome. An empty string
     * is passed as the dialog name.
     */
    public void openChat(int id) {
        if (pd == null) {
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        } else {
            pd.show();
        }

        ArrayList<QBUser> selectedUsers = new ArrayList<>();
        QBUser user = new QBUser(id);
        selectedUsers.add(user);
        String chatName = "";
        createDialog(selectedUsers, chatName);

    }

    /**
     * On success, a system message about the new dialog is sent through systemMessagesManager
     * before ChatActivity opens with the extra true flag. Both outcomes clear
     * isProcessingResultInProgress and dismiss the pd that openChat showed.
     */
    private void createDialog(final ArrayList<QBUser> selectedUsers, String chatName) {
        Log.d(TAG, "Creating Dialog");

        ChatHelper.getInstance().createDialogWithSelectedUsers(selectedUsers, chatName,
                new QBEntityCallback<QBChatDialog>() {
                    @Override
                    public void onSuccess(QBChatDialog dialog, Bundle args) {
                        Log.d(TAG, "Creating Dialog Successful");
                        isProcessingResultInProgress = false;
                        dialogsManager.sendSystemMessageAboutCreatingDialog(systemMessagesManager, dialog);

                        ArrayList<QBChatDialog> dialogs = new ArrayList<>();
                        dialogs.add(dialog);
                        ChatActivity.startForResult(getActivity(), REQUEST_DIALOG_ID_FOR_UPDATE, dialog, true);
                        pd.dismiss();
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.d(TAG, "Creating Dialog Error: " + e.getMessage());
                        isProcessingResultInProgress = false;
                        pd.dismiss();
                        showErrorSnackbar(R.string.dialogs_creation_error, e, null);
                    }
                }
        );
    }

    /**
     * PUTs the match's rel_id to the mark-read endpoint. Only a success result sets isForChat, so
     * returning here refetches matches, then opens the chat and asks the host to refresh its match
     * count. The host must be a HomeActivity for that cast.
     */
    private void markReadMatch(final MatchModel matchModel) {
        Log.d("RElId", matchModel.rel_id + " Rel Id");
        Builders.Any.B b = Ion.with(this)
                .load("PUT", "https://api.matchapp.example/mark_read");
        b.setHeader("Authorization", JUtils.getHeader(spUser)).setBodyParameter("rel_id", matchModel.rel_id + "")
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String markResult) {
                Log.d(TAG, " markResult " + markResult);

                if (markResult != null) {
                    try {
                        JSONObject object = new JSONObject(markResult);
                        if (TextUtils.equals("success", object.getString("result"))) {
                            isForChat = true;
                            isFromMarkRead = true;
                            callChat(matchModel);
                            ((HomeActivity) getActivity()).getMatchCount();

                        }
                    } catch (JSONException ex) {

                    }


                }
            }
        });
    }

    /**
     * Opens the chat only when is_chat_init is true, which a successful chat login in
     * createSession sets. The match's name, rel_user_id and url are first copied into JSession
     * statics. Otherwise the non-cancelable error dialog is shown, and its button hands control to
     * the host.
     */
    private void callChat(MatchModel matchModel) {
        LogX.writeExternal(TAG + " callChat ");
        LogX.writeExternal(TAG + " callChat : is_chat_init " + spUser.getBoolean("is_chat_init", false));

        if (spUser.getBoolean("is_chat_init", false) == true) {
            JSession.chatUserName = matchModel.name;
            JSession.introzeId = "" + matchModel.rel_user_id;
            JSession.urlRel = matchModel.url;
            openChat(matchModel.chatId);
        } else {
            builderErrorOk.setErrorMessage("Message", "There was a problem loading the chat\nPlease retry.");
            adErrorOk.show();
        }
    }

    /**
     * With an Intent, only the dialog named by its dialogId extra is fetched again. Without one,
     * the next page after the stored dialogs is loaded silently.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DIALOG_ID_FOR_UPDATE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dialogId = data.getStringExtra("dialogId");
                loadUpdatedDialog(dialogId);
            } else {
                isProcessingResultInProgress = false;
                loadDialogsFromQb(true, false);
            }
        }
    }

    /**
     * Puts the fetched dialog into the holder and refreshes the list; on error the list is left as
     * it was.
     */
    private void loadUpdatedDialog(String dialogId) {
        ChatHelper.getInstance().getDialogById(dialogId, new QbEntityCallbackImpl<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog result, Bundle params) {
                QbDialogHolder.getInstance().addDialog(result);
                MatchFragment.this.updateDialogsAdapter();
                isProcessingResultInProgress = false;
            }

            @Override
            public void onError(QBResponseException responseException) {
                isProcessingResultInProgress = false;
            }
        });
    }

    /**
     * Refetches matches once after a chat was opened from a match. isForChat is cleared first, so
     * later resumes skip this.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isForChat) {
            isForChat = false;
            getMatchesListFromServer();
            unreadCount = 0;
        }
    }

    /**
     * The host must implement onMatchClicked, or this cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (onMatchClicked) context;
    }

    /**
     * A newly created dialog makes the list reload from the first page, silently.
     */
    @Override
    public void onDialogCreated(QBChatDialog chatDialog) {
        loadDialogsFromQb(true, true);
    }

    /**
     * Only re-copies the holder into the adapter; no request is made.
     */
    @Override
    public void onDialogUpdated(String dialogId) {
        updateDialogsAdapter();
    }

    /**
     * Same as onDialogUpdated: the holder is copied into the adapter without a request.
     */
    @Override
    public void onNewDialogLoaded(QBChatDialog chatDialog) {
        updateDialogsAdapter();
    }

    /**
     * Replaces the adapter contents with a copy of the holder's values, then updates the empty
     * views. Each successful dialog load in this class refreshes the screen through here.
     */
    private void updateDialogsAdapter() {
        listDialogs = new ArrayList<>(QbDialogHolder.getInstance().getDialogs().values());
        chatListAdapter.updateList(listDialogs);
        setErrorMessagesForMatchesChatList();
    }

    /**
     * Variant of createSession that opens a match's chat afterwards. is_chat_init is cleared
     * first, so callChat shows the retry dialog until the new chat login succeeds and sets it
     * again.
     */
    private void createSession(int chatId, MatchModel model) {
        spUser.edit().putBoolean("is_chat_init", false).commit();
        final QBChatService chatService = QBChatService.getInstance();
        final QBUser qbuser = new QBUser(spUser.getString("user_id", "") + "@gmail.com", spUser.getString("user_token", ""));

        QBAuth.createSession(qbuser).performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                Log.d(TAG, " createSession onSuccess " + qbSession);
                Log.d(TAG, " qbSession.getUserId() " + qbSession.getUserId());

                qbuser.setId(qbSession.getUserId());
                chatService.login(qbuser, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        qbuser.setPassword(spUser.getString("user_token", ""));
                        qbuser.setLogin("");
                        spUser.edit().putBoolean("is_chat_init", true).commit();
                        callChat(model);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.d(TAG, " createSession onError " + e.getMessage());
                    }
                });

            }

            @Override
            public void onError(QBResponseException e) {
                Log.d(TAG, " createSession onError " + e.getMessage());
                Log.d("SessionError", "" + e);
            }
        });
    }

    /**
     * Builds the non-cancelable error dialog used by callChat; the transparent window drawable
     * removes the default background behind the custom layout. Its button dismisses the dialog and
     * calls the host with 0.
     */
    private void initDialog() {
        builderErrorOk = new JSimpleBuilderNew(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adErrorOk.dismiss();
                listener.OnMatchedClickedListener(0);
            }
        });
        adErrorOk = builderErrorOk.create();
        adErrorOk.setCancelable(false);
        adErrorOk.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Removes the connection listener and the push receiver that registerQbChatListeners adds.
     */
    @Override
    public void onPause() {
        super.onPause();
        ChatHelper.getInstance().removeConnectionListener(chatConnectionListener);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(pushBroadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterQbChatListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterQbChatListeners();
    }

    /**
     * The null checks cover a fragment whose managers were never fetched, so this can run from
     * both onStop and onDestroy.
     */
    private void unregisterQbChatListeners() {
        if (this.incomingMessagesManager != null) {
            this.incomingMessagesManager.removeDialogMessageListrener(this.allDialogsMessagesListener);
        }

        if (this.systemMessagesManager != null) {
            this.systemMessagesManager.removeSystemMessageListener(this.systemMessagesListener);
        }

        this.dialogsManager.removeManagingDialogsCallbackListener(this);
    }

    /**
     * Passes messages from other users to dialogsManager, which this fragment is registered with
     * as a callback target; the current user's own messages are dropped. currentUser is set in
     * registerQbChatListeners before this listener is added.
     */
    private class AllDialogsMessageListener extends QbChatDialogMessageListenerImp {
        private AllDialogsMessageListener() {
        }

        public void processMessage(String dialogId, QBChatMessage qbChatMessage, Integer senderId) {
            Log.d(MatchFragment.this.TAG, "Processing received Message: " + qbChatMessage.getBody());
            if (!senderId.equals(MatchFragment.this.currentUser.getId())) {
                MatchFragment.this.dialogsManager.onGlobalMessageReceived(dialogId, qbChatMessage);
            }

        }
    }

    private class SystemMessagesListener implements QBSystemMessageListener {
        private SystemMessagesListener() {
        }

        /**
         * System messages, such as the dialog-created notice createDialog sends, are forwarded to
         * dialogsManager.
         */
        public void processMessage(QBChatMessage qbChatMessage) {
            MatchFragment.this.dialogsManager.onSystemMessageReceived(qbChatMessage);
        }

        public void processError(QBChatException e, QBChatMessage qbChatMessage) {
        }
    }

    /**
     * If the managers cannot be read, or the incoming one is null, chat is logged in again, and
     * reloginToChat calls back here on success. Otherwise currentUser is refreshed before the
     * message listener starts, and a local receiver for "new-push-event" broadcasts is registered;
     * onPause unregisters it.
     */
    private void registerQbChatListeners() {
        ChatHelper.getInstance().addConnectionListener(this.chatConnectionListener);

        try {
            this.systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();
            this.incomingMessagesManager = QBChatService.getInstance().getIncomingMessagesManager();
        } catch (Exception e) {
            Log.d(this.TAG, "Can not get SystemMessagesManager. Need relogin. " + e.getMessage());
            this.reloginToChat();
            return;
        }

        if (this.incomingMessagesManager == null) {
            this.reloginToChat();
        } else {
            this.currentUser = ChatHelper.getCurrentUser();
            this.systemMessagesManager.addSystemMessageListener(this.systemMessagesListener);
            this.incomingMessagesManager.addDialogMessageListener(this.allDialogsMessagesListener);
            this.dialogsManager.addManagingDialogsCallbackListener(this);
            this.pushBroadcastReceiver = new PushBroadcastReceiver();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());
            IntentFilter intentFilter = new IntentFilter("new-push-event");
            localBroadcastManager.registerReceiver(this.pushBroadcastReceiver, intentFilter);
        }

    }

    /**
     * Acts only when SharedPrefsHelper holds a chat user. On success, listeners are registered and
     * dialogs loaded with the blocking dialog, which disableProgress later hides. On failure the
     * progress dialog is hidden.
     */
    private void reloginToChat() {
        this.showProgressDialog(R.string.dlg_relogin);
        if (SharedPrefsHelper.getInstance().hasQbUser()) {
            QBUser qbUser = SharedPrefsHelper.getInstance().getQbUser();
            ChatHelper.getInstance().loginToChat(qbUser, new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    Log.d(MatchFragment.this.TAG, "Relogin Successful");
                    MatchFragment.this.registerQbChatListeners();
                    MatchFragment.this.loadDialogsFromQb(false, false);
                }

                @Override
                public void onError(QBResponseException e) {
                    Log.d(MatchFragment.this.TAG, "Relogin Failed " + e.getMessage());
                    MatchFragment.this.hideProgressDialog();
                }
            });
        }

    }

    /**
     * After a reconnect, the dialog list is rebuilt from the first page with the blocking progress
     * dialog.
     */
    private void initConnectionListener(View view) {
        View rootView = view.findViewById(R.id.layout_root);
        this.chatConnectionListener = new VerboseQbChatConnectionListener(rootView) {
            @Override
            public void reconnectionSuccessful() {
                super.reconnectionSuccessful();
                loadDialogsFromQb(false, true);
            }
        };
    }

    /**
     * Each push broadcast loads the next page after the stored dialogs with the blocking progress
     * dialog; the message extra is only logged.
     */
    private class PushBroadcastReceiver extends BroadcastReceiver {
        public PushBroadcastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.v(MatchFragment.this.TAG, "pushBroadcastReceiver pushBroadcastReceiver " + intent.getAction() + " with data: " + message);
            loadDialogsFromQb(false, false);
        }
    }

    /**
     * Proceeds only when chat is logged in; otherwise reloginToChat runs and registers listeners
     * itself. The list is reloaded from scratch: silently when the holder already has dialogs, and
     * with the blocking dialog when it is empty.
     */
    @Override
    public void onResumeFinished() {
        if (ChatHelper.getInstance().isLogged()) {
            checkPlayServicesAvailable();
            registerQbChatListeners();
            if (!QbDialogHolder.getInstance().getDialogs().isEmpty()) {
                loadDialogsFromQb(true, true);
            } else {
                loadDialogsFromQb(false, true);
            }
        } else {
            reloginToChat();
        }
    }

    /**
     * Shows Google's resolution dialog with PLAY_SERVICES_REQUEST_CODE when the problem can be
     * resolved by the user; otherwise it only logs.
     */
    private void checkPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result,
                        PLAY_SERVICES_REQUEST_CODE).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        }
    }

    /**
     * Callbacks the host activity implements; OnMatchedClickedListener is called with 0 when the
     * chat error dialog's button is pressed.
     */
    public interface onMatchClicked {
        void OnMatchedClickedListener(int id);

        void showUnreadCount(int count);

    }
}
