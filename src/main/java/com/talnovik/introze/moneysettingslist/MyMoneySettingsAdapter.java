/*
 * Binds the activity's list of MyMoneyModel rows to RecyclerView items and passes row taps to a
 * listener. The list is the caller's own ArrayList, so the caller changes it and then calls
 * notifyDataSetChanged. Each bind fills name, formatted date, amount and message from one row, and
 * each tap reports the row's adapter position through onClickListItemClick.
 */
package com.talnovik.introze.moneysettingslist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;

import java.util.ArrayList;

public class MyMoneySettingsAdapter  extends RecyclerView.Adapter<MyMoneySettingsAdapter.MyMoneySettingsAdapterVH> {
    private Context context;
    ArrayList<MyMoneyModel> data;
    onClickListItemClick listener;

    public MyMoneySettingsAdapter(Context context, ArrayList<MyMoneyModel> data,onClickListItemClick listener) {
        this.context = context;
        // The list is kept by reference, so rows the activity adds or clears appear once it
        // notifies the adapter.
        this.data = data;
        this.listener = listener;
    }

    @Override
    public MyMoneySettingsAdapterVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView;
            rowView = LayoutInflater.from(context).inflate(R.layout.fragment_profile_my_item, parent, false);
        return new MyMoneySettingsAdapterVH(rowView);
    }

    @Override
    public void onBindViewHolder(MyMoneySettingsAdapterVH holder, int position) {
        MyMoneyModel myMoneyModel = data.get(position);
        holder.tvFullName.setText(myMoneyModel.fullName);
        // The stored date string is turned into display form by JUtils.getDateInDotFormat.
        holder.tvDate.setText(JUtils.getDateInDotFormat(myMoneyModel.date));
        holder.tvMoney.setText(myMoneyModel.money);
        // The quote icon shows only when there is a message. A null or empty message hides it, and
        // the text is set in both branches so a reused row never keeps an old message.
        if(TextUtils.isEmpty(myMoneyModel.feed)){
            holder.ivQuote.setVisibility(View.GONE);
            holder.tvFeed.setText(myMoneyModel.feed);
        }else{
            holder.ivQuote.setVisibility(View.VISIBLE);
            holder.tvFeed.setText(myMoneyModel.feed);
        }
    }

    @Override
    public int getItemCount() {
            return data.size();
    }

    public class MyMoneySettingsAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView tvFullName;
        TextView tvFeed;
        TextView tvMoney;
        TextView tvDate;
        private ImageView ivQuote;

        public MyMoneySettingsAdapterVH(View itemView) {
            super(itemView);
            tvFullName = itemView.findViewById(R.id.tvFullName);
            tvFeed = itemView.findViewById(R.id.tvFeed);
            tvMoney = itemView.findViewById(R.id.tvMoney);
            tvDate = itemView.findViewById(R.id.tvDate);
            ivQuote = itemView.findViewById(R.id.ivQuotes);
            // The whole row is clickable, and the holder itself handles the tap.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current adapter position to the activity, which reads the row
            // from the shared list.
            listener.OnClickedListItem(getAdapterPosition());
        }
    }

    /**
     * Callback that MoneySettingsListActivity implements to learn which row was tapped.
     */
    public interface onClickListItemClick{
        void OnClickedListItem(int position);
    }
}
