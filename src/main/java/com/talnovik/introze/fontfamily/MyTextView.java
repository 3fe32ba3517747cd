/*
 * A TextView that swaps its typeface for a font file bundled in the app assets as soon as it is
 * constructed. Outside the layout editor, init loads font/avenir_light.ttf and sets it, whether or
 * not the typeface from XML has a non-normal style.
 */
package com.talnovik.introze.fontfamily;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Each of the three constructors ends with init, so a view built in code and one inflated from XML
 * are handled the same way.
 */
public class MyTextView extends TextView {
    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after the super constructor, so any XML typeface has already been applied and can be
     * read before it is replaced.
     */
    private void init() {
        if (!isInEditMode()) {
            // Fonts are only loaded outside the layout editor
            Typeface tf = getTypeface();

            // getTypeface is null when no typeface was set.
            if (tf != null && tf.getStyle() != Typeface.NORMAL) {
                // createFromAsset throws if the asset path does not exist in the APK.
                Typeface face = Typeface.createFromAsset(getContext().getAssets(),
                        "font/avenir_light.ttf");
                setTypeface(face);
            } else {
                Typeface face = Typeface.createFromAsset(getContext().getAssets(),
                        "font/avenir_light.ttf");
                setTypeface(face);
            }
        }
    }
}
