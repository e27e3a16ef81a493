/*
 * Shows one custom ad on a screen opened with start, falling back to a welcome text when no ad
 * arrives. Opening the screen also turns off the app-of-the-day alarm. onCreate finds every view
 * before calling loadAd, because both ad callbacks write to those fields. The progress bar stays
 * visible until one outcome hides it: bindAd hides it once the ad's main image has loaded, and
 * showWelcomeText hides it on failure.
 */
package com.welriren.imagenesconfrasestiernas.views.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.alarms.AppOfTheDayAlarm;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.AdManager;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.renriza.customads.model.AdItem;

public class AppOfTheDayActivity extends BaseActivity {

    private LinearLayout adUnitLayout;
    private ImageView nativeAdIcon;
    private ImageView nativeAdMedia;
    private TextView nativeAdTitle;
    private RelativeLayout nativeAdRecommended;
    private TextView nativeAdBody;
    private TextView nativeAdCallToAction;
    private ProgressBar progressBar;
    private TextView welcomeTextView;

    public static void start(BaseActivity from){
        from.startActivity(new Intent(from, AppOfTheDayActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_of_the_day);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This runs on every onCreate, including when the activity is recreated, so the alarm is
        // turned off whenever this screen is built.
        AppOfTheDayAlarm.disableAlarm();

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow behaves exactly like the system back button.
                AppOfTheDayActivity.this.onBackPressed();
            }
        });

        adUnitLayout = (LinearLayout) findViewById(R.id.ad_unit);
        nativeAdIcon = (ImageView) findViewById(R.id.native_ad_icon);
        nativeAdMedia = (ImageView) findViewById(R.id.native_ad_media);
        nativeAdTitle = (TextView) findViewById(R.id.native_ad_title);
        nativeAdRecommended = (RelativeLayout) findViewById(R.id.native_ad_recommended);
        nativeAdBody = (TextView) findViewById(R.id.native_ad_body);
        nativeAdCallToAction = (TextView) findViewById(R.id.native_ad_call_to_action);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        welcomeTextView = (TextView) findViewById(R.id.content_app_of_the_day_welcome_text_view);

        loadAd();
    }

    private void loadAd() {
        // Exactly one callback decides what replaces the spinner: a loaded ad goes to bindAd, and
        // a failure goes to showWelcomeText.
        getAdsHelper().loadCustomInterstitial(new AdManager.CustomAdCallback() {
            @Override
            public void onAdLoaded(final AdItem adItem) {
                bindAd(adItem);
            }

            @Override
            public void onAdFailed() {
                showWelcomeText();
            }
        });
    }

    private void bindAd(final AdItem adItem) {
        nativeAdTitle.setText(adItem.getTitle());
        nativeAdBody.setText(adItem.getBody());
        nativeAdCallToAction.setText(adItem.getCallToAction());
        // Glide loads the icon separately from the media image, so the icon can appear before or
        // after the image.
        Glide.with(getActivity()).load(adItem.getIconUrl()).into(nativeAdIcon);
        // Title, body and call to action are set first, but the ad unit is only made visible
        // inside this callback. If the image never loads, the spinner keeps showing and the unit
        // stays hidden.
        new BitmapLoader(getActivity(), adItem.getImageUrl(), new BitmapLoader.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap picture) {
                nativeAdMedia.setImageBitmap(picture);
                progressBar.setVisibility(View.INVISIBLE);
                adUnitLayout.setVisibility(View.VISIBLE);
                // the ad is only counted as shown once its image is visible
                adItem.recordImpression();
            }
        });
        // These listeners are attached straight away, even though the ad unit becomes visible only
        // after the image loads. A tap on the ad unit records a click, and a tap on the
        // recommended area opens that page instead.
        adUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adItem.trackClick(getActivity());
            }
        });
        nativeAdRecommended.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adItem.openRecommendedPage(getActivity());
            }
        });
    }

    /**
     * The failure path hides the spinner and shows the welcome text, and it never makes the ad
     * unit visible.
     */
    private void showWelcomeText(){
        progressBar.setVisibility(View.INVISIBLE);
        welcomeTextView.setVisibility(View.VISIBLE);
    }


}
