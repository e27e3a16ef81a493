/*
 * Stand-in for com.facebook.ads.Ad of Facebook Audience Network, which is not served here.
 * Only the members the app uses; the stand-in ads never fill.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();
    void destroy();
}
