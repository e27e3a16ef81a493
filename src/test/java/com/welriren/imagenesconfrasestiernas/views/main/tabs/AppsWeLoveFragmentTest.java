/*
 * Tests the second tab of MainTabsActivity. After seeding the config, the test selects the tab and
 * waits for three rows. It checks the three titles in order, then taps the second row's ad unit.
 * The click must be recorded by the local click endpoint with its ad id and package, and a view
 * intent must open that app's page. row scrolls a position into view before returning its view,
 * and clicks fetches the recorded clicks as a JSON array.
 */
package com.welriren.imagenesconfrasestiernas.views.main.tabs;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsWeLoveFragmentTest {

    @Test
    public void theSecondTabListsTheHouseAdsAndATapRecordsTheClickAndOpensTheAppsPage() throws Exception {
        Backend.seedConfig(new JSONObject());
        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tabs_tab_layout)).getTabAt(1).select();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_apps_we_love_recycler_view);
        // Rows bind after the tab shows, so the test waits for all three before reading titles.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 3);

        assertEquals("Fondos de flores", title(list, 0));
        assertEquals("Frases de buenos días", title(list, 1));
        assertEquals("Stickers de amor", title(list, 2));

        // The click count before the tap gives the index of the new click, so earlier clicks in
        // the list are ignored.
        final int before = clicks().length();
        row(list, 1).findViewById(R.id.ad_unit).performClick();
        Backend.idleUntil(() -> clicks().length() > before);
        JSONObject click = clicks().getJSONObject(before);
        assertEquals("buenosdias", click.getString("adId"));
        assertEquals(Backend.APP_PACKAGE, click.getString("package"));
        Intent opened;
        // The tap may start other intents first; they are skipped until the view intent is found.
        do opened = shadowOf(activity).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(opened.getAction()));
        assertEquals("http://127.0.0.1:8093/apps/buenosdias", opened.getDataString());
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.native_ad_title)).getText().toString();
    }

    /** The row at the position, scrolled into view. */
    private static View row(final RecyclerView list, final int position) {
        // scrollToPosition only asks for a scroll; the row's view exists after the next layout
        // pass, so the test waits for it.
        list.scrollToPosition(position);
        Backend.idleUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The clicks the house-ads stand-in has recorded. */
    private static JSONArray clicks() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8093/clicks").openStream()) {
            // The "\A" delimiter makes the Scanner read the whole response as one token.
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
