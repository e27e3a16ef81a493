/*
 * Tests the welcome tutorial's entry and flow. The launcher starts the tutorial until
 * PreferencesHelper.recordLaunch has been called, and not after. The tutorial is paged with its
 * next button until that button hides and the exit button appears. Exit finishes the tutorial
 * without starting another activity, which returns the user to the launcher. A last test recreates
 * a tutorial page and checks that its title and description texts survive.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.PreferencesHelper;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.tutorials.discovery.DiscoveryTutorial;
import com.welriren.imagenesconfrasestiernas.views.tutorials.welcome.WelcomeTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTutorialTest {

    @Test
    public void theLauncherOpensItOnTheFirstLaunchOnly() {
        MainTabsActivity launcher = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        // On a fresh run, the first start queued by the launcher is the tutorial.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeTutorialActivity.class.getName(), started.getComponent().getClassName());

        // Records a launch so the next launcher counts as a later one.
        PreferencesHelper.recordLaunch();
        launcher = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        Intent next;
        // Drains every start the second launcher queued, and fails if any of them is the tutorial.
        while ((next = shadowOf(launcher).getNextStartedActivity()) != null) {
            assertTrue(!WelcomeTutorialActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void itPagesThroughItsSlidesAndExitFinishesBackToTheLauncher() {
        WelcomeTutorialActivity tutorial = Robolectric.buildActivity(WelcomeTutorialActivity.class).setup().get();
        View next = tutorial.findViewById(R.id.content_tutorial_next_button);
        View exit = tutorial.findViewById(R.id.content_tutorial_exit_button);

        // Two taps reach the last slide: after one the next button still shows; after two it is
        // gone and exit takes its place.
        next.performClick();
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, exit.getVisibility());

        exit.performClick();
        assertTrue(tutorial.isFinishing());
        // Exit only finishes the tutorial; nothing new is started, so the launcher beneath comes
        // back.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void aTutorialPageKeepsItsTextWhenTheScreenIsRecreated() {
        DiscoveryTutorial tutorial = Robolectric.buildActivity(DiscoveryTutorial.class).setup().recreate().get();

        assertEquals(tutorial.getString(R.string.meet_new_people),
                ((TextView) tutorial.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals(tutorial.getString(R.string.tap_on_any_user_photo_to_see_their_profile),
                ((TextView) tutorial.findViewById(R.id.description_text_view)).getText().toString());
    }
}
