package com.talnovik.introze.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.Backend;

import com.talnovik.introze.CreateIntrozeActivity;
import com.talnovik.introze.FeedProfileActivity;
import com.talnovik.introze.R;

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
        for (Backend.Account who : new Backend.Account[]{ann, bob, dan}) {
            for (int type = 1; type <= 4; type++) {
                backend.call(who.id, "POST", "add_feed", "feed_type=" + type + "&feed_status=Looking " + type);
            }
        }
        HomeActivity home = home(ann);
        home.findViewById(R.id.llFeed).performClick();
        idle(java.time.Duration.ZERO);
        RecyclerView rv = home.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() >= 10);
        rv.scrollToPosition(9);
        row(rv, 0);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);

        backend.call(bob.id, "POST", "add_feed", "feed_type=1&feed_status=Hiring a designer");
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(home.findViewById(R.id.swiperefresh), "mListener").onRefresh();
        waitFor(() -> rv.getAdapter().getItemCount() == 10 && shown(rv, 0, R.id.tvFeed).equals("Hiring a designer"));
        assertEquals("Bob Stone Business", shown(rv, 0, R.id.tvName) + " " + shown(rv, 0, R.id.tvRelationType));

        SearchView search = home.findViewById(R.id.prSearch);
        search.setQuery("Da", false);
        Thread.sleep(1000);
        idle(java.time.Duration.ofSeconds(1));
        assertEquals("Hiring a designer", shown(rv, 0, R.id.tvFeed));
        search.setQuery("Nobody here", false);
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals("We haven't found any introze users in your\ncontacts.", text(home, R.id.tvErrorMessage));
        search.setQuery("Dan", false);
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals("Dan Wolf", shown(rv, i, R.id.tvName));
        }
        home.findViewById(R.id.ivClear).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 10);

        row(rv, 0).findViewById(R.id.llCall).performClick();
        assertEquals("tel://5550000002", shadowOf(home).getNextStartedActivity().getDataString());
        row(rv, 0).findViewById(R.id.llMessage).performClick();
        Intent sms = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("5550000002", sms.getStringExtra("address"));
        row(rv, 0).findViewById(R.id.llFeedProfile).performClick();
        assertTrue(startedBy(home, FeedProfileActivity.class).getStringExtra("momentDetailsView").contains("Hiring a designer"));
        row(rv, 0).findViewById(R.id.llAdd).performClick();
        CreateIntrozeActivity create = open(home, CreateIntrozeActivity.class);
        assertEquals("Bob Stone", text(create, R.id.tvIntrozeFirst));
    }

    private static String shown(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }
}
