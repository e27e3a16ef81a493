/*
 * Robolectric tests of the wallpaper screens: the tabs, the categories list, a category's paged
 * grid, the two recent grids, the wallpaper screen and the shortcut prompt. Rows are created in
 * the test backend through the wallpaper helper, and screens are built with Robolectric. Checks
 * poll with Backend.idleUntil until views or stored counters reach the expected state. Started
 * activities are read from the shadows, and each read consumes one start. Setting a wallpaper runs
 * the real crop screen; DeviceWallpaperManager then captures the bitmap that gets installed.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.MediaSeed;
import com.welriren.imagenesconfrasestiernas.views.login.LoginActivity;
import com.welriren.imagenesconfrasestiernas.views.ReportingMediaScanner;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.WallpapersAdapter;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.WallpapersListActivity;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.categories.CategoriesFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.category.CategoryFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.recent.RecentFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.list.recent2.RecentWallpapersFragment;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.wallpaper.WallpaperActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {

    /** A visible Wallpaper row with a loadable photo (unless given), counters at 0; returns its id. */
    private static String wallpaper(JSONObject fields) throws Exception {
        // Fills in a shared loadable photo only when the caller gave none.
        if (!fields.has("photo")) fields.put("photo", Backend.pointer("Photo", MediaSeed.photo()));
        // Counters start at 0 unless given, so idleUntilCounter can wait for an exact value such
        // as 1.
        for (String counter : new String[]{"likesCount", "viewsCount", "downloadsCount"}) {
            if (!fields.has(counter)) fields.put(counter, 0);
        }
        // hidden is forced to false even if the caller set it, so the row is always listable.
        return Backend.create("Wallpaper", fields.put("hidden", false));
    }

    private static int counter(String wallpaperId, String field) {
        // optInt yields 0 when the field is absent from the fetched row.
        return Backend.request("GET", "/classes/Wallpaper/" + wallpaperId, null).optInt(field);
    }

    /**
     * Polls instead of reading once, so the app's pending work can update the stored counter
     * first.
     */
    private static void idleUntilCounter(final String wallpaperId, final String field, final int value) {
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return counter(wallpaperId, field) == value; }
        });
    }

    private static WallpapersTabsActivity openTabs(Intent intent) {
        // setClass changes the caller's intent in place. Its extras, such as a notification's
        // wallpaperId, are kept.
        return Robolectric.buildActivity(WallpapersTabsActivity.class,
                intent.setClass(Application.getContext(), WallpapersTabsActivity.class)).setup().get();
    }

    /** Opens the wallpaper as the tabs screen does for an id (WallpaperActivity.startById). */
    private static WallpaperActivity openWallpaper(String id) {
        // "by" set to "id" asks the screen to load the wallpaper from its id.
        final WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class,
                new Intent(Application.getContext(), WallpaperActivity.class)
                        .putExtra("wallpaperId", id).putExtra("by", "id")).setup().get();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The content container becomes VISIBLE once the wallpaper has been bound, so this
                // marks the screen as ready.
                return activity.findViewById(R.id.content_wallpaper_container_relative_layout).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    /** Waits until the grid shows its first cell, clicks it and returns the id of the wallpaper opened. */
    private static String clickFirstCell(WallpapersTabsActivity activity, final RecyclerView grid) {
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Position 0 only counts once it is bound as a WallpaperViewHolder with a visible
                // image; other holder types do not qualify.
                RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
                return cell instanceof WallpapersAdapter.WallpaperViewHolder
                        && ((WallpapersAdapter.WallpaperViewHolder) cell).image.getVisibility() == View.VISIBLE;
            }
        });
        ((WallpapersAdapter.WallpaperViewHolder) grid.findViewHolderForAdapterPosition(0)).image.performClick();
        // getNextStartedActivity consumes the start. Two calls in one test therefore read two
        // successive clicks.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("wallpaperId");
    }

    /**
     * Every list fragment checked here shares the recycler view id named after the recent list.
     */
    private static RecyclerView grid(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.fragment_wallpapers_list_recent_recycler_view);
    }

    /**
     * Returns the first attached fragment of the given type, and fails the test if none is
     * attached.
     */
    private static <T extends Fragment> T fragment(WallpapersTabsActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void tabsShowTheListsAndStartOnRecent() {
        TabLayout tabs = (TabLayout) openTabs(new Intent()).findViewById(R.id.wallpapers_tabs_tab_layout);

        // Seven tabs; the selected index 2 is "Recientes".
        assertEquals(7, tabs.getTabCount());
        assertEquals("Categorías", tabs.getTabAt(0).getText());
        assertEquals("Recientes", tabs.getTabAt(2).getText());
        assertEquals("Populares de hoy", tabs.getTabAt(3).getText());
        assertEquals("Los más populares", tabs.getTabAt(6).getText());
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void categoriesListTheRowsInTheUsersLanguageAndOpenOne() throws Exception {
        // The user's language points at the "es" row, so categories show their locale_es titles.
        String es = Backend.create("Language", new JSONObject().put("code", "es").put("name", "Español"));
        Backend.logInNewUser("Eva", new JSONObject().put("language", Backend.pointer("Language", es)));
        // Orders -2 and -1 put these two rows first, with -2 first, ahead of any other categories.
        String nature = Backend.create("WallpaperCategory", new JSONObject().put("locale_es", "Naturaleza")
                .put("locale_en", "Nature").put("order", -2).put("hidden", false));
        Backend.create("WallpaperCategory", new JSONObject().put("locale_es", "Ciudades").put("order", -1).put("hidden", false));
        WallpapersTabsActivity activity = openTabs(new Intent());
        ((TabLayout) activity.findViewById(R.id.wallpapers_tabs_tab_layout)).getTabAt(0).select();
        final RecyclerView list = (RecyclerView) fragment(activity, CategoriesFragment.class).getView()
                .findViewById(R.id.fragment_wallpapers_list_categories_recycler_view);
        // Waits until the second row is bound, so both titles can be read.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return list.findViewHolderForAdapterPosition(1) != null; }
        });

        assertEquals("Naturaleza", categoryRow(list, 0).getText().toString());
        assertEquals("Ciudades", categoryRow(list, 1).getText().toString());
        ((View) categoryRow(list, 0).getParent()).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpapersListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(nature, opened.getStringExtra("wallpaperCategoryId"));
        assertEquals("Naturaleza", opened.getStringExtra("wallpaperCategoryTitle"));
    }

    private static TextView categoryRow(RecyclerView list, int position) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.fragment_wallpapers_list_categories_item_title_text_view);
    }

    @Test
    public void aCategoryListsItsWallpapersPageByPage() throws Exception {
        String category = Backend.create("WallpaperCategory", new JSONObject().put("locale_es", "Flores")
                .put("order", 50).put("hidden", false));
        JSONObject photo = Backend.pointer("Photo", MediaSeed.photo());
        Set<String> seeded = new HashSet<>();
        // 25 wallpapers in the category, which is more than one page of 20.
        for (int i = 0; i < 25; i++) {
            seeded.add(wallpaper(new JSONObject().put("photo", photo)
                    .put("category", Backend.pointer("WallpaperCategory", category))));
        }
        // A wallpaper outside the category; it must not show up in the grid.
        wallpaper(new JSONObject());

        WallpapersListActivity activity = Robolectric.buildActivity(WallpapersListActivity.class,
                new Intent(Application.getContext(), WallpapersListActivity.class)
                        .putExtra("wallpaperCategoryId", category).putExtra("wallpaperCategoryTitle", "Flores"))
                .setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.content_wallpapers_list_recycler_view);
        final WallpapersAdapter adapter = (WallpapersAdapter) grid.getAdapter();
        // The first page fills at least 20 cells.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shown(adapter).size() >= 20; }
        });
        // Scrolling to the last cell makes the grid load the next page.
        grid.scrollToPosition(adapter.getItemCount() - 1);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shown(adapter).size() >= 25; }
        });

        assertEquals("Flores", activity.getTitle().toString());
        assertEquals(25, shown(adapter).size());
        // A list of size 25 matching the seeded set of 25 means no duplicates, no missing rows and
        // no stray wallpaper.
        assertEquals(seeded, new HashSet<>(shown(adapter)));
    }

    /**
     * Items with no wallpaper are skipped, so only wallpaper cells are counted.
     */
    private static List<String> shown(WallpapersAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemAt(i).getWallpaper() != null) ids.add(adapter.getItemAt(i).getWallpaper().getObjectId());
        }
        return ids;
    }

    @Test
    public void recentTabsListNewestAndMostLiked() throws Exception {
        // A million likes puts this row first in the most-liked tab, while being created first
        // keeps it behind the newer row.
        String liked = wallpaper(new JSONObject().put("likesCount", 1_000_000));
        // Created last, so it is first in the newest tab.
        String newest = wallpaper(new JSONObject());
        WallpapersTabsActivity activity = openTabs(new Intent());

        assertEquals(newest, clickFirstCell(activity, grid(fragment(activity, RecentWallpapersFragment.class))));
        assertEquals(liked, clickFirstCell(activity, grid(fragment(activity, RecentFragment.class))));
    }

    @Test
    public void aWallpaperFromANotificationOpensAndCountsAView() throws Exception {
        String id = wallpaper(new JSONObject().put("title", "Atardecer"));
        // Given a wallpaperId and "Notification" as controller, the tabs screen starts the
        // wallpaper screen.
        WallpapersTabsActivity tabs = openTabs(new Intent().putExtra("wallpaperId", id).putExtra("controller", "Notification"));

        Intent opened = shadowOf(tabs).getNextStartedActivity();
        // Builds the wallpaper screen from the very intent the tabs screen started.
        final WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class, opened).setup().get();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Atardecer".equals(((TextView) activity.findViewById(R.id.content_wallpaper_title_text_view)).getText().toString());
            }
        });
        // Opening from the notification raises viewsCount from 0 to 1.
        idleUntilCounter(id, "viewsCount", 1);
    }

    @Test
    @Config(shadows = {ReportingMediaScanner.class, DeviceWallpaperManager.class})
    public void setAsWallpaperDownloadsCropsAndInstallsItAndCountsADownload() throws Exception {
        String id = wallpaper(new JSONObject());
        // Mounted storage and granted permissions let the full image be written to Downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final WallpaperActivity activity = openWallpaper(id);

        activity.findViewById(R.id.content_wallpaper_set_as_wallpaper_relative_layout).performClick();
        // Setting a wallpaper ends by starting the crop screen for a result, so the test waits for
        // that request.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(activity).peekNextStartedActivityForResult() != null; }
        });
        // The full-size image was written to Downloads and the crop screen opened on that file.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop source is the downloaded file; its path checks where the image was written.
        File downloaded = new File(((Uri) crop.intent.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE")).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloaded.getParentFile());
        assertTrue(downloaded.length() > 0);
        // The download is not counted until the crop result comes back and the wallpaper is
        // installed.
        assertEquals(0, counter(id, "downloadsCount"));

        // Runs the real crop screen and hands its result code and intent back to the wallpaper
        // screen.
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());

        // The 300x600 photo, cropped to the asked 2:3.
        Bitmap installed = DeviceWallpaperManager.getHomeScreen();
        // A 2:3 crop of the 300x600 photo keeps the full width of 300, and its height is 300 × 3 /
        // 2 = 450.
        assertEquals(300, installed.getWidth());
        assertEquals(450, installed.getHeight());
        // Only after the install does downloadsCount reach 1.
        idleUntilCounter(id, "downloadsCount", 1);
    }

    @Test
    public void aRecreatedPopularTabListsAndItsWallpaperOpensAfterTheProcessWasKilled() throws Exception {
        // Today's most downloaded: the count grows with the clock, above the rows of earlier runs.
        String top = wallpaper(new JSONObject().put("title", "Amanecer")
                .put("downloadsCount", (int) (System.currentTimeMillis() / 1000)));
        // recreate right after setup checks that a rebuilt tabs screen still loads its lists.
        WallpapersTabsActivity activity = Robolectric.buildActivity(WallpapersTabsActivity.class,
                new Intent(Application.getContext(), WallpapersTabsActivity.class)).setup().recreate().get();

        // The popular list's first cell is the row seeded above.
        assertEquals(top, clickFirstCell(activity, grid(fragment(activity, CategoryFragment.class))));
        // The system kills the process in the background and later reopens the wallpaper's screen.
        WallpaperActivity.setCurrentWallpaper(null);
        // With "by" set to "wallpaper" and nothing held in memory, the screen must reload the row
        // from its id to show the title.
        final WallpaperActivity opened = Robolectric.buildActivity(WallpaperActivity.class,
                new Intent(Application.getContext(), WallpaperActivity.class)
                        .putExtra("wallpaperId", top).putExtra("by", "wallpaper")).setup().get();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Amanecer".equals(((TextView) opened.findViewById(R.id.content_wallpaper_title_text_view)).getText().toString());
            }
        });
    }

    @Test
    public void aFailedDownloadSaysSoAndTheButtonCanBeTappedAgain() throws Exception {
        String id = wallpaper(new JSONObject());
        // The phone's storage is not available, so the full-size image can't be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final WallpaperActivity activity = openWallpaper(id);
        final View button = activity.findViewById(R.id.content_wallpaper_set_as_wallpaper_relative_layout);

        button.performClick();
        // The button is disabled as soon as it is tapped.
        assertTrue(!button.isClickable());
        // It becomes clickable again once the failed download has been handled.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return button.isClickable(); }
        });
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // No crop screen was requested, because there was no file to crop.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void tappingLikeAfterLoggingInFromTheWallpaperKeepsItOpen() throws Exception {
        // Starts with no logged-in user, so the first tap on like must open the login screen.
        com.parse.ParseUser.logOut();
        WallpaperActivity activity = openWallpaper(wallpaper(new JSONObject()));
        View like = activity.findViewById(R.id.fab);
        like.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Logs in while the wallpaper screen stays open, then taps like again.
        Backend.logInNewUser("Ona", new JSONObject());
        like.performClick();
        // Runs the queued main-thread work from the second tap before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void likeAndUnlikeAWallpaper() throws Exception {
        AppUser user = Backend.logInNewUser("Lia", new JSONObject());
        String id = wallpaper(new JSONObject());
        // The floating button's tag shows its like state: "dislike" means not yet liked.
        final FloatingActionButton like = (FloatingActionButton) openWallpaper(id).findViewById(R.id.fab);
        JSONObject mine = new JSONObject().put("wallpaper", Backend.pointer("Wallpaper", id))
                .put("user", Backend.pointer("_User", user.getObjectId()));

        // One tap turns it from "dislike" to "like" and must store one Like row for this user.
        clickUntilTag(like, "dislike", "like");
        assertEquals(1, Backend.find("Like", mine).length());
        idleUntilCounter(id, "likesCount", 1);

        // A second tap turns it back, removing the Like row and bringing likesCount back to 0.
        clickUntilTag(like, "like", "dislike");
        assertEquals(0, Backend.find("Like", mine).length());
        idleUntilCounter(id, "likesCount", 0);
    }

    private static void clickUntilTag(final View button, final String before, final String after) {
        // Waits for the starting tag first, so the tap does not land while the like state is still
        // loading.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return before.equals(button.getTag()); }
        });
        button.performClick();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return after.equals(button.getTag()); }
        });
    }

    @Test
    public void theShortcutDialogAddsTheShortcutOnce() {
        // Opening the tabs screen shows the shortcut prompt.
        openTabs(new Intent());
        List<AlertDialog> prompts = shortcutPrompts();
        assertEquals(1, prompts.size());
        // Accepting the prompt sends the shortcut broadcast.
        prompts.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the tabs screen a second time to check that the prompt is not shown again.
        openTabs(new Intent());

        // The shown-dialog list keeps the dialogs from both openings, so one prompt in total means
        // the second opening asked nothing.
        assertEquals(1, shortcutPrompts().size());
        List<Intent> added = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only launcher INSTALL_SHORTCUT broadcasts are counted, and exactly one must have
            // been sent.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) added.add(sent);
        }
        assertEquals(1, added.size());
        assertEquals("Fondos de pantalla", added.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = added.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WallpapersTabsActivity.class.getName(), target.getComponent().getClassName());
        // The shortcut reopens the tabs screen with "activityToOpen" set to "Wallpaper".
        assertEquals("Wallpaper", target.getStringExtra("activityToOpen"));
    }

    private static List<AlertDialog> shortcutPrompts() {
        // Prompts are picked out by their message text from resources, so other alert dialogs are
        // ignored.
        String message = Application.getContext().getString(R.string.would_you_like_to_create_wallpapers_shortcut);
        List<AlertDialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                prompts.add((AlertDialog) dialog);
            }
        }
        return prompts;
    }
}
