package com.welriren.imagenesconfrasestiernas.views.main;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsSeed;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest {
    private PostsSeed seed;

    @Before
    public void seedFeed() throws Exception {
        seed = new PostsSeed(new JSONObject());
    }

    @After
    public void restoreFeed() throws Exception {
        seed.restore();
    }

    @Test
    public void opensOnThePostsTabWithTheBackendsPostsAndLoadsTheNextPageOnScroll() throws Exception {
        for (int i = 0; i < 25; i++) seed.post();
        Backend.logInNewUser("Lectora", new JSONObject());

        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.content_main_tabs_view_pager)).getCurrentItem());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.posts_container_recycler_view);
        Backend.idleUntil(() -> postRows(list) == 20);
        Backend.idleUntil(() -> "Autora".contentEquals(((TextView) list.findViewById(
                R.id.content_posts_item_display_name_text_view)).getText()));

        list.scrollBy(0, 100000);
        Backend.idleUntil(() -> postRows(list) == 25);
    }

    private static int postRows(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) rows++;
        }
        return rows;
    }
}
