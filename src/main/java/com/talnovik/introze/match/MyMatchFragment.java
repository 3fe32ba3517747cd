/*
 * Shows the user's matches in a horizontal strip and chat-ready matches in a vertical dialog list,
 * each with a counter, plus a search box that filters both lists by name. Matches arrive either
 * from an authenticated GET request made when the view is created (and again on resume after chat)
 * or from a "match_receiver" broadcast carrying JSON. Either source refills alAllData, the master
 * list, and then rebuilds the displayed lists data and alDialog through the filter methods, which
 * end in initCounts to refresh the counters and empty-state panels. Tapping an unread match marks
 * it read on the server and then opens chat, while read matches and dialogs open a profile or
 * chat. Receivers are registered in onResume and unregistered in onPause, so broadcasts reach the
 * view only while the fragment is resumed.
 */
package com.talnovik.introze.match;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talnovik.introze.FeedProfileActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.activities.byu.ByUDialog;
import com.talnovik.introze.async.MatchAsyncTask;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JConnectionUtils;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.match.chatdialogs.DialogAdapter;
import com.talnovik.introze.match.chatdialogs.DialogModel;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.sample.ui.activity.ChatActivity;
import com.quickblox.users.model.QBUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMatchFragment extends Fragment implements MatchAdapter.OnMatchClickListener, DialogAdapter.OnDialogClickListener, ByUDialog.DialogDismiss {
    /**
     * When true at onResume, the match list is fetched again and the flag is cleared.
     */
    boolean isOnChat;
    /**
     * Set in onAttach by casting the host context, so the host must implement this interface or
     * attaching throws ClassCastException.
     */
    FeedProfileActivity.OnProfileClickListener listener;
    /**
     * ad shows the relationship details built by ByUDialog; adError shows every error message in
     * this fragment.
     */
    private AlertDialog ad, adError;
    private static final String TAG = "MatchFragment";
    private MatchAdapter adapter;
    private EditText et;
    /**
     * Null until the first edit; null and "" both mean no filter, because the filters test it with
     * TextUtils.isEmpty.
     */
    private String searchText;
    /**
     * Backing list of adapter, which holds this same reference, so it is cleared and refilled in
     * place rather than replaced.
     */
    private ArrayList<MatchModel> data;
    private DialogAdapter adapterDialog;
    /**
     * Number of unread entries among the matches currently shown; every filter pass resets it
     * before counting.
     */
    private int matchCount;
    private ByUDialog builder;
    private SharedPreferences spUser;
    private boolean isMergeNow = false;
    private boolean isForDialogUpdate = false;
    /**
     * Unfiltered master list; searches always start again from here, so clearing the search
     * restores every entry.
     */
    private ArrayList<MatchModel> alAllData = new ArrayList<>();
    private LinearLayout llMatchesEmpty, llMatches, llMessages, llMessagesEmpty;
    /**
     * Backing list of adapterDialog, mutated in place for the same reason as data.
     */
    private ArrayList<DialogModel> alDialog = new ArrayList<>();
    /**
     * True while a match request is in flight, cleared as soon as its callback runs.
     */
    private boolean isRunning;
    /**
     * Consecutive failed fetch attempts; reset to 0 on success and after giving up.
     */
    private int matchTries;
    Timer timer;
    String fontPathText = "sourcesanspro-light.ttf";
    TextView tvMessage, tvMessage1, tvMatches, tvMatches1;
    Typeface tfText;
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView tvMessageCount, tvMatchesCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the root layout params from the XML are not applied.
        View view = inflater.inflate(R.layout.fragment_my_match, null);
        et = view.findViewById(R.id.et);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit rebuilds both lists from alAllData, so filtering never needs a
                // network call.
                searchText = editable.toString();
                filterData();
            }
        });
        // Built once and reused; onRelationshipClicked fills in its values before each show.
        builder = new ByUDialog(getActivity(), this);
        ad = builder.create();
        // A transparent window background leaves only the dialog's own layout visible.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        llMatches = view.findViewById(R.id.llMatches);
        llMatchesEmpty = view.findViewById(R.id.llMatchesEmpty);
        llMessages = view.findViewById(R.id.llMessages);
        llMessagesEmpty = view.findViewById(R.id.llMessagesEmpty);

        tfText = Typeface.createFromAsset(getActivity().getAssets(), fontPathText);

        // The list must exist before the adapter is built, since the adapter keeps this reference.
        data = new ArrayList<>();
        adapter = new MatchAdapter(getActivity(), data, this);
        RecyclerView rv = view.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);

        adapterDialog = new DialogAdapter(getActivity(), alDialog, this);
        RecyclerView rv1 = view.findViewById(R.id.rv1);
        rv1.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv1.setAdapter(adapterDialog);

        // This store supplies user_id, user_token and the is_chat_init flag used for auth and chat
        // gating.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        tvMatches = view.findViewById(R.id.tvMatches);
        tvMatches1 = view.findViewById(R.id.tvMatches1);
        tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage1 = view.findViewById(R.id.tvMessage1);
        tvMatches.setTypeface(tfText);
        tvMatches1.setTypeface(tfText);
        tvMessage.setTypeface(tfText);
        tvMessage1.setTypeface(tfText);
        tvMessageCount = view.findViewById(R.id.tvMessagesCount);
        tvMatchesCount = view.findViewById(R.id.tvMatchesCount);
        // The button only dismisses the dialog; with setCancelable(false) below, back presses
        // don't close it, so this is the one way out.
        builderError = new JSimpleBuilder(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adError.dismiss();
            }
        });
        adError = builderError.create();
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Once chat is initialised, the Messages counter starts at zero until real counts arrive.
        if (spUser.getBoolean("is_chat_init", false)) {
            tvMessageCount.setTextColor(getResources().getColor(android.R.color.darker_gray));
            tvMessageCount.setText(Html.fromHtml("<html><body>Messages (<font color='#8DC73F'>0</font>)</body></html>"));
            tvMessageCount.setVisibility(View.VISIBLE);
        } else {
            tvMessageCount.setVisibility(View.VISIBLE);
        }

        // Results arrive asynchronously; on success the callback calls filterData to fill both
        // lists.
        getMatchesListFromServer();

        return view;
    }

    /**
     * Rebuilds both displayed lists in one pass: read matches go to the strip and the dialog list,
     * unread ones only to the strip, where they raise matchCount. Example: three entries, two read
     * and one unread, with no search, give data 3, alDialog 2, matchCount 1.
     */
    private void filterData() {
        data.clear();
        alDialog.clear();
        matchCount = 0;

        if (TextUtils.isEmpty(searchText)) {
            for (MatchModel md : alAllData) {
                data.add(md);
                if (md.isRead) {
                    DialogModel dm = new DialogModel(
                            md.chatId, md.name,
                            md.url, md.byName,
                            md.createOn, md.relationType,
                            md.rel_id, md.rel_user_id,
                            md.byUserId, md.reason, md.urlBy,
                            md.user1ChatId, md.user2ChatId, md.nFirstName, md.nLastname);
                    // count is not a constructor argument, so it is copied separately for the
                    // message total in initCounts.
                    dm.count = md.count;
                    alDialog.add(dm);
                } else {
                    matchCount++;
                }
            }
        } else {
            for (MatchModel md : alAllData) {
                // String.contains is case-sensitive, so "an" matches "Dana Ray" but not "Andy
                // Cole".
                if (md.name.contains(searchText)) {
                    data.add(md);
                    if (md.isRead) {
                        DialogModel dm = new DialogModel(
                                md.chatId, md.name,
                                md.url, md.byName,
                                md.createOn, md.relationType,
                                md.rel_id, md.rel_user_id,
                                md.byUserId, md.reason, md.urlBy,
                                md.user1ChatId, md.user2ChatId, md.nFirstName, md.nLastname);
                        dm.count = md.count;
                        alDialog.add(dm);
                    } else {
                        matchCount++;
                    }
                }
            }
        }
        // Both lists changed, so both adapters are told.
        adapter.notifyDataSetChanged();
        adapterDialog.notifyDataSetChanged();
        initCounts();
    }

    private BroadcastReceiver brMatch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Gson gson = new Gson();
            // The payload is JSON in the "data" extra; its data field holds two lists, the first
            // for all matches and the second for the dialog list.
            MatchAsyncTask.MatchData md = gson.fromJson(intent.getStringExtra("data"), MatchAsyncTask.MatchData.class);
            // A payload lacking either list is dropped whole, leaving the current lists as they
            // were.
            if (md == null || md.data == null || md.data.size() < 2
                    || md.data.get(0) == null || md.data.get(1) == null) {
                return;
            }
            ArrayList<MatchModel> all = md.data.get(0);
            alAllData.clear();
            alAllData.addAll(all);
            // filterData2 rebuilds only the strip; the dialog list is then replaced from the
            // second list.
            filterData2();
            ArrayList<MatchModel> alUnread = md.data.get(1);
            filterDataDialog(alUnread);
        }
    };

    private BroadcastReceiver brMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tvMessageCount.setTextColor(getResources().getColor(android.R.color.darker_gray));
            // The count extra defaults to 0 when absent; the next initCounts with a non-empty
            // dialog list overwrites this text with its own sum.
            tvMessageCount.setText(Html.fromHtml("<html><body>Messages (<font color='#8DC73F'>" + intent.getIntExtra("count", 0) + "</font>)</body></html>"));
            tvMessageCount.setVisibility(View.VISIBLE);
        }
    };

    /**
     * With no search, the given list becomes the dialog list as is, with no isRead check. With a
     * search, entries are taken by name from alAllData instead of from md.
     */
    private void filterDataDialog(ArrayList<MatchModel> md) {
        alDialog.clear();
        if (TextUtils.isEmpty(searchText)) {
            for (MatchModel mm : md) {
                DialogModel dm = new DialogModel(
                        mm.chatId, mm.name,
                        mm.url, mm.byName,
                        mm.createOn, mm.relationType,
                        mm.rel_id, mm.rel_user_id,
                        mm.byUserId, mm.reason, mm.urlBy,
                        mm.user1ChatId, mm.user2ChatId, mm.nFirstName, mm.nLastname);
                dm.count = mm.count;
                alDialog.add(dm);
            }
        } else {
            for (MatchModel md1 : alAllData) {
                if (md1.name.contains(searchText)) {
                    DialogModel dm = new DialogModel(
                            md1.chatId, md1.name,
                            md1.url, md1.byName,
                            md1.createOn, md1.relationType,
                            md1.rel_id, md1.rel_user_id,
                            md1.byUserId, md1.reason, md1.urlBy,
                            md1.user1ChatId, md1.user2ChatId, md1.nFirstName, md1.nLastname);
                    dm.count = md1.count;
                    alDialog.add(dm);
                }
            }
        }
        // Logs each dialog's count, the value initCounts sums for the Messages counter.
        for (DialogModel dm : alDialog) {
            Log.d(TAG, "Chat icon count " + dm.count);
        }
        adapterDialog.notifyDataSetChanged();
        initCounts();
    }

    private JSimpleBuilder builderError;

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps these receivers from getting broadcasts sent by other apps.
        getActivity().registerReceiver(brMessage, new IntentFilter("message_count"),
                Context.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(brMatch, new IntentFilter("match_receiver"),
                Context.RECEIVER_NOT_EXPORTED);
        // Offline, the isOnChat reload is skipped and the flag stays set, so a later resume with a
        // connection still reloads.
        if (!JConnectionUtils.isConnectedToInternet(getActivity())) {
            builderError.setErrorMessage(getString(R.string.no_internet));
            adError.show();
            return;
        }

        if (isOnChat) {
            isOnChat = false;
            getMatchesListFromServer();
        }
    }

    /**
     * Like filterData but leaves alDialog alone, for when the dialog list comes from a separate
     * source.
     */
    private void filterData2() {
        matchCount = 0;
        data.clear();
        if (TextUtils.isEmpty(searchText)) {
            for (MatchModel md : alAllData) {
                data.add(md);
                if (!md.isRead) {
                    matchCount++;
                }
            }
        } else {
            for (MatchModel md : alAllData) {
                if (md.name.contains(searchText)) {
                    data.add(md);
                    if (!md.isRead) {
                        matchCount++;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        initCounts();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registrations in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(brMatch);
        getActivity().unregisterReceiver(brMessage);
        if (timer != null) {
            timer.cancel();
        }
    }

    private void getMatchesListFromServer() {
        matchCount = 0;
        isRunning = true;
        // Basic auth credentials are "user_id:user_token"; a missing preference contributes an
        // empty part.
        String authUrl = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        // NO_WRAP keeps the encoded value on one line, as a line break would break the header
        // value.
        authUrl = Base64.encodeToString(authUrl.getBytes(), Base64.NO_WRAP);

        Ion.with(this)
                .load("GET", "https://api.matchapp.example/new_match")
                .setHeader("Authorization", "Basic " + authUrl)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception e, final String result) {

                        // Cleared on every completion, success or failure.
                        isRunning = false;

                        Log.d("matches", result + "");

                        // Any failure triggers a new request, up to 3 tries in all
                        if (result != null) {
                            try {
                                JSONObject jo = new JSONObject(result);
                                // Only a "result" of "success" counts; any other value goes to
                                // retryMatchesList.
                                if (TextUtils.equals("success", jo.getString("result"))) {
                                    // Cleared only after a successful reply, so failed attempts
                                    // keep the previous list on screen.
                                    alAllData.clear();
                                    // A success reply without "new_match" leaves an empty list and
                                    // shows both empty states.
                                    if (jo.has("new_match")) {
                                        JSONArray ja = jo.getJSONArray("new_match");
                                        for (int i = 0; i < ja.length(); i++) {
                                            JSONObject jsonObject = ja.getJSONObject(i);
                                            String fname = jsonObject.getString("rel_first_name");
                                            String lname = jsonObject.getString("rel_last_name");
                                            String byName = jsonObject.getString("by_first_name") + " " + jsonObject.getString("by_last_name");
                                            String createdOn = JUtils.getDateInDotFormat(jsonObject.getString("created_on"));
                                            Log.d("MyCreateOn", createdOn + "hhkkkjj");
                                            // Fields read with getString or getInt are required; a
                                            // missing one throws JSONException, which ends parsing
                                            // and starts a retry without filterData, leaving the
                                            // entries added so far in alAllData. The opt fields
                                            // fall back to "" or 0.
                                            MatchModel md = new MatchModel(fname + " " + lname, fname,
                                                    jsonObject.getString("rel_user_image"),
                                                    jsonObject.getInt("rel_chat_id"),
                                                    byName,
                                                    createdOn,
                                                    jsonObject.getInt("relation_type"),
                                                    jsonObject.getInt("read_flag"),
                                                    jsonObject.getInt("rel_id"),
                                                    jsonObject.getInt("rel_user_id"),
                                                    jsonObject.getInt("by_user_id"),
                                                    jsonObject.getString("reason"),
                                                    jsonObject.optString("by_user_image"),
                                                    jsonObject.optString("by_fb_id"),
                                                    jsonObject.optString("rel_identifier"),
                                                    jsonObject.optString("by_identifier"),
                                                    jsonObject.optString("rel_fb_id"),
                                                    jsonObject.optInt("user1_chat_id"),
                                                    jsonObject.optInt("user2_chat_id"),
                                                    fname, lname);
                                            alAllData.add(md);
                                        }
                                    }
                                    // A success resets the attempt counter, so the next failure
                                    // gets a full three attempts again.
                                    matchTries = 0;
                                    filterData();
                                } else {
                                    retryMatchesList();
                                    Log.d("ServerError", "ServerError");
                                }

                            } catch (JSONException je) {
                                retryMatchesList();
                                Log.d("ResultException", je + "");
                            }
                        } else {
                            retryMatchesList();
                            Log.d("ResultNull", e + "");
                        }
                    }
                });
    }

    /**
     * Pre-increment makes the first failure 1 and the second 2, each sending another request; the
     * third reaches 3, shows the error and resets to 0 so a later fetch starts fresh.
     */
    private void retryMatchesList() {
        if (++matchTries < 3) {
            getMatchesListFromServer();
        } else {
            matchTries = 0;
            builderError.setErrorMessage(getString(R.string.error_no_response));
            adError.show();
        }
    }

    private void initCounts() {
        // The Matches counter shows matchCount, the unread matches, not the size of the strip.
        tvMatchesCount.setText(Html.fromHtml("<html><body>Matches (<font color='#8DC73F'>" +
                matchCount +
                "</font>)</body></html>"));

        // Each section swaps between its list and its empty-state panel by list size.
        if (data.size() > 0) {
            llMatches.setVisibility(View.VISIBLE);
            llMatchesEmpty.setVisibility(View.GONE);
        } else {
            llMatches.setVisibility(View.GONE);
            llMatchesEmpty.setVisibility(View.VISIBLE);
        }

        if (alDialog.size() > 0) {
            llMessages.setVisibility(View.VISIBLE);
            llMessagesEmpty.setVisibility(View.GONE);
            // Sums count over all dialogs, e.g. counts 2, 0 and 3 show "Messages (5)"; with no
            // dialogs the previous Messages text is left as it was.
            int messageCount = 0;
            for (DialogModel model : alDialog) {
                messageCount += model.count;
            }
            tvMessageCount.setTextColor(getResources().getColor(android.R.color.darker_gray));
            tvMessageCount.setText(Html.fromHtml("<html><body>Messages (<font color='#8DC73F'>" +
                    messageCount + "</font>)</body></html>"));
            tvMessageCount.setVisibility(View.VISIBLE);
        } else {
            llMessages.setVisibility(View.GONE);
            llMessagesEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMatchClicked(int position) {
        // position indexes the filtered data list, not alAllData.
        MatchModel md = data.get(position);
        // Read matches open the profile with the matched flag and chat id set; unread ones are
        // first marked read on the server, which then opens chat.
        if (md.isRead) {
            FeedModel fm = new FeedModel(md.rel_user_id, md.name, "", md.url);
            fm.isMatched = true;
            fm.chatId = md.chatId;
            fm.identifier = md.relIdentifier;
            listener.onProfileClicked(fm);
        } else {
            markReadMatch(md);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (FeedProfileActivity.OnProfileClickListener) context;
    }

    private void callChat(MatchModel model) {
        // Chat opens only after is_chat_init is set; otherwise a toast asks the user to wait.
        if (spUser.getBoolean("is_chat_init", false)) {
            // These static JSession fields are set before openChat starts the chat screen.
            JSession.chatUserName = model.name;
            JSession.introzeId = model.rel_user_id + "";
            JSession.urlRel = model.url;
            openChat(model.chatId);
        } else {
            Toast.makeText(getActivity(), "Chat initializing please wait...", Toast.LENGTH_SHORT).show();
        }
    }

    public void loadDialogsFromQb() {
        tvMessageCount.setTextColor(getResources().getColor(android.R.color.darker_gray));
        tvMessageCount.setText(Html.fromHtml("<html><body>Messages (<font color='#8DC73F'>" +
                0 + "</font>)</body></html>"));
        tvMessageCount.setVisibility(View.VISIBLE);
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setLimit(MatchFragment.DIALOGS_PER_PAGE);
    }

    private void mergerDialogMatches() {
        // Removes every dialog through the iterator, leaving alDialog empty before the adapter is
        // notified.
        Iterator<DialogModel> iterator = alDialog.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
        adapterDialog.notifyDataSetChanged();
        isMergeNow = false;
        isForDialogUpdate = true;
        pd.dismiss();
    }

    // Finds the dialog whose two chat ids are exactly the given pair
    private DialogModel containChatId(int firstChatId, int secondChatId) {
        // Order does not matter: for 3 and 5, a dialog with user1ChatId 5 and user2ChatId 3 also
        // matches. The first hit is returned, null if none.
        ArrayList<Integer> chatIds = new ArrayList<>();
        chatIds.add(firstChatId);
        chatIds.add(secondChatId);
        Log.d(TAG, "Chat Id First Dialog Chat Ids " + chatIds.toString());
        for (DialogModel dm : alDialog) {
            Log.d(TAG, "Chat Id First " + dm.user1ChatId + " Chat Id Second " + dm.user2ChatId);
            if (chatIds.contains(dm.user1ChatId) && chatIds.contains(dm.user2ChatId)) {
                return dm;
            }
        }
        return null;
    }

    public void openChat(int chatId) {
        // The progress dialog is created once and reused by later calls, then handed to the chat
        // screen.
        if (pd == null) {
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        } else {
            pd.show();
        }
        ArrayList<QBUser> alUser = new ArrayList<>();

        // The chat is started with one user built from the given chat id.
        alUser.add(new QBUser(chatId));
        ChatActivity.startWithUsers(getActivity(), alUser, pd);
    }

    private CustomProgress pd;

    @Override
    public void onDialogClicked(int position, boolean isChat) {
        // position indexes alDialog; isChat, from the adapter, chooses chat or profile.
        DialogModel md = alDialog.get(position);
        if (isChat) {
            if (spUser.getBoolean("is_chat_init", false)) {
                JSession.chatUserName = md.name;
                JSession.introzeId = md.rel_user_id + "";
                JSession.urlRel = md.url;
                Log.d(TAG, "Dialog Chat Id " + md.chatId);
                openChat(md.chatId);
            } else {
                // Unlike callChat, an uninitialised chat shows the error dialog here instead of a
                // toast.
                builderError.setErrorMessage("Chat initializing please wait...");
                adError.show();
            }
        } else {
            gotoProfile(md);
        }
    }


    @Override
    public void onRelationshipClicked(int position) {
        DialogModel md = alDialog.get(position);
        // Fills the reused dialog with the JUtils.getTwoUpperChar form of byName, the reason and
        // the image of the introducing user.
        builder.setValues(JUtils.getTwoUpperChar(md.byName), md.reason, md.urlBy);
        ad.show();
    }

    public void gotoProfile(DialogModel md) {
        // Opens the profile of the introducing user (byUserId), not of the matched person.
        FeedModel fm = new FeedModel(md.byUserId, md.byName, "", md.urlBy);
        listener.onProfileClicked(fm);
    }

    private void markReadMatch(MatchModel model) {
        Log.d("RElId", model.rel_id + " Rel Id");
        // PUT with rel_id as a body parameter; the header comes from JUtils.getHeader, not the
        // inline Basic header used by the fetch.
        Ion.with(this)
                .load("PUT", "https://api.matchapp.example/mark_read")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .setBodyParameter("rel_id", model.rel_id + "")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("MarkResult", result + "");
                        if (result != null) {
                            try {
                                JSONObject jo = new JSONObject(result);
                                if (TextUtils.equals("success", jo.getString("result"))) {
                                    // After chat opens, the host, which must be a HomeActivity for
                                    // this cast, is asked to refresh its match count.
                                    callChat(model);
                                    ((HomeActivity) getActivity()).getMatchCount();
                                } else {
                                    // The server's "message" is shown as is; unlike the fetch,
                                    // this request is never retried.
                                    builderError.setErrorMessage(jo.getString("message"));
                                    adError.show();
                                }

                            } catch (JSONException je) {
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

    @Override
    public void dialogDismiss() {
        // Callback from ByUDialog; it closes the relationship dialog opened by
        // onRelationshipClicked.
        ad.dismiss();
    }

    private void updateDialogForUnreadMessage() {
    }

}
