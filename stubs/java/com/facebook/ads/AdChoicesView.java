/*
 * Stand-in for com.facebook.ads.AdChoicesView of Facebook Audience Network, which is not served
 * here: an empty view, since the stand-in native ads never fill.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
