/*
 * Binds a list of stored contacts to RecyclerView rows. Each row shows the capitalized full name,
 * icons driven by the contact's flags, and a profile picture that Fresco loads from the stored URL
 * or, failing that, from the device contact's URI. The list and the click listener are static
 * fields, so every adapter instance shares them, and the latest constructor or filterList call
 * decides what all of them show. The Context passed in must implement ContactClickListener. Row
 * visibility also reads static flags owned by HomeActivity and SelectContactActivity.
 */
package com.talnovik.introze.selectcontact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.talnovik.introze.R;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.tables.TableContacts;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SelectAdapter extends RecyclerView.Adapter<SelectVH> {
    /**
     * Static, so it is shared by every adapter instance. The constructor and filterList replace it
     * and getItemCount reads its size, so it must be non-null before the RecyclerView asks for
     * items.
     */
    public static List<TableContacts> data;
    private Context mContext;
    /**
     * Cast from the Context in the constructor, so a Context that does not implement
     * ContactClickListener fails there with a ClassCastException.
     */
    static ContactClickListener listener;

    public SelectAdapter(Context mContext, List<TableContacts> data) {
        this.mContext = mContext;
        this.data = data;
        listener = (ContactClickListener) mContext;
    }

    public interface ContactClickListener {
        void onContactClicked(TableContacts contacts, boolean isCheck);

        void onChatClicked(TableContacts contacts);

        void onPaymentClickListener(TableContacts contacts);
    }

    @Override
    public SelectVH onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.activity_select_contact_list_item, parent, false);
        return new SelectVH(v);

    }

    @Override
    public void onBindViewHolder(final SelectVH holder, int position) {

        final TableContacts model = data.get(position);
        TextView tv = holder.tvName;
        tv.setTextSize(18);
        // The full name is first and last name joined by one space, then passed to JUtils for
        // capitalization.
        tv.setText(JUtils.uppercaseFirstLetters(model.firstName + " " + model.lastName));

        // Only Introze members get the Introze icon; the blue circle is hidden in both cases.
        if (data.get(position).isIntroze) {
            holder.viewBlueCircle.setVisibility(View.GONE);
            holder.ivIntroze.setVisibility(View.VISIBLE);
        } else {
            holder.viewBlueCircle.setVisibility(View.GONE);
            holder.ivIntroze.setVisibility(View.GONE);
        }

        // Blocked contacts show the blocked label and icon; the add icon stays hidden either way.
        if (model.isBlock) {
            holder.tvBlocked.setVisibility(View.VISIBLE);
            holder.ivBlock.setVisibility(View.VISIBLE);
            holder.ivAdd.setVisibility(View.GONE);
        } else {
            holder.tvBlocked.setVisibility(View.GONE);
            holder.ivBlock.setVisibility(View.GONE);
            holder.ivAdd.setVisibility(View.GONE);
        }

        final Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, data.get(position).identifier);

        // Rows whose isDuplicate flag is true are shown and the rest collapse.
        // SelectContactActivity sets the flag false only for repeated introzeUserIds it wants
        // hidden. Both search and normal mode apply this same test.
        if (HomeActivity.isFromSearch) {
            if (model.isDuplicate){
                holder.llMain.setVisibility(View.VISIBLE);
            } else {
                holder.llMain.setVisibility(View.GONE);
            }
        } else {
            if (model.isDuplicate){
                holder.llMain.setVisibility(View.VISIBLE);
            } else {
                holder.llMain.setVisibility(View.GONE);
            }
        }

        final TextView tvShortName = holder.tvShortName;
        // On a loaded image the initials overlay is hidden. On failure it shows two upper-case
        // initials and swaps the placeholder for the letter image of the first name.
        ControllerListener controllerListener = new BaseControllerListener() {

            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(JUtils.getTwoUpperChar(model.firstName + " " + model.lastName));
                tvShortName.setVisibility(View.VISIBLE);
                holder.ivProfile.getHierarchy().setPlaceholderImage(JUtils.getAlphabetImagesBlog(JUtils.getUpperChar(model.firstName)));
            }
        };

        AbstractDraweeController controller = Fresco
                .newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(model.urlPic == null ? person.toString() : model.urlPic)
                .build();
        holder.ivProfile.setController(controller);

        // Every branch here hides both the dollar and chat icons, whatever the account and match
        // flags are.
        if (!SelectContactActivity.isFromCreateAccount){
            if (model.isIntroze) {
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
        } else {
            holder.ivDollar.setVisibility(View.GONE);
            holder.ivChat.setVisibility(View.GONE);
        }

        // In search mode the add icon is hidden again, after the block check above.
        if (HomeActivity.isFromSearch) {
            holder.ivAdd.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared static list, so after filterList it reflects the filtered rows.
        return data.size();
    }

    /**
     * Returns null when the contact has no photo stream. The stream is closed once decoded.
     */
    public Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        // BitmapFactory.decodeStream also returns null when the bytes are not a decodable image,
        // so a null result can mean either no photo or a bad one.
        Bitmap photo = BitmapFactory.decodeStream(input);
        try {
            input.close();
        } catch (IOException e) {
        }
        return photo;
    }

    public void filterList(List<TableContacts> filterdNames) {
        // Keeps the given list itself, not a copy, and redraws every row. Later changes to that
        // list show after the next notify.
        data = filterdNames;
        notifyDataSetChanged();
    }
}
