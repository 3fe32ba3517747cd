/*
 * Builds filled circle drawables whose colour cycles through a fixed palette by position.
 */
package com.quickblox.sample.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class UiUtils {
    private static final int[] CIRCLE_COLORS = {
            Color.parseColor("#F44336"), Color.parseColor("#9C27B0"), Color.parseColor("#3F51B5"),
            Color.parseColor("#03A9F4"), Color.parseColor("#009688"), Color.parseColor("#8BC34A"),
            Color.parseColor("#FF9800"), Color.parseColor("#795548")};

    /** A filled circle whose colour is picked by position. */
    public static Drawable getColorCircleDrawable(int position) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // Abs before modulo maps negative positions into the palette: position 10 gives 10 % 8 =
        // 2, the third colour, and -3 gives 3.
        drawable.setColor(CIRCLE_COLORS[Math.abs(position) % CIRCLE_COLORS.length]);
        return drawable;
    }
}
