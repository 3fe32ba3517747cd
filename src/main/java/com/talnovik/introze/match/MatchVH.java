/*
 * Holds the views of one match row, looks each up once when the holder is created, and reports a
 * tap anywhere on the row to the static listener on MatchAdapter with the row's position.
 */
package com.talnovik.introze.match;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;

public class MatchVH extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView tvShortName;
    TextView tvFullName;
    LinearLayout llCircleRed;
    SimpleDraweeView iv;
    ImageView ivRelationShip;
    public MatchVH(View itemView) {
        super(itemView);
        tvShortName=itemView.findViewById(R.id.tvShortName);
        tvFullName=itemView.findViewById(R.id.tvFullName);
        llCircleRed=itemView.findViewById(R.id.llCircleRed);
        iv=itemView.findViewById(R.id.iv);
        ivRelationShip=itemView.findViewById(R.id.ivRelationShip);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition can be RecyclerView.NO_POSITION while the adapter is mid-update, and
        // that value is passed on unchanged.
        MatchAdapter.listener.onMatchClicked(getAdapterPosition());
    }
}
