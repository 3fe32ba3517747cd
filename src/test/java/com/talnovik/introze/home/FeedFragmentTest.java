/*
 * Exercises the feed tab against the backend: paging, pull-to-refresh, name search, and the row
 * actions for call, message, profile and add. The second test checks that a search cleared before
 * it runs, and a scroll made while a refresh is pending, both leave the full list. The third
 * drives FeedAdapter directly and checks that a reused row view for the user's own post reports no
 * add tap. List state is read through row() and shown(), which bind a row and read a TextView from
 * it.
 */
package com.talnovik.introze.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.Backend;

import com.talnovik.introze.CreateIntrozeActivity;
import com.talnovik.introze.FeedProfileActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.feed.FeedAdapter;
import com.talnovik.introze.feed.FeedModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class FeedFragmentTest extends HomeTestBase {
    @Test
    public void pagesRefreshesSearchesAndActs() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account bob = backend.registerUser("Bob", "Stone", "bob@x.example", "secret1", "5550000002");
        Backend.Account dan = backend.registerUser("Dan", "Wolf", "dan@x.example", "secret1", "5550000004");
        contact(ann, 11, "Bob", "Stone", "5550000002", null, bob);
        contact(ann, 14, "Dan", "Wolf", "5550000004", null, dan);
        // Three accounts post four feeds each (types 1 to 4), so Ann can see 12 items: her own and
        // those of her two linked contacts.
        for (Backend.Account who : new Backend.Account[]{ann, bob, dan}) {
            for (int type = 1; type <= 4; type++) {
                backend.call(who.id, "POST", "add_feed", "feed_type=" + type + "&feed_status=Looking " + type);
            }
        }
        HomeActivity home = home(ann);
        home.findViewById(R.id.llFeed).performClick();
        // Running the looper's due tasks lets the tab start its first request once llFeed is
        // clicked.
        idle(java.time.Duration.ZERO);
        RecyclerView rv = home.findViewById(R.id.rv);
        // The first page brings at least 10 items. Scrolling to position 9 must then load the
        // rest, so the count settles at all 12.
        waitFor(() -> rv.getAdapter().getItemCount() >= 10);
        rv.scrollToPosition(9);
        row(rv, 0);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);

        // A newer post by Bob must head the list after the refresh. The refresh also resets the
        // list to a first page of 10.
        backend.call(bob.id, "POST", "add_feed", "feed_type=1&feed_status=Hiring a designer");
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, as a pull gesture would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(home.findViewById(R.id.swiperefresh), "mListener").onRefresh();
        waitFor(() -> rv.getAdapter().getItemCount() == 10 && shown(rv, 0, R.id.tvFeed).equals("Hiring a designer"));
        // Bob's post has feed type 1, shown as Business.
        assertEquals("Bob Stone Business", shown(rv, 0, R.id.tvName) + " " + shown(rv, 0, R.id.tvRelationType));

        SearchView search = home.findViewById(R.id.prSearch);
        // Even after a full second, the two-letter query leaves the list unfiltered, so Bob's post
        // stays first.
        search.setQuery("Da", false);
        Thread.sleep(1000);
        idle(java.time.Duration.ofSeconds(1));
        assertEquals("Hiring a designer", shown(rv, 0, R.id.tvFeed));
        search.setQuery("Nobody here", false);
        // A query with no match empties the list and shows the no-users message in tvErrorMessage.
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals("We haven't found any introze users in your\ncontacts.", text(home, R.id.tvErrorMessage));
        search.setQuery("Dan", false);
        // "Dan" returns only his four posts, so every row shows his name.
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals("Dan Wolf", shown(rv, i, R.id.tvName));
        }
        // ivClear brings back the unfiltered first page of 10.
        home.findViewById(R.id.ivClear).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 10);

        row(rv, 0).findViewById(R.id.llCall).performClick();
        assertEquals("tel://5550000002", shadowOf(home).getNextStartedActivity().getDataString());
        row(rv, 0).findViewById(R.id.llMessage).performClick();
        // Message starts a chooser. The wrapped EXTRA_INTENT carries the number in its "address"
        // extra.
        Intent sms = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("5550000002", sms.getStringExtra("address"));
        row(rv, 0).findViewById(R.id.llFeedProfile).performClick();
        // Profile passes the row as a JSON string in momentDetailsView. Add opens the create form
        // with the poster in the first slot.
        assertTrue(startedBy(home, FeedProfileActivity.class).getStringExtra("momentDetailsView").contains("Hiring a designer"));
        row(rv, 0).findViewById(R.id.llAdd).performClick();
        CreateIntrozeActivity create = open(home, CreateIntrozeActivity.class);
        assertEquals("Bob Stone", text(create, R.id.tvIntrozeFirst));
    }

    @Test
    public void clearedSearchAndRefreshKeepTheFeedSound() throws Exception {
        Backend.Account ann = loggedIn("Ann", "ann@x.example", "5550000001");
        Backend.Account dan = backend.registerUser("Dan", "Wolf", "dan@x.example", "secret1", "5550000004");
        contact(ann, 14, "Dan", "Wolf", "5550000004", null, dan);
        for (Backend.Account who : new Backend.Account[]{ann, dan}) {
            for (int type = 1; type <= 4; type++) {
                backend.call(who.id, "POST", "add_feed", "feed_type=" + type + "&feed_status=Looking " + type);
            }
        }
        HomeActivity home = home(ann);
        home.findViewById(R.id.llFeed).performClick();
        idle(java.time.Duration.ZERO);
        RecyclerView rv = home.findViewById(R.id.rv);
        // Ann and Dan post four feeds each, so the full list is 8 rows.
        waitFor(() -> rv.getAdapter().getItemCount() == 8);

        // the field is cleared before the typed name has waited its 500 ms
        SearchView search = home.findViewById(R.id.prSearch);
        search.setQuery("Dan", false);
        search.setQuery("", false);
        Thread.sleep(1000);
        // The list is checked again after a further 500 ms and an idle, so a late search task
        // would have had time to run. The count must still be 8.
        waitFor(() -> rv.getAdapter().getItemCount() == 8);
        Thread.sleep(500);
        idle(java.time.Duration.ZERO);
        assertEquals(8, rv.getAdapter().getItemCount());

        // a pull to refresh empties the list; a scroll before the reply finds no rows to show
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Giving the list a real 480x300 size lets scrollBy actually move it while the refresh
        // reply is still pending.
        rv.layout(0, 0, 480, 300);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(home.findViewById(R.id.swiperefresh), "mListener").onRefresh();
        rv.scrollBy(0, 900);
        waitFor(() -> rv.getAdapter().getItemCount() == 8);
    }

    @Test
    public void ownRowDropsTheAddTapOfTheRowItReuses() {
        ArrayList<Integer> added = new ArrayList<>();
        // Host serves as both the themed context and the add-click listener, and records each
        // identifier it is given.
        class Host extends ContextThemeWrapper implements FeedAdapter.OnFeedBtnAddClickListener {
            Host() {
                super(context(), R.style.AppTheme);
            }

            @Override
            public void onFeedBtnAddClicked(int identifier) {
                added.add(identifier);
            }
        }
        // Position 0 is Bob's post and position 1 is Ann's own, marked by the true flag. The view
        // built for 0 is reused for 1, and tapping its ivAdd must report nothing.
        FeedAdapter adapter = new FeedAdapter(new Host(), new ArrayList<>(Arrays.asList(
                new FeedModel(2, "Bob", "Stone", "Hiring", null, 1, null, false, "", "12"),
                new FeedModel(1, "Ann", "Tester", "Investors", null, 1, null, true, "", "11"))));
        FrameLayout list = new FrameLayout(context());
        View recycled = adapter.getView(0, null, list);
        adapter.getView(1, recycled, list).findViewById(R.id.ivAdd).performClick();
        assertTrue(added.isEmpty());
    }

    private static String shown(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }
}
