/*
 * Shows a list of strings, one per spinner_item row, and highlights the row whose index equals the
 * static pos held by PhoneVerificationActivity. CountryDialogFragment uses it to show country
 * names.
 */
package com.talnovik.introze.loginflow.countrypicker;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnovik.introze.PhoneVerificationActivity;
import com.talnovik.introze.R;

import java.util.List;

public class RecyclerViewAdapterwithAlphabets extends RecyclerView.Adapter<RecyclerViewAdapterwithAlphabets.ViewHolder>
        {

    private List<String> mDataArray;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        View viewLin;
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public RecyclerViewAdapterwithAlphabets(List<String> dataArray) {
        mDataArray = dataArray;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than throwing.
        return mDataArray == null ? 0 : mDataArray.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // Child views are looked up once per holder and cached, so binding does no findViewById
        // calls.
        vh.mTextView = v.findViewById(R.id.txt);
        vh.viewLin = v.findViewById(R.id.viewLin);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTextView.setText(mDataArray.get(position));
        // Both branches set a colour because holders are reused. Without resetting the others to
        // white, a recycled row would keep the highlight meant for the selected index.
        if(position!=PhoneVerificationActivity.phoneVerificationActivity.pos)
            holder.viewLin.setBackgroundColor(Color.parseColor("#FFFFFF"));
        else
            holder.viewLin.setBackgroundColor(Color.parseColor("#778DC73F"));
    }
}
