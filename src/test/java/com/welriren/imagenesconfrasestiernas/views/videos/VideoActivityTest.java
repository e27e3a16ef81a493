package com.welriren.imagenesconfrasestiernas.views.videos;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void theDrawersVideosItemStartsVideoActivity() {
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_videos, 0);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        assertTrue(videos.getWindow().getDecorView().isShown());
    }
}
