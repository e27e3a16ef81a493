package com.renriza.customads.ads.banner;

import com.renriza.customads.CustomAdError;

/**
 * Events of a house banner or interstitial: opened is the user opening the ad's app page.
 */
public interface AdEventCallback {
    void onAdOpened();
    void onAdFailed(CustomAdError error);
    /**
     * Only the interstitial calls this; showBanner never reports closing.
     */
    void onAdClosed();
}
