// Stand-in for the viethoa RecyclerViewFastScroller view.
package com.viethoa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The fast scroller's place in a layout; nothing is attached to it. */
public class RecyclerViewFastScroller extends LinearLayout {

    public RecyclerViewFastScroller(Context context) {
        super(context);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
