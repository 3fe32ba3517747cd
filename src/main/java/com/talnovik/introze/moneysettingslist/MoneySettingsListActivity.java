/*
 * Shows the user's thank-you money history in two tabs, received and sent, all backed by one list
 * that the RecyclerView adapter reads. Choosing a tab in changeBtn swaps the tab faces, sets
 * isFromSent, empties the list and starts a GET for that tab. The request callback parses the JSON
 * with Gson, refills the list with MyMoneyModel rows and shows either the list or an empty
 * message. isFromSent is state shared by both callbacks and the row click handler, so only the
 * received tab opens a detail screen. A received entry matching JSession.rel_id opens on its own
 * once the list loads.
 */
package com.talnovik.introze.moneysettingslist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnovik.introze.R;
import com.talnovik.introze.ThankUReceiveActivity;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.JSession;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.payment.receivemodel.ReceiveModel;
import com.talnovik.introze.payment.sentmodel.SentResult;
import com.talnovik.introze.payment.sentmodel.ThankYouDatum;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Listens for taps on both tab containers, and the adapter calls it back when a row is tapped.
 */
public class MoneySettingsListActivity extends AppCompatActivity implements View.OnClickListener,
        MyMoneySettingsAdapter.onClickListItemClick {
    private String TAG = "dMoneySettingsListActivity";
    /**
     * There are four separately inflated tab faces because a View can have only one parent, so
     * each container needs its own selected and unselected instance.
     */
    View llThankYouSentSelected;
    View llThankYouSentUnSelected;
    View llThankYouReceivedSelected;
    View llThankYouReceivedUnSelected;
    private LinearLayout llThankYouReceived;
    private LinearLayout llThankYouSent;
    private RecyclerView rv;
    MyMoneySettingsAdapter adapter;
    private TextView tvErrorMessage;
    private CustomProgress pd;
    private SharedPreferences spUser;
    /**
     * The same list object is given to the adapter, so the callbacks change it in place and then
     * call notifyDataSetChanged. If this reference were replaced, the adapter would keep showing
     * the old list.
     */
    private ArrayList<MyMoneyModel> data = new ArrayList<>();
    /**
     * True while the sent tab is chosen. It is set before each request and read by both callbacks
     * and by OnClickedListItem.
     */
    boolean isFromSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_settings_list);
        initHeader();
        initView();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // The title resource is shown in upper case.
        txtHeader.setText(getResources().getString(R.string.tv_my_money).toUpperCase());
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
        // This preferences file goes to JUtils.getHeader, which builds the Authorization header
        // value for both requests.
        spUser = getSharedPreferences("user", MODE_PRIVATE);
        tvErrorMessage = findViewById(R.id.tvErrorMessage);
        llThankYouReceived = findViewById(R.id.llThankYouReceived);
        llThankYouSent = findViewById(R.id.llThankYouSent);
        llThankYouReceived.setOnClickListener(this);
        llThankYouSent.setOnClickListener(this);
        llThankYouReceivedSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab, null);
        llThankYouReceivedUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);
        llThankYouSentSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab, null);
        llThankYouSentUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The activity passes itself as the row-click listener.
        adapter = new MyMoneySettingsAdapter(this, data, this);
        rv.setAdapter(adapter);
        // The screen starts on the received tab, and this call also fires the first request.
        changeBtn(llThankYouReceived);
    }

    /**
     * Resets both tabs to their unselected face. Then, going by the id of the tapped container, it
     * gives the chosen tab its selected face and reloads that tab's list. Any other id only resets
     * the tabs.
     */
    private void changeBtn(View view) {
        // removeAllViews detaches the previous face first, because addView throws on a child that
        // still has a parent.
        llThankYouReceived.removeAllViews();
        llThankYouReceived.addView(llThankYouReceivedUnSelected);
        ((Button) llThankYouReceived.findViewById(R.id.btnSelect)).setText("THANK YOU $$$ RECEIVED");
        // The inner button is made non-clickable and non-focusable so a tap falls through to the
        // container's listener. A clickable button would take the tap itself, and changeBtn would
        // never run.
        llThankYouReceived.findViewById(R.id.btnSelect).setClickable(false);
        llThankYouReceived.findViewById(R.id.btnSelect).setFocusable(false);
        llThankYouSent.removeAllViews();
        llThankYouSent.addView(llThankYouSentUnSelected);
        ((Button) llThankYouSent.findViewById(R.id.btnSelect)).setText("THANK YOU $$$ SENT");
        llThankYouSent.findViewById(R.id.btnSelect).setClickable(false);
        llThankYouSent.findViewById(R.id.btnSelect).setFocusable(false);

        // findViewById on a container finds btnSelect inside whichever face is attached right now,
        // so the text and flags are set again after each swap.
        switch (view.getId()) {
            case R.id.llThankYouReceived:
                // The flag is set before the request, so a reply for the other tab that arrives
                // later is dropped.
                isFromSent=false;
                llThankYouReceived.removeAllViews();
                llThankYouReceived.addView(llThankYouReceivedSelected);
                ((Button) llThankYouReceived.findViewById(R.id.btnSelect)).setText("THANK YOU $$$ RECEIVED");
                llThankYouReceived.findViewById(R.id.btnSelect).setClickable(false);
                llThankYouReceived.findViewById(R.id.btnSelect).setFocusable(false);
                // The list is emptied and redrawn at once, so the previous tab's rows are not
                // shown while the request runs.
                data.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                getReceivedMoneyList();
                break;
            case R.id.llThankYouSent:
                isFromSent=true;
                llThankYouSent.removeAllViews();
                llThankYouSent.addView(llThankYouSentSelected);
                ((Button) llThankYouSent.findViewById(R.id.btnSelect)).setText("THANK YOU $$$ SENT");
                llThankYouSent.findViewById(R.id.btnSelect).setClickable(false);
                llThankYouSent.findViewById(R.id.btnSelect).setFocusable(false);
                data.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                getSentMoneyList();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        changeBtn(v);
    }

    /**
     * Shows the progress dialog and fetches the sent list. If the sent tab is still chosen when
     * the reply comes, the rows are rebuilt from it.
     */
    private void getSentMoneyList() {
        // The dialog is created on the first request and shown again on later ones.
        if (pd == null)
            pd = CustomProgress.show(this, null, false, false, null);
        else
            pd.show();
        Ion.with(this)
                .load("GET", "https://api.moneyapp.example/thank_you_sent")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String sentListResult) {
                        Log.d(TAG, "sentListResult " + sentListResult);
                        // The dialog is dismissed for every outcome. On a network error the result
                        // is null, and an empty body or one that is not JSON parses to nothing, so
                        // the list stays empty and the empty message is shown.
                        pd.dismiss();
                        // A reply that comes after the received tab was chosen is not shown.
                        if (!isFromSent) {
                            return;
                        }
                        if (sentListResult != null) {
                            SentResult sentResult = null;
                            try {
                                sentResult = new Gson().fromJson(sentListResult, SentResult.class);
                            } catch (JsonSyntaxException e1) {
                            }
                            if (sentResult != null && sentResult.isSuccess()) {
                                List<ThankYouDatum> sentData = sentResult.thankYouData;
                                // The list is cleared again here because taps on the same tab can
                                // start overlapping requests. The last request to answer fills the
                                // list.
                                data.clear();
                                for (ThankYouDatum thankYouDatum : sentData) {
                                    // Sent rows carry the recipient's id and name. For example,
                                    // amount 25 becomes "$25", and the names "Ana" and "Lee"
                                    // become "Ana Lee".
                                    MyMoneyModel mm = new MyMoneyModel(thankYouDatum.toUserId,
                                            thankYouDatum.toFirstName + " " + thankYouDatum.toLastName,
                                            thankYouDatum.message,
                                            "$" + thankYouDatum.amount,
                                            thankYouDatum.date,
                                            thankYouDatum.thankYouId);
                                    data.add(mm);
                                }
                            }

                        }
                        // false selects the sent-tab empty message.
                        setMyVisibility(false);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Does the same as getSentMoneyList, but for received entries: rows carry the sender's id and
     * name, and the result feeds the auto-open check.
     */
    public void getReceivedMoneyList() {
        if (pd == null)
            pd = CustomProgress.show(this, null, false, false, null);
        else
            pd.show();
        Ion.with(this)
                .load("GET", "https://api.moneyapp.example/thank_you_received")
                .setHeader("Authorization", JUtils.getHeader(spUser))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String receivedListResult) {
                        Log.d(TAG, "receivedListResult " + receivedListResult);
                        pd.dismiss();
                        // A reply that arrives after the sent tab was chosen is dropped, but the
                        // dialog is still dismissed first.
                        if (isFromSent) {
                            return;
                        }
                        if (receivedListResult != null) {
                            ReceiveModel receiveModel = null;
                            try {
                                receiveModel = new Gson().fromJson(receivedListResult, ReceiveModel.class);
                            } catch (JsonSyntaxException e1) {
                            }
                            if(receiveModel != null && receiveModel.success){
                                List<com.talnovik.introze.payment.receivemodel.ThankYouDatum> receiveData = receiveModel.thankYouData;
                                // The list is emptied again because overlapping requests can both
                                // reach this point, and the last reply wins.
                                data.clear();
                                for (com.talnovik.introze.payment.receivemodel.ThankYouDatum thankYouDatum : receiveData) {
                                    // Received rows carry the sender's id and name, with the
                                    // amount prefixed by "$".
                                    MyMoneyModel mm = new MyMoneyModel(thankYouDatum.byUserId,
                                            thankYouDatum.byFirstName + " " + thankYouDatum.byLastName,
                                            thankYouDatum.message,
                                            "$" + thankYouDatum.amount,
                                            thankYouDatum.date,
                                            thankYouDatum.thankYouId);
                                    data.add(mm);
                                }
                                // Open the entry whose id matches JSession.rel_id straight away
                                for (int i = 0; i < data.size(); i++) {
                                    // Only the first match opens. startDetail resets rel_id to 0,
                                    // so the same entry does not open again on the next load.
                                    if (JSession.rel_id == data.get(i).thankUId) {
                                        startDetail(i);
                                        break;
                                    }
                                }
                            }

                        }
                        // true selects the received-tab empty message.
                        setMyVisibility(true);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private class DateSorting implements Comparator<MyMoneyModel> {

        @Override
        public int compare(MyMoneyModel o1, MyMoneyModel o2) {
            long m1 = JUtils.getMillis(o1.date);
            long m2 = JUtils.getMillis(o2.date);
            if (m1 < m2)
                return -1;
            else if (m1 == m2)
                return 0;
            else
                return 1;
        }
    }

    /**
     * When the list has rows, it hides the message and shows the list. When the list is empty, it
     * hides the list and shows the message for the given tab.
     */
    private void setMyVisibility(boolean isFromReceived) {
        if (data.size() > 0) {
            tvErrorMessage.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        } else {
            tvErrorMessage.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
            if (isFromReceived)
                tvErrorMessage.setText("You have not received any $$$ yet.");
            else
                tvErrorMessage.setText("You have not sent any $$$ yet.");

        }
    }

    /**
     * Opens the detail screen for row pos with the row serialized to JSON in the "data" extra. It
     * clears JSession.rel_id so the automatic open happens only once.
     */
    private void startDetail(int pos) {
        MyMoneyModel myMoneyModel = data.get(pos);
        JSession.rel_id = 0;
        Intent i = new Intent(this, ThankUReceiveActivity.class);
        i.putExtra("data", new Gson().toJson(myMoneyModel));
        startActivity(i);
    }

    /**
     * The adapter calls this with the tapped row's position. Rows open details only on the
     * received tab; taps on sent rows do nothing.
     */
    @Override
    public void OnClickedListItem(int pos) {
        if (!isFromSent) {
            MyMoneyModel myMoneyModel = data.get(pos);
            Intent i = new Intent(this, ThankUReceiveActivity.class);
            i.putExtra("data", new Gson().toJson(myMoneyModel));
            startActivity(i);
        }
    }
}
