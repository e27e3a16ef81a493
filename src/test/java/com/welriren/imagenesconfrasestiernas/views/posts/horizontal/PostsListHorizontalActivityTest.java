/*
 * Checks the horizontal posts viewer against a feed that PostsSeed narrows to this package's own
 * posts. With 22 posts it shows a first page of 20, and paging to the third post from the end
 * loads the remaining 2 and shows that post's likes. With no posts it opens with an empty pager.
 * Each test creates the seed and logs in a new reader before building the activity, and
 * restoreFeed hands the app its settings back after each test.
 */
package com.welriren.imagenesconfrasestiernas.views.posts.horizontal;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsSeed;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostPagerAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PostsListHorizontalActivityTest {
    private PostsSeed seed;

    @After
    public void restoreFeed() throws Exception {
        // Runs after each test, giving the app back its language and dropping the fields the seed
        // set, so later tests see the feed as before.
        seed.restore();
    }

    @Test
    public void showsTheFeedsPostsAndLoadsTheNextPageNearItsEnd() throws Exception {
        seed = new PostsSeed(new JSONObject());
        for (int i = 0; i < 22; i++) seed.post();
        Backend.logInNewUser("Lectora", new JSONObject());

        final PostsListHorizontalActivity activity = Robolectric.buildActivity(PostsListHorizontalActivity.class).setup().get();
        final TextView author = (TextView) activity.findViewById(R.id.content_posts_list_horizontal_author_display_name_text_view);
        Backend.idleUntil(() -> "Autora".contentEquals(author.getText()));
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.content_posts_list_horizontal_post_photo_view_pager);
        final PostPagerAdapter adapter = (PostPagerAdapter) pager.getAdapter();
        // 22 seeded posts but 20 shown: the first page holds 20.
        assertEquals(20, adapter.getCount());

        // The third post from the end asks for the next page; its likes show.
        String third = adapter.getPosts().get(17).getObjectId();
        // The like is stored before paging, so the count shown for that post must already be 1.
        Backend.create("Like", new JSONObject().put("post", Backend.pointer("Post", third))
                .put("user", Backend.pointer("_User", seed.authorId)));
        pager.setCurrentItem(17);
        final TextView likes = (TextView) activity.findViewById(R.id.content_posts_list_horizontal_favorites_count_text_view);
        // 20 + 2 = 22 once the next page arrives.
        Backend.idleUntil(() -> adapter.getCount() == 22 && "1".contentEquals(likes.getText()));
    }

    @Test
    public void anEmptyFeedOpensWithoutAPost() throws Exception {
        seed = new PostsSeed(new JSONObject());
        Backend.logInNewUser("Lectora", new JSONObject());

        PostsListHorizontalActivity activity = Robolectric.buildActivity(PostsListHorizontalActivity.class).setup().get();
        final long until = System.currentTimeMillis() + 2000;
        // An empty feed gives nothing to wait for, so the looper idles for two seconds of wall
        // time to let any load finish.
        Backend.idleUntil(() -> System.currentTimeMillis() > until);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.content_posts_list_horizontal_post_photo_view_pager);
        assertEquals(0, pager.getAdapter().getCount());
    }
}
