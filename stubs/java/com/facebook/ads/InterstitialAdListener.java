/*
 * Stand-in for com.facebook.ads.InterstitialAdListener of Facebook Audience Network, which is not
 * served here.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);
    void onInterstitialDismissed(Ad ad);
}
