/*
 * Binds FeedModel entries to RecyclerView rows and reports taps back as adapter positions through
 * OnFeedItemClickListener. The profile area and the status text share one callback; the add, call
 * and message buttons each have their own. The call and message area appears only for other users
 * who have a mobile number. The add button is inactive for the user's own entry or when the
 * identifier is empty. Fresco loads the profile photo; if the load fails, an initials label and a
 * letter placeholder take its place.
 */
package com.talnovik.introze.feed;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;

import java.util.ArrayList;

public class FeedFragmentAdapter extends RecyclerView.Adapter<FeedFragmentAdapter.FeedFragmentAdapterVH> {

    private Context context;
    private ArrayList<FeedModel> data;

    /**
     * Receives every tap from every holder, keyed by adapter position rather than by model.
     */
    OnFeedItemClickListener listener;

    public FeedFragmentAdapter(Context context, ArrayList<FeedModel> data, OnFeedItemClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Looks up its views once and registers itself as the single click handler for five views.
     * onClick then tells them apart by view id.
     */
    public class FeedFragmentAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvRelationType;
        ImageView ivRelationShip;
        TextView tvFeed;
        TextView tvDate;
        SimpleDraweeView ivProfile;
        TextView tvShortName;
        TextView tvName;
        ImageView ivPlus;
        LinearLayout llAdd, llFeedProfile;
        private LinearLayout llCallMessage, llCall, llMessage;

        public FeedFragmentAdapterVH(@NonNull View itemView) {
            super(itemView);

            tvRelationType = itemView
                    .findViewById(R.id.tvRelationType);
            ivRelationShip = itemView.findViewById(R.id.ivRelationShip);
            tvFeed = itemView
                    .findViewById(R.id.tvFeed);
            tvDate = itemView
                    .findViewById(R.id.tvDate);
            ivProfile = itemView
                    .findViewById(R.id.ivProfile);
            tvShortName = itemView
                    .findViewById(R.id.tvShortName);
            tvName = itemView
                    .findViewById(R.id.tvName);
            ivPlus = itemView.findViewById(R.id.ivAdd);
            llAdd = itemView.findViewById(R.id.llAdd);

            llFeedProfile = itemView.findViewById(R.id.llFeedProfile);


            llCallMessage = itemView.findViewById(R.id.llCallMessage);
            llCall = itemView.findViewById(R.id.llCall);
            llMessage = itemView.findViewById(R.id.llMessage);

            llFeedProfile.setOnClickListener(this);
            tvFeed.setOnClickListener(this);
            llAdd.setOnClickListener(this);
            llCall.setOnClickListener(this);
            llMessage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.llFeedProfile:
                case R.id.tvFeed:
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is
                    // being removed, and that value reaches the listener unchanged.
                    listener.onFeedItemClickedListener(getAdapterPosition());
                    break;
                case R.id.llAdd:
                    listener.onPlusIconClickListener(getAdapterPosition());
                    break;
                case R.id.llCall:
                    listener.onClickedCall(getAdapterPosition());
                    break;
                case R.id.llMessage:
                    listener.onClickedMessage(getAdapterPosition());
                    break;

            }

        }
    }

    @NonNull
    @Override
    public FeedFragmentAdapterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row proper layout params while
        // leaving RecyclerView to attach it.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_feed_list_item,
                parent, false);
        return new FeedFragmentAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedFragmentAdapterVH holder, int position) {


        FeedModel feedModel = data.get(position);

        // A null entry is skipped and nothing is bound for that position.
        if (feedModel == null) return;

        holder.tvRelationType.setText(data.get(position).getRelationTypeText());
        holder.ivRelationShip.setImageResource(JUtils.getRelationTypeImage(feedModel.feedType));

        holder.tvFeed.setText(data.get(position).statusMessage);
        holder.tvDate.setText(data.get(position).postedOn);

        // The first name is passed separately so the failure path can choose a letter placeholder
        // from it.
        getProfilePicture(feedModel.firstName + " " + feedModel.lastName, feedModel.urlProfile,
                holder.ivProfile, holder.tvShortName, feedModel.firstName);

        holder.tvName.setText(JUtils.uppercaseFirstLetters(feedModel.firstName + " " + feedModel.lastName));


        // A null mobile is already covered by TextUtils.isEmpty. Setting GONE in the else branch
        // also clears a recycled holder that showed the buttons.
        if (!feedModel.isUser && feedModel.mobile != null && !TextUtils.isEmpty(feedModel.mobile)) {
            holder.llCallMessage.setVisibility(View.VISIBLE);
        } else {
            holder.llCallMessage.setVisibility(View.GONE);
        }

        // no add option for own profile or when the identifier is missing
        if (feedModel.isUser || TextUtils.isEmpty(feedModel.identifier)) {
            holder.ivPlus.setImageResource(android.R.color.transparent);
            // The click listener was attached once in the holder, so each bind turns clickability
            // on or off instead of removing the listener.
            holder.llAdd.setClickable(false);

        } else {
            holder.llAdd.setClickable(true);
            holder.ivPlus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_btn_plus_circle_green));

        }

    }

    /**
     * Swaps in the given list by reference without touching the previous one and redraws every
     * row, since exact changes are not known.
     */
    public void filterList(ArrayList<FeedModel> filteredList) {
        data = filteredList;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Replaces the view's controller on every bind. On success the initials label is hidden; on
     * failure it shows two initials and the hierarchy's placeholder becomes a letter image.
     */
    private void getProfilePicture(final String fullName, String u, final SimpleDraweeView ivProfile, final TextView tvShortName, final String firstName) {
        BaseControllerListener baseControllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);

                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(JUtils.getTwoUpperChar(fullName));
                tvShortName.setVisibility(View.VISIBLE);
                // Using place holder, which will show name image
                GenericDraweeHierarchy hierarchy = ivProfile.getHierarchy();
                // Spaces are removed from the first name before JUtils picks its upper character
                // and matching image, so a null first name would fail here.
                hierarchy.setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar(firstName.replace(" ", ""))));


            }
        };

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(baseControllerListener)
                .setUri(u).build();
        ivProfile.setController(controller);

    }


    /**
     * Each callback receives the tapped holder's adapter position, which the receiver maps back to
     * its own list.
     */
    public interface OnFeedItemClickListener {
        void onFeedItemClickedListener(int index);

        void onPlusIconClickListener(int index);

        void onClickedCall(int index);

        void onClickedMessage(int index);
    }
}
