/*
 * Stores app flags and launch statistics in a private SharedPreferences file named
 * "localPreferences", behind static methods. Each method first calls initPreferences, which opens
 * the file and one shared editor on first use. It then reads with a default, or writes and commits
 * synchronously. recordLaunch keeps the first launch time and a launch counter that isFirstLaunch
 * reads.
 */
package com.welriren.imagenesconfrasestiernas.base;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    private static SharedPreferences preferences;
    /**
     * One editor is reused by every write, and each write commits immediately.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Opens the file lazily, so the application context is needed only on first use; the editor is
     * created in the same step, so the two are always set together.
     */
    private static void initPreferences() {
        if (preferences == null) {
            preferences = Application.getContext().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
    }

    /**
     * Each call records one launch: it keeps the first-launch timestamp and raises the counter,
     * e.g. the third call leaves timesLaunchedCount at 3.
     */
    public static void recordLaunch() {
        initPreferences();

        recordFirstLaunchDate();
        incrementLaunchCount();
    }

    public static boolean isToolTipMakeFriendsShown() {
        initPreferences();

        return preferences.getBoolean("toolTipMakeFriendsShown", false);
    }

    public static void markToolTipMakeFriendsShown() {
        initPreferences();

        editor.putBoolean("toolTipMakeFriendsShown", true);
        editor.commit();
    }

    private static void recordFirstLaunchDate () {
        initPreferences();

        Long firstTimeLaunchedDate = preferences.getLong("firstTimeLaunchedDate", 0);

        // Zero is the default for a missing key, so the timestamp is written only on the first
        // recorded launch and never overwritten.
        if (firstTimeLaunchedDate == 0) {
            firstTimeLaunchedDate = System.currentTimeMillis();

            editor.putLong("firstTimeLaunchedDate", firstTimeLaunchedDate);
            editor.commit();
        }
    }

    private static void incrementLaunchCount () {
        initPreferences();

        // A missing key counts as 0, so the first call stores 1.
        long timesLaunchedCount = preferences.getLong("timesLaunchedCount", 0);
        timesLaunchedCount++;

        editor.putLong("timesLaunchedCount", timesLaunchedCount);
        editor.commit();
    }

    public static boolean isFirstLaunch() {
        initPreferences();

        long timesLaunchedCount = preferences.getLong("timesLaunchedCount", 0);

        // True before recordLaunch has run (count 0) and after the first recorded launch (count
        // 1); a count of 2 returns false.
        return (timesLaunchedCount <= 1);
    }

    public static boolean shouldShowRateUs() {
        initPreferences();

        // Defaults to true while the key is absent.
        return preferences.getBoolean("showRateUs", true);
    }

    public static void setNotificationNews(boolean notificationNews) {
        initPreferences();

        editor.putBoolean("notificationNews", notificationNews);
        editor.commit();
    }

    public static boolean isNotificationNews() {
        initPreferences();

        // Both notification settings default to enabled until the matching setter stores false.
        return preferences.getBoolean("notificationNews", true);
    }

    public static void setNotificationNewFeedPost(boolean notificationNewFeedPost) {
        initPreferences();

        editor.putBoolean("notificationNewFeedPost", notificationNewFeedPost);
        editor.commit();
    }

    public static boolean isNotificationNewFeedPost() {
        initPreferences();

        return preferences.getBoolean("notificationNewFeedPost", true);
    }


    public static boolean isWallpapersShortcutCreated() {
        initPreferences();

        return preferences.getBoolean("wallpapersShortcutCreated", false);
    }

    public static void markWallpapersShortcutCreated() {
        initPreferences();

        editor.putBoolean("wallpapersShortcutCreated", true);
        editor.commit();
    }


    public static boolean isTutorialDiscoveryShown() {
        initPreferences();

        return preferences.getBoolean("tutorialDiscoveryShown", false);
    }

    public static void markTutorialDiscoveryShown() {
        initPreferences();

        editor.putBoolean("tutorialDiscoveryShown", true);
        editor.commit();
    }

}
