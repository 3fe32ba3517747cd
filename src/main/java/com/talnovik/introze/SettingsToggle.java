/*
 * A custom on/off switch row that inflates its own layout and reads its backgrounds, text, text
 * color and preference name from XML attributes. setState shows the stored value of that
 * preference by placing the sliding circle and showing the matching background. Its crossfade
 * lasts 1 ms, so the change looks instant. changeState animates the circle and crossfades the
 * backgrounds, then reports the preference's stored value to the registered listener. It ignores
 * any call made while one of its animations is running.
 */
package com.talnovik.introze;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SettingsToggle extends RelativeLayout implements View.OnClickListener {

    private SharedPreferences _sp;
    private String _prefName;
    private ObjectAnimator _oaLeft;
    private ObjectAnimator _oaRight;
    int toggleWidth;
    /**
     * Set when a crossfade starts and cleared only when the outgoing view's fade ends. Together
     * with the two animators, it blocks changeState during a transition.
     */
    private Boolean _crossfadeRunning = false;
    private OnSettingToggleCheckedListener listener;

    public SettingsToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_toggle, this, true);

        // Styleable attributes: background off, background on, preference name, text, text color
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsToggle);
        // Backgrounds are given as drawable resource names and are looked up by name at runtime
        // with getIdentifier.
        String background_off = a.getString(R.styleable.SettingsToggle_background_off);
        String background_on = a.getString(R.styleable.SettingsToggle_background_on);
        this._prefName = a.getString(R.styleable.SettingsToggle_prefName);
        String text = a.getString(R.styleable.SettingsToggle_text);
        String color = a.getString(R.styleable.SettingsToggle_textColor);

        a.recycle();

        background_oval_off = findViewById(R.id.background_oval_off);
        background_oval_on = findViewById(R.id.background_oval_on);
        toggleCircle = findViewById(R.id.toggleCircle);
        textView = findViewById(R.id.text);
        layout = findViewById(R.id.layout);
        if (background_off != null) {
            int drawableId = getResources().getIdentifier(background_off, "drawable", context.getPackageName());
            // Below API 16 the backgrounds from the inflated layout are left as they are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background_oval_off.setBackground(getResources().getDrawable(drawableId));
            }
        }
        if (background_on != null) {
            int drawableId = getResources().getIdentifier(background_on, "drawable", context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background_oval_on.setBackground(getResources().getDrawable(drawableId));
            }
        }
        textView.setText(text);
        if (color != null) {
            // Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for text it cannot parse.
            textView.setTextColor(Color.parseColor(color));
        }

        layout.setOnClickListener(this);

        // The circle travels half the toggle width. Integer division means an odd width such as
        // 101 px gives a 50 px end position.
        toggleWidth = getResources().getDimensionPixelSize(R.dimen.settings_toggle_width);
        _oaLeft = ObjectAnimator
                .ofFloat(toggleCircle, "x", toggleWidth / 2, 0)
                .setDuration(250);
        _oaRight = ObjectAnimator
                .ofFloat(toggleCircle, "x", 0, toggleWidth / 2)
                .setDuration(250);

        // All toggles share the one preferences file named by preferences_key, and each toggle
        // reads its own key, _prefName.
        _sp = context.getSharedPreferences(getContext().getString(R.string.preferences_key), Context.MODE_PRIVATE);

        setState();
    }

    public SettingsToggle(Context context) {
        this(context, null);
    }

    View background_oval_off;
    View background_oval_on;
    View toggleCircle;
    TextView textView;
    FrameLayout layout;

    public void setState() {
        // In the layout editor preview the stored preference is not read, so the views keep their
        // inflated state.
        if (isInEditMode()) {
            return;
        }
        if (_sp.getBoolean(this._prefName, false)) {
            toggleCircle.setX(toggleWidth / 2);
            _crossfadeViews(background_oval_off, background_oval_on, 1);
        } else {
            toggleCircle.setX(0);
            _crossfadeViews(background_oval_on, background_oval_off, 1);
        }
    }

    /**
     * duration is in milliseconds and applies to both fades. The outgoing view is set to GONE once
     * its fade ends.
     */
    private void _crossfadeViews(final View from, final View to, int duration) {
        _crossfadeRunning = true;

        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        to.setAlpha(0f);
        to.setVisibility(VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        to.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        from.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        from.setVisibility(GONE);
                        _crossfadeRunning = false;
                    }
                });
    }

    public void changeState(boolean isChecked) {
        // An isChecked value of true moves the circle to the left end and fades to the off
        // background over 110 ms. A value of false moves it right and fades to the on background
        // over 400 ms. The listener then gets the value stored under _prefName, which this method
        // reads but does not write.
        if (!_oaLeft.isRunning() && !_oaRight.isRunning() && !_crossfadeRunning) {
            if (isChecked) {
                _oaLeft.start();
                _crossfadeViews(background_oval_on, background_oval_off, 110);
            } else {
                _oaRight.start();
                _crossfadeViews(background_oval_off, background_oval_on, 400);
            }

            listener.onSettingToggleCheck(this,
                    _sp.getBoolean(this._prefName, false));
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Set this before changeState is called, because changeState calls the listener directly with
     * no null check.
     */
    public void setOnSettingToggleCheckedListener(
            OnSettingToggleCheckedListener listener) {
        this.listener = listener;
    }

    public interface OnSettingToggleCheckedListener {
        /**
         * Called by changeState after the toggle has changed state.
         */
        void onSettingToggleCheck(View view, boolean isOn);
    }
}
