/*
 * Robolectric test that creates a text FeedPost for a newly logged-in user, opens FeedPostActivity
 * with that post's id, and waits until the card at position 0 is bound with a display name. It
 * then checks the card's body, the author's name and that the progress bar is hidden.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.feedpost;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedPostActivityTest {

    @Test
    public void showsTheFeedPostNamedByItsId() throws Exception {
        Backend.seedConfig(new JSONObject());
        AppUser me = Backend.logInNewUser("Ana", new JSONObject());
        String id = Backend.create("FeedPost", new JSONObject().put("type", "text").put("body", "Buenos días")
                .put("user", Backend.pointer("_User", me.getObjectId())));

        // The post's id is passed in the "feedPostId" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedPostActivity.class).putExtra("feedPostId", id);
        final FeedPostActivity screen = Robolectric.buildActivity(FeedPostActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.content_feed_post_recycler_view);
        // The wait also requires a non-empty display name, so the author check below never reads a
        // card that is only partly filled.
        Backend.idleUntil(() -> list.findViewHolderForAdapterPosition(0) instanceof PhotoPostViewHolder
                && ((PhotoPostViewHolder) list.findViewHolderForAdapterPosition(0)).displayName.length() > 0);

        PhotoPostViewHolder card = (PhotoPostViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Buenos días", card.body.getText().toString());
        assertEquals("Ana", card.displayName.getText().toString());
        // The progress bar is expected to be GONE once the post has loaded.
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
    }
}
