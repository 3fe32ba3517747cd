/*
 * Shows introductions made for the current user as a RecyclerView list of ActivityModel rows. Each
 * bind fills the introduced person's name, a date formatted by JUtils, the relation icon and a
 * "by" line. It marks the name bold while the status on the selected side is still 0. The profile
 * photo loads through Fresco; when it fails, the listener shows initials and an alphabet
 * placeholder instead. Row taps report only the position.
 */
package com.talnovik.introze.activitytab;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;
import com.talnovik.introze.activities.ActivityModel;
import com.talnovik.introze.jutil.JUtils;

import java.util.ArrayList;

public class InForYouAdapter extends RecyclerView.Adapter<InForYouAdapter.InForYouAdapterVH>{

    public interface OnInForYouClickListener {
        void onInForYouClickedListener(int position);
    }

    OnInForYouClickListener listener;
    private Context context;
    /**
     * Read on every bind by reference, so changes to the list need the adapter's notify calls.
     */
    private ArrayList<ActivityModel> data;

    public InForYouAdapter(Context context, ArrayList<ActivityModel> data, OnInForYouClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public InForYouAdapterVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_in_for_you, viewGroup, false);
        return new InForYouAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InForYouAdapterVH holder, final int i) {
        final ActivityModel model = data.get(i);

        if (data.size() > 0 && model != null) {
            // Parts are joined with a space as they are, so a null part shows as the text "null".
            holder.tvName.setText(model.relFirstName + " " + model.relLastName);
            holder.tvByUserDate.setText(JUtils.getDateInForUFormat(model.createdOn));
            holder.ivRelationType.setImageResource(JUtils.getRelationTypeImage(model.relationType));
            holder.tvUserBy.setText(" by " + model.byFirstName + " " + model.byLastName);

            // person selects which status is checked: 2 reads user_2_status and 1 reads
            // user_1_status, and a 0 there gives bold. Any other person value gives normal.
            if ((model.user_2_status == 0 && model.person == 2) || (model.user_1_status == 0 && model.person == 1)) {
                // Both branches set the style explicitly because rows are recycled and would
                // otherwise keep an earlier bold.
                holder.tvName.setTypeface(holder.tvName.getTypeface(), Typeface.BOLD);
            } else {
                holder.tvName.setTypeface(holder.tvName.getTypeface(), Typeface.NORMAL);
            }

            BaseControllerListener byLogoListener = new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    holder.tvShortName.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    super.onFailure(id, throwable);
                    // Initials come from ActivityModel.getTwoUpperChar for the related user. The
                    // placeholder uses relFirstName with spaces removed, so relFirstName must be
                    // non-null when loading fails.
                    holder.tvShortName.setText(data.get(i).getTwoUpperChar(ActivityModel.TypeUser.TYPE_REL_USER));
                    holder.tvShortName.setVisibility(View.VISIBLE);
                    holder.sdvProfile.getHierarchy().setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar(model.relFirstName.replace(" ", ""))));

                }
            };
            AbstractDraweeController byLogoController = Fresco
                    .newDraweeControllerBuilder()
                    .setControllerListener(byLogoListener)
                    .setUri(data.get(i).urlProfile)
                    .build();
            holder.sdvProfile.setController(byLogoController);

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class InForYouAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener{

        SimpleDraweeView sdvProfile;
        TextView tvShortName, tvName, tvByUserDate, tvUserBy;
        ImageView ivRelationType;

        public InForYouAdapterVH(@NonNull View itemView) {
            super(itemView);
            sdvProfile = itemView.findViewById(R.id.sdvProfile);
            tvShortName = itemView.findViewById(R.id.tvShortName);
            tvName = itemView.findViewById(R.id.tvName);
            tvByUserDate = itemView.findViewById(R.id.tvByUserDate);
            tvUserBy = itemView.findViewById(R.id.tvUserBy);
            ivRelationType = itemView.findViewById(R.id.ivRelationType);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during adapter updates, and
            // it is passed on as is.
            listener.onInForYouClickedListener(getAdapterPosition());
        }
    }
}
