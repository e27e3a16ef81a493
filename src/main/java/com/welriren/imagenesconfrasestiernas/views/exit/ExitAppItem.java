/*
 * Pairs an ad with its logo bitmap. The logo starts null and is filled in once the icon download
 * finishes.
 */
package com.welriren.imagenesconfrasestiernas.views.exit;

import android.graphics.Bitmap;

import com.renriza.customads.model.AdItem;

public class ExitAppItem {
    private AdItem ad;
    private Bitmap logo;

    public ExitAppItem(AdItem ad){
        this.ad = ad;
    }

    public AdItem getAd() {
        return ad;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public Bitmap getLogo() {
        return logo;
    }
}
