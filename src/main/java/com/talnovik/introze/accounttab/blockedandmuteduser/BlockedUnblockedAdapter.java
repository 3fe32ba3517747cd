/*
 * Shows each BlockMuteModel from the list it is given as a row with the full name and an Unblock
 * or Unmute label, chosen by the model's blocked flag. The list is held by reference, so the owner
 * changes it and calls the notify methods. A tap on the label is passed as the row's current
 * adapter position to onClickUnBlockUnMuteListener, which decides what to do.
 */
package com.talnovik.introze.accounttab.blockedandmuteduser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnovik.introze.R;

import java.util.ArrayList;

public class BlockedUnblockedAdapter extends RecyclerView.Adapter<BlockedUnblockedAdapter.BlockedUnblockedAdapterVH> {
    private Context context;
    /**
     * The owner's list object, not a copy; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<BlockMuteModel> data;
    onClickUnBlockUnMuteListener listener;

    public BlockedUnblockedAdapter(Context context, ArrayList<BlockMuteModel> data, onClickUnBlockUnMuteListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public BlockedUnblockedAdapterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_unblock_unmute, parent, false);
        return new BlockedUnblockedAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BlockedUnblockedAdapterVH holder, int position) {
        BlockMuteModel model = data.get(position);
        // A null entry skips binding, so the recycled views keep the text of the row they last
        // showed.
        if (model != null) {
            // First and last name are joined with one space, so Ann and Lee give "Ann Lee".
            holder.tvUserName.setText(model.getFirstName() + " " + model.getLastName());

            if (model.isBlocked()) {
                holder.tvBlockMute.setText("Unblock");
            } else {
                holder.tvBlockMute.setText("Unmute");
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class BlockedUnblockedAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvUserName, tvBlockMute;

        public BlockedUnblockedAdapterVH(@NonNull View itemView) {
            super(itemView);
            this.tvUserName = itemView.findViewById(R.id.tvUserName);
            this.tvBlockMute = itemView.findViewById(R.id.tvBlockMute);
            // Only the label takes taps; a tap elsewhere on the row reaches no listener here.
            tvBlockMute.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvBlockMute:
                    // getAdapterPosition returns NO_POSITION (-1) while a change is pending, and
                    // the listener reads data.get with the position, so such a tap is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.OnClickedUnBlockUnMuteListener(getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * Implemented by the activity; the position it receives indexes the shared list at tap time.
     */
    public interface onClickUnBlockUnMuteListener {
        void OnClickedUnBlockUnMuteListener(int position);
    }
}
