/*
 * Checks that the gallery lists only the logged-in user's profile photos. The test gives that user
 * two photos and creates a second user through Profiles.user. It then waits for the grid's adapter
 * to have items, asserts exactly two items and two laid-out children, and waits until both
 * thumbnails are visible.
 */
package com.welriren.imagenesconfrasestiernas.views.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.profile.Profiles;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void theGalleryShowsTheUsersOwnProfilePhotos() throws Exception {
        AppUser me = Backend.logInNewUser("Galerista", new JSONObject());
        Profiles.photo(me.getObjectId());
        Profiles.photo(me.getObjectId());
        // A second user exists, so a count of two shows the gallery does not list every profile.
        Profiles.user("Otra", 1, new JSONObject());

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.content_gallery_container_recycler_view);
        // Waits for the first items, then asserts the exact count, so both photos must arrive by
        // the time any do.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return grid.getAdapter().getItemCount() > 0; }
        });

        assertEquals(2, grid.getAdapter().getItemCount());
        // Two children means both rows were laid out, which the thumbnail check below needs.
        assertEquals(2, grid.getChildCount());
        // Each thumbnail shows once its photo is fetched.
        Backend.idleUntil(() -> grid.getChildAt(0).findViewById(R.id.content_gallery_item_preview_image_view).getVisibility() == View.VISIBLE
                && grid.getChildAt(1).findViewById(R.id.content_gallery_item_preview_image_view).getVisibility() == View.VISIBLE);
    }
}
