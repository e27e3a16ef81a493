package com.welriren.imagenesconfrasestiernas.views.videos;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The drawer's videos item opens this screen (DrawerMenuListenerTest); here it starts and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void videoActivityStartsWithItsLayout() {
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class).setup().get();

        ViewGroup content = (ViewGroup) videos.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertTrue(content.getChildAt(0).isShown());
    }
}
