package com.renriza.customads.ads.listeners;

import com.renriza.customads.AdError2;
import com.renriza.customads.model.AdItem;

import java.util.List;

/**
 * Result of AdConfig.loadAds, reported on the main thread.
 */
public interface AdsListener {
    void onAdsLoaded(List<AdItem> list);
    void onError(AdError2 error);
}
