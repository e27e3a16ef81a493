package com.welriren.imagenesconfrasestiernas.views.wallpapers;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;

/**
 * The device's wallpaper manager, holding the home screen bitmap set through setStream. Robolectric's
 * own ShadowWallpaperManager cannot be loaded on SDK 35 here (it names WallpaperDescription, a class
 * SDK 36 brought), so this stands in for it in the tests that set a wallpaper.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaperManager {
    private static Bitmap homeScreen;

    @Implementation
    protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
        Bitmap bitmap = BitmapFactory.decodeStream(data);
        // Only writes that include FLAG_SYSTEM count as the home screen. A lock-screen-only set
        // leaves it unchanged.
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) homeScreen = bitmap;
        return 1;
    }

    public static Bitmap getHomeScreen() {
        return homeScreen;
    }

    /**
     * Robolectric calls this between tests, so one test's bitmap never shows up in the next.
     */
    @Resetter
    public static void reset() {
        homeScreen = null;
    }
}
