/*
 * Binds a list of MatchModel entries to rows showing the first name, an unread dot, a
 * relation-type icon and an avatar. Fresco loads the avatar from the model's url. If the load
 * fails, the row shows two-letter initials and a letter placeholder image; if it succeeds, the
 * initials are hidden. The click listener is kept in a static field, so it can be read without an
 * adapter reference, and each new adapter replaces it for all of them.
 */
package com.talnovik.introze.match;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;

import java.util.ArrayList;

public class MatchAdapter extends RecyclerView.Adapter<MatchVH> {

    public interface OnMatchClickListener {
        void onMatchClicked(int position);
    }
    private ArrayList<MatchModel> data;
    private Context context;
    /**
     * Static, so the listener from the most recently built adapter is the one every row uses.
     */
    public static OnMatchClickListener listener;
    public MatchAdapter(Context context, ArrayList<MatchModel> data, OnMatchClickListener listener) {
        this.context = context;
        this.data = data;
        MatchAdapter.listener=listener;
    }

    @Override
    public MatchVH onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new MatchVH(LayoutInflater.from(context).inflate(R.layout.fragment_my_match_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final MatchVH holder, final int position) {
        final MatchModel matchModel = data.get(position);
        holder.tvFullName.setText(data.get(position).firstName);
        // Both branches are needed because holders are recycled; a reused row must not keep the
        // previous match's dot state.
        if (matchModel.isRead) {
            holder.llCircleRed.setVisibility(View.GONE);
        } else {
            holder.llCircleRed.setVisibility(View.VISIBLE);
        }
        holder.ivRelationShip.setImageResource(JUtils.getRelationTypeIconSmall(matchModel.relationType));
        // A new listener is made on each bind, so its callbacks touch only this holder and this
        // position's model.
        ControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                holder.tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                // On failure, the initials come from getTwoUpperCharFirstlast and the placeholder
                // from the upper-cased first letter of firstName.
                holder.tvShortName.setText(data.get(position).getTwoUpperCharFirstlast());
                holder.tvShortName.setVisibility(View.VISIBLE);
                holder.iv.getHierarchy().setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar( matchModel.firstName)));
            }
        };

        // Setting a new controller on the recycled view replaces any earlier image request for it.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(data.get(position).url)
                .build();
        holder.iv.setController(controller);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
