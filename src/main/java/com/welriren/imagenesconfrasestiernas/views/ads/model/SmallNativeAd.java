package com.welriren.imagenesconfrasestiernas.views.ads.model;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

/**
 * A small Facebook native ad that fills a container once it loads, in the colours of its theme.
 * The listener hears that it was rendered, or why it failed.
 */
public class SmallNativeAd implements AdListener {

    private BaseActivity activity;
    private SmallNativeAdTheme theme;
    private SmallNativeAdListener listener;
    private NativeAd nativeAd;
    private ViewGroup container;

    public SmallNativeAd(BaseActivity activity, SmallNativeAdTheme theme) {
        this.activity = activity;
        this.theme = theme;
    }

    public void setListener(SmallNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadInto(ViewGroup container) {
        this.container = container;
        nativeAd = new NativeAd(activity, "YOUR_FACEBOOK_NATIVE_SMALL_PLACEMENT_ID");
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        View view = activity.getLayoutInflater().inflate(R.layout.ads_native_small, container, false);
        view.setBackgroundColor(ContextCompat.getColor(activity, theme.background));
        TextView title = (TextView) view.findViewById(R.id.native_ad_title);
        TextView body = (TextView) view.findViewById(R.id.native_ad_body);
        title.setText(nativeAd.getAdTitle());
        title.setTextColor(ContextCompat.getColor(activity, theme.text));
        body.setText(nativeAd.getAdBody());
        body.setTextColor(ContextCompat.getColor(activity, theme.text));
        ((TextView) view.findViewById(R.id.native_ad_call_to_action)).setText(nativeAd.getAdCallToAction());
        Glide.with(activity).load(nativeAd.getAdIcon().getUrl()).into((ImageView) view.findViewById(R.id.native_ad_icon));
        ((LinearLayout) view.findViewById(R.id.ad_choices_container)).addView(new AdChoicesView(activity, nativeAd, true));

        container.removeAllViews();
        container.addView(view);
        nativeAd.registerViewForInteraction(view);
        if (listener != null) listener.onAdRendered();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (listener != null) listener.onAdFailed(adError);
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    public enum SmallNativeAdTheme {
        CLEAR(R.color.ads_native_clear_background, R.color.ads_native_clear_text),
        DARK(R.color.ads_native_dark_background, R.color.ads_native_dark_text);

        private final int background;
        private final int text;

        SmallNativeAdTheme(int background, int text) {
            this.background = background;
            this.text = text;
        }
    }

    public interface SmallNativeAdListener {
        void onAdRendered();
        void onAdFailed(AdError adError);
    }
}
