package com.welriren.imagenesconfrasestiernas.views.main.tabs;

/**
 * Wraps a house ad for the list. The type is always OC_AD, since nothing here changes it.
 */
public class AdItem {

    private boolean clicked = false;
    private com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem.AdType type = com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem.AdType.OC_AD;
    private com.renriza.customads.model.AdItem ad;

    public AdItem(com.renriza.customads.model.AdItem ad) {
        this.ad = ad;
    }

    public com.welriren.imagenesconfrasestiernas.views.main.tabs.AdItem.AdType getType() {
        return this.type;
    }

    public com.renriza.customads.model.AdItem getAd() {
        return this.ad;
    }

    public enum AdType {
        OC_AD,
        START_APP
    }
}
