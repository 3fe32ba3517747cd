/*
 * Shows a two-tab header, money received and money sent, where tapping a tab marks it selected and
 * the other unselected. Each tab container holds exactly one of two pre-inflated views at a time,
 * swapped in by changeBtn. The received tab is selected when the screen opens. No data is loaded;
 * only the tab visuals change.
 */
package com.talnovik.introze.accounttab.mymoney;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovik.introze.R;

public class MyMoneyActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout llMoneyReceived, llMoneySent;
    /**
     * Each container gets its own selected and unselected view, because a View can have only one
     * parent at a time.
     */
    View llMoneyReceivedSelected, llMoneyReceivedUnSelected,
            llMoneySentSelected, llMoneySentUnSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_money);
        initHeader();
        initView();
    }

    private void initHeader() {
        TextView tvHeader = findViewById(R.id.txtHeader);
        tvHeader.setText(getResources().getString(R.string.tv_my_money).toUpperCase());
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
        llMoneyReceived = findViewById(R.id.llMoneyReceived);
        llMoneySent = findViewById(R.id.llMoneySent);
        llMoneyReceived.setOnClickListener(this);
        llMoneySent.setOnClickListener(this);
        // Inflated with no parent, so the views stay detached until changeBtn adds them; each
        // layout is inflated twice so that both containers get separate instances.
        llMoneyReceivedSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab, null);
        llMoneyReceivedUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);
        llMoneySentSelected = LayoutInflater.from(this).inflate(R.layout.adapter_selected_tab, null);
        llMoneySentUnSelected = LayoutInflater.from(this).inflate(R.layout.adapter_unselect_tab, null);

        changeBtn(llMoneyReceived);

    }


    @Override
    public void onClick(View v) {
        changeBtn(v);
    }

    private void changeBtn(View v) {
        // Clearing first matters: adding a view that still has a parent throws
        // IllegalStateException, and the view about to be added may be the one this container is
        // showing now.
        llMoneyReceived.removeAllViews();
        llMoneyReceived.addView(llMoneyReceivedUnSelected);
        ((Button) llMoneyReceived.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_thank_you_received));
        // The inner button is made non-clickable and non-focusable so that taps reach the
        // container, whose listener drives the tab switch.
        llMoneyReceived.findViewById(R.id.btnSelect).setClickable(false);
        llMoneyReceived.findViewById(R.id.btnSelect).setFocusable(false);

        llMoneySent.removeAllViews();
        llMoneySent.addView(llMoneySentUnSelected);
        ((Button) llMoneySent.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_thank_you_sent));
        llMoneySent.findViewById(R.id.btnSelect).setClickable(false);
        llMoneySent.findViewById(R.id.btnSelect).setFocusable(false);

        // Only the two containers register this listener, so one case matches, and exactly one tab
        // ends up selected.
        switch (v.getId()) {
            case R.id.llMoneyReceived:
                llMoneyReceived.removeAllViews();
                llMoneyReceived.addView(llMoneyReceivedSelected);
                ((Button) llMoneyReceived.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_thank_you_received));
                llMoneyReceived.findViewById(R.id.btnSelect).setClickable(false);
                llMoneyReceived.findViewById(R.id.btnSelect).setFocusable(false);
                break;
            case R.id.llMoneySent:
                llMoneySent.removeAllViews();
                llMoneySent.addView(llMoneySentSelected);
                ((Button) llMoneySent.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_thank_you_sent));
                llMoneySent.findViewById(R.id.btnSelect).setClickable(false);
                llMoneySent.findViewById(R.id.btnSelect).setFocusable(false);
                break;
        }

    }
}
