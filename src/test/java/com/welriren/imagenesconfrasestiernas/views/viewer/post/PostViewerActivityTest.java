/*
 * Robolectric tests of the post viewer screen, run against a test backend. Each test seeds a feed
 * through PostsSeed and often logs in a new user through Backend. It then builds
 * PostViewerActivity from an intent that carries "postId", and sometimes "page". Because results
 * arrive later, every check polls with Backend.idleUntil until the views show what the backend
 * holds. The fields seed, viewer and postId are set by each test, either directly or through open,
 * and restoreFeed reads seed after every test.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.post;

import android.Manifest;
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
import com.welriren.imagenesconfrasestiernas.views.login.LoginActivity;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsSeed;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostViewerActivityTest {
    /**
     * JUnit makes a new instance for each test, so this starts null in every test; each test
     * assigns it, either itself or through open.
     */
    private PostsSeed seed;

    /**
     * Runs after every test and dereferences seed, so a test must have set seed before it ends.
     */
    @After
    public void restoreFeed() throws Exception {
        seed.restore();
    }

    @Test
    public void aPostOfTheListOpensInTheViewerAndPagesToTheNext() throws Exception {
        seed = new PostsSeed(new JSONObject());
        // Sets likesCount to 1, 2 and 3 on three newly seeded posts. The favourites count in the
        // viewer then tells which of these posts is on screen.
        for (int likes = 1; likes <= 3; likes++) {
            Backend.request("PUT", "/classes/Post/" + seed.post(), new JSONObject().put("likesCount", likes));
        }
        Backend.logInNewUser("Lectora", new JSONObject());
        MainTabsActivity tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) tabs.findViewById(R.id.posts_container_recycler_view);
        // Polls until the list has bound a row whose author name reads "Autora". Only then does
        // the row's preview image exist to be clicked.
        Backend.idleUntil(() -> list.findViewById(R.id.content_posts_item_display_name_text_view) != null
                && "Autora".contentEquals(((TextView) list.findViewById(R.id.content_posts_item_display_name_text_view)).getText()));

        // findViewById returns the first match in the view tree, so this clicks the preview of the
        // list's first bound row.
        list.findViewById(R.id.content_posts_item_preview_image_view).performClick();
        // getNextStartedActivity consumes the recorded intent, so this reads the one the click
        // started.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PostViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The clicked post's stored likesCount, turned into a string so it can be compared with
        // the text of the favourites count.
        String likes = String.valueOf(Backend.request("GET", "/classes/Post/" + intent.getStringExtra("postId"), null).getInt("likesCount"));

        viewer = Robolectric.buildActivity(PostViewerActivity.class, intent).setup().get();
        final TextView favorites = (TextView) viewer.findViewById(R.id.content_viewer_favorites_count_text_view);
        // The viewer shows the clicked post once the favourites count matches that post's stored
        // likes.
        Backend.idleUntil(() -> likes.contentEquals(favorites.getText()));
        assertEquals("Autora", ((TextView) viewer.findViewById(R.id.content_viewer_author_display_name_text_view)).getText().toString());

        // The clicked post is the list's first: the next one in the feed follows it in the viewer.
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.content_viewer_post_photo_view_pager);
        PostPagerAdapter adapter = (PostPagerAdapter) pager.getAdapter();
        // Three posts were seeded, so the pager holds all three and opens on index 0, the clicked
        // post.
        assertEquals(3, adapter.getCount());
        assertEquals(0, pager.getCurrentItem());
        // The expected count for page 1 is read from the adapter's own post list, so the test does
        // not depend on the feed's order.
        final String nextLikes = String.valueOf(adapter.getPosts().get(1).getLikesCount());
        pager.setCurrentItem(1);
        // After swiping to index 1, the favourites count must change to that post's likes.
        Backend.idleUntil(() -> nextLikes.contentEquals(favorites.getText()));
    }

    @Test
    public void aPostNearTheEndOfItsPageStillLoadsTheNextPage() throws Exception {
        seed = new PostsSeed(new JSONObject());
        // Seeds 22 posts; postId is left holding the last one created.
        for (int i = 0; i < 22; i++) postId = seed.post();
        Backend.logInNewUser("Lectora", new JSONObject());
        // The feed's first page in its order, as a viewer shows it.
        PostPagerAdapter firstPage = adapterOf(Robolectric.buildActivity(PostViewerActivity.class, atPage(postId, 0)).setup().get());
        // The later wait for all 22 posts assumes a first page of 20 posts, so index 19 is that
        // page's last post.
        Backend.idleUntil(() -> firstPage.getCount() >= 20);

        // The list's 19th post opens the viewer on page 0; a swipe to the 20th reaches the page's end.
        viewer = Robolectric.buildActivity(PostViewerActivity.class, atPage(firstPage.getPosts().get(18).getObjectId(), 0)).setup().get();
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.content_viewer_post_photo_view_pager);
        Backend.idleUntil(() -> pager.getCurrentItem() == 18);
        pager.setCurrentItem(19);
        // Growing from 20 to all 22 posts means that reaching index 19 appended the second page of
        // 2.
        Backend.idleUntil(() -> adapterOf(viewer).getCount() == 22);
    }

    @Test
    public void aPageThatComesBackEmptyOpensWithoutAPost() throws Exception {
        seed = new PostsSeed(new JSONObject());
        postId = seed.post();
        // The post leaves the feed (hidden) after the list showed it.
        String wallPost = Backend.find("WallPost", new JSONObject().put("post", Backend.pointer("Post", postId)))
                .getJSONObject(0).getString("objectId");
        Backend.request("PUT", "/classes/WallPost/" + wallPost, new JSONObject().put("hidden", true));
        Backend.logInNewUser("Lectora", new JSONObject());

        viewer = Robolectric.buildActivity(PostViewerActivity.class, atPage(postId, 0)).setup().get();
        // With no view change to wait for, the test gives the load a fixed 2 seconds of wall-clock
        // time before checking.
        final long until = System.currentTimeMillis() + 2000;
        Backend.idleUntil(() -> System.currentTimeMillis() > until);
        // The page came back without the post, so the pager opens with no items.
        assertEquals(0, adapterOf(viewer).getCount());
    }

    @Test
    public void afterTurningTheDeviceATapOnThePhotoStillHidesTheBars() throws Exception {
        seed = new PostsSeed(new JSONObject());
        postId = seed.post();
        ActivityController<PostViewerActivity> controller = Robolectric.buildActivity(PostViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostViewerActivity.class).putExtra("postId", postId)).setup();
        // Waits until the photo page's preview image exists before the activity is recreated.
        Backend.idleUntil(() -> controller.get().findViewById(R.id.fragment_viewer_post_photo_preview_image_view) != null);

        // recreate destroys and rebuilds the activity, as a device rotation does. The old instance
        // is no longer the one on screen.
        controller.recreate();
        // controller.get() must be read again after recreate; the earlier instance is the
        // destroyed one.
        viewer = controller.get();
        // Waits for the rebuilt pager to hold its one post and for its photo view to exist again.
        Backend.idleUntil(() -> viewer.findViewById(R.id.fragment_viewer_post_photo_preview_image_view) != null
                && adapterOf(viewer).getCount() == 1);
        viewer.findViewById(R.id.fragment_viewer_post_photo_preview_image_view).performClick();
        // The tap on the photo must still reach the bars after the rebuild, making the top bar
        // INVISIBLE.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.content_viewer_top_bar_relative_layout).getVisibility());
    }

    @Test
    public void aLikeIsStoredAndCountedAndASecondTapTakesItBack() throws Exception {
        AppUser user = open(true);
        // The query filter for Like rows that join this post to this user; it is used to count
        // them after each tap.
        JSONObject likes = new JSONObject().put("post", Backend.pointer("Post", postId))
                .put("user", Backend.pointer("_User", user.getObjectId()));
        View like = viewer.findViewById(R.id.content_viewer_like_linear_layout);
        final TextView favorites = (TextView) viewer.findViewById(R.id.content_viewer_favorites_count_text_view);

        final View heart = viewer.findViewById(R.id.content_viewer_like_image_view);

        like.performClick();
        // The first tap is done when the count reads "1" and the heart's tag has switched to
        // "like".
        Backend.idleUntil(() -> "1".contentEquals(favorites.getText()) && "like".equals(heart.getTag()));
        assertEquals(1, Backend.find("Like", likes).length());

        like.performClick();
        final View favoritesLayout = viewer.findViewById(R.id.content_viewer_favorites_count_linear_layout);
        // After the second tap the count is 0, so the count's layout is GONE and the tag goes back
        // to "dislike".
        Backend.idleUntil(() -> favoritesLayout.getVisibility() == View.GONE && "dislike".equals(heart.getTag()));
        assertEquals(0, Backend.find("Like", likes).length());
        // The stored likesCount drops back to 0 as well as the Like row being removed.
        assertEquals(0, Backend.request("GET", "/classes/Post/" + postId, null).getInt("likesCount"));
    }

    @Test
    public void withoutALoginLikeShareAndSaveOpenTheLogin() throws Exception {
        open(false);
        // The like, share and save buttons all need a user.
        for (int button : new int[]{R.id.content_viewer_like_linear_layout, R.id.content_viewer_share_linear_layout,
                R.id.content_viewer_download_relative_layout}) {
            viewer.findViewById(button).performClick();
            // getNextStartedActivity consumes each intent, so every loop pass checks the start its
            // own click made.
            assertEquals(LoginActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        }
        // None of the taps stored a Like for the post.
        assertEquals(0, Backend.find("Like", new JSONObject().put("post", Backend.pointer("Post", postId))).length());
    }

    @Test
    public void shareSendsTheAppLinkForTheFirstSharesThenTheImage() throws Exception {
        // With appSharesMin set to 1, the first share sends the configured app link as text. The
        // second share sends the image.
        seed = new PostsSeed(new JSONObject().put("appUrl", "http://127.0.0.1/app").put("appSharesMin", 1));
        open(true);
        // The image share needs storage permissions, which are granted before the first tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        viewer.findViewById(R.id.content_viewer_share_linear_layout).performClick();
        Intent text = chosen();
        assertEquals("http://127.0.0.1/app", text.getStringExtra(Intent.EXTRA_TEXT));

        viewer.findViewById(R.id.content_viewer_share_linear_layout).performClick();
        Intent image = chosen();
        assertEquals("image/*", image.getType());
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(shadows = ReportingMediaScanner.class)
    public void saveWritesThePostsImageToDownloads() throws Exception {
        open(true);
        // ReportingMediaScanner is shadowed for this test; MediaSeed checks that the save button
        // writes the image.
        MediaSeed.downloadsItsImage(viewer, viewer.findViewById(R.id.content_viewer_download_relative_layout));
    }

    private PostViewerActivity viewer;
    private String postId;

    /** The viewer on one post of a new feed, for a new logged-in user or none, with the post bound. */
    private AppUser open(boolean logIn) throws Exception {
        if (seed == null) seed = new PostsSeed(new JSONObject());
        postId = seed.post();
        AppUser user = logIn ? Backend.logInNewUser("Lectora", new JSONObject()) : null;
        viewer = Robolectric.buildActivity(PostViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostViewerActivity.class).putExtra("postId", postId)).setup().get();
        // Polls until the author name is bound, which means the post has loaded from the backend.
        Backend.idleUntil(() -> "Autora".contentEquals(((TextView) viewer.findViewById(
                R.id.content_viewer_author_display_name_text_view)).getText()));
        return user;
    }

    /** The intent the posts list sends for a post of the given page. */
    private static Intent atPage(String id, int page) {
        // Adds "page" beside "postId", as the posts list does when it opens a post from a given
        // page.
        return new Intent(RuntimeEnvironment.getApplication(), PostViewerActivity.class).putExtra("postId", id).putExtra("page", page);
    }

    private static PostPagerAdapter adapterOf(PostViewerActivity activity) {
        return (PostPagerAdapter) ((ViewPager) activity.findViewById(R.id.content_viewer_post_photo_view_pager)).getAdapter();
    }

    private Intent chosen() {
        // A lambda may only capture effectively final locals, so this one-element array carries
        // the started intent out of the lambda.
        final Intent[] started = new Intent[1];
        // Polls until some activity has been started. The assignment inside the condition keeps
        // that intent.
        Backend.idleUntil(() -> (started[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and that inner intent is
        // returned.
        return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
