/*
 * Stand-in for com.facebook.ads.NativeAd of Facebook Audience Network, which is not served here.
 * It never fills: loadAd reports AdError.NO_FILL to the listener on the main thread, so the
 * getters have no content to return.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /**
     * Empty here; the SDK binds clicks and impressions to the view.
     */
    public void registerViewForInteraction(View view) {
    }

    @Override
    public void destroy() {
        adListener = null;
    }

    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
