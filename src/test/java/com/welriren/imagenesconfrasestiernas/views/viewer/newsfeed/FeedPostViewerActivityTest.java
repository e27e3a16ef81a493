package com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedPostViewerActivityTest {

    @Test
    public void aTappedFeedPostOpensInTheViewer() throws Exception {
        Backend.seedConfig(new JSONObject());
        AppUser me = Backend.logInNewUser("Ana", new JSONObject());
        JSONObject post = new JSONObject().put("type", "text").put("user", Backend.pointer("_User", me.getObjectId()));
        Backend.create("FeedPost", post.put("body", "Primera"));
        String id = Backend.create("FeedPost", post.put("body", "Segunda"));

        final NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) feed.findViewById(R.id.content_news_feed_items_recycler_view);
        Backend.idleUntil(() -> list.findViewHolderForAdapterPosition(1) instanceof PhotoPostViewHolder);
        ((PhotoPostViewHolder) list.findViewHolderForAdapterPosition(1)).body.performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("postId"));

        final FeedPostViewerActivity viewer = Robolectric.buildActivity(FeedPostViewerActivity.class, open).setup().get();
        final TextView author = (TextView) viewer.findViewById(R.id.content_viewer_author_display_name_text_view);
        Backend.idleUntil(() -> author.length() > 0);
        assertEquals("Ana", author.getText().toString());
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.content_viewer_post_photo_view_pager);
        View page = ((PostPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        assertEquals("Segunda", ((TextView) page.findViewById(R.id.fragment_viewer_post_photo_body_textView)).getText().toString());
    }
}
