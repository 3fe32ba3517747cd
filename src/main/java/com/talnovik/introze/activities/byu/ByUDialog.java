/*
 * Builds a dialog that shows a reason text and a profile image loaded by Fresco, with a short-name
 * label as fallback when the image fails. The constructor inflates the layout and wires the close
 * icon. setValues then fills the views found there, so it can be called before or after the dialog
 * is shown. Closing is reported only through the DialogDismiss callback.
 */
package com.talnovik.introze.activities.byu;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talnovik.introze.R;

public class ByUDialog extends AlertDialog.Builder implements View.OnClickListener {

    /**
     * Callback for the close icon. The builder keeps no reference to the dialog it creates, so the
     * receiver must do the dismissing.
     */
    public interface DialogDismiss {
        void dialogDismiss();
    }
    private String shortName;
    private DialogDismiss listener;
    private TextView tvShortName, tvReason;
    private SimpleDraweeView ivProfile;
    public ByUDialog(final Context context, DialogDismiss listener) {
        super(context);
        this.listener = listener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_by_u_popup, null);
        tvShortName = view.findViewById(R.id.tvShortName);
        tvReason = view.findViewById(R.id.tvReason);
        ImageView img_close = view.findViewById(R.id.img_close);
        img_close.setOnClickListener(this);
        ivProfile = view.findViewById(R.id.ivProfile);
        // Adds 20 of spacing on the left and right of the custom view and none on top or bottom.
        this.setView(view, 20, 0, 20, 0);
    }
    public void setValues(final String shortName, String reason, String url) {
        this.shortName = shortName;
        tvReason.setText(reason);
        // On a successful load the fallback label is hidden. On failure the shortName passed to
        // this call is shown instead, so the label text is set only when the image cannot load.
        BaseControllerListener byLogoListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                tvShortName.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tvShortName.setText(shortName);
                tvShortName.setVisibility(View.VISIBLE);
            }
        };
        AbstractDraweeController byLogoController = Fresco
                .newDraweeControllerBuilder()
                .setControllerListener(byLogoListener)
                .setUri(url)
                .build();
        ivProfile.setController(byLogoController);

    }

    @Override
    public void onClick(View view) {
        // Only notifies the listener; nothing here closes the dialog.
        listener.dialogDismiss();
    }
}
