/*
 * Shows a points help screen with two tabs, each swapping a fragment into R.id.llContainerPoints.
 * onCreate sets the header, whose back button finishes the activity, then builds the tabs and
 * opens "how to earn points" first. Each tab is a LinearLayout whose single child is swapped
 * between a selected and an unselected view inflated once up front. On each click, changeBtn first
 * resets both tabs to unselected, then marks the clicked tab as selected and replaces the
 * fragment.
 */
package com.talnovik.introze.accounttab.mypoints.pointhelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talnovik.introze.R;
import com.talnovik.introze.accounttab.mypoints.pointhelp.fragment.HowToEarnFragment;
import com.talnovik.introze.accounttab.mypoints.pointhelp.fragment.PointsAndLevelFragment;

public class PointsHelpActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout llHowToEarnPoints, llPointsAndLevel;
    /**
     * These four views are inflated once and reused on every switch; each tab container only ever
     * holds its own pair.
     */
    View llHowToEarnPointsSelected, llHowToEarnPointsUnSelected, llPointsAndLevelSelected, llPointsAndLevelUnSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_help);
        initHeader();
        initView();
    }

    private void initHeader() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getResources().getString(R.string.tv_points_help));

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
        llHowToEarnPoints = findViewById(R.id.llHowToEarnPoints);
        llPointsAndLevel = findViewById(R.id.llPointsAndLevel);

        llHowToEarnPoints.setOnClickListener(this);
        llPointsAndLevel.setOnClickListener(this);

        // They are inflated with no parent because changeBtn attaches them later; the root's
        // layout_ attributes are therefore not applied.
        llHowToEarnPointsSelected = LayoutInflater.from(PointsHelpActivity.this).inflate(R.layout.adapter_selected_tab, null);
        llHowToEarnPointsUnSelected = LayoutInflater.from(PointsHelpActivity.this).inflate(R.layout.adapter_unselect_tab, null);

        llPointsAndLevelSelected = LayoutInflater.from(PointsHelpActivity.this).inflate(R.layout.adapter_selected_tab, null);
        llPointsAndLevelUnSelected = LayoutInflater.from(PointsHelpActivity.this).inflate(R.layout.adapter_unselect_tab, null);

        // Passing the container itself makes the switch in changeBtn take the how-to-earn case, so
        // that fragment is shown on start.
        changeBtn(llHowToEarnPoints);
    }

    @Override
    public void onClick(View v) {
        // Both tab containers use this listener, so v is always one of them.
        changeBtn(v);
    }

    private void changeBtn(View v) {
        // removeAllViews is needed because a view that still has a parent cannot be added again.
        // Reusing the same pre-inflated view therefore needs its container cleared first.
        llHowToEarnPoints.removeAllViews();
        llHowToEarnPoints.addView(llHowToEarnPointsUnSelected);
        ((Button) llHowToEarnPoints.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_how_to_earn_points));
        // The button inside the tab is made non-clickable and non-focusable so that it does not
        // take the tap. The touch then reaches the container's listener. Both layouts use the id
        // btnSelect, so the lookup finds whichever view was just added.
        llHowToEarnPoints.findViewById(R.id.btnSelect).setClickable(false);
        llHowToEarnPoints.findViewById(R.id.btnSelect).setFocusable(false);

        llPointsAndLevel.removeAllViews();
        llPointsAndLevel.addView(llPointsAndLevelUnSelected);
        ((Button) llPointsAndLevel.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_points_and_levels));
        llPointsAndLevel.findViewById(R.id.btnSelect).setClickable(false);
        llPointsAndLevel.findViewById(R.id.btnSelect).setFocusable(false);

        // Only the two tab ids are handled; any other id would leave both tabs unselected and the
        // fragment unchanged.
        switch (v.getId()) {
            case R.id.llPointsAndLevel:
                llPointsAndLevel.removeAllViews();
                llPointsAndLevel.addView(llPointsAndLevelSelected);
                ((Button) llPointsAndLevel.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_points_and_levels));
                llPointsAndLevel.findViewById(R.id.btnSelect).setClickable(false);
                llPointsAndLevel.findViewById(R.id.btnSelect).setFocusable(false);
                Fragment pointAndLevel = new PointsAndLevelFragment();
                // replace removes the fragment already in the container. A new instance is made on
                // every tap, including a repeat tap on the tab that is already selected.
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainerPoints, pointAndLevel).commit();
                break;

            case R.id.llHowToEarnPoints:
                llHowToEarnPoints.removeAllViews();
                llHowToEarnPoints.addView(llHowToEarnPointsSelected);
                ((Button) llHowToEarnPoints.findViewById(R.id.btnSelect)).setText(getResources().getString(R.string.tv_how_to_earn_points));
                llHowToEarnPoints.findViewById(R.id.btnSelect).setClickable(false);
                llHowToEarnPoints.findViewById(R.id.btnSelect).setFocusable(false);
                Fragment howToEarn = new HowToEarnFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.llContainerPoints, howToEarn).commit();
                break;
        }
    }
}
