/*
 * Builds an alert dialog from a custom layout that has a top section, a title, a message and a
 * single button. The button click goes to the listener passed to the constructor. The
 * setErrorMessage overloads fill the texts, and one of them can also hide the top section.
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

public class JSimpleBuilderNew extends AlertDialog.Builder implements View.OnClickListener {

    private TextView tvMessage, tvTitle;
    private View.OnClickListener listener;
    Button btnYay;
    private LinearLayout llTopView;

    /**
     * Looks up every view once here; the setters below reuse these references, so the layout must
     * contain all four ids.
     */
    public JSimpleBuilderNew(Context context, View.OnClickListener listener) {
        super(context);

        this.listener = listener;
        View customView = LayoutInflater.from(context).inflate(R.layout.dilaog_error_validation, null);
        llTopView = customView.findViewById(R.id.llTopView);
        tvMessage = customView.findViewById(R.id.tvEdValidation);
        tvTitle = customView.findViewById(R.id.tvTitle);
        btnYay = customView.findViewById(R.id.btnYay);
        setView(customView, 50, 0, 50, 0);
        btnYay.setOnClickListener(this);
    }


    /**
     * Every click is forwarded with the clicked view, and the listener must not be null.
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
     * Passing true sets the top section to GONE; passing false does not show it again if an
     * earlier call hid it.
     */
    public void setErrorMessage(String title, String message, boolean hideTopView) {
        if(hideTopView)
            llTopView.setVisibility(View.GONE);
        tvTitle.setText(title);
        tvMessage.setText(message);
    }

    /**
     * Changes only the message; the title keeps its layout default or any earlier value.
     */
    public void setErrorMessage(String message) {
        tvMessage.setText(message);
    }
}
