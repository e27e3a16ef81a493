/*
 * Stand-in for com.appbrain.AppBrain of the AppBrain SDK, which is not served here.
 */
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static final AdService ads = new AdService();

    /**
     * Empty here, unlike the SDK's setup.
     */
    public static void init(Context context) {
    }

    public static AdService getAds() {
        return ads;
    }
}
