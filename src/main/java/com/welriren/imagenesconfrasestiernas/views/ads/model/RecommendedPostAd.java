package com.welriren.imagenesconfrasestiernas.views.ads.model;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

/**
 * A Facebook native ad for the recommended row at the top of the posts list; tells its listener
 * whether it is ready or failed.
 */
public class RecommendedPostAd implements AdListener {

    private NativeAd nativeAd;
    private RecommendedPostAdListener listener;

    public RecommendedPostAd(BaseActivity activity) {
        nativeAd = new NativeAd(activity, "YOUR_FACEBOOK_RECOMMENDED_POST_PLACEMENT_ID");
        nativeAd.setAdListener(this);
    }

    public void setListener(RecommendedPostAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        nativeAd.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (listener != null) listener.onAdFailed();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (listener != null) listener.onAdReady();
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    public interface RecommendedPostAdListener {
        void onAdReady();
        void onAdFailed();
    }
}
