/*
 * Fills a list with ActivityModel entries, one row per entry. Each row shows who made it, the
 * related person's name split over two lines, a relation type icon, a Fresco-loaded profile
 * picture and a date in dot format. Rows are recycled through convertView, and every field is
 * rebound each time. A Fresco listener toggles an initials text view depending on whether the
 * profile image loads.
 */
package com.talnovik.introze.activities;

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

public class ActivityAdapter extends BaseAdapter{

    private ArrayList<ActivityModel> data;

    private Context context;

    public ActivityAdapter(Context context, ArrayList<ActivityModel> data) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the cast requires the item layout's root to be a
        // LinearLayout.
        LinearLayout view = (LinearLayout) convertView;
        if(view==null){
            // It is inflated with no parent, so the root's layout_ attributes are ignored.
            view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fragment_activity_list_item, null);
        }

        ActivityModel activityModel = data.get(position);
        ((TextView)view.findViewById(R.id.tvByUser)).setText("By " + activityModel.byFirstName + " " + activityModel.byLastName);
        ((TextView)view.findViewById(R.id.tvName)).setText(activityModel.relFirstName + "\n" + activityModel.relLastName);

        ((ImageView)view.findViewById(R.id.ivRelationType)).setImageResource(JUtils.getRelationTypeIcon(activityModel.relationType));

        SimpleDraweeView ivProfile = view.findViewById(R.id.ivProfile);
        final TextView tvShortName = view.findViewById(R.id.tvShortName);

        // show initials only when the profile image cannot be loaded
        BaseControllerListener controllerListenerProfile = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                // The initials come from the related user's names; for example, "Mary Ann" and
                // "Lee" give "ML".
                tvShortName.setText(data.get(position).getTwoUpperChar(ActivityModel.TypeUser.TYPE_REL_USER));
                tvShortName.setVisibility(View.VISIBLE);
            }
        };

        // urlProfile was built once in the ActivityModel constructor from a base URL and the
        // related user's fb id.
        DraweeController controllerProfile = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListenerProfile)
                .setUri(data.get(position).urlProfile)
                .build();
        ivProfile.setController(controllerProfile);

        ((TextView)view.findViewById(R.id.tvDate)).setText(JUtils.getDateInDotFormat(activityModel.createdOn));


        return view;
    }
}
