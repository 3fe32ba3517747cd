/*
 * Adapts a list of FeedModel entries to ListView rows showing the relation label, status text,
 * date, capitalised name and profile photo. The photo is loaded through Fresco, and a two-letter
 * initials label replaces it if loading fails. The constructor casts the Context to
 * OnFeedBtnAddClickListener, so the hosting component must implement it. On rows for other users,
 * the add icon sends the entry's identifier, parsed as an int, to that listener. Recycled rows are
 * reused, so each branch resets the add icon and its click handler.
 */
package com.talnovik.introze.feed;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;

import java.util.ArrayList;

public class FeedAdapter extends BaseAdapter {
    private Context context;
    private OnFeedBtnAddClickListener listener;
    private ArrayList<FeedModel> data;

    public FeedAdapter(Context context, ArrayList<FeedModel> data) {
        this.context = context;
        this.data = data;
        // Throws ClassCastException unless the context implements OnFeedBtnAddClickListener.
        listener = (OnFeedBtnAddClickListener) context;
    }

    @Override
    public int getCount() {
        // The list is the caller's own reference, so size changes show up here directly.
        return data.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        LinearLayout row = (LinearLayout) view;
        // A recycled row is reused as is. The layout's root must be a LinearLayout for either cast
        // to succeed.
        if (row == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            row = (LinearLayout) vi.inflate(R.layout.activity_feed_list_item, null);
        }
        LinearLayout llMain = row.findViewById(R.id.llMain);
        final FeedModel feedModel = data.get(i);
        // set value into textview
        TextView tvRelationType = row
                .findViewById(R.id.tvRelationType);
        tvRelationType.setText(data.get(i).getRelationTypeText());
        TextView tvFeed = row
                .findViewById(R.id.tvFeed);
        tvFeed.setText(data.get(i).statusMessage);
        TextView tvDate = row
                .findViewById(R.id.tvDate);
        tvDate.setText(data.get(i).postedOn);

        SimpleDraweeView ivProfile = row
                .findViewById(R.id.ivProfile);


        TextView tvShortName = row
                .findViewById(R.id.tvShortName);
        // The full name is passed so the failure callback can build initials from it.
        getProfilePicture(feedModel.firstName + " " + feedModel.lastName, feedModel.urlProfile, ivProfile, tvShortName);
        TextView tvName = row
                .findViewById(R.id.tvName);
        tvName.setText(JUtils.uppercaseFirstLetters(feedModel.firstName + " " + feedModel.lastName));

        ImageView ivAdd = row.findViewById(R.id.ivAdd);
        // The row's own profile gets a transparent add icon, and the click listener a recycled
        // row had before is dropped.
        if (feedModel.isUser) {

            ivAdd.setImageResource(android.R.color.transparent);
            ivAdd.setOnClickListener(null);
        } else {
            ivAdd.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_green_plus_icon));
            ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null or non-numeric identifier throws NumberFormatException, which is
                        // caught, so the click then does nothing.
                        int identifier = Integer.parseInt(feedModel.identifier);
                        listener.onFeedBtnAddClicked(identifier);
                    } catch (NumberFormatException e) {

                    }
                }
            });
        }
        return row;
    }

    @Override
    public Object getItem(int i) {
        // Rows are addressed only by position; these two overrides carry no model or id.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The listener captures this row's initials label. A successful load hides the label, and a
     * failed load fills it from the full name and shows it, so each load resets what a recycled
     * row showed before.
     */
    private void getProfilePicture(final String fullName, String u, SimpleDraweeView ivProfile, final TextView tvShortName) {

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
            }
        };

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(baseControllerListener)
                .setUri(u).build();
        ivProfile.setController(controller);

    }

    public interface OnFeedBtnAddClickListener {
        void onFeedBtnAddClicked(int identifier);
    }

}
