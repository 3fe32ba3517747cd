/*
 * Shows a list of email addresses in a RecyclerView, one row per EmailModel. Each row shows the
 * address and, depending on the model's verified flag, either a verified icon or a tappable verify
 * label. Tapping the label reports the row's adapter position to the listener passed to the
 * constructor, so the owning screen decides what verification does.
 */
package com.talnovik.introze.accounttab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talnovik.introze.R;

import java.util.ArrayList;

public class UserEmailAdapter extends RecyclerView.Adapter<UserEmailAdapter.UserEmailAdapterVH> {
    /**
     * Stored as given; getItemCount reads its size on each call.
     */
    private ArrayList<EmailModel> data;
    private Context context;
    onEmailVerifiedClickListener listener;

    public UserEmailAdapter(Context context,ArrayList<EmailModel>data,onEmailVerifiedClickListener listener) {
        this.context=context;
        this.data=data;
        this.listener=listener;
    }

    @NonNull
    @Override
    public UserEmailAdapterVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.adapter_item_email_my_account,parent,false);
        return new UserEmailAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserEmailAdapterVH holder, int position) {
        // A null entry binds nothing, so the row keeps whatever its views last showed.
        EmailModel emailModel=data.get(position);
        if(emailModel!=null)
        {
            holder.tvEmail.setText(emailModel.getEmail());
            // Exactly one of the icon and the label is visible: verified shows the icon,
            // unverified shows the label.
            if(emailModel.isVerified())
            {
                holder.ivVerify.setVisibility(View.VISIBLE);
                holder.tvVerify.setVisibility(View.GONE);
            }
            else
            {
                holder.ivVerify.setVisibility(View.GONE);
                holder.tvVerify.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class UserEmailAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener {
      TextView tvEmail;
      TextView tvVerify;
      ImageView ivVerify;
        public UserEmailAdapterVH(@NonNull View itemView) {
            super(itemView);
            tvEmail=itemView.findViewById(R.id.tvEmail);
            tvVerify=itemView.findViewById(R.id.tvVerify);
            ivVerify=itemView.findViewById(R.id.ivVerify);
            // Only the verify label is clickable, so only unverified rows can report a click.
            tvVerify.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.tvVerify:
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the item
                    // is being removed, and that value is passed on unchanged.
                    listener.OnEmailVerifiedClickedListener(getAdapterPosition());
                    break;

            }
        }
    }

    /**
     * Implemented by the screen that owns the list; it receives the position of the row whose
     * verify label was tapped.
     */
    public interface onEmailVerifiedClickListener{
        void OnEmailVerifiedClickedListener(int position);
    }
}
