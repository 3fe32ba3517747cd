package com.talnovik.introze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import backend.Backend;

import com.quickblox.core.InProcessService;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.jutil.Constant;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for the account, settings and money screens' tests: a user as after log-in, and taps. */
public abstract class EScreens extends AppTestBase {

    /** Logged in with a chat account, as after sign-up (the home screen then opens its chat session). */
    protected Backend.Account user(String first, String email) throws Exception {
        Backend.Account account = loggedIn(first, email, null);
        InProcessService.signUp(new QBUser(account.id + "@gmail.com", Constant.CHAT_PASSWORD));
        return account;
    }

    /** Opens the screen the given one started last, as the host does. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, startedBy(from, screen)).setup().get();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the button that shows this label (the layouts' buttons with an android:onClick). */
    protected static void tap(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The text a view shows, or null while the screen has no such view. */
    protected static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The text of this view in the latest dialog still showing that has it, or null. */
    protected static String dialogText(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView view = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (view != null) {
                return view.getText().toString();
            }
        }
        return null;
    }

    protected static void tapDialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                shown.get(i).findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no dialog with that button");
    }

    /** Returns what the screen finished with to the screen that started it. */
    protected static void returnResult(Activity caller, Intent request, Activity finished) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
