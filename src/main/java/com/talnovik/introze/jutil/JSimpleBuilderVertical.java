/*
 * Builds an alert dialog from a custom layout with a top section, a title, a message, and a
 * settings button and a cancel button. Both buttons report to the one listener passed at
 * construction, so the listener tells them apart by the view it receives. The setErrorMessage
 * overloads fill the texts and can hide the top section.
 */
package com.talnovik.introze.jutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnovik.introze.R;

public class JSimpleBuilderVertical extends AlertDialog.Builder implements View.OnClickListener {

    private TextView tvMessage, tvTitle;
    private View.OnClickListener listener;
    Button btnSettings, btnCancel;
    private LinearLayout llTopView;

    /**
     * Both buttons are wired to this builder, which passes the click on. The layout must contain
     * the top section, title, message and both button ids, or the lookups return null.
     */
    public JSimpleBuilderVertical(Context context, View.OnClickListener listener) {
        super(context);

        this.listener = listener;
        View customView = LayoutInflater.from(context).inflate(R.layout.dilaog_error_validation_vertical, null);
        llTopView = customView.findViewById(R.id.llTopView);
        tvMessage = customView.findViewById(R.id.tvEdValidation);
        tvTitle = customView.findViewById(R.id.tvTitle);
        btnSettings = customView.findViewById(R.id.btnSettings);
        btnCancel = customView.findViewById(R.id.btnCancel);
        setView(customView, 50, 0, 50, 0);
        btnSettings.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }


    /**
     * The listener should compare view.getId() with the settings and cancel button ids to pick an
     * action.
     */
    @Override
    public void onClick(View view) {
        listener.onClick(view);
    }

    public void setErrorMessage(String title, String message) {
        tvTitle.setText(title);
        tvMessage.setText(message);
    }

    /**
     * Hiding is one-way: a later call with false does not make the top section visible again.
     */
    public void setErrorMessage(String title, String message, boolean hideTopView) {
        if(hideTopView)
            llTopView.setVisibility(View.GONE);
        tvTitle.setText(title);
        tvMessage.setText(message);
    }

    public void setErrorMessage(String message) {
        tvMessage.setText(message);
    }
}
