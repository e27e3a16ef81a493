/*
 * Tests the news feed post viewer. It covers opening from a tapped feed item, paging between
 * posts, toggling the bars and saving a photo. It also covers keeping state across recreation, a
 * like made after logging in while the viewer is open, and an empty feed page. The viewer opens
 * either from a real feed tap or from an Intent carrying postId and optionally PAGE_KEY. The open
 * helper keeps the ActivityController and the activity in fields so a test can recreate them, and
 * treats the author's name appearing as the sign that loading finished. Each test seeds its own
 * backend data with a newly logged-in user.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.MediaSeed;
import com.welriren.imagenesconfrasestiernas.views.ReportingMediaScanner;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedPostViewerActivityTest {

    @Test
    public void aTappedFeedPostOpensInTheViewer() throws Exception {
        Backend.seedConfig(new JSONObject());
        AppUser me = Backend.logInNewUser("Ana", new JSONObject());
        JSONObject post = new JSONObject().put("type", "text").put("user", Backend.pointer("_User", me.getObjectId()));
        // One JSONObject is reused for both posts; put replaces body, so the two creates store
        // Primera and then Segunda.
        Backend.create("FeedPost", post.put("body", "Primera"));
        String id = Backend.create("FeedPost", post.put("body", "Segunda"));

        final NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) feed.findViewById(R.id.content_news_feed_items_recycler_view);
        // The test expects the item at adapter position 1 to be the Segunda post. It also expects
        // that item to use PhotoPostViewHolder even though the post is text, since the tapped body
        // must yield the Segunda post's id.
        Backend.idleUntil(() -> list.findViewHolderForAdapterPosition(1) instanceof PhotoPostViewHolder);
        ((PhotoPostViewHolder) list.findViewHolderForAdapterPosition(1)).body.performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("postId"));

        final FeedPostViewerActivity viewer = Robolectric.buildActivity(FeedPostViewerActivity.class, open).setup().get();
        final TextView author = (TextView) viewer.findViewById(R.id.content_viewer_author_display_name_text_view);
        // The author's name fills in only once the post has loaded from the backend.
        Backend.idleUntil(() -> author.length() > 0);
        assertEquals("Ana", author.getText().toString());
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.content_viewer_post_photo_view_pager);
        // The current page's fragment view shows the opened post's body.
        View page = ((PostPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        assertEquals("Segunda", ((TextView) page.findViewById(R.id.fragment_viewer_post_photo_body_textView)).getText().toString());
    }

    /**
     * Set by open() and read again after recreate(), so the tests always reach the current viewer
     * through these fields.
     */
    private ActivityController<FeedPostViewerActivity> controller;
    private FeedPostViewerActivity viewer;
    private String textId, photoId;

    /**
     * A new logged-in user with a photo post and a newer text post, and the viewer opened from the
     * feed's first page on the text post, with the post bound.
     */
    private void openFeed() throws Exception {
        // House ads are turned off in the config before the viewer reads it.
        Backend.seedConfig(new JSONObject().put("appHouseAdsEnable", false));
        AppUser me = Backend.logInNewUser("Ana", new JSONObject());
        JSONObject mine = new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()));
        // Copying mine through toString gives each post its own object. The photo post is created
        // first, so the text post is newer; the test below expects the text post at page 0 and the
        // photo at page 1.
        photoId = Backend.create("FeedPost", new JSONObject(mine.toString()).put("type", "photo")
                .put("photo", Backend.pointer("Photo", MediaSeed.photo())));
        textId = Backend.create("FeedPost", new JSONObject(mine.toString()).put("type", "text").put("body", "Segunda"));
        // PAGE_KEY 0 opens the viewer from the feed's first page, so the pager holds the seeded
        // posts.
        open(new Intent(RuntimeEnvironment.getApplication(), FeedPostViewerActivity.class)
                .putExtra("postId", textId).putExtra(FeedPostViewerActivity.PAGE_KEY, 0));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(FeedPostViewerActivity.class, intent).setup();
        viewer = controller.get();
        // The wait ends once the bound post's author name appears.
        Backend.idleUntil(() -> "Ana".contentEquals(((TextView) viewer.findViewById(
                R.id.content_viewer_author_display_name_text_view)).getText()));
    }

    /**
     * Searches only inside the pager, so the views found belong to its attached page fragments.
     */
    private View shown(int id) {
        return viewer.findViewById(R.id.content_viewer_post_photo_view_pager).findViewById(id);
    }

    @Test
    @Config(shadows = ReportingMediaScanner.class)
    public void aPhotoPagedToFromATextPostOffersItsDownloadTogglesTheBarsAndSaves() throws Exception {
        openFeed();
        View download = viewer.findViewById(R.id.content_viewer_download_relative_layout);
        View topBar = viewer.findViewById(R.id.content_viewer_top_bar_relative_layout);
        // The download button stays hidden while a text post is current.
        assertEquals(View.INVISIBLE, download.getVisibility());

        ViewPager pager = (ViewPager) viewer.findViewById(R.id.content_viewer_post_photo_view_pager);
        // Pages to the photo post. Its progress bar hides once the image has loaded, and only then
        // does the download button show.
        pager.setCurrentItem(1);
        final View photoPage = ((PostPagerAdapter) pager.getAdapter()).getItem(1).getView();
        Backend.idleUntil(() -> photoPage.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
        assertEquals(photoId, ((PostPagerAdapter) pager.getAdapter()).getPosts().get(1).getObjectId());
        assertEquals(View.VISIBLE, download.getVisibility());

        // Each tap on the photo toggles the top bar.
        View photo = photoPage.findViewById(R.id.fragment_viewer_post_photo_preview_image_view);
        photo.performClick();
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        photo.performClick();
        assertEquals(View.VISIBLE, topBar.getVisibility());

        // Saves through the download button while this test's @Config has ReportingMediaScanner
        // installed as a shadow.
        MediaSeed.downloadsItsImage(viewer, download);
    }

    @Test
    public void pagesKeepTheirPostAndTheirTapWhenTheViewerIsRecreated() throws Exception {
        openFeed();
        View topBar = viewer.findViewById(R.id.content_viewer_top_bar_relative_layout);
        // Hides the top bar with a tap on the text body before recreating.
        shown(R.id.fragment_viewer_post_photo_body_textView).performClick();
        assertEquals(View.INVISIBLE, topBar.getVisibility());

        // recreate() replaces the activity, so the field is read again. The wait needs the text
        // page and the photo page, with the photo's progress bar hidden.
        controller.recreate();
        viewer = controller.get();
        Backend.idleUntil(() -> shown(R.id.fragment_viewer_post_photo_body_textView) != null
                && shown(R.id.fragment_viewer_post_photo_preview_image_view) != null
                && ((View) shown(R.id.fragment_viewer_post_photo_preview_image_view).getParent())
                        .findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
        TextView body = (TextView) shown(R.id.fragment_viewer_post_photo_body_textView);
        assertEquals("Segunda", body.getText().toString());
        topBar = viewer.findViewById(R.id.content_viewer_top_bar_relative_layout);
        // After recreation the bars start visible again, and a tap on the restored body still
        // toggles them.
        assertEquals(View.VISIBLE, topBar.getVisibility());
        body.performClick();
        assertEquals(View.INVISIBLE, topBar.getVisibility());
    }

    @Test
    public void aLikeTappedAfterLoggingInFromTheViewerIsStored() throws Exception {
        Backend.seedConfig(new JSONObject());
        // Logged out before the viewer opens, so the like below happens only after a login made
        // while the viewer was already open.
        com.parse.ParseUser.logOut();
        // The author is created through the REST endpoint, so the logged-out state stays as it is.
        String author = Backend.request("POST", "/users", new JSONObject().put("username", "ana" + System.nanoTime())
                .put("password", "secret").put("displayName", "Ana")).getString("objectId");
        final String id = Backend.create("FeedPost", new JSONObject().put("type", "text").put("body", "Hola")
                .put("user", Backend.pointer("_User", author)));
        open(new Intent(RuntimeEnvironment.getApplication(), FeedPostViewerActivity.class).putExtra("postId", id));

        AppUser me = Backend.logInNewUser("Lectora", new JSONObject());
        viewer.findViewById(R.id.content_viewer_like_linear_layout).performClick();
        final JSONObject like = new JSONObject().put("feedPost", Backend.pointer("FeedPost", id))
                .put("user", Backend.pointer("_User", me.getObjectId()));
        // The like must be stored with both the post and the user who just logged in.
        Backend.idleUntil(() -> Backend.find("Like", like).length() == 1);
    }

    @Test
    public void aFeedPageThatComesBackEmptyLeavesTheViewerOpen() throws Exception {
        Backend.seedConfig(new JSONObject());
        com.parse.ParseUser.logOut();
        // An unknown postId together with PAGE_KEY 10000 asks for a feed page with no posts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedPostViewerActivity.class)
                .putExtra("postId", "none").putExtra(FeedPostViewerActivity.PAGE_KEY, 10000);
        FeedPostViewerActivity loggedOut = Robolectric.buildActivity(FeedPostViewerActivity.class, intent).setup().get();
        Backend.logInNewUser("Ana", new JSONObject());
        FeedPostViewerActivity loggedIn = Robolectric.buildActivity(FeedPostViewerActivity.class, intent).setup().get();
        // With no event to wait on, this idles for three seconds of wall time before checking.
        final long end = System.currentTimeMillis() + 3000;
        Backend.idleUntil(() -> System.currentTimeMillis() > end);
        // Whether opened logged out or logged in, neither viewer may finish, and each pager must
        // be empty.
        for (FeedPostViewerActivity viewer : new FeedPostViewerActivity[]{loggedOut, loggedIn}) {
            assertFalse(viewer.isFinishing());
            assertEquals(0, ((ViewPager) viewer.findViewById(R.id.content_viewer_post_photo_view_pager)).getAdapter().getCount());
        }
    }
}
