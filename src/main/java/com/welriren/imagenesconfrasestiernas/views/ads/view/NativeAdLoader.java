/*
 * Caches one ad per loader. The first loadAd asks the activity's ads helper for a custom
 * interstitial and keeps the result, and later calls report the cached ad at once. reload goes
 * through the same path, so it does not fetch a different ad. A successful result is cached even
 * when no listener is set.
 */
package com.welriren.imagenesconfrasestiernas.views.ads.view;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.AdManager;
import com.renriza.customads.model.AdItem;

public class NativeAdLoader {

    private AdItem ad;
    private BaseActivity activity;
    private NativeAdCallback listener;

    public NativeAdLoader(BaseActivity activity) {
        this.activity = activity;
    }

    public void setListener(NativeAdCallback listener) {
        this.listener = listener;
    }

    public void loadAd(){

        if(ad != null){
            if(listener != null){
                listener.onAdLoaded(ad);
            }
        }
        else{
            activity.getAdsHelper().loadCustomInterstitial(new AdManager.CustomAdCallback() {
                @Override
                public void onAdLoaded(AdItem adItem) {
                    ad = adItem;
                    if(listener != null) listener.onAdLoaded(ad);
                }

                @Override
                public void onAdFailed() {
                    // A failure leaves ad null, so the next loadAd or reload asks the helper
                    // again.
                    if(listener != null) listener.onAdFailed();
                }
            });
        }
    }

    public void reload(){
        loadAd();
    }

    public interface NativeAdCallback{
        void onAdLoaded(AdItem adItem);
        void onAdFailed();
    }
}
