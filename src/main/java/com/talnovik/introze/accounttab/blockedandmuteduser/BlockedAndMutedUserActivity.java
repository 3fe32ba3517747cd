/*
 * Shows the signed-in user's blocked or muted users in one list with two tabs, and lets each row
 * be unblocked or unmuted. Choosing a tab in changeBtn swaps in the selected or unselected tab
 * view, empties the shared data list and fetches that tab's users from the server. The reply fills
 * data, which the adapter reads directly, and setOrChangeErrorMessage then switches between the
 * list and an empty-state message. A row tap reaches OnClickedUnBlockUnMuteListener, which sends
 * an unblock or unmute request chosen by the row's own flag; on success the row leaves data and
 * the matching local contact record is updated. Every request carries a Basic Authorization header
 * built from the stored user id and token.
 */
package com.talnovik.introze.accounttab.blockedandmuteduser;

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

import com.activeandroid.query.Select;
import com.talnovik.introze.R;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.tables.TableContacts;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedAndMutedUserActivity extends AppCompatActivity implements View.OnClickListener, BlockedUnblockedAdapter.onClickUnBlockUnMuteListener {
    private String TAG = "dBlockedAndMutedUserActivity";
    private LinearLayout llBlocked, llMuted;
    private SharedPreferences spUser;
    /**
     * Four detached tab views inflated once in initView; changeBtn moves them in and out of
     * llBlocked and llMuted on each tab change.
     */
    View llBlockedSelected, llBlockedUnSelected, llMutedSelected, llMutedUnSelected;
    private TextView tvErrorMessage, tvMessage;
    private ImageView ivBlockMute;
    /**
     * Progress dialog created by the first list request and reused by every later one through
     * show().
     */
    private CustomProgress pd;
    private RecyclerView rv;
    private BlockedUnblockedAdapter adapter;
    /**
     * Backing list shared by reference with the adapter, so every clear, add or remove here must
     * be followed by a notify call for the RecyclerView to redraw.
     */
    private ArrayList<BlockMuteModel> data = new ArrayList<>();
    /**
     * The id of the tab shown (R.id.llBlocked or R.id.llMuted); a list reply for the other tab is
     * ignored.
     */
    private int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_and_muted_user);
        // initHeader must run first: it sets spUser, which the blocked-user request started from
        // initView reads.
        initHeader();
        initView();
    }

    private void initHeader() {
        // Holds user_id and user_token, which every request reads to build its Authorization
        // header.
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_blocked_and_muted_users));
        ImageButton btnBack = findViewById(R.id.ibBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        llBlocked = findViewById(R.id.llBlocked);
        llMuted = findViewById(R.id.llMuted);

        llBlocked.setOnClickListener(this);
        llMuted.setOnClickListener(this);

        // Each view is inflated with no parent so it can be added to a tab later; a view can have
        // only one parent at a time, so each tab gets its own selected and unselected view.
        llBlockedSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab_blocke_mute, null);
        llBlockedUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);
        llMutedSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab_blocke_mute, null);
        llMutedUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);

        tvErrorMessage = findViewById(R.id.tvErrorMessage);
        tvMessage = findViewById(R.id.tvMessage);
        ivBlockMute = findViewById(R.id.ivBlockMute);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this same list object, so later changes to data are what it shows.
        adapter = new BlockedUnblockedAdapter(this, data, this);
        rv.setAdapter(adapter);
        // Opens on the Blocked tab, which also starts the first blocked-user fetch.
        changeBtn(llBlocked);
    }

    @Override
    public void onClick(View v) {
        // Both tab containers share this listener; the tapped view's id picks the tab.
        changeBtn(v);
    }

    /**
     * Resets both tabs to the unselected look, then puts the selected view into the tab whose id
     * matches v, clears the list and starts that tab's fetch. Tapping the tab already shown
     * fetches it again. The button inside each tab view is made non-clickable and non-focusable so
     * it does not take the tap meant for the container. An id matching neither case leaves both
     * tabs unselected and fetches nothing, though selectedTab still takes that id.
     */
    private void changeBtn(View v) {
        llBlocked.removeAllViews();
        llBlocked.addView(llBlockedUnSelected);
        ((Button) llBlocked.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_blocked));
        llBlocked.findViewById(R.id.btnSelect).setClickable(false);
        llBlocked.findViewById(R.id.btnSelect).setFocusable(false);

        llMuted.removeAllViews();
        llMuted.addView(llMutedUnSelected);
        ((Button) llMuted.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_muted));
        llMuted.findViewById(R.id.btnSelect).setClickable(false);
        llMuted.findViewById(R.id.btnSelect).setFocusable(false);

        // Recorded before the fetch starts so the reply callbacks can tell whether their tab is
        // still the one shown.
        selectedTab = v.getId();
        switch (v.getId()) {
            case R.id.llBlocked:
                llBlocked.removeAllViews();
                llBlocked.addView(llBlockedSelected);
                Button btnBlocked = llBlocked.findViewById(R.id.btnSelect);
                btnBlocked.setText(getResources().getString(R.string.tv_blocked));
                llBlocked.findViewById(R.id.btnSelect).setClickable(false);
                llBlocked.findViewById(R.id.btnSelect).setFocusable(false);
                // Emptied at once so the other tab's rows are not shown while this request is in
                // flight.
                data.clear();
                adapter.notifyDataSetChanged();
                getBlockUserList();
                break;
            case R.id.llMuted:
                llMuted.removeAllViews();
                llMuted.addView(llMutedSelected);
                Button btnMuted = llMuted.findViewById(R.id.btnSelect);
                btnMuted.setText(getResources().getString(R.string.tv_muted));
                llMuted.findViewById(R.id.btnSelect).setClickable(false);
                llMuted.findViewById(R.id.btnSelect).setFocusable(false);
                data.clear();
                adapter.notifyDataSetChanged();
                getMuteUserList();
                break;
        }
    }

    private void getBlockUserList() {
        // Credentials are joined as id:token and Base64-encoded with NO_WRAP so the header has no
        // line breaks; for example id 42 and token abc give "42:abc", encoded as NDI6YWJj.
        String encodeUserData = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String auth = Base64.encodeToString(encodeUserData.getBytes(), Base64.NO_WRAP);
        // The dialog is created once and then reused across tab switches.
        if (pd == null) {
            pd = CustomProgress.show(this, null, false, true, null);
        } else {
            pd.show();
        }
        Ion.with(this)
                .load("GET", "https://api.sample-service.example/get_blocked_users")
                .setHeader("Authorization", "Basic " + auth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String getBlockListResult) {
                        Log.d(TAG, " getBlockListResult " + getBlockListResult);
                        // Dismissed before the tab check so the dialog closes even when this reply
                        // is dropped.
                        pd.dismiss();
                        // If the muted tab was chosen before this reply arrived, it is not shown.
                        if (selectedTab != R.id.llBlocked) {
                            return;
                        }
                        // The list is cleared again when the response arrives, so a second reply
                        // for this tab replaces the rows of the first rather than being appended.
                        data.clear();
                        // A null body skips parsing and leaves data empty.
                        if (getBlockListResult != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(getBlockListResult);
                                // Rows are added only when result is "success"; any other result
                                // leaves data empty. Parsing stops at the first JSONException,
                                // such as a missing key in an entry.
                                if (TextUtils.equals("success", jsonObject.getString("result"))) {
                                    JSONArray dataArray = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject data = dataArray.getJSONObject(i);
                                        // The true flag marks the row as blocked, which makes the
                                        // adapter label it Unblock and sends its tap to
                                        // unBlockUser.
                                        BlockMuteModel model = new BlockMuteModel(data.getInt("id"), data.getString("first_name"), data.getString("last_name"), true);
                                        // Qualified with the class name because the loop variable
                                        // data hides the field.
                                        BlockedAndMutedUserActivity.this.data.add(model);
                                    }
                                }
                                setOrChangeErrorMessage(true);
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e1) {
                            }
                        }
                        // Also runs after a null body or a parse error, so the empty-state message
                        // shows whenever no rows were read.
                        setOrChangeErrorMessage(true);
                    }
                });
    }

    /**
     * Chooses between the list and the empty state by the size of data alone; isBlock only picks
     * the texts and icon, so isBlock false with zero rows shows the mute icon and the
     * no-muted-users text.
     */
    private void setOrChangeErrorMessage(boolean isBlock) {
        if (data.size() > 0) {
            rv.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setVisibility(View.GONE);

            ivBlockMute.setVisibility(View.GONE);
            if (isBlock) {
                tvMessage.setText(getResources().getString(R.string.tv_msg1));
            } else {
                tvMessage.setText(getResources().getString(R.string.tv_msg2));
            }
        } else {
            rv.setVisibility(View.GONE);
            tvMessage.setVisibility(View.GONE);
            tvErrorMessage.setVisibility(View.VISIBLE);

            ivBlockMute.setVisibility(View.VISIBLE);
            if (isBlock) {
                ivBlockMute.setBackgroundResource(R.drawable.ic_block_svg);
                tvErrorMessage.setText("You haven’t blocked any users.\nBlocked users are unable to\nsend an introze to you.");
            } else {
                ivBlockMute.setBackgroundResource(R.drawable.ic_mute_svg);
                tvErrorMessage.setText("You haven’t muted any users.\nMuted users will not display in your feed\nbut they can send you a new introze.");
            }
        }
    }

    /**
     * The row tapped (found by its position at tap time) is removed only after the server replies
     * with "success". The local contacts table is updated to match.
     */
    private void unBlockUser(final int userId, final int position) {
        // Taken now, while position still indexes the tapped row, so the callback can remove that
        // same row later.
        final BlockMuteModel model = data.get(position);
        String encodeUserData = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String auth = Base64.encodeToString(encodeUserData.getBytes(), Base64.NO_WRAP);
        // The user id goes in the URL path; userId 17 calls unblock_user/17.
        Ion.with(this)
                .load("PUT", "https://api.sample-service.example/unblock_user/" + userId)
                .setHeader("Authorization", "Basic " + auth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String blockUserResponse) {
                        Log.d(TAG, " blockUserResponse " + blockUserResponse);
                        if (blockUserResponse != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(blockUserResponse);
                                if (TextUtils.equals("success", jsonObject.getString("result"))) {
                                    // The row itself is removed, not the index it had at the tap:
                                    // another removal may have finished first, and after a tab
                                    // switch the row is no longer listed.
                                    data.remove(model);
                                    adapter.notifyDataSetChanged();
                                    // Runs only on success, so a failed request keeps both the row
                                    // and the local block flag.
                                    updateUnBlockUnMuteUser(userId, true);
                                }
                            } catch (JSONException e1) {
                            }
                        }
                        // Refreshes the empty state for the tab shown now, which may differ from
                        // the tab the request came from.
                        setOrChangeErrorMessage(selectedTab == R.id.llBlocked);
                    }
                });
    }

    /**
     * Finds the local contact by IntrozeUserId and clears its block flag when isBlock is true or
     * its mute flag when false. With no match nothing is saved; with several matches only the
     * first is changed.
     */
    private void updateUnBlockUnMuteUser(int userId, boolean isBlock) {
        List<TableContacts> list = new Select().from(TableContacts.class).where("IntrozeUserId =?", userId).execute();
        if (list.size() > 0) {
            TableContacts tableContacts = list.get(0);
            if (isBlock) {
                tableContacts.isBlock = false;
            } else {
                tableContacts.isMute = false;
            }
            tableContacts.save();
        }
    }

    private void unMuteUser(final int userId, final int position) {
        // Same flow as unBlockUser with the unmute endpoint: the captured row is removed on
        // success and the contact's mute flag is cleared.
        final BlockMuteModel model = data.get(position);
        String encodeUserData = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String auth = Base64.encodeToString(encodeUserData.getBytes(), Base64.NO_WRAP);
        Ion.with(this)
                .load("PUT", "https://api.sample-service.example/unmute_user/" + userId)
                .setHeader("Authorization", "Basic " + auth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String unmuteUserResponse) {
                        Log.d(TAG, " unmuteUserResponse " + unmuteUserResponse);
                        if (unmuteUserResponse != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(unmuteUserResponse);
                                if (TextUtils.equals("success", jsonObject.getString("result"))) {
                                    data.remove(model);
                                    adapter.notifyDataSetChanged();
                                    updateUnBlockUnMuteUser(userId, false);
                                }
                            } catch (JSONException e1) {
                            }
                        }
                        setOrChangeErrorMessage(selectedTab == R.id.llBlocked);
                    }
                });
    }

    /**
     * Mirrors getBlockUserList for the muted endpoint, using the same progress dialog and tab
     * check.
     */
    private void getMuteUserList() {
        String encodeUserData = spUser.getString("user_id", "") + ":" + spUser.getString("user_token", "");
        final String auth = Base64.encodeToString(encodeUserData.getBytes(), Base64.NO_WRAP);
        if (pd == null) {
            pd = CustomProgress.show(this, null, false, true, null);
        } else {
            pd.show();
        }
        Ion.with(this)
                .load("GET", "https://api.sample-service.example/get_muted_users")
                .setHeader("Authorization", "Basic " + auth)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String getMuteListResult) {
                        Log.d(TAG, " getMuteListResult " + getMuteListResult);
                        pd.dismiss();
                        // A reply arriving after a switch to the Blocked tab is dropped, as in
                        // getBlockUserList.
                        if (selectedTab != R.id.llMuted) {
                            return;
                        }
                        data.clear();
                        if (getMuteListResult != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(getMuteListResult);
                                if (TextUtils.equals("success", jsonObject.getString("result"))) {
                                    JSONArray dataArray = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject data = dataArray.getJSONObject(i);
                                        // The false flag makes the adapter label the row Unmute
                                        // and sends its tap to unMuteUser.
                                        BlockMuteModel model = new BlockMuteModel(data.getInt("id"), data.getString("first_name"), data.getString("last_name"), false);
                                        BlockedAndMutedUserActivity.this.data.add(model);
                                    }
                                }

                                setOrChangeErrorMessage(false);
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e1) {
                            }
                        }
                        setOrChangeErrorMessage(false);
                    }
                });
    }

    @Override
    public void OnClickedUnBlockUnMuteListener(int position) {
        // position is the adapter position at tap time; the row's own blocked flag, not the
        // selected tab, decides which request is sent.
        BlockMuteModel model = data.get(position);
        if (model.isBlocked()) {
            unBlockUser(model.getUserId(), position);
        } else {
            unMuteUser(model.getUserId(), position);
        }
    }
}
