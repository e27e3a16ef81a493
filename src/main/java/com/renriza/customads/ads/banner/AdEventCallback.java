package com.renriza.customads.ads.banner;

import com.renriza.customads.AdError2;

/**
 * Events of a house banner or interstitial: opened is the user opening the ad's app page.
 */
public interface AdEventCallback {
    void onAdOpened();
    void onAdFailed(AdError2 error);
    void onAdClosed();
}
