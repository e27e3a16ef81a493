/*
 * Stand-in for com.appbrain.AppBrainBanner of the AppBrain SDK, which is not served here: an
 * empty view that never fills.
 */
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

public class AppBrainBanner extends FrameLayout {
    public AppBrainBanner(Context context) {
        super(context);
    }

    /**
     * Empty here; the SDK banner loads an ad.
     */
    public void requestAd() {
    }
}
