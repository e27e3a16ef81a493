package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.WallpapersTabsActivity;

/**
 * Asks the launcher for a home screen shortcut that opens the wallpapers. The shortcut's intent
 * carries activityToOpen = "Wallpaper", which WallpapersTabsActivity reads to know it was opened
 * from the shortcut.
 */
public class ShortcutUtils {

    public static void createShortcut(Context context) {
        Intent shortcutIntent = new Intent(context.getApplicationContext(), WallpapersTabsActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("activityToOpen", "Wallpaper");

        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.shortcut_wallpapers_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));
        // The launcher is asked not to add a second icon if one already exists.
        addIntent.putExtra("duplicate", false);

        context.sendBroadcast(addIntent);
    }
}
