/*
 * Each layout pass of the view tree compares the root view's height with the bottom of the visible
 * display frame, and listeners hear only about changes between shown and hidden. The layout
 * registers for layout passes in onAttachedToWindow and unregisters in onDetachedFromWindow, so no
 * callbacks arrive while it is detached. isKeyboardShown starts false, so the first event after
 * attach is a show, and only if the keyboard is already up.
 */
package com.talnovik.introze.jutil;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * RelativeLayout that tells its listeners when the soft keyboard opens or closes. The keyboard
 * counts as open while it covers more than a quarter of the window's height.
 */
public class SoftKeyboardLsnedRelativeLayout extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardLsner {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    /**
     * Called in the order added; adding the same listener twice makes it hear every change twice.
     */
    private ArrayList<SoftKeyboardLsner> lsners = new ArrayList<>();
    private boolean isKeyboardShown;

    public SoftKeyboardLsnedRelativeLayout(Context context) {
        super(context);
    }

    public SoftKeyboardLsnedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardLsnedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addSoftKeyboardLsner(SoftKeyboardLsner lsner) {
        lsners.add(lsner);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        int windowHeight = getRootView().getHeight();
        // Before the root is laid out its height is 0, so the pass is skipped and the stored state
        // stays as it was.
        if (windowHeight == 0) {
            return;
        }
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        // Integer division: with a window of 2000 px, a visible bottom of 1200 hides 800 > 500, so
        // shown; a bottom of 1900 hides 100 ≤ 500, so hidden.
        boolean shown = windowHeight - visible.bottom > windowHeight / 4;
        if (shown == isKeyboardShown) {
            return;
        }
        isKeyboardShown = shown;
        // Iterating a copy lets a listener add another one during the callback without a
        // ConcurrentModificationException; the new one hears only later changes.
        for (SoftKeyboardLsner lsner : new ArrayList<>(lsners)) {
            if (shown) {
                lsner.onSoftKeyboardShow();
            } else {
                lsner.onSoftKeyboardHide();
            }
        }
    }
}
