/*
 * Tests of the posts tab of MainTabsActivity against posts seeded through PostsSeed: seeding is
 * set up before each test and restored after it. The tests cover paging (25 posts show as 20 rows,
 * then 25 after scrolling to the end), a load that fails after the user's server session is
 * deleted, and a report sent from the only post once the ad row above it is removed. postRows
 * counts the adapter items of view type 1 and ignores the others.
 */
package com.welriren.imagenesconfrasestiernas.views.main;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsSeed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest {
    /**
     * Shared by seedFeed and restoreFeed so the state set up before a test is restored after it.
     */
    private PostsSeed seed;

    @Before
    public void seedFeed() throws Exception {
        seed = new PostsSeed(new JSONObject());
    }

    @After
    public void restoreFeed() throws Exception {
        // Runs after every test, passing or failing.
        seed.restore();
    }

    @Test
    public void opensOnThePostsTabWithTheBackendsPostsAndLoadsTheNextPageOnScroll() throws Exception {
        // 25 posts is more than the 20 rows the first load shows, so a second page is needed.
        for (int i = 0; i < 25; i++) seed.post();
        Backend.logInNewUser("Lectora", new JSONObject());

        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.content_main_tabs_view_pager)).getCurrentItem());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.posts_container_recycler_view);
        // Counting by view type skips rows of other types that share the adapter.
        Backend.idleUntil(() -> postRows(list) == 20);
        // "Autora" must be the display name on a post row once the posts have bound.
        Backend.idleUntil(() -> "Autora".contentEquals(((TextView) list.findViewById(
                R.id.content_posts_item_display_name_text_view)).getText()));

        // A scroll far past the content reaches the end of the list, which should load the next
        // page: 20 plus 5 makes 25.
        list.scrollBy(0, 100000);
        Backend.idleUntil(() -> postRows(list) == 25);
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndSaysSo() throws Exception {
        seed.post();
        AppUser user = Backend.logInNewUser("Lectora", new JSONObject());
        // The session ends on the server (signed out elsewhere): the app's requests fail.
        JSONArray sessions = Backend.find("_Session", new JSONObject().put("sessionToken", user.getSessionToken()));
        // Deleting the session row on the server leaves the app holding a token the backend no
        // longer accepts.
        Backend.request("DELETE", "/classes/_Session/" + sessions.getJSONObject(0).getString("objectId"), null);

        final MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        // The snackbar's text view exists only once a snackbar is shown.
        Backend.idleUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.error_loading_posts),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // After the failure both loading indicators must be off.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.content_posts_progress_bar).getVisibility());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.post_container_swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void aReportSentFromAPostBelowARemovedAdRowIsSavedForThatPost() throws Exception {
        String post = seed.post();
        Backend.logInNewUser("Lectora", new JSONObject());

        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.posts_container_recycler_view);
        // The top ad row fails (no network ad, no house native ad) and is removed: the post's row
        // is then the first.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 1
                && "Autora".contentEquals(((TextView) list.findViewById(R.id.content_posts_item_display_name_text_view)).getText()));

        // Position 0 now holds the post, so its report button is tapped.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_posts_item_report_linear_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_report_body_edit_text)).setText("Contenido ofensivo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Reports are looked up by their pointer to the seeded post.
        final JSONObject reports = new JSONObject().put("post", Backend.pointer("Post", post));
        Backend.idleUntil(() -> Backend.find("Report", reports).length() == 1);
        // Exactly one report was saved, carrying the text typed into the dialog.
        assertEquals("Contenido ofensivo", Backend.find("Report", reports).getJSONObject(0).getString("body"));
    }

    /**
     * Counts adapter items whose view type is 1; items of any other type are skipped.
     */
    private static int postRows(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) rows++;
        }
        return rows;
    }
}
