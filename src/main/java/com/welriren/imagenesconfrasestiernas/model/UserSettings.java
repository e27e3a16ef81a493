package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The user's settings row: discovery filters, chat and notification options.
 */
@ParseClassName("UserSettings")
public class UserSettings extends ParseObject {

    public boolean isDiscoveryShowMen() {
        return getBoolean("discoveryShowMen");
    }

    public boolean isDiscoveryShowWomen() {
        return getBoolean("discoveryShowWomen");
    }

    public String getDiscoverySearchLocation() {
        return getString("discoverySearchLocation");
    }

    public boolean isChatVideoAutoDownload() {
        return getBoolean("chatVideoAutoDownload");
    }

    /**
     * The current user's switch; on when nobody is logged in or the settings are not loaded.
     */
    public static boolean isVibrateEnabled() {
        return isEnabled("vibrate");
    }

    public static boolean isFeedPostNotificationEnabled() {
        return isEnabled("feedPostNotification");
    }

    private static boolean isEnabled(String key) {
        UserSettings settings = AppUser.isLoggedIn() ? AppUser.getCurrent().getSettings() : null;
        if (settings == null || !settings.isDataAvailable() || !settings.has(key)) {
            return true;
        }
        return settings.getBoolean(key);
    }
}
