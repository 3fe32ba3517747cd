/*
 * Shows a modal loading dialog styled with R.style.CustomProgress, centered and lightly dimmed,
 * whose spinner image runs a frame animation. Each show() call builds a new dialog and stores it
 * in a static field. ProgressDismiss() later closes whichever dialog was stored last, so the two
 * static calls are meant to be used as a pair.
 */
package com.talnovik.introze.customloader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talnovik.introze.R;

public class CustomProgress extends Dialog {

    /**
     * Shared by every caller: holds the dialog from the latest show() call, or from the
     * one-argument constructor, and each new call overwrites it.
     */
    static CustomProgress dialog;
    public CustomProgress(Context context) {
        super(context);
        dialog = new CustomProgress(context, R.style.CustomProgress);

    }

    public CustomProgress(Context context, int theme) {
        super(context, theme);
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The spinner view exists only after setContentView(R.layout.custom_progress), and its
        // background must be an AnimationDrawable for the cast to work; the animation restarts on
        // every focus change.
        ImageView imageView = findViewById(R.id.spinnerImageView);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();
    }



    public static CustomProgress show(Context context, CharSequence title,
                                      boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        dialog = new CustomProgress(context, R.style.CustomProgress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.custom_progress);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // On Android's 0 to 1 scale, where 0 leaves the screen behind undimmed and 1 makes it
        // fully dark.
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        return dialog;
    }

    /**
     * Needs show() or the one-argument constructor to have set the static field first, because it
     * starts out null.
     */
    public static  void  ProgressDismiss(){
          dialog.dismiss();
    }

}
