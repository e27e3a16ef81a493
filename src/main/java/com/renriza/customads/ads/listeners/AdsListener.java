package com.renriza.customads.ads.listeners;

import com.renriza.customads.CustomAdError;
import com.renriza.customads.model.AdItem;

import java.util.List;

/**
 * Result of AdConfig.loadAds, reported on the main thread.
 */
public interface AdsListener {
    /**
     * The list may be empty when the server has no ads.
     */
    void onAdsLoaded(List<AdItem> list);
    void onError(CustomAdError error);
}
