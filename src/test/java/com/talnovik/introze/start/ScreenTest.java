package com.talnovik.introze.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnovik.introze.AppTestBase;
import com.talnovik.introze.R;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on a screen: types, taps a button by its text, reads the message shown. */
abstract class ScreenTest extends AppTestBase {

    /**
     * setText replaces what is there, so typing again into a field overwrites it.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Finds the button by its visible text; the first match in depth-first order wins.
     */
    static void tap(Activity activity, int textId) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(textId));
        if (view == null) throw new AssertionError("no view shows " + activity.getString(textId));
        view.performClick();
    }

    private static View withText(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the app's message dialog and returns the message it shows. */
    static String message() throws InterruptedException {
        waitFor(() -> shown() != null);
        return ((TextView) shown().findViewById(R.id.tvEdValidation)).getText().toString();
    }

    /** Taps the OK button of the message dialog shown. */
    static void ok() {
        Dialog dialog = shown();
        // The message dialog has one of two layouts; it uses btnOk or btnYay.
        View button = dialog.findViewById(R.id.btnOk);
        (button != null ? button : dialog.findViewById(R.id.btnYay)).performClick();
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has tvEdValidation counts, so a dismissed dialog or another
        // kind of dialog makes waiting continue.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tvEdValidation) != null ? dialog : null;
    }

    /** Waits until the activity has started another one. */
    static void waitForStart(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }
}
