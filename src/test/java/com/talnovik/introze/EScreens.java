package com.talnovik.introze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.quickblox.core.InProcessService;
import com.quickblox.users.model.QBUser;
import com.talnovik.introze.home.HomeActivity;
import com.talnovik.introze.jutil.Constant;
import com.talnovik.introze.repository.server.rf.model.user.User;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for the account, settings and money screens' tests: a user as after log-in, and taps. */
public abstract class EScreens extends AppTestBase {


    /** Logged in with a chat account, as after sign-up (the home screen then opens its chat session). */
    protected Backend.Account user(String first, String email) throws Exception {
        Backend.Account account = loggedIn(first, email, null);
        // Signs up the chat account with the user's id and token, so the home screen can open its
        // chat session.
        InProcessService.signUp(new QBUser(account.id + "@gmail.com", account.token));
        return account;
    }

    /** The home screen, once it has cached the profile, on its account tab. */
    protected static HomeActivity accountTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The account tab needs the cached profile, so it is tapped only after the profile is
        // cached.
        waitFor(() -> context().getSharedPreferences("user", 0).getString(User.class.getName(), null) != null);
        home.findViewById(R.id.llAccount).performClick();
        waitFor(() -> text(home, R.id.tvName) != null);
        return home;
    }

    /** Opens the screen the given one started last, as the host does. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Reusing the intent the screen started carries its extras into the new screen.
        return Robolectric.buildActivity(screen, startedBy(from, screen)).setup().get();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the button that shows this label (the layouts' buttons with an android:onClick). */
    protected static void tap(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches parts of text and ignores case, so the exact comparison below
        // picks the right button.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        // Fails the test when no button shows exactly this label.
        throw new AssertionError("no button " + label);
    }

    /** The text a view shows, or null while the screen has no such view. */
    protected static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Whether some view on the screen shows this text. */
    protected static boolean shows(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Also true for text that only contains this text, ignoring case.
        return !found.isEmpty();
    }

    /** The list laid out with room for all its rows; the row at this position. */
    protected static View row(RecyclerView list, int position) {
        // An exact 480 by 8000 size lays out every row; rows that are not laid out have no view
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return position < 0 ? null : list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The text of this view in the latest dialog still showing that has it, or null. */
    protected static String dialogText(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest dialog first; dismissed dialogs are skipped.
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
