/*
 * Finds one contact row's views and sends its taps to SelectAdapter's static listener, together
 * with the row from SelectAdapter's static data at the holder's current position. An avatar tap
 * calls onContactClicked with true, the dollar icon calls onPaymentClickListener, and the chat
 * icon calls onChatClicked. A tap anywhere else on the row calls onContactClicked with false.
 */
package com.talnovik.introze.selectcontact;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;

public class SelectVH extends RecyclerView.ViewHolder implements View.OnClickListener{

    ImageView ivIntroze;
    SimpleDraweeView ivProfile;
    TextView tvName, tvShortName, tvBlocked;
    ImageView ivDollar,ivChat,ivAdd,ivBlock;
    View viewBlueCircle;
    LinearLayout llMain;

    public SelectVH(@NonNull View itemView) {
        super(itemView);
        ivIntroze = itemView.findViewById(R.id.ivIntroze);
        ivProfile = itemView.findViewById(R.id.iv);
        // Only ivProfile, ivDollar, ivChat and itemView get this handler; the other views are only
        // looked up here.
        ivProfile.setOnClickListener(this);
        tvName = itemView.findViewById(R.id.tvName);
        tvShortName = itemView.findViewById(R.id.tvShortName);
        viewBlueCircle = itemView.findViewById(R.id.view);
        ivDollar = itemView.findViewById(R.id.ivDoller);
        ivDollar.setOnClickListener(this);
        ivChat = itemView.findViewById(R.id.ivChat);
        ivAdd = itemView.findViewById(R.id.ivAdd);
        ivBlock = itemView.findViewById(R.id.ivBlock);
        tvBlocked = itemView.findViewById(R.id.tvBlocked);
        ivChat.setOnClickListener(this);
        llMain = itemView.findViewById(R.id.llMain);
        itemView.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns -1 (NO_POSITION) during a layout change or after the row was
        // removed; such a tap is ignored, since get(-1) would throw.
        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        // The row is read from SelectAdapter.data at the adapter position, so that static list has
        // to hold the same rows, in the same order, as the adapter displays.
        if (view.getId() == R.id.iv) {
            SelectAdapter.listener.onContactClicked(SelectAdapter.data.get(getAdapterPosition()),true);
        }
        else if(view.getId() == R.id.ivDoller){
            SelectAdapter.listener.onPaymentClickListener(SelectAdapter.data.get(getAdapterPosition()));
        }
        else if(view.getId() == R.id.ivChat){
            SelectAdapter.listener.onChatClicked(SelectAdapter.data.get(getAdapterPosition()));
        }
        else {
            SelectAdapter.listener.onContactClicked(SelectAdapter.data.get(getAdapterPosition()),false);
        }
    }
}
