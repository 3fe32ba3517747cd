/*
 * Binds a list of QuickBlox chat dialogs to RecyclerView rows. Each row shows the dialog name, the
 * last message or an attachment label, an unread badge, up to two initials and a coloured circle
 * chosen by row position. The row text is bold when there are unread messages and regular when
 * there are none. updateList replaces the whole list and redraws every row. Taps on the row, the
 * message text or the relation icon all report the row's adapter position to the listener passed
 * to the constructor.
 */
package com.talnovik.introze.match.chatlistnew;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.sample.utils.UiUtils;
import com.quickblox.sample.utils.qb.QbDialogUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatListAdapterVH> {
    /**
     * Called with no null check on every tap, so it must be non-null before any row can be tapped.
     */
    onChatItemClickListener listener;
    /**
     * Read by position in onBindViewHolder and sized by getItemCount. updateList replaces it by
     * reference and does not copy it.
     */
    private ArrayList<QBChatDialog> data;
    private Context context;

    public ChatListAdapter(ArrayList<QBChatDialog> data, Context context, onChatItemClickListener listener) {
        this.data = data;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ChatListAdapterVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params, while
        // RecyclerView still attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.temp_activity_my_match, parent, false);
        return new ChatListAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(ChatListAdapterVH holder, int position) {
        QBChatDialog dialog = data.get(position);
        // A null unread count from the server arrives here as 0, so the checks below only need to
        // test for zero.
        int count = getUnreadMsgCount(dialog);

        // The unread badge shows the count only when there are unread messages.
        if (count > 0) {
            // The int is turned into a String first, because TextView.setText(int) would treat the
            // number as a string resource id.
            holder.tvCount.setText("" + count);
            holder.ll.setVisibility(View.VISIBLE);
        } else {
            holder.ll.setVisibility(View.GONE);
        }
        holder.tvFullName.setText(QbDialogUtils.getDialogName(dialog));
        holder.tvByName.setText(prepareTextLastMessage(dialog));

        // Both branches set the font because holders are recycled. If one branch were dropped, a
        // row would keep the font of whatever dialog it last showed.
        if (count == 0) {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.source_sans_sro_regular);
            holder.tvFullName.setTypeface(typeface);
            holder.tvByName.setTypeface(typeface);
        } else {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold);
            holder.tvFullName.setTypeface(typeface);
            holder.tvByName.setTypeface(typeface);
        }

        // Spaces are removed before splitting, so "Ann Lee, Bob" gives tokens "AnnLee" and "Bob"
        // and initials "AB". A null name, or one of only spaces and commas, gives no initials.
        String dialogName = dialog.getName() == null ? "" : dialog.getName().replace(" ", "");

        // Initials: first letter of the first two comma-separated names
        StringTokenizer tokenizer = new StringTokenizer(dialogName, ",");
        // StringTokenizer never returns empty tokens, so charAt(0) always has a character to read.
        String shortName = tokenizer.hasMoreTokens() ? String.valueOf(tokenizer.nextToken().charAt(0)) : "";
        if (tokenizer.hasMoreTokens())
            shortName = shortName + String.valueOf(tokenizer.nextToken().charAt(0));

        holder.tvShortName.setText(shortName);
        // The colour depends on the row position, not the dialog, so a dialog's circle colour
        // changes when the list is reordered.
        holder.iv.setImageDrawable(UiUtils.getColorCircleDrawable(position));
    }

    /**
     * The caller's list is kept by reference. notifyDataSetChanged rebinds every visible row,
     * because no per-item changes are computed.
     */
    public void updateList(ArrayList<QBChatDialog> newList) {
        data = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Maps a null unread count to 0, so onBindViewHolder can compare the count with > 0 and == 0.
     */
    private int getUnreadMsgCount(QBChatDialog chatDialog) {
        Integer unreadMessageCount = chatDialog.getUnreadMessageCount();
        if (unreadMessageCount == null) {
            unreadMessageCount = 0;
        }
        return unreadMessageCount;
    }

    /**
     * Gives the attachment label when isLastMessageAttachment holds. Otherwise it gives the raw
     * last message, which may be null or empty for a dialog with no messages.
     */
    private String prepareTextLastMessage(QBChatDialog chatDialog) {
        if (isLastMessageAttachment(chatDialog)) {
            return context.getString(R.string.chat_attachment);
        } else {
            return chatDialog.getLastMessage();
        }
    }

    /**
     * For example, an empty last message with a sender id set gives true, so the row shows the
     * attachment label. An empty message with a null sender gives false.
     */
    private boolean isLastMessageAttachment(QBChatDialog chatDialog) {
        String lastMessage = chatDialog.getLastMessage();
        Integer lastMessageSenderId = chatDialog.getLastMessageUserId();
        return TextUtils.isEmpty(lastMessage) && lastMessageSenderId != null;
    }

    public interface onChatItemClickListener {
        void OnChatItemClickedListener(int adapterPosition);
    }

    /**
     * Looks up the row views once per inflated row. The holder itself is the click listener for
     * the whole row, the last-message text and the relation icon.
     */
    public class ChatListAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvFullName, tvCount, tvShortName, tvByName, tvDate;
        LinearLayout ll;
        SimpleDraweeView iv;
        ImageView ivRelationType;

        public ChatListAdapterVH(View itemView) {
            super(itemView);
            tvFullName = itemView.findViewById(R.id.tvName);
            tvCount = itemView.findViewById(R.id.tvCount);
            ll = itemView.findViewById(R.id.ll);
            tvShortName = itemView.findViewById(R.id.tvShortName);
            iv = itemView.findViewById(R.id.iv);
            tvByName = itemView.findViewById(R.id.tvByName);
            tvByName.setOnClickListener(this);
            tvDate = itemView.findViewById(R.id.tvDate);
            ivRelationType = itemView.findViewById(R.id.ivRelationType);
            ivRelationType.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return NO_POSITION while the row is being removed or rebound;
            // such a tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            listener.OnChatItemClickedListener(getAdapterPosition());
        }
    }
}
