/*
 * Drives the launcher and other screens under Robolectric against backend config seeded per test,
 * then reads the outcome from two places: the interstitial requests the ad classes log to
 * ShadowLog, and what the banner layout or the posts list ends up holding. AdManager keeps its
 * network, open count and shown flag in statics that outlive a test, so freshProcess zeroes them
 * before each one. Every launcher start goes through open, which idles the main looper before
 * returning, so the log checks see each open's ad work.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appbrain.AppBrainBanner;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.login.email.EmailSignInActivity;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** AdManager's statics live as long as the process; each test starts as a fresh one. */
    @Before
    public void freshProcess() throws Exception {
        // Without these resets the open count and shown flag left by an earlier test would move
        // which open counts as the second one and break the interstitial counts asserted below.
        setStatic("currentNetwork", null);
        setStatic("openCount", 0);
        setStatic("adShown", false);
    }

    @Test
    public void mopubFirstInAdsOrderSendsTheSecondOpensInterstitialThroughMoPubThenFacebookThenAppBrain() throws Exception {
        Backend.seedConfig(new JSONObject().put("adsOrder", new JSONArray().put("mopub").put("facebook")));
        open(null);
        // The first open requests no interstitial; waiting for "mopub" in the Application log
        // shows the seeded order was read before the count is checked.
        Backend.idleUntil(() -> logged("Application").contains("mopub"));
        assertEquals(0, interstitials().size());

        // Second open: the logged requests must come in order MoPubInterstitial, then
        // InterstitialAd, then AppBrain, so all three networks are asked, in turn.
        open(null);
        Backend.idleUntil(() -> interstitials().size() == 3);
        assertEquals(Arrays.asList("MoPubInterstitial", "InterstitialAd", "AppBrain"), interstitials());
    }

    @Test
    public void facebookBannerFallsBackToTheHouseBanner() throws Exception {
        // Facebook is the only network in the order and the house banner is on, so the banner has
        // to end up holding exactly one child: the house ad.
        Backend.seedConfig(new JSONObject().put("adsOrder", new JSONArray().put("facebook")).put("appHouseAdBannerEnable", true));
        PostsListActivity activity = Robolectric.buildActivity(PostsListActivity.class).setup().get();
        final LinearLayout banner = (LinearLayout) activity.findViewById(R.id.banner);
        Backend.idleUntil(() -> banner.findViewById(R.id.native_ad_title) != null);
        assertEquals(1, banner.getChildCount());
        assertEquals("Fondos de flores", ((TextView) banner.findViewById(R.id.native_ad_title)).getText().toString());
    }

    @Test
    public void theLaunchersFirstRowFallsBackFromFacebookToAHouseAd() throws Exception {
        // No adsOrder is seeded here; only native house ads are switched on.
        Backend.seedConfig(new JSONObject().put("appHouseAdNativeEnable", true));
        MainTabsActivity activity = open(null);
        final RecyclerView posts = (RecyclerView) activity.findViewById(R.id.posts_container_recycler_view);
        // firstRowTitle gives "" until a first row with a native_ad_title view exists, so this
        // waits for the house ad row to bind.
        Backend.idleUntil(() -> !firstRowTitle(posts).isEmpty());
        assertEquals("Fondos de flores", firstRowTitle(posts));
    }

    @Test
    public void everySecondRegularOpenShowsAnInterstitialAndANotificationOpenStartsTheCountAgain() throws Exception {
        // Trace: open 1 shows nothing; open 2 logs InterstitialAd and AppBrain (2); open 3 shows
        // nothing; the notification open restarts the count; open 5 is again a first open (still
        // 2); open 6 is the second one since, giving 4.
        Backend.seedConfig(new JSONObject().put("adsOrder", new JSONArray().put("admob").put("mopub")));
        open(null);
        open(null);
        assertEquals(Arrays.asList("InterstitialAd", "AppBrain"), interstitials());
        open(null);
        open("newFeedPost");
        open(null);
        assertEquals(2, interstitials().size());
        open(null);
        assertEquals(4, interstitials().size());
    }

    @Test
    public void withHouseAdsOffTheBannerFallsToAppBrainAndTheFirstRowIsDropped() throws Exception {
        // Both house ad switches are off.
        Backend.seedConfig(new JSONObject().put("appHouseAdBannerEnable", false).put("appHouseAdNativeEnable", false));
        EmailSignInActivity signIn = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        final LinearLayout banner = (LinearLayout) signIn.findViewById(R.id.banner);
        // On the sign-in screen the banner must end up as a single AppBrainBanner.
        Backend.idleUntil(() -> banner.getChildCount() == 1 && banner.getChildAt(0) instanceof AppBrainBanner);

        MainTabsActivity launcher = open(null);
        final View loading = launcher.findViewById(R.id.content_posts_progress_bar);
        final RecyclerView posts = (RecyclerView) launcher.findViewById(R.id.posts_container_recycler_view);
        // The launcher has to finish loading with an empty list: no ad row is put in its first
        // place.
        Backend.idleUntil(() -> loading.getVisibility() != View.VISIBLE && posts.getAdapter().getItemCount() == 0);
    }

    @Test
    public void anAppBrainInterstitialIsDueOnceAMinuteHasPassedSinceTheLastOpen() throws Exception {
        Backend.seedConfig(new JSONObject());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Last open 50 s ago, under a minute, so a notification open shows nothing; at 61 s back
        // exactly one AppBrain request is logged.
        preferences.edit().putLong("last_open_time", System.currentTimeMillis() - 50_000).commit();
        open("newFeedPost");
        assertEquals(0, interstitials().size());

        preferences.edit().putLong("last_open_time", System.currentTimeMillis() - 61_000).commit();
        open("newFeedPost");
        assertEquals(Arrays.asList("AppBrain"), interstitials());
    }

    /**
     * A non-null type goes in the "type" extra, as a notification tap would deliver it; setup runs
     * create, start and resume, and idling the main looper runs the work they post before the
     * caller checks the logs.
     */
    private static MainTabsActivity open(String notificationType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabsActivity.class);
        if (notificationType != null) intent.putExtra("type", notificationType);
        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns "" both when the list has no child yet and when its first row has no native_ad_title
     * view.
     */
    private static String firstRowTitle(RecyclerView list) {
        TextView title = list.getChildCount() == 0 ? null : (TextView) list.getChildAt(0).findViewById(R.id.native_ad_title);
        return title == null ? "" : title.getText().toString();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** The interstitial requests the ad stand-ins have logged, in order. */
    private static List<String> interstitials() {
        // Walks every log entry in the order it was written and keeps only those under the three
        // interstitial tags.
        List<String> tags = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (Arrays.asList("MoPubInterstitial", "InterstitialAd", "AppBrain").contains(item.tag)) tags.add(item.tag);
        }
        return tags;
    }
}
