/*
 * Shows earned-point entries in a RecyclerView, one row per PointEarnedModel with a "+points"
 * label and the entry's message. The adapter keeps the list it was given and reads it on every
 * bind and count, so the list and the rows stay in step only while that list is not swapped out.
 * The colour of the points label is chosen by row position and repeats in a cycle of ten taken
 * from Constant.BLOG_BG_ARRAY.
 */
package com.talnovik.introze.accounttab.mypoints.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnovik.introze.R;
import com.talnovik.introze.accounttab.mypoints.pointearnedmodel.PointEarnedModel;
import com.talnovik.introze.jutil.Constant;

import java.util.ArrayList;

public class PointEarnedAdapter extends RecyclerView.Adapter<PointEarnedAdapter.PointEarnedAdapterVH> {

    private Context context;
    private ArrayList<PointEarnedModel> data;

    public PointEarnedAdapter(Context context, ArrayList<PointEarnedModel> data) {
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public PointEarnedAdapterVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_point_earned, viewGroup, false);
        return new PointEarnedAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PointEarnedAdapterVH pointEarnedAdapterVH, int i) {
        PointEarnedModel pem = data.get(i);
        // A null entry is skipped, so a recycled row keeps the texts and colour from its previous
        // binding.
        if (pem != null) {
            // colours repeat every 10 items
            if (i > 9) {
                // Positions 10 and up wrap to 0–9; for example, position 23 uses colour index 3.
                // Indexes 0–9 are all read, so BLOG_BG_ARRAY needs at least ten parseable colour
                // strings.
                i = i % 10;
            }
            pointEarnedAdapterVH.tvPoint.setText("+" + pem.getPoints());
            pointEarnedAdapterVH.tvTitle.setText(pem.getMessage());
            setTextColor(pointEarnedAdapterVH.tvPoint, Color.parseColor(Constant.BLOG_BG_ARRAY[i]));
        }
    }

    @Override
    public int getItemCount() {
        // The count always follows the size of the shared list.
        return data.size();
    }

    public class PointEarnedAdapterVH extends RecyclerView.ViewHolder {

        TextView tvPoint, tvTitle;
        RelativeLayout rlRounded;

        public PointEarnedAdapterVH(@NonNull View itemView) {
            super(itemView);
            tvPoint = itemView.findViewById(R.id.tvPoint);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            rlRounded = itemView.findViewById(R.id.rlRounded);
        }
    }

    /**
     * Sets the text colour of the given view, not its background.
     */
    public void setTextColor(TextView textView, int color) {
        textView.setTextColor(color);
    }
}
