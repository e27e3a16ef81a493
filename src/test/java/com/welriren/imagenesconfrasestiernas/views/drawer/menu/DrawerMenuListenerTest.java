/*
 * Robolectric tests of the home screen's navigation drawer. The first test taps each menu item
 * through select and checks which screen it starts; it then logs a user in and taps chats again to
 * see the target change. The second test gives the data cache a simulated GPS fix, taps log out,
 * and checks four things: the current user, the menu, the cache's location field and the user's
 * server-side sessions. select reads and removes the application's next started intent, so each
 * tap should be followed by exactly one read.
 */
package com.welriren.imagenesconfrasestiernas.views.drawer.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.DataCache;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsListActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.home.HomeActivity;
import com.welriren.imagenesconfrasestiernas.views.login.LoginActivity;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.ImagesActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedActivity;
import com.welriren.imagenesconfrasestiernas.views.posts.horizontal.PostsListHorizontalActivity;
import com.welriren.imagenesconfrasestiernas.views.videos.VideoActivity;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.WallpapersTabsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuListenerTest {

    @Test
    public void eachDrawerItemOpensItsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each row pairs a menu item id with the activity it should start while nobody is logged
        // in; the chats row is checked again after log-in.
        Object[][] items = {
                {R.id.nav_main, MainTabsActivity.class},
                {R.id.nav_home, HomeActivity.class},
                {R.id.nav_news_feed, NewsFeedActivity.class},
                {R.id.nav_images, ImagesActivity.class},
                {R.id.nav_posts, PostsListHorizontalActivity.class},
                {R.id.nav_videos, VideoActivity.class},
                {R.id.nav_chats, ChatsListActivity.class},
                {R.id.nav_wallpapers, WallpapersTabsActivity.class},
                {R.id.nav_log_in, LoginActivity.class},
        };
        for (Object[] item : items) {
            // Compared by class name, because select returns the started component's class name; a
            // tap that starts nothing gives null and fails here.
            assertEquals(((Class<?>) item[1]).getName(), select(home, (Integer) item[0]));
        }

        // A logged-in user gets the tabbed chats list.
        Backend.logInNewUser("Drawer Chats", new JSONObject());
        // The same home instance is reused, so this passes only if the chats target is chosen when
        // the item is tapped, not when the drawer was built.
        assertEquals(ChatsListTabsActivity.class.getName(), select(home, R.id.nav_chats));
    }

    @Test
    public void logOutClearsTheSessionAndTheDataCache() throws Exception {
        AppUser user = Backend.logInNewUser("Drawer Logout", new JSONObject());
        // The cache holds the user's last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permissions are granted first so that the location requests made by the data cache are
        // not refused.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4);
        here.setLongitude(-3.7);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled before the fix is simulated, so the fix is delivered through
        // an active provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        Application.getDataCache().refresh();
        // DataCache's location field is private, so it is read by reflection, once to wait for the
        // refresh and once to check that log-out cleared it.
        Field cached = DataCache.class.getDeclaredField("location");
        cached.setAccessible(true);
        // refresh does not fill the field at once, so the test waits for a non-null location
        // before building the screen.
        Backend.idleUntil(() -> cached.get(Application.getDataCache()) != null);

        // Built after the log-in so the drawer starts in its logged-in state, with log out
        // visible.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_log_out).isVisible());
        select(home, R.id.nav_log_out);
        // The log-in item becoming visible marks the end of the log-out; menu is the same object
        // read before the tap.
        Backend.idleUntil(() -> menu.findItem(R.id.nav_log_in).isVisible());

        assertNull(AppUser.getCurrent());
        assertFalse(menu.findItem(R.id.nav_log_out).isVisible());
        assertNull(cached.get(Application.getDataCache()));
        // Looks up _Session rows whose user pointer is this user; zero rows means the log-out also
        // removed the session on the server.
        assertEquals(0, Backend.find("_Session", new JSONObject().put("user", Backend.pointer("_User", user.getObjectId()))).length());
    }

    /** Taps a drawer item; gives the class of the screen it started, if any. */
    private static String select(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // getNextStartedActivity removes the intent it returns, so each call sees only starts not
        // yet read; null when nothing was started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }
}
