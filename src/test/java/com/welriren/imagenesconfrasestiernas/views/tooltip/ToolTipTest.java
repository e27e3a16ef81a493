/*
 * Checks that the app bar's tooltip is shown only once. Each toolTipsShownOn call builds a new
 * AppBarController on the screen's toolbar, asks it to show the tooltip, and returns the tooltip
 * container's child count. Results are compared with the count taken before asking, because the
 * layout may already hold children.
 */
package com.welriren.imagenesconfrasestiernas.views.tooltip;

import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.toolbar.AppBarController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ToolTipTest {

    private static int toolTipsShownOn(MainTabsActivity launcher) {
        AppBarController bar = new AppBarController(launcher, (Toolbar) launcher.findViewById(R.id.toolbar));
        bar.showTooltip();
        return ((ViewGroup) launcher.findViewById(R.id.toolbar_notifications_tooltip_relative_layout)).getChildCount();
    }

    @Test
    public void theMakeFriendsTooltipShowsOnceAndNotAgain() {
        MainTabsActivity launcher = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        int before = ((ViewGroup) launcher.findViewById(R.id.toolbar_notifications_tooltip_relative_layout)).getChildCount();
        assertEquals(before + 1, toolTipsShownOn(launcher));
        // Asked again on this screen and on a new one: nothing more is shown.
        assertEquals(before + 1, toolTipsShownOn(launcher));
        // A new launcher activity gets no tooltip either, so the shown-once state outlives the
        // first screen.
        MainTabsActivity again = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        assertEquals(before, toolTipsShownOn(again));
    }

    @Test
    public void theTooltipShowsOnTheScreenThatAsksAfterAnEarlierOneIsGone() {
        // The first screen is torn down without ever asking for the tooltip. The second screen,
        // which does ask, still gets it.
        Robolectric.buildActivity(MainTabsActivity.class).setup().pause().stop().destroy();
        MainTabsActivity second = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        int before = ((ViewGroup) second.findViewById(R.id.toolbar_notifications_tooltip_relative_layout)).getChildCount();
        assertEquals(before + 1, toolTipsShownOn(second));
    }
}
