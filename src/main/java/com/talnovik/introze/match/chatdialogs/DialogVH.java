/*
 * Holds the views of one chat-dialog row and turns taps into calls on the static
 * DialogAdapter.listener. The tvByName text, the relation icon and the whole row each get this
 * holder as click listener, and onClick tells them apart by view id.
 */
package com.talnovik.introze.match.chatdialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;

public class DialogVH extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView tvFullName;
    TextView tvCount;
    LinearLayout ll;
    TextView tvShortName;
    SimpleDraweeView iv;
    TextView tvByName;
    TextView tvDate;
    ImageView ivRelationType;
    public DialogVH(View itemView) {
        super(itemView);
        // The name view's layout id is tvName, not tvFullName.
        tvFullName=itemView.findViewById(R.id.tvName);
        tvCount=itemView.findViewById(R.id.tvCount);
        ll=itemView.findViewById(R.id.ll);
        tvShortName=itemView.findViewById(R.id.tvShortName);
        iv=itemView.findViewById(R.id.iv);
        tvByName=itemView.findViewById(R.id.tvByName);tvByName.setOnClickListener(this);
        tvDate=itemView.findViewById(R.id.tvDate);
        ivRelationType=itemView.findViewById(R.id.ivRelationType);ivRelationType.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap on tvByName is reported with false and a tap elsewhere on the row with true; the
        // child views take their own taps, so the row branch runs only for taps outside them.
        if(v.getId()==R.id.tvByName){
            DialogAdapter.listener.onDialogClicked(getAdapterPosition(),false);
        }else if(v.getId()==R.id.ivRelationType){
            DialogAdapter.listener.onRelationshipClicked(getAdapterPosition());
        }else {
            DialogAdapter.listener.onDialogClicked(getAdapterPosition(),true);
        }
    }
}
