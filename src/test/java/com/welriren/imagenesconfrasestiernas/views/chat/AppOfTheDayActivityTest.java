/*
 * Checks how the app-of-the-day screen fills itself from the server config. With house ads
 * enabled, it must show the first house ad and hide its spinner and welcome text; with them
 * disabled, it must show the welcome text instead. It also checks that opening the screen turns
 * the app-of-the-day alarm off. Each test seeds the shared AndroidApp config row before building
 * the activity, then idles the main looper until the expected view becomes visible.
 */
package com.welriren.imagenesconfrasestiernas.views.chat;

import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.alarms.AppOfTheDayAlarm;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AppOfTheDayActivityTest {

    /** The config row is shared by the tests of one run: house ads go back to off. */
    @After
    public void houseAdsOff() throws Exception {
        // Because PUT leaves other fields alone, without this reset a later test in the run would
        // still see house ads enabled.
        Backend.seedConfig(new JSONObject().put("appHouseAdNativeEnable", false));
    }

    @Test
    public void theScreenFillsItselfWithTheFirstHouseAd() throws Exception {
        Backend.seedConfig(new JSONObject().put("appHouseAdNativeEnable", true));
        // Enabling the alarm first lets the assertion after setup show that creating the screen
        // itself disabled it.
        AppOfTheDayAlarm.enableAlarm();
        final AppOfTheDayActivity activity = Robolectric.buildActivity(AppOfTheDayActivity.class).setup().get();
        assertFalse(AppOfTheDayAlarm.isAlarmEnabled());

        // The ad loads asynchronously, so the test waits for the ad unit to become visible rather
        // than idling a fixed number of times.
        Backend.idleUntil(() -> activity.findViewById(R.id.ad_unit).getVisibility() == View.VISIBLE);
        assertEquals("Fondos de flores", text(activity, R.id.native_ad_title));
        assertEquals("Instalar", text(activity, R.id.native_ad_call_to_action));
        // Both views are hidden with INVISIBLE, not GONE, once the ad is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.content_app_of_the_day_welcome_text_view).getVisibility());
    }

    @Test
    public void withHouseAdsOffTheScreenShowsItsWelcomeText() throws Exception {
        Backend.seedConfig(new JSONObject().put("appHouseAdNativeEnable", false));
        final AppOfTheDayActivity activity = Robolectric.buildActivity(AppOfTheDayActivity.class).setup().get();

        Backend.idleUntil(() -> activity.findViewById(R.id.content_app_of_the_day_welcome_text_view).getVisibility() == View.VISIBLE);
        assertEquals("Hoy no hay ninguna aplicación recomendada. Vuelve mañana.", text(activity, R.id.content_app_of_the_day_welcome_text_view));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ad_unit).getVisibility());
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(AppOfTheDayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
