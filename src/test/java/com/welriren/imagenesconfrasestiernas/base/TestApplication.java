package com.welriren.imagenesconfrasestiernas.base;

import android.provider.Settings;

import com.parse.ParseReset;
import com.welriren.imagenesconfrasestiernas.alarms.AppOfTheDayAlarm;
import com.welriren.imagenesconfrasestiernas.views.tooltip.ToolTipHelper;

import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of Application (its Test-prefixed name): the app's own start, in
 * the state of a fresh process. Robolectric keeps static fields between the tests of one class
 * loader, so the statics that hold Parse's set-up and preferences of an earlier start are dropped.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        // Runs before super.onCreate() so the app's own start sets Parse up again, as on a first
        // launch.
        ParseReset.reset();
        clear(PreferencesHelper.class, "preferences", "editor");
        clear(AppOfTheDayAlarm.class, "settings", "editor");
        clear(ToolTipHelper.class, "instance");
        // A device has an ANDROID_ID (AppUser.saveInstallation stores it); Robolectric's has none.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Last, so the app's start sees the cleared statics and the ANDROID_ID.
        super.onCreate();
    }

    /**
     * Sets each named static to null; a renamed or missing field fails the run with an
     * AssertionError instead of leaving old state behind.
     */
    private static void clear(Class<?> owner, String... names) {
        try {
            for (String name : names) {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
