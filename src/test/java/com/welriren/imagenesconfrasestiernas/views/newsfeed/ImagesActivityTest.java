/*
 * Robolectric test that seeds an app config, reads that config's app and language, and has a new
 * user create a text FeedPost carrying both. It then opens ImagesActivity, waits until adapter
 * position 1 holds a PhotoPostViewHolder, and checks that this card shows the new post's body.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed;

import android.support.v7.widget.RecyclerView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImagesActivityTest {

    @Test
    public void listsTheAppsOwnPostsInItsLanguage() throws Exception {
        String config = Backend.seedConfig(new JSONObject());
        JSONObject app = Backend.request("GET", "/classes/AndroidApp/" + config, null);
        AppUser me = Backend.logInNewUser("Ana", new JSONObject());
        // System.nanoTime makes the body unique, so a post left over from another run cannot
        // satisfy the check below.
        String body = "De la app " + System.nanoTime();
        Backend.create("FeedPost", new JSONObject().put("type", "text").put("body", body)
                .put("app", app.getJSONObject("app")).put("language", app.getJSONObject("language"))
                .put("user", Backend.pointer("_User", me.getObjectId())));

        ImagesActivity screen = Robolectric.buildActivity(ImagesActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.images_recycler_view);
        // Retries until the feed's load has bound a post card at position 1; reading that position
        // earlier could give null or a different holder type.
        Backend.idleUntil(() -> list.findViewHolderForAdapterPosition(1) instanceof PhotoPostViewHolder);
        // The newest of the app's posts comes first, after an ad's place.
        assertEquals(body, ((PhotoPostViewHolder) list.findViewHolderForAdapterPosition(1)).body.getText().toString());
    }
}
