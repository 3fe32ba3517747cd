/*
 * Binds contact rows to RecyclerView items. Each row shows the capitalized full name, status
 * markers and a profile picture loaded by Fresco. The picture comes from urlPic or, when that is
 * null, from the device contact photo URI built from the identifier. If the load fails, the row
 * falls back to initials over a letter placeholder. Row taps go from the view holder to the
 * ContactClickListener with the adapter position. The list belongs to the caller, so the caller's
 * changes appear once it calls notifyDataSetChanged.
 */
package com.talnovik.introze.introzecontact;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.tables.TableContacts;

import java.util.List;

public class IntrozeContactListAdapter extends RecyclerView.Adapter<IntrozeContactListAdapter.IntrozeContactListAdapterVH> {

    ContactClickListener listener;
    private Context context;
    /**
     * The same list object the owning activity fills; this adapter only reads it.
     */
    private List<TableContacts> data;

    public IntrozeContactListAdapter(Context context, List<TableContacts> data, ContactClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public IntrozeContactListAdapterVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_select_contact_list_item, parent, false);
        IntrozeContactListAdapterVH holder = new IntrozeContactListAdapterVH(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final IntrozeContactListAdapterVH holder, int position) {
        final TableContacts model = data.get(position);
        final TextView tvName = holder.tvName;
        // Reset to 18sp on every bind because a recycled holder may still carry the 14sp set below
        // for a long name.
        tvName.setTextSize(18);
        String name = model.firstName + " " + model.lastName;
        tvName.setText(JUtils.uppercaseFirstLetters(name));

        if (data.get(position).isIntroze) {
            holder.viewBlueCircle.setVisibility(View.VISIBLE);
        } else {
            holder.viewBlueCircle.setVisibility(View.GONE);
        }
        // Blocked rows show the label and the block icon. ivAdd is hidden in both branches.
        if (model.isBlock) {
            holder.tvBlocked.setVisibility(View.VISIBLE);
            holder.ivBlock.setVisibility(View.VISIBLE);
            holder.ivAdd.setVisibility(View.GONE);
        } else {
            holder.tvBlocked.setVisibility(View.GONE);
            holder.ivBlock.setVisibility(View.GONE);
            holder.ivAdd.setVisibility(View.GONE);
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, data.get(position).identifier);
        final TextView tvShortName = holder.tvShortName;
        // onFinalImageSet hides the initials view and onFailure shows it, so that view follows the
        // outcome of the load for this bind.
        BaseControllerListener listener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                // No picture: show the initials over a letter placeholder
                tvShortName.setText(JUtils.getTwoUpperChar(model.firstName + " " + model.lastName));
                tvShortName.setVisibility(View.VISIBLE);
                // The placeholder image is chosen by the first letter of the first name.
                holder.ivProfile.getHierarchy().setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar(model.firstName)));
            }

        };
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setUri(model.urlPic == null ? contactUri.toString() : model.urlPic).build();
        holder.ivProfile.setController(controller);
        if (model.isIntroze) {
            // The length counts the joining space. For example, a 12-letter first name plus a
            // 9-letter last name gives 22 characters, so the text shrinks to 14sp.
            if (name.length() > 20) {
                tvName.setTextSize(14);
            }
            // ivDollar and ivChat end up hidden on every path through this block.
            holder.ivDollar.setVisibility(View.GONE);
            if (model.isMatched) {
                holder.ivChat.setVisibility(View.GONE);
            } else {
                holder.ivChat.setVisibility(View.GONE);
            }
        } else {
            holder.ivDollar.setVisibility(View.GONE);
            holder.ivChat.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface ContactClickListener {
        void onContactClicked(int pos);
    }

    /**
     * Looks up the row's views once per holder and sends item clicks to the listener.
     */
    public class IntrozeContactListAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView ivProfile;
        TextView tvName;
        TextView tvShortName;
        View viewBlueCircle;
        ImageView ivDollar, ivChat, ivAdd, ivBlock;
        TextView tvBlocked;

        public IntrozeContactListAdapterVH(View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.iv);
            tvName = itemView.findViewById(R.id.tvName);
            tvShortName = itemView.findViewById(R.id.tvShortName);
            viewBlueCircle = itemView.findViewById(R.id.view);
            ivDollar = itemView.findViewById(R.id.ivDoller);
            ivChat = itemView.findViewById(R.id.ivChat);
            ivAdd = itemView.findViewById(R.id.ivAdd);
            ivBlock = itemView.findViewById(R.id.ivBlock);
            tvBlocked = itemView.findViewById(R.id.tvBlocked);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) when the holder has no current position,
            // for example during a removal. The listener receives that value unchanged.
            listener.onContactClicked(getAdapterPosition());
        }
    }
}
