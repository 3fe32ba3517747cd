/*
 * Builds a yes/no alert dialog from a custom layout with a title, two message lines and two
 * clickable text views for yes and cancel. Both choices go to the single listener from the
 * constructor. The title is hidden from the start, so only the messages are seen unless a caller
 * shows the title again.
 */
package com.talnovik.introze.jutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnovik.introze.R;

public class JSimpleBuilderYesNo extends AlertDialog.Builder implements View.OnClickListener {

    private TextView tvMessage, tvMessage1, tvTitle;
    private View.OnClickListener listener;
    TextView tvCancel, tvYes;

    /**
     * Hides the title at construction; the title text set later by setErrorMessage stays invisible
     * unless the title is made visible again.
     */
    public JSimpleBuilderYesNo(Context context, View.OnClickListener listener) {
        super(context);

        this.listener = listener;
        View customView = LayoutInflater.from(context).inflate(R.layout.dilaog_error_yes_no, null);
        tvMessage = customView.findViewById(R.id.tvMessage);
        tvMessage1 = customView.findViewById(R.id.tvMessage1);
        tvTitle = customView.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);
        tvCancel = customView.findViewById(R.id.tvCancel);
        tvYes = customView.findViewById(R.id.tvYes);
        setView(customView, 50, 0, 50, 0);
        tvYes.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }


    /**
     * The clicked view is passed through, so the listener tells yes from cancel by comparing it
     * with those two views or their ids.
     */
    @Override
    public void onClick(View view) {
        listener.onClick(view);
    }

    /**
     * Hides the second message line, which the three-argument overload does not show again.
     */
    public void setErrorMessage(String title, String message) {
        tvTitle.setText(title);
        tvMessage.setText(message);
        tvMessage1.setVisibility(View.GONE);
    }

    /**
     * Sets the second message but does not change its visibility, so it stays hidden if the
     * two-argument overload ran earlier.
     */
    public void setErrorMessage(String title, String message, String message1) {
        tvTitle.setText(title);
        tvMessage.setText(message);
        tvMessage1.setText(message1);
    }

    public void setErrorMessage(String message) {
        tvMessage.setText(message);
    }
}
