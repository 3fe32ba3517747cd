/*
 * Builds an alert dialog from a custom layout that shows one message and an OK button. The button
 * click is passed to the listener supplied at construction, which decides what happens, such as
 * dismissing the dialog.
 */
package com.talnovik.introze.jutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnovik.introze.R;

public class JSimpleBuilder extends AlertDialog.Builder implements View.OnClickListener {

    private TextView tvMessage, tvTitle;
    private View.OnClickListener listener;
    Button btnOk;

    /**
     * Inflates with no parent and sets spacing of 50 on the left and right. The listener is stored
     * as given and called on every OK click, so it must not be null.
     */
    public JSimpleBuilder(Context context, View.OnClickListener listener) {
        super(context);

        this.listener = listener;
        View customView = LayoutInflater.from(context).inflate(R.layout.dilaog_ed_validation_new, null);
        tvMessage = customView.findViewById(R.id.tvEdValidation);
        btnOk = customView.findViewById(R.id.btnOk);
        setView(customView, 50, 0, 50, 0);
        btnOk.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        listener.onClick(view);
    }

    // The title is ignored; this layout only shows the message.
    public void setErrorMessage(String title, String message) {
        tvMessage.setText(message);
    }

    /**
     * Replaces the text only; the dialog's content can change until it is shown.
     */
    public void setErrorMessage(String message) {
        tvMessage.setText(message);
    }
}
