/*
 * Stand-in for com.facebook.ads.AdSize of Facebook Audience Network, which is not served here.
 * Only the size the app asks for.
 */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
