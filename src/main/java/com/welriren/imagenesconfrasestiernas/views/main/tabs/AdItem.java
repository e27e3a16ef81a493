package com.welriren.imagenesconfrasestiernas.views.main.tabs;

import com.renriza.customads.model.CustomAd;

/**
 * Wraps a CustomAd for the list. The type is always OC_AD, since nothing here changes it.
 */
public class AdItem {

    private boolean clicked = false;
    private com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem.AdType type = com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem.AdType.OC_AD;
    private CustomAd ad;

    public AdItem(CustomAd ad) {
        this.ad = ad;
    }

    public com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem.AdType getType() {
        return this.type;
    }

    public CustomAd getAd() {
        return this.ad;
    }

    public enum AdType {
        OC_AD,
        START_APP
    }
}
