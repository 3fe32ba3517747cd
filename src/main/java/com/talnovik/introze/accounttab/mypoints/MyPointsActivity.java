/*
 * Shows a paged list of point records under two tabs: points the user earned, and points earned
 * for the user. Both tabs share one list, adapter, page counter and loading flags; isFirst records
 * which tab is active and picks the endpoint. changeBtn swaps the tab visuals, resets paging and
 * requests page 0. The scroll listener requests the next page when the user nears the end. A
 * parsed reply either replaces or extends the list, then setErrorMessage shows either the list or
 * an empty-state text.
 */
package com.talnovik.introze.accounttab.mypoints;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnovik.introze.R;
import com.talnovik.introze.accounttab.mypoints.adapter.PointEarnedAdapter;
import com.talnovik.introze.accounttab.mypoints.pointearnedmodel.PointEarnedModel;
import com.talnovik.introze.accounttab.mypoints.pointhelp.PointsHelpActivity;
import com.talnovik.introze.customloader.CustomProgress;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPointsActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout llPointsIHaveEarned, llPointsEarnedForMe;
    View llPointsIHaveEarnedSelected, llPointsIHaveEarnedUnSelected,
            llPointsEarnedForMeSelected, llPointsEarnedForMeUnSelected;
    private RecyclerView rv;
    private PointEarnedAdapter pointEarnedAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Backing list for both tabs; a page-0 reply clears it, so rows from the previous tab do not
     * linger.
     */
    private ArrayList<PointEarnedModel> dataEarnedPoint = new ArrayList<>();
    private SharedPreferences spUser;
    private TextView tvErrorMessage;
    private String TAG = "dMyPointsActivity";
    /**
     * Paging starts once the last visible row is within this many rows of the end.
     */
    private int visibleThreshold = 5;
    /**
     * page is 0 for the first request of a tab and grows by one with each paging request.
     */
    private int lastVisibleItem, totalItemCount, page = 0;
    /**
     * itemLoading blocks the scroll listener while a request is pending or after a reply has ended
     * paging; isForPagination tells a callback to append rather than replace.
     */
    boolean itemLoading = false, isForPagination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_points);
        initHeader();
        initView();
    }

    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText(getResources().getString(R.string.tv_my_points));
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setVisibility(View.VISIBLE);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView imageView = findViewById(R.id.icQuestion);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyPointsActivity.this, PointsHelpActivity.class));
            }
        });
    }

    private void initView() {
        spUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        tvErrorMessage = findViewById(R.id.tvErrorMessage);
        llPointsIHaveEarned = findViewById(R.id.llPointsIHaveEarned);
        llPointsEarnedForMe = findViewById(R.id.llPointsEarnedForMe);
        llPointsIHaveEarned.setOnClickListener(this);
        llPointsEarnedForMe.setOnClickListener(this);
        llPointsIHaveEarnedSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab, null);
        llPointsIHaveEarnedUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);
        llPointsEarnedForMeSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab, null);
        llPointsEarnedForMeUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);
        rv = findViewById(R.id.rv);
        linearLayoutManager = new LinearLayoutManager(MyPointsActivity.this);
        rv.setLayoutManager(linearLayoutManager);
        // The adapter is attached to rv only when a reply yields rows, so until then the layout
        // manager reports zero items and the scroll listener returns early.
        pointEarnedAdapter = new PointEarnedAdapter(this, dataEarnedPoint);
        isFirst = true;
        changeBtn(llPointsIHaveEarned);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                if (totalItemCount == 0) {
                    return;
                }
                // Example: with 20 rows and the last visible position at 15, 20 <= 15 + 5 holds,
                // so the next page is requested; at position 14 it does not.
                if (!itemLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    // End has been reached
                    itemLoading = true;
                    // Incremented before the call, so the first paging request after page 0 asks
                    // for page 1.
                    page++;
                    isForPagination = true;
                    // isFirst picks the active tab's endpoint; the callback appends because
                    // isForPagination is now true.
                    if (isFirst) {
                        getPointsIHaveEarn();
                    } else {
                        getPointForMe();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        changeBtn(v);
    }

    /**
     * Resets both containers to their unselected view, then selects the tapped one and restarts
     * that tab from page 0.
     */
    private void changeBtn(View v) {
        llPointsIHaveEarned.removeAllViews();
        llPointsIHaveEarned.addView(llPointsIHaveEarnedUnSelected);
        ((Button) llPointsIHaveEarned.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tb_points_earned));
        llPointsIHaveEarned.findViewById(R.id.btnSelect).setClickable(false);
        llPointsIHaveEarned.findViewById(R.id.btnSelect).setFocusable(false);

        llPointsEarnedForMe.removeAllViews();
        llPointsEarnedForMe.addView(llPointsEarnedForMeUnSelected);
        ((Button) llPointsEarnedForMe.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tb_points_earned_for_me));
        llPointsEarnedForMe.findViewById(R.id.btnSelect).setClickable(false);
        llPointsEarnedForMe.findViewById(R.id.btnSelect).setFocusable(false);

        switch (v.getId()) {
            case R.id.llPointsIHaveEarned:
                llPointsIHaveEarned.removeAllViews();
                llPointsIHaveEarned.addView(llPointsIHaveEarnedSelected);
                ((Button) llPointsIHaveEarned.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tb_points_earned));
                llPointsIHaveEarned.findViewById(R.id.btnSelect).setClickable(false);
                llPointsIHaveEarned.findViewById(R.id.btnSelect).setFocusable(false);
                // Set before the request so that callbacks can tell which tab is active when they
                // arrive.
                isFirst = true;
                page = 0;
                isForPagination = false;
                // Reopening itemLoading lets the new tab page again, even if the previous tab had
                // stopped paging.
                itemLoading = false;
                getPointsIHaveEarn();
                break;
            case R.id.llPointsEarnedForMe:
                llPointsEarnedForMe.removeAllViews();
                llPointsEarnedForMe.addView(llPointsEarnedForMeSelected);
                ((Button) llPointsEarnedForMe.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tb_points_earned_for_me));
                llPointsEarnedForMe.findViewById(R.id.btnSelect).setClickable(false);
                llPointsEarnedForMe.findViewById(R.id.btnSelect).setFocusable(false);
                isFirst = false;
                page = 0;
                isForPagination = false;
                itemLoading = false;
                getPointForMe();
                break;
        }

    }

    /**
     * Created by the first request and reused with show() for later ones.
     */
    private CustomProgress pd;
    /**
     * true for the points-I-have-earned tab, false for the points-earned-for-me tab; both
     * callbacks check it before touching the list.
     */
    boolean isFirst = false;

    private void getPointsIHaveEarn() {
        // Basic credentials are rebuilt from the stored id and token for each request.
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String auth_encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        if (pd == null) {
            pd = CustomProgress.show(MyPointsActivity.this, null, false, true, null);
        } else {
            pd.show();
        }
        Log.d(TAG, " pagePage " + page);
        // The page number goes into the path, for example point/page/0, then point/page/1.
        Ion.with(this)
                .load("GET", "https://api.service.example/point/page/" + page)
                .setHeader("Authorization", "Basic " + auth_encoded)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String pointEarned) {
                pd.dismiss();
                // A reply that comes after the other tab was chosen is not shown.
                if (!isFirst) {
                    return;
                }
                // A first-page response replaces the list; a paging response appends. The adapter
                // is told at once, so a failed reply leaves no stale rows.
                if (!isForPagination) {
                    dataEarnedPoint.clear();
                    pointEarnedAdapter.notifyDataSetChanged();
                }
                Log.d(TAG, " pointEarned" + pointEarned);
                if (pointEarned != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(pointEarned);
                        // A result other than "success" sets itemLoading, so the scroll listener
                        // stops asking for pages.
                        if (TextUtils.equals("success", jsonObject.getString("result"))) {
                            if (jsonObject.has("points")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("points");
                                // A non-empty page reopens paging; an empty one keeps it closed,
                                // which is how the end of the list is detected.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    itemLoading = false;
                                } else {
                                    itemLoading = true;
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each row gets its own value from generateRandomNuber, which
                                    // is passed into PointEarnedModel.
                                    int random = generateRandomNuber();
                                    JSONObject singlePoint = jsonArray.getJSONObject(i);
                                    // All six fields are read with strict getters; a missing one
                                    // throws JSONException, which ends parsing with the earlier
                                    // rows kept in the list but skips the adapter update and
                                    // setErrorMessage.
                                    dataEarnedPoint.add(new PointEarnedModel(singlePoint.getString("first_name"), singlePoint.getString("last_name"), singlePoint.getString("image"), singlePoint.getString("message"), singlePoint.getInt("points"), random));
                                }
                                if (dataEarnedPoint.size() > 0) {
                                    // Attaching here is what makes rv start showing rows and
                                    // feeding the scroll listener.
                                    rv.setAdapter(pointEarnedAdapter);
                                    pointEarnedAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            itemLoading = true;
                            pointEarnedAdapter.notifyDataSetChanged();
                        }
                        // Runs after both result branches, but not when the body is null or fails
                        // to parse.
                        setErrorMessage();
                    } catch (JSONException e1) {

                    }
                }
            }
        });

    }

    /**
     * Visibility depends only on the shared list size; isFirst chooses the empty text, so it
     * matches whichever tab is active.
     */
    private void setErrorMessage() {
        if (dataEarnedPoint.size() > 0) {
            rv.setVisibility(View.VISIBLE);
            tvErrorMessage.setVisibility(View.GONE);

        } else {
            rv.setVisibility(View.GONE);
            tvErrorMessage.setVisibility(View.VISIBLE);
            if (isFirst) {
                tvErrorMessage.setText("You don't have any points yet.");
            } else {
                tvErrorMessage.setText("Other users you've invited to Introze haven't earned any points for you yet.");
            }
        }
    }

    /**
     * Follows the same request, paging and parsing flow as getPointsIHaveEarn, against the
     * pointFrom endpoint.
     */
    private void getPointForMe() {
        String auth = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        String auth_encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        if (pd == null) {
            pd = CustomProgress.show(MyPointsActivity.this, null, false, true, null);
        } else {
            pd.show();
        }
        // For example, the third page of this tab requests pointFrom/page/2.
        Ion.with(this)
                .load("GET", "https://api.service.example/pointFrom/page/" + page)
                .setHeader("Authorization", "Basic " + auth_encoded)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String pointForMe) {
                if (isFirst) {
                    return;
                }
                if (!isForPagination) {
                    dataEarnedPoint.clear();
                    pointEarnedAdapter.notifyDataSetChanged();
                }
                pd.dismiss();
                Log.d(TAG, " pointForMe" + pointForMe);
                if (pointForMe != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(pointForMe);
                        if (!isForPagination) {
                            dataEarnedPoint.clear();
                            pointEarnedAdapter.notifyDataSetChanged();
                        }
                        if (TextUtils.equals("success", jsonObject.getString("result"))) {
                            if (jsonObject.has("points")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("points");
                                // As in getPointsIHaveEarn, an empty page stops further paging.
                                itemLoading = jsonArray.length() == 0;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    int random = generateRandomNuber();
                                    JSONObject singlePoint = jsonArray.getJSONObject(i);
                                    dataEarnedPoint.add(new PointEarnedModel(singlePoint.getString("first_name"), singlePoint.getString("last_name"), singlePoint.getString("image"), singlePoint.getString("message"), singlePoint.getInt("points"), random));
                                }
                                if (dataEarnedPoint.size() > 0) {
                                    rv.setAdapter(pointEarnedAdapter);
                                    pointEarnedAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            pointEarnedAdapter.notifyDataSetChanged();
                        }
                        setErrorMessage();
                    } catch (JSONException e1) {

                    }
                }
            }
        });

    }
    /**
     * Builds a fresh Random on each call; nextInt((33 - 0) + 1) is nextInt(34), so the result is 0
     * to 33 inclusive.
     */
    private int generateRandomNuber() {
        Random rand = new Random();
        return rand.nextInt((33 - 0) + 1) + 0;
    }

}
