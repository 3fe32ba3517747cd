/*
 * Shows introductions made by the current user as a RecyclerView list of ByUModel rows. Each bind
 * writes both users' names and per-user status and sets the relation icon. It then starts two
 * Fresco loads whose listeners either hide the initials label or, when loading fails, show
 * initials and an alphabet placeholder. A loaded photo stays in color only when the pair's
 * acceptedStatus counts as accepted for that side, and is turned gray otherwise. Tapping a row
 * reports its position together with the "by" user's details through OnInForByClickListener.
 */
package com.talnovik.introze.activitytab;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.talnovik.introze.activities.byu.ByUModel;
import com.talnovik.introze.jutil.JUtils;

import java.util.ArrayList;

public class ByUAdapter extends RecyclerView.Adapter<ByUAdapter.ByUAdapterVH> {

    /**
     * Callbacks for the host; a row tap in this adapter goes to onRelationClicked.
     */
    public interface OnInForByClickListener {
        void OnInByYouClickedListener(int position);
        void onRelationClicked(int position, String shortName, String reason, String url);
    }

    OnInForByClickListener listener;
    private Context context;
    /**
     * Read on every bind and click by reference, so the caller must use the adapter's notify
     * methods after changing the list.
     */
    private ArrayList<ByUModel> data;

    public ByUAdapter(Context context, ArrayList<ByUModel> data, OnInForByClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ByUAdapterVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_introze_by_you, viewGroup, false);
        return new ByUAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ByUAdapterVH holder, int i)  {
        // A null entry leaves the recycled row showing whatever its previous bind wrote.
        final ByUModel model = data.get(i);
        if (model != null) {

            // The first name is shown when present; a null or empty one falls back to the last
            // name.
            if (model.user1firstname != null && !TextUtils.isEmpty(model.user1firstname)) {
                holder.tvUser1.setText(model.user1firstname);
            } else {
                holder.tvUser1.setText(model.user1lastname);
            }
            if (model.acceptedStatus == 1 || model.acceptedStatus == 2) {
                holder.tvUser1.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            } else {
                holder.tvUser1.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            }

            if (model.user2firstname != null && !TextUtils.isEmpty(model.user2firstname)) {
                holder.tvUser2.setText(model.user2firstname);
            } else {
                holder.tvUser2.setText(model.user2lastname);
            }

            if (model.acceptedStatus == 1 || model.acceptedStatus == 3) {
                holder.tvUser2.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            } else {
                holder.tvUser2.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            }

            holder.ivRelation.setImageResource(JUtils.getRelationTypeImage(model.relationType));

            // User status: 1 accepted, 2 rejected, anything else pending
            if (model.user1Status == 1) {
                holder.tvUser1Status.setText("Accepted");
                holder.ivUser1Status.setBackgroundResource(R.drawable.ic_accept);
            } else if (model.user1Status == 2) {
                holder.tvUser1Status.setText("Rejected");
                holder.ivUser1Status.setBackgroundResource(R.drawable.ic_reject);
            } else {
                holder.tvUser1Status.setText("Pending");
                holder.ivUser1Status.setBackgroundResource(R.drawable.ic_pending);
            }

            if (model.user2Status == 1) {
                holder.tvUser2Status.setText("Accepted");
                holder.ivUser2Status.setBackgroundResource(R.drawable.ic_accept);
            } else if (model.user2Status == 2) {
                holder.tvUser2Status.setText("Rejected");
                holder.ivUser2Status.setBackgroundResource(R.drawable.ic_reject);
            } else {
                holder.tvUser2Status.setText("Pending");
                holder.ivUser2Status.setBackgroundResource(R.drawable.ic_pending);
            }

            if (model.user1Status == 1 && model.user2Status == 1) {
                holder.tvUser1Status.setText("Accepted");
                holder.tvUser2Status.setText("Accepted");
                holder.ivUser1Status.setBackgroundResource(R.drawable.ic_accept);
                holder.ivUser2Status.setBackgroundResource(R.drawable.ic_accept);
            }

            // Built per bind, this listener captures this holder and model, so the callback writes
            // into the row that started the load.
            BaseControllerListener user1Listener = new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    holder.tvShortName1.setVisibility(View.GONE);
                    // Status 1 or 2 keeps user 1's photo in color, and any other value applies the
                    // gray filter. User 2 uses 1 or 3 instead, so for example status 2 shows user
                    // 1 in color and user 2 gray.
                    if (model.acceptedStatus == 1 || model.acceptedStatus == 2) {
                        holder.ivProfile1.clearColorFilter();
                    } else {
                        holder.ivProfile1.setColorFilter(getFilter());
                    }
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    super.onFailure(id, throwable);
                    // Initials come from every word of the full name, so first name "Mary Ann" and
                    // last name "Lee" give "MAL". A null first name gives just the last name's
                    // initial.
                    holder.tvShortName1.setText(model.firstLetterWord(model.getFullName1()));
                    holder.tvShortName1.setVisibility(View.VISIBLE);
                    // A null first name, which getFullName1 allows, gets getUpperChar's default.
                    holder.ivProfile1.getHierarchy().setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar(model.user1firstname == null ? null : model.user1firstname.replace(" ", ""))));

                }
            };
            // A new controller on each bind replaces the one set for the row's earlier item.
            AbstractDraweeController user1Controller = Fresco
                    .newDraweeControllerBuilder()
                    .setControllerListener(user1Listener)
                    .setUri(model.urlProfile1)
                    .build();
            holder.ivProfile1.setController(user1Controller);

            BaseControllerListener user2Listener = new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    holder.tvShortName2.setVisibility(View.GONE);
                    // Mirror of user 1, with status 1 or 3 keeping the photo in color.
                    if (model.acceptedStatus == 1 || model.acceptedStatus == 3) {
                        holder.ivProfile2.clearColorFilter();
                    } else {
                        holder.ivProfile2.setColorFilter(getFilter());
                    }
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    super.onFailure(id, throwable);
                    // Same initials rule as user 1, applied to getFullName2.
                    holder.tvShortName2.setText(model.firstLetterWord(model.getFullName2()));
                    holder.tvShortName2.setVisibility(View.VISIBLE);
                    // Same null rule as user 1, with user2firstname.
                    holder.ivProfile2.getHierarchy().setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar(model.user2firstname == null ? null : model.user2firstname.replace(" ", ""))));

                }
            };
            AbstractDraweeController user2Controller = Fresco
                    .newDraweeControllerBuilder()
                    .setControllerListener(user2Listener)
                    .setUri(model.urlProfile2)
                    .build();
            holder.ivProfile2.setController(user2Controller);


        }


    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Saturation 0 turns the drawable grayscale; a new filter is built on each call.
     */
    private ColorMatrixColorFilter getFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        return filter;
    }

    /**
     * Looks up the row's views once, when the row is created, so binds only write to them.
     */
    public class ByUAdapterVH extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView tvUser1, tvUser2,tvUser1Status,
                tvShortName1, tvShortName2, tvUser2Status;
        ImageView ivRelation, ivUser1Status,ivUser2Status;
        SimpleDraweeView ivProfile1, ivProfile2;
        Button btnMatch;

        public ByUAdapterVH(@NonNull View itemView) {
            super(itemView);

            tvUser1 = itemView.findViewById(R.id.tvUser1);
            tvUser2 = itemView.findViewById(R.id.tvUser2);
            ivRelation = itemView.findViewById(R.id.ivRelationType);
            ivProfile1 = itemView.findViewById(R.id.ivProfile1);
            tvShortName1 = itemView.findViewById(R.id.tvShortName1);
            ivProfile2 = itemView.findViewById(R.id.ivProfile2);
            tvShortName2 = itemView.findViewById(R.id.tvShortName2);
            tvUser1Status = itemView.findViewById(R.id.tvUser1Status);
            tvUser2Status = itemView.findViewById(R.id.tvUser2Status);
            ivUser1Status = itemView.findViewById(R.id.ivUser1Status);
            ivUser2Status = itemView.findViewById(R.id.ivUser2Status);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) during removal animations and adapter
            // updates, so such a tap is ignored. This passes the "by" user's initials and image,
            // not the pair's.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // JUtils.getTwoUpperChar receives the first and last name joined by one space. The
            // reason and by_user_image go along unchanged, matching the arguments of
            // ByUDialog.setValues.
            listener.onRelationClicked(getAdapterPosition(), JUtils.getTwoUpperChar(data.get(getAdapterPosition()).by_first_name + " " + data.get(getAdapterPosition()).by_last_name), data.get(getAdapterPosition()).reason, data.get(getAdapterPosition()).by_user_image);
        }
    }

}
