/*
 * Shows a paged, searchable feed of other users fetched from the server in a RecyclerView, with
 * rows held in the `data` list. onCreateView binds the views, requests page 0 and attaches three
 * triggers: a scroll listener that requests the next page near the end of the list,
 * swipe-to-refresh that restarts at page 0, and a search box that waits 500 ms after typing stops
 * before requesting filtered results. getFeedsFromServer is the only place a feed request is made;
 * its callback parses the JSON into FeedModel rows, appends them to `data`, then setErrorMessage
 * picks between the list and an empty message. Row actions open a profile screen, the dialer or a
 * messaging app, or go to the host activity through OnFeedCallBack, which onAttach requires the
 * host to implement.
 */
package com.talnovik.introze;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.feed.FeedFragmentAdapter;
import com.talnovik.introze.feed.FeedModel;
import com.talnovik.introze.jutil.JSimpleBuilder;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.TrustManagerFactory;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedFragment extends Fragment implements FeedFragmentAdapter.OnFeedItemClickListener, View.OnClickListener {
    Menu mOptionsMenu;
    private RecyclerView rv;
    OnFeedCallBack listener;
    private FeedFragmentAdapter adapter;
    private ArrayList<FeedModel> data;
    private String TAG = "dFeedFragment";
    /**
     * Zero-based page index sent with each request; the scroll listener increments it, and
     * refresh, search, clear and a redirecting profile result reset it to 0.
     */
    private int page = 0;
    /**
     * Number of rows left before the end that triggers the next page; with 20 rows and the last
     * visible index at 15, 20 <= 15 + 5 holds, so a request is made.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Blocks duplicate page requests: set when a page request starts or when the server reports
     * success false, and cleared only when a response holds at least one feed, so an empty page
     * stops further pagination.
     */
    boolean itemLoading = false;
    private SharedPreferences spUser;
    private ProgressDialog pd;
    private JSimpleBuilder builderError;
    private AlertDialog adError;
    boolean isForPagination;
    private Activity activity;
    /**
     * Selects how a response is handled: when true the list is cleared before results are added
     * and no loader is shown; pagination, refresh and clear set it to false.
     */
    private boolean isFromSearch;
    /**
     * Filter text sent with every request; null until the user types, and "" after an empty query
     * or a clear.
     */
    private String search;
    private int totalPage;
    boolean isFromCross = false;
    SwipeRefreshLayout swiperefresh;
    CustomProgress customProgress;
    SearchView searchView;
    ImageView ivSearch;
    private FeedProfileActivity.OnProfileClickListener profileClickListener;
    private EditText etSearch;
    private CardView llSearch;
    private ImageView ivClear;
    /**
     * Debounce timer for search; a cancelled java.util.Timer cannot schedule again, so each
     * non-empty keystroke replaces it with a new one.
     */
    private Timer timer = new Timer();
    private final long DELAY = 500;
    TextView tvTextFeed;
    TextView tvErrorMessage;
    TextView tvTextAfterFeed;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feed, null);
        setHasOptionsMenu(true);
        activity = getActivity();
        swiperefresh = view.findViewById(R.id.swiperefresh);

        searchView = view.findViewById(R.id.prSearch);
        ivSearch = view.findViewById(R.id.ivSearch);
        searchView.setIconified(false);
        etSearch = view.findViewById(R.id.etSearch);
        llSearch = view.findViewById(R.id.llSearch);
        ivClear = view.findViewById(R.id.ivClear);
        ivClear.setOnClickListener(this);
        tvTextFeed = view.findViewById(R.id.tvTextFeed);
        tvErrorMessage = view.findViewById(R.id.tvErrorMessage);
        tvTextAfterFeed = view.findViewById(R.id.tvTextAfterFeed);
        searchView.setFocusable(false);
        searchView.setQuery("",false);
        gotoSearchMode(mOptionsMenu);
        // Rows are only ever changed through this list, and each change is followed by an adapter
        // notification.
        data = new ArrayList<>();
        rv = view.findViewById(R.id.rv);
        linearLayoutManager = new LinearLayoutManager(activity);
        rv.setLayoutManager(linearLayoutManager);

        adapter = new FeedFragmentAdapter(activity, data, this);
        rv.setAdapter(adapter);

        // The "user" preferences supply user_id for own-post detection and identifier stripping,
        // and are passed to JUtils.getHeader for each request.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
          builderError = new JSimpleBuilder(getActivity(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adError.dismiss();
                    }
                });
        adError = builderError.create();
        // The error dialog cannot be dismissed by back or outside touches; only its button handler
        // above closes it.
        adError.setCancelable(false);
        adError.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        // Initial load is a non-search request for page 0, so the loader is shown and rows are
        // appended to the empty list.
        isFromSearch=false;
        page=0;
        setUpSSL();
        getFeedsFromServer(page);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Without this check an empty list would start a request at once, because 0 <= -1
                // + 5 holds while page 0 is still loading.
                if (totalItemCount == 0)
                    return;
                if (!itemLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    itemLoading = true;
                    page++;
                    isForPagination=true;
                    // Pagination always runs in non-search mode, so later pages are appended and
                    // the loader is shown.
                    isFromSearch=false;
                    getFeedsFromServer(page);
                }
            }
        });
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    JUtils.hideSoftKeyboard(getActivity());
                } catch (Exception e) {
                }
                // Returning false lets the touch still reach the RecyclerView, so hiding the
                // keyboard does not block scrolling.
                return false;
            }
        });

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                isFromSearch=false;
                page = 0;
                setUpSSL();
                // The list is emptied before the request so page 0 replaces the old rows instead
                // of being appended after them.
                data.clear();
                adapter.notifyDataSetChanged();
                getFeedsFromServer(page);

                // To keep animation for 1 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stop animation (This will be after 1 second)
                        if(swiperefresh.isRefreshing()){
                            swiperefresh.setRefreshing(false);
                        }
                    }
                }, 1000); // Delay in millis
            }
        });
        return view;
    }

    /**
     * Installs the debounced query listener, expands the search view without focusing it, and
     * hides the keyboard.
     */
    void gotoSearchMode(Menu menu) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submit only drops focus; searching is already driven by text changes.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // An empty query drops back to the unfiltered feed at page 0. The search string is
                // set to "", so the server receives an empty filter, and a search still waiting
                // for its 500 ms is cancelled.
                if (newText.isEmpty()) {
                    timer.cancel();
                    search=newText;
                    data.clear();
                    adapter.notifyDataSetChanged();
                    searchView.setFocusable(false);
                    searchView.clearFocus();
                    page=0;
                    getFeedsFromServer(page);
                    ivSearch.setVisibility(View.VISIBLE);
                } else {
                    ivSearch.setVisibility(View.GONE);
                    // Each keystroke cancels the pending search and schedules a new one, so fast
                    // typing of "abc" sends a single request for "abc".
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's own thread once the delay ends;
                                    // whitespace-only text is ignored, and shorter text is stored
                                    // without a request, so "ab" sends nothing while "abc" or "ab
                                    // " (length 3) requests page 0.
                                    if (!TextUtils.isEmpty(newText.trim())) {
                                        search=newText;
                                        if (search.length() >= 3) {
                                            isFromSearch=true;
                                            page=0;
                                            getFeedsFromServer(page);
                                        }
                                    }
                                }
                            },
                            DELAY
                    );
                }
                return true;
            }
        });
        searchView.onActionViewExpanded();
        searchView.clearFocus();
        try {
            JUtils.hideSoftKeyboard(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Builds trust managers from the default algorithm with a null KeyStore, which JSSE takes as
     * the platform's default trust store, and installs them on Ion's default client; a
     * GeneralSecurityException leaves Ion's current setting in place.
     */
    public void setUpSSL() {
        // Use the platform's default certificate validation
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            Ion.getDefault(getActivity()).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagerFactory.getTrustManagers());
        } catch (GeneralSecurityException e) {
        }
    }

    /**
     * Case-insensitive substring match on firstName; the matches go to adapter.filterList while
     * `data` keeps every row, so "an" keeps both "Andrew" and "Diana".
     */
    private void filter(String text) {
        ArrayList<FeedModel> filteredList = new ArrayList<>();
        for (FeedModel item : data) {
            if (item.firstName.toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(item);
            }
        }
        adapter.filterList(filteredList);
    }

    private void getFeedsFromServer(final int pageNumber) {
        try {
            JUtils.hideSoftKeyboard(getActivity());
        } catch (Exception e) {
        }
        Log.d(TAG, " pagePage " + pageNumber);
        // Search requests skip the blocking loader so typing is not interrupted.
        if(!isFromSearch) {
            customProgress = CustomProgress.show(getActivity(), null, false, true, null);
        }
        RFService apiService =
                RFClient.getClient().create(RFService.class);
        // Sends the header from preferences, the current search text (possibly null or "") and the
        // page number.
        Call<ResponseBody> call = apiService.getFeedData(JUtils.getHeader(spUser),search, pageNumber);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Search responses replace the list: it is cleared here before parsing, so only
                // rows from the latest search remain, while other responses append.
                if(isFromSearch) {
                    data.clear();
                    if(adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    customProgress.dismiss();
                }
                if (response.isSuccessful() && response.body() != null) {
                    String feedResult = null;
                    try {
                        feedResult = response.body().string();
                        Log.d(TAG, " feedResult " + feedResult);
                        // posted_on is read as "yyyy-MM-dd HH:mm:ss" and shown as "MM/dd/yyyy";
                        // text that does not parse leaves the date string null.
                        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdfOutPut = new SimpleDateFormat("MM/dd/yyyy");
                        JSONObject joJsonObject = new JSONObject(feedResult);
                        // A missing "success" key throws JSONException, which the catch below
                        // swallows, leaving the list as it was.
                        boolean flag = joJsonObject.getBoolean("success");
                        if (flag) {
                            if (joJsonObject.has("feeds")) {
                                JSONArray jaMoments = joJsonObject.getJSONArray("feeds");
                                // Only a non-empty page re-enables pagination, so an empty page
                                // keeps itemLoading true and the scroll listener stops requesting.
                                if (jaMoments.length() > 0) {
                                    itemLoading = false;
                                }
                                for (int feedsInc = 0; feedsInc < jaMoments.length(); feedsInc++) {
                                    JSONObject moment = jaMoments
                                            .getJSONObject(feedsInc);

                                    String dateStr = null;
                                    Date d = null;
                                    try {
                                        d = sdfInput.parse(moment
                                                .getString("posted_on"));
                                    } catch (ParseException e) {
                                    }

                                    if (d != null)
                                        dateStr = sdfOutPut.format(d);

                                    boolean isMyfeed = false;

                                    // A post counts as the user's own when its user_id equals the
                                    // stored user_id, which defaults to "0" when absent.
                                    if (Integer.parseInt(spUser.getString("user_id","0")) == (moment.getInt("user_id"))) {
                                        isMyfeed = true;
                                    }
                                    // Every listed key is required; a missing one throws
                                    // JSONException, which ends the loop and keeps the rows
                                    // already added.
                                    data.add(new FeedModel(moment.getInt("user_id"),
                                            moment.getString("first_name"), moment
                                            .getString("last_name"), moment
                                            .getString("status_message"), dateStr,
                                            moment.getInt("intro_type"), moment
                                            .getString("image_url"), isMyfeed,
                                            moment.getString("fb_id"), moment
                                            .getString("identifier"), moment
                                            .getString("mobile")));
                                }
                            }
                        } else {
                            // A success of false also stops pagination by leaving itemLoading set.
                            itemLoading = true;
                        }
                    } catch (IOException | JSONException j) {
                    }
                }else {
                    customProgress.dismiss();
                }
                // Both the success and error paths finish by refreshing the visibility state and
                // the adapter, and a loader still showing is dismissed.
                setErrorMessage();
                adapter.notifyDataSetChanged();
                if (customProgress != null && customProgress.isShowing()) {
                    customProgress.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                customProgress.dismiss();
                setErrorMessage();
                adapter.notifyDataSetChanged();
                if (customProgress != null && customProgress.isShowing()) {
                    customProgress.dismiss();
                }
            }
        });
    }

    /**
     * tvTextAfterFeed is always shown; with rows the list and search bar appear, and with none the
     * empty message appears and the search bar stays only for a search, so the user can still
     * change the query.
     */
    private void setErrorMessage() {
        tvTextAfterFeed.setVisibility(View.VISIBLE);
        tvTextAfterFeed.setText(activity.getResources().getString(R.string.tv_msg2_error_feed));
        if(data.size()>0){
            rv.setVisibility(View.VISIBLE);
            tvErrorMessage.setVisibility(View.GONE);
            llSearch.setVisibility(View.VISIBLE);
        }else {
            rv.setVisibility(View.GONE);
            tvErrorMessage.setText("We haven't found any introze users in your\n" +"contacts.");
            tvErrorMessage.setVisibility(View.VISIBLE);
            if(isFromSearch){
                llSearch.setVisibility(View.VISIBLE);
            }else {
                llSearch.setVisibility(View.GONE);
            }
        }
        try {
            JUtils.hideSoftKeyboard(getActivity());
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFeedCallBack; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        listener = (OnFeedCallBack) context;
    }

    /**
     * Called with isIntro true and the row's user id from the plus icon, and with isIntro false
     * and user id 0 from a profile result.
     */
    public interface OnFeedCallBack {
        void onFeedCallBack(String identifier, boolean isIntro, int userId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here and in onStop keeps the loader dialog from outliving the visible
        // fragment.
        if (customProgress != null) {
            customProgress.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (customProgress != null) {
            customProgress.dismiss();
        }
    }

    @Override
    public void onPlusIconClickListener(int position) {
        FeedModel feedModel = data.get(position);
        // Identifiers carry a "<user_id>_" prefix, which is removed before passing them on; with
        // user_id "42", "42_abc" becomes "abc".
        String userIdPrefix=spUser.getString("user_id","") + "_";
        String identifier = feedModel.identifier.replace(userIdPrefix,"");
        listener.onFeedCallBack(identifier, true, feedModel.userid);
    }

    @Override
    public void onClickedCall(int position) {
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call; if no
        // app can handle it, startActivity throws and a toast is shown.
        Uri number = Uri.parse("tel://" + data.get(position).mobile);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        try {
            startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Call failed, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClickedMessage(int position) {
        // The number goes in the "address" extra with an empty body, and the chooser lets the user
        // pick the messaging app.
        String mobile_no = data.get(position).mobile;
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("smsto:"));
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", new String(mobile_no));
        sendIntent.putExtra("sms_body", "");
        startActivity(Intent.createChooser(sendIntent, "Send sms via:"));
    }

    @Override
    public void onFeedItemClickedListener(int position) {
        FeedModel feedModel = data.get(position);
        Intent intent = new Intent(activity, FeedProfileActivity.class);
        // The whole row model is sent as JSON under "momentDetailsView"; request code 1 is the one
        // onActivityResult checks.
        intent.putExtra("momentDetailsView", new Gson().toJson(feedModel));
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A redirection flag reloads the full feed from page 0; otherwise the returned
                // identifier is stripped of the user prefix and passed to the host as a non-intro
                // callback.
                if (data.getBooleanExtra("is_for_redirection", false)) {
                    this.data.clear();
                    if(adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                    page = 0;
                    isFromSearch=false;
                    getFeedsFromServer(page);
                } else {
                    String userIdPrefix=spUser.getString("user_id","") + "_";
                    String identifier = data.getStringExtra("identifier").replace(userIdPrefix,"");
                    listener.onFeedCallBack(identifier, false, 0);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivClear) {
            // isFromCross is set only for the time this clear runs; clearSearchResult sets it back
            // to false.
            isFromCross = true;
            clearSearchResult(true);
        }
    }

    /**
     * Resets search state and reloads page 0 of the full feed. When clearText is set, the text field
     * is also emptied.
     */
    public void clearSearchResult(boolean clearText){
        isFromSearch = false;
        ivClear.setVisibility(View.GONE);
        search = "";
        data.clear();
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        page = 0;
        // The request is started before the text field is emptied.
        getFeedsFromServer(0);
        isFromCross=false;
        if(clearText) {
            etSearch.setText("");
        }
        // The loader that getFeedsFromServer just showed is dismissed here, so the reload runs
        // without a blocking loader.
        if(customProgress!=null && customProgress.isShowing()){
            customProgress.dismiss();
        }
    }
}
