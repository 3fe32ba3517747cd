/*
 * Binds a list of DialogModel entries to chat rows: each row shows name, reason, date, a relation
 * icon, an unread badge and a picture loaded through Fresco, with initials as the fallback when
 * loading fails. Clicks are not handled here; DialogVH reads the static listener this adapter
 * stores and reports its taps through it. Because that field is static, the most recently
 * constructed adapter decides where clicks from every DialogVH go.
 */
package com.talnovik.introze.match.chatdialogs;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;

import java.util.ArrayList;

public class DialogAdapter extends RecyclerView.Adapter<DialogVH> {
    private Context context;
    private ArrayList<DialogModel> data;
    public interface OnDialogClickListener {
        public void onDialogClicked(int pos, boolean isFullyClicked);

        public void onRelationshipClicked(int pos);
    }

    /**
     * Shared by all instances and read directly by DialogVH; it is null until something assigns
     * it.
     */
    public static OnDialogClickListener listener;

    public DialogAdapter(Context context, ArrayList<DialogModel> data, OnDialogClickListener listener) {
        this.context = context;
        this.data = data;
        // Assigning through this still writes the static field, replacing any listener set by an
        // earlier adapter.
        this.listener = listener;
    }

    @Override
    public DialogVH onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new DialogVH(LayoutInflater.from(context).inflate(R.layout.temp_activity_my_match, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final DialogVH holder, int pos) {
        final DialogModel obj=data.get(pos);
        // The badge shows the count only when there are unread messages.
        if(obj.count>0) {
            holder.tvCount.setText(obj.count + "");
            holder.ll.setVisibility(View.VISIBLE);
        }else{
            holder.ll.setVisibility(View.GONE);
        }
        holder.tvFullName.setText(obj.name);
        holder.tvByName.setText(obj.reason);
        holder.tvDate.setText(obj.createOn);
        // The returned value is used as a drawable resource id for the relation icon.
        holder.ivRelationType.setImageResource(JUtils.getRelationTypeIcon(obj.relationType));
        // Show the initials only when the picture could not be loaded.
        BaseControllerListener listener = new BaseControllerListener() {
            public void onFinalImageSet(java.lang.String id, java.lang.Object imageInfo, android.graphics.drawable.Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                holder.tvShortName.setVisibility(View.GONE);
            }

            public void onFailure(java.lang.String id, java.lang.Throwable throwable) {
                super.onFailure(id, throwable);
                // Initials come from nFirstName and nLastname, not name, so for models built
                // without those fields the short-name view shows empty text.
                holder.tvShortName.setText(obj.getTwoUpperCharFirstlast());
                holder.tvShortName.setVisibility(View.VISIBLE);
            }

        };

        AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder().setControllerListener(listener).setUri(obj.url).build();
        holder.iv.setController(ctrl);

    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
