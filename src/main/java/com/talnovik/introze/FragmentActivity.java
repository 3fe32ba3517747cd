/*
 * Shows a two-tab list of introductions in one shared RecyclerView: invitations addressed to the
 * current user, and introductions the user made. Tapping a tab swaps each container between
 * pre-inflated selected and unselected views and starts a Retrofit request. The reply is parsed
 * into ActivityModel or ByUModel lists, bound to that tab's adapter, and reported through
 * OnAfterForULoadListener, which the host activity must implement. Deep-link data in JSession
 * picks the starting tab, or an invitation to open once the first list loads. The invitation
 * screen's result then decides whether to go to the feed, report a created introduction or reload
 * the list.
 */
package com.talnovik.introze;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.talnovik.introze.activities.ActivityModel;
import com.talnovik.introze.activities.byu.ByUDialog;
import com.talnovik.introze.activities.byu.ByUModel;
import com.talnovik.introze.activitytab.ByUAdapter;
import com.talnovik.introze.activitytab.InForYouAdapter;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.repository.server.rf.RFClient;
import com.talnovik.introze.repository.server.rf.RFService;
import com.talnovik.introze.workmanager.WorkerCallManualSync;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.TrustManagerFactory;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter, dialog and click callbacks itself, so row taps, relation taps, tab taps
 * and dialog dismissal all come back to this one instance.
 */
public class FragmentActivity extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, ByUAdapter.OnInForByClickListener, ByUDialog.DialogDismiss, InForYouAdapter.OnInForYouClickListener {

    private String TAG = "dFragmentActivity";
    /**
     * Host activity, cast in onAttach; load results, the unread count and navigation requests all
     * go out through it.
     */
    private OnAfterForULoadListener forULoadedListener;
    private LinearLayout llInForYou, llInByYou;
    private RecyclerView rv;
    private TextView tvErrorMessage;
    /**
     * Created by the first request and reused afterwards; both tab requests show and dismiss this
     * same instance.
     */
    private CustomProgress pd;
    /**
     * For-me invitations, given to adapterInForYou at creation and afterwards only cleared and
     * refilled in place, never reassigned, so notifyDataSetChanged is enough to refresh the rows.
     */
    private ArrayList<ActivityModel> data = new ArrayList<>();
    private InForYouAdapter adapterInForYou;
    /**
     * By-me introductions, given to adapterByU and, like data, only cleared and refilled in place.
     */
    private ArrayList<ByUModel> dataByU = new ArrayList<>();
    private ByUAdapter adapterByU;
    /**
     * Inflated once in initView. Each tab container holds one view of its pair at a time, and the
     * request callbacks check whether a Selected view has a parent to tell which tab is current.
     */
    View llInForYouSelected;
    View llInForYouUnSelected;
    View llInByYouSelected;
    View llInByYouUnSelected;
    /**
     * Only incremented while parsing for-me replies, so changeBtn and onActivityResult zero it
     * before each for-me fetch.
     */
    private int unreadCount = 0;
    private Activity activity;
    private JUser jUser;
    /**
     * Rel id taken from an invitation deep link; gotoInvitation uses it once the for-me list has
     * loaded.
     */
    private int relId;
    private SharedPreferences spUser;

    /**
     * Built once in onCreateView and refilled through builder.setValues on each relation tap.
     */
    ByUDialog builder;
    private AlertDialog dialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnAfterForULoadListener.
        forULoadedListener = (FragmentActivity.OnAfterForULoadListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout params of the layout's root element are not resolved
        // against a parent.
        View v = inflater.inflate(R.layout.fragment_activity, null);
        activity = getActivity();
        jUser = JUser.getInstance(activity);
        // The dialog is created once, anchored to the start edge, with a transparent window
        // background so only its own layout is drawn.
        builder = new ByUDialog(getActivity(), this);
        dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.START);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // These preferences supply the request headers through JUtils.getHeader and the user_id
        // used to trim identifiers.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // initView already selects the for-me tab and sends its request. The deep-link handling
        // below runs on the same main thread, so it finishes before any Retrofit callback can be
        // delivered.
        initView(v);
        String deepLinkScreen = null;

        if (!TextUtils.isEmpty(JSession.category)) {
            deepLinkScreen = JSession.category;
        }
        if (deepLinkScreen != null) {
            // For an invitation link, the rel id is kept for gotoInvitation, and the stored
            // deep-link fields are cleared in JUser.
            if (TextUtils.equals("NEW_INTROZE_INVITATION", deepLinkScreen) || TextUtils.equals("introze", deepLinkScreen)) {
                relId = JSession.rel_id;
                clearDeeplinkingData();
            } else if (TextUtils.equals("INTROZE_ACCEPTED", deepLinkScreen)) {
                // Selecting the by-me tab sends a second request; the for-me reply already in
                // flight is then dropped by its tab check.
                changeBtn(llInByYou);
            }
        }

        return v;
    }

    /**
     * Blanks the three deep-link fields and persists them with save.
     */
    private void clearDeeplinkingData() {
        jUser.setDeepLinkId("");
        jUser.setForDeepLinking(false);
        jUser.setDeepLinkScreen("");
        jUser.save(getActivity());
    }

    private void initView(View v) {
        llInForYou = v.findViewById(R.id.llInForYou);
        llInByYou = v.findViewById(R.id.llInByYou);
        llInForYou.setOnClickListener(this);
        llInByYou.setOnClickListener(this);

        llInForYouSelected = LayoutInflater.from(activity).inflate(R.layout.adapter_selected_tab, null);
        llInForYouUnSelected = LayoutInflater.from(activity).inflate(R.layout.adapter_unselect_tab, null);

        llInByYouSelected = LayoutInflater.from(activity).inflate(R.layout.adapter_selected_tab, null);
        llInByYouUnSelected = LayoutInflater.from(activity).inflate(R.layout.adapter_unselect_tab, null);

        tvErrorMessage = v.findViewById(R.id.tvErrorMessage);

        rv = v.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapterInForYou = new InForYouAdapter(getActivity(), data, this);
        adapterByU = new ByUAdapter(getActivity(), dataByU, this);
        // Trust managers are set on the default Ion client before changeBtn sends the first
        // request.
        setUpSSL();
        changeBtn(llInForYou);
    }

    public void setUpSSL() {
        // Use the platform's default certificate validation for Ion's SSL connections
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store. A
            // GeneralSecurityException is logged and leaves Ion's client unchanged.
            factory.init((KeyStore) null);
            Ion.getDefault(getActivity()).getHttpClient().getSSLSocketMiddleware().setTrustManagers(factory.getTrustManagers());
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "setUpSSL", e);
        }
    }

    /**
     * First resets both containers to their unselected views and labels. Then, for the clicked
     * container, it swaps in the selected view, empties the other tab's list and fetches this
     * tab's list. Any other view id leaves both tabs unselected and fetches nothing.
     */
    private void changeBtn(View v) {

        // removeAllViews must come before addView, because re-adding a view that still has a
        // parent throws IllegalStateException. Selected and unselected layouts share the btnSelect
        // id, so findViewById finds the button of the view just attached. That button is made
        // non-clickable so taps reach the container's listener.
        llInForYou.removeAllViews();
        llInForYou.addView(llInForYouUnSelected);
        ((Button) llInForYou.findViewById(R.id.btnSelect)).setText(this.getResources().getString(R.string.introze_for_me));
        llInForYou.findViewById(R.id.btnSelect).setClickable(false);
        llInForYou.findViewById(R.id.btnSelect).setFocusable(false);

        llInByYou.removeAllViews();
        llInByYou.addView(llInByYouUnSelected);
        ((Button) llInByYou.findViewById(R.id.btnSelect)).setText(this.getResources().getString(R.string.introze_by_me));
        llInByYou.findViewById(R.id.btnSelect).setClickable(false);
        llInByYou.findViewById(R.id.btnSelect).setFocusable(false);

        switch (v.getId()) {
            case R.id.llInByYou:
                llInByYou.removeAllViews();
                llInByYou.addView(llInByYouSelected);
                ((Button) llInByYou.findViewById(R.id.btnSelect)).setText(this.getResources().getString(R.string.introze_by_me));
                llInByYou.findViewById(R.id.btnSelect).setClickable(false);
                llInByYou.findViewById(R.id.btnSelect).setFocusable(false);
                // The RecyclerView may still show the by-me adapter until the reply arrives.
                // Emptying the for-me list here keeps stale rows out if that adapter is attached.
                data.clear();
                adapterInForYou.notifyDataSetChanged();
                getIntrozeByYou();
                break;

            case R.id.llInForYou:
                llInForYou.removeAllViews();
                llInForYou.addView(llInForYouSelected);
                ((Button) llInForYou.findViewById(R.id.btnSelect)).setText(this.getResources().getString(R.string.introze_for_me));
                llInForYou.findViewById(R.id.btnSelect).setClickable(false);
                llInForYou.findViewById(R.id.btnSelect).setFocusable(false);
                dataByU.clear();
                adapterByU.notifyDataSetChanged();
                // Zeroed here because getIntrozeForYou only adds to it.
                unreadCount = 0;
                getIntrozeForYou();
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the for-me list.
        forULoadedListener.onGotoInvitation(data.get(position));
    }

    private void getIntrozeForYou() {
        // The progress view is created on the first call and only shown again afterwards.
        if (pd == null) {
            pd = CustomProgress.show(getActivity(), null, false, true, null);
        } else {
            pd.show();
        }

        // Retrofit on Android delivers these callbacks on the main thread, so they can touch views
        // and the lists directly.
        RFClient.getClient().create(RFService.class).getForYouResult(JUtils.getHeader(spUser)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                pd.dismiss();
                // A late reply after the "by me" tab was selected is dropped, so it cannot put
                // this tab's list under that tab.
                if (llInForYouSelected.getParent() == null) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject jObj;
                        String res;
                        res = response.body().string();
                        jObj = new JSONObject(res);
                        // A result other than "success" shows the empty message. A success without
                        // "invitations" shows it only when a "message" key is present; otherwise
                        // the screen is left as it was.
                        if (TextUtils.equals("success", jObj.getString("result"))) {
                            if (jObj.has("invitations")) {

                                JSONArray jArr = jObj.getJSONArray("invitations");
                                // Cleared again inside the reply, so the list holds exactly this
                                // reply's items even if another reply filled it meanwhile.
                                data.clear();
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject obj = jArr.getJSONObject(i);
                                    Log.d("RelFbId", "" + obj.optString("rel_fb_id"));
                                    // getString and getInt throw JSONException on a missing key,
                                    // which ends parsing in the catch below. The items added so
                                    // far are kept and the adapter refresh is skipped. The
                                    // optString fields fall back to an empty string instead.
                                    data.add(new ActivityModel(
                                            obj.getInt("rel_id") + "",
                                            obj.getString("userBy_first_name"),
                                            obj.getString("userBy_last_name"),
                                            obj.getInt("relation_type"),
                                            obj.getString("rel_user_first_name"),
                                            obj.getString("rel_user_last_name"),
                                            obj.getString("reason"),
                                            obj.getString("rel_user_image"),
                                            obj.getString("by_user_image"),
                                            obj.getInt("accepted_status"),
                                            obj.getInt("person"),
                                            obj.optString("rel_fb_id"),
                                            obj.optString("by_fb_id"),
                                            obj.getInt("user_1_status"),
                                            obj.getInt("user_2_status"),
                                            obj.getInt("by_user_id"),
                                            obj.getInt("rel_user_id"),
                                            obj.getInt("rel_id"),
                                            obj.getString("created_on"),
                                            obj.getString("rel_identifier"),
                                            obj.getString("by_identifier"))
                                    );
                                    // && binds tighter than ||, so an item is unread when the user
                                    // is person 2 with user_2_status 0, or person 1 with
                                    // user_1_status 0. For example, person 1 with statuses 0 and 1
                                    // counts, but person 2 with the same statuses does not.
                                    // data.get(i) is the item just added, because the list was
                                    // cleared before the loop.
                                    if (data.get(i).user_2_status == 0 && data.get(i).person == 2 || data.get(i).user_1_status == 0 && data.get(i).person == 1) {
                                        unreadCount++;
                                    }
                                }
                                // The shared RecyclerView is pointed at this tab's adapter only
                                // once results arrive. Until then it keeps showing whichever
                                // adapter was set last; a reply for a tab no longer selected
                                // returned above.
                                rv.setAdapter(adapterInForYou);
                                adapterInForYou.notifyDataSetChanged();
                                Log.d(TAG, " unreadCount " + unreadCount);
                                // The host gets the unread count first, then the full list after
                                // the empty view is updated.
                                forULoadedListener.showUnreadCountForActivity(unreadCount);
                                setEmptyViewForU(data.size());
                                forULoadedListener.onAfterForULoaded(data);

                                //this will open new introze invitation screen directly if isFromNotification is true
                                if (HomeActivity.isFromNotification) {
                                    // The static flag is reset before navigating, so a later
                                    // reload does not open the invitation again. If no item
                                    // matches relId, gotoInvitation opens nothing.
                                    HomeActivity.isFromNotification = false;
                                    gotoInvitation(relId);
                                }
                            } else if (jObj.has("message")) {
                                setEmptyViewForU(0);
                            }
                        } else {
                            setEmptyViewForU(0);
                        }
                    } catch (IOException | JSONException e) {
                    }
                } else {
                    setEmptyViewForU(0);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                if (llInForYouSelected.getParent() == null) {
                    return;
                }
                setEmptyViewForU(0);
            }
        });
    }


    private void getIntrozeByYou() {
        // With user_id "42" this is "42_", so an identifier "42_17" becomes "17" in the last two
        // ByUModel arguments. replace removes every occurrence, and with no stored id each "_" is
        // stripped.
        String repUserId = spUser.getString("user_id", "") + "_";
        if (pd == null) {
            pd = CustomProgress.show(getActivity(), null, false, true, null);
        } else {
            pd.show();
        }
        RFClient.getClient().create(RFService.class).getByYouResult(JUtils.getHeader(spUser)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                pd.dismiss();
                // Same rule the other way: dropped once the "for me" tab is selected again.
                if (llInByYouSelected.getParent() == null) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject jObj;
                        String res;
                        res = response.body().string();
                        jObj = new JSONObject(res);
                        Log.d(TAG, "byUResponse " + res);
                        if (TextUtils.equals("success", jObj.getString("result"))) {
                            if (jObj.has("invitations")) {

                                JSONArray jArr = jObj.getJSONArray("invitations");
                                dataByU.clear();
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject obj = jArr.getJSONObject(i);
                                    // fb_id is read from the top-level response, not from obj, so
                                    // every item gets the same value.
                                    dataByU.add(new ByUModel(obj.getString("user1_first_name"),
                                            obj.getString("user1_last_name"),
                                            obj.getString("user2_first_name"),
                                            obj.getString("user2_last_name"),
                                            obj.getInt("relation_type"),
                                            obj.getInt("accepted_status"),
                                            obj.getString("reason"),
                                            obj.getString("by_first_name"),
                                            obj.getString("by_last_name"),
                                            obj.getString("user_image_1"),
                                            obj.getString("user_image_2"),
                                            obj.getString("by_user_image"),
                                            obj.optString("fb_id_1"),
                                            obj.optString("fb_id_2"),
                                            jObj.optString("fb_id"),
                                            obj.getInt("rel_id"),
                                            obj.optString("identifier_1"),
                                            obj.optString("identifier_2"),
                                            obj.getInt("user_1_status"),
                                            obj.getInt("user_2_status"),
                                            obj.optString("identifier_1").replace(repUserId, ""),
                                            obj.optString("identifier_2").replace(repUserId, "")
                                    ));
                                }
                                // The shared RecyclerView switches to the by-me adapter only now,
                                // as it does for the for-me list.
                                rv.setAdapter(adapterByU);
                                adapterByU.notifyDataSetChanged();
                                setEmptyViewByU(dataByU.size());
                                forULoadedListener.onAfterByULoaded(dataByU);
                            } else if (jObj.has("message")) {
                                setEmptyViewByU(0);
                            }
                        } else {
                            setEmptyViewByU(0);
                        }
                    } catch (IOException | JSONException e) {
                    }
                } else {
                    setEmptyViewByU(0);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                if (llInByYouSelected.getParent() == null) {
                    return;
                }
                setEmptyViewByU(0);
            }
        });
    }

    /**
     * Opens the first for-me item whose relId matches, serialized with Gson under
     * momentDetailsView. It only searches the current data, so it must run after the for-me list
     * is filled. The request code routes the invitation screen's result to onActivityResult.
     */
    private void gotoInvitation(int relId) {

        ActivityModel invite = null;
        for (ActivityModel inviteModel : data) {
            Log.d("BothRelId", relId + " " + inviteModel.relUserId);
            if (inviteModel.relId == relId) {
                invite = inviteModel;
                break;
            }
        }
        if (invite != null) {
            Intent intent = new Intent(activity, NewIntrozeInvitationActivity.class);
            intent.putExtra("momentDetailsView", new Gson().toJson(invite));
            startActivityForResult(intent, Constant.CALL_BACK_REFERSH_ACTIVITY);
        }
    }

    @Override
    public void onClick(View v) {
        // Both tab containers register this listener, and their ids choose the tab in changeBtn.
        changeBtn(v);
    }

    /**
     * Shows the list when data has items; otherwise it hides the list and puts the for-me empty
     * message in the shared text view.
     */
    private void setEmptyViewForU(int i) {
        if (data.size() > 0) {
            rv.setVisibility(View.VISIBLE);
            tvErrorMessage.setVisibility(View.GONE);
        } else {
            tvErrorMessage.setText(activity.getResources().getString(R.string.tv_msg1_error_activity));
            rv.setVisibility(View.GONE);
            tvErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The by-me counterpart, using dataByU and the second empty message.
     */
    private void setEmptyViewByU(int i) {
        if (dataByU.size() > 0) {
            rv.setVisibility(View.VISIBLE);
            tvErrorMessage.setVisibility(View.GONE);
        } else {
            tvErrorMessage.setText(activity.getResources().getString(R.string.tv_msg2_error_activity));
            rv.setVisibility(View.GONE);
            tvErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRelationClicked(int pos, String shortName, String reason, String url) {
        // Newlines in the reason become spaces before the text is handed to the dialog.
        if (reason.contains("\n")) {
            builder.setValues(shortName, reason.replace("\n", " "), url);
        } else {
            builder.setValues(shortName, reason, url);
        }
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the manual-sync upload state: no S3 key, a key with the file uploaded, or a key
        // without it.
        if (jUser.isDoManualSync()) {
            if (TextUtils.isEmpty(jUser.getS3Key())) {
                Log.d(TAG, " isEmpty ");
            } else {
                Log.d(TAG, " isNotEmpty ");

                if (jUser.isS3FileUploaded()) {
                    Log.d(TAG, " s3FileUploaded ");
                } else {
                    Log.d(TAG, " s3FileNotUploaded ");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branches are tried in order: redirection wins over create, and only when neither
        // flag is set is the for-me list cleared and fetched again. Results other than RESULT_OK
        // do nothing. The Intent parameter shadows the data field, which is why the list is
        // reached as this.data.
        if (requestCode == Constant.CALL_BACK_REFERSH_ACTIVITY) {
            if (resultCode == getActivity().RESULT_OK) {
                boolean isForRedirection = data.getBooleanExtra("is_for_redirection", false);
                boolean isForCreate = data.getBooleanExtra("is_for_create", false);
                if (isForRedirection) {
                    forULoadedListener.gotoFeed();
                } else if (isForCreate) {
                    String repUserId = spUser.getString("user_id", "") + "_";
                    // The same user_id prefix stripping as in getIntrozeByYou, applied to the
                    // identifier of the created introduction.
                    String identifier = data.getStringExtra("identifier").replace(repUserId, "");
                    forULoadedListener.CreateIntrozeCallBack(identifier);
                } else {
                    if (this.data != null) {
                        this.data.clear();
                        adapterInForYou.notifyDataSetChanged();
                    }
                    unreadCount = 0;
                    getIntrozeForYou();
                }
            }
        }
    }

    @Override
    public void dialogDismiss() {
        dialog.dismiss();
    }

    @Override
    public void onInForYouClickedListener(int pos) {
        // Same navigation as gotoInvitation, for the tapped row; the result also returns to
        // onActivityResult.
        Intent intent = new Intent(activity, NewIntrozeInvitationActivity.class);
        intent.putExtra("momentDetailsView", new Gson().toJson(data.get(pos)));
        startActivityForResult(intent, Constant.CALL_BACK_REFERSH_ACTIVITY);
    }

    @Override
    public void OnInByYouClickedListener(int pos) {

    }

    private void callGetIntrozeUser() {
        // Enqueues one WorkerCallManualSync run with empty input data, and only when
        // WorkManager.getInstance returns an instance.
        Data data = new Data.Builder()
                .build();
        OneTimeWorkRequest createdInviteWorkRequest = new OneTimeWorkRequest.Builder(WorkerCallManualSync.class).setInputData(data).build();
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(createdInviteWorkRequest);
        }
    }

    /**
     * Callbacks the host activity implements. The lists it receives are the fragment's own
     * instances, which the fragment later clears and refills in place.
     */
    public interface OnAfterForULoadListener {
        void onAfterForULoaded(ArrayList<ActivityModel> allData);

        void onAfterByULoaded(ArrayList<ByUModel> allData);

        void showUnreadCountForActivity(int count);

        void onGotoInvitation(ActivityModel model);

        void gotoFeed();

        void CreateIntrozeCallBack(String identifier);
    }
}
