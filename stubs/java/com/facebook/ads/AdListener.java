/*
 * Stand-in for com.facebook.ads.AdListener of Facebook Audience Network, which is not served here.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);
    void onAdLoaded(Ad ad);
    void onAdClicked(Ad ad);
}
