/*
 * Stand-in for com.facebook.ads.InterstitialAd of Facebook Audience Network, which is not served
 * here. It never fills: loadAd logs "no fill" (tag InterstitialAd) and reports AdError.NO_FILL to
 * the listener on the main thread, and show has nothing to show.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        Log.i("InterstitialAd", "no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onError(InterstitialAd.this, AdError.NO_FILL);
            }
        });
    }

    /**
     * Always false; the SDK shows a loaded ad and returns true.
     */
    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
        adListener = null;
    }
}
