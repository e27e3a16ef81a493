/*
 * Stand-in for com.appbrain.AdOptions of the AppBrain SDK, which is not served here.
 */
package com.appbrain;

public class AdOptions {
    InterstitialListener listener;

    public AdOptions setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }
}
