/*
 * Stand-in for com.appbrain.AdService of the AppBrain SDK, which is not served here. It never
 * fills: no interstitial is shown ("no interstitial" is logged, tag AppBrain), and a listener in
 * the options gets NO_FILL on the main thread.
 */
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdService {

    /**
     * Always false here; the SDK may show one.
     */
    public boolean showInterstitial(Context context) {
        return false;
    }

    public boolean showInterstitial(Context context, final AdOptions options) {
        Log.i("AppBrain", "no interstitial");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (options.listener != null)
                    options.listener.onAdFailedToLoad(InterstitialListener.InterstitialError.NO_FILL);
            }
        });
        return false;
    }
}
