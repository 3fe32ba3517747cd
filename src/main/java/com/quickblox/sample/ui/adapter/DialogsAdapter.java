/*
 * Shows each dialog as a two-line list row, its name on top and its last message below.
 */
package com.quickblox.sample.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.sample.utils.qb.QbDialogUtils;

import java.util.List;

/**
 * A list row per dialog: its name over its last message.
 */
public class DialogsAdapter extends ArrayAdapter<QBChatDialog> {

    public DialogsAdapter(Context context, List<QBChatDialog> dialogs) {
        // text1 is the view ArrayAdapter fills from toString; getView overwrites it.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, dialogs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates a row or reuses convertView; both lines are set again for every
        // position, so a recycled row never keeps another dialog's text.
        View view = super.getView(position, convertView, parent);
        QBChatDialog dialog = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(QbDialogUtils.getDialogName(dialog));
        ((TextView) view.findViewById(android.R.id.text2)).setText(dialog.getLastMessage());
        return view;
    }
}
