/*
 * Fills an ad layout's views from an AdItem and wires its clicks. The icon loads straight into its
 * view through Glide, while the preview goes through BitmapLoader, and the impression is recorded
 * only once that preview bitmap has been set. Text and click handlers are bound after, and
 * outside, the image try block, so an image failure does not stop them. The recommended-action
 * area opens the recommended page, and a click anywhere else on the ad unit is tracked as an ad
 * click.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.renriza.customads.model.AdItem;

public class NativeAdBinder {

    public static void bindNativeAd(final BaseActivity activity, final View view, final AdItem adItem) {

        // The view must contain every one of these ids; a missing one leaves a null that throws
        // when it is used below.
        LinearLayout adUnit = (LinearLayout)view.findViewById(R.id.ad_unit);
        TextView nativeAdTitle = (TextView)view.findViewById(R.id.native_ad_title);
        TextView nativeAdSubtitle = (TextView)view.findViewById(R.id.native_ad_subtitle);
        RelativeLayout nativeAdRecommendedAction = (RelativeLayout)view.findViewById(R.id.native_ad_recommended);
        TextView nativeRecommendedActionMessage = (TextView)view.findViewById(R.id.native_ad_recommended_message);
        ImageView nativeAdIcon = (ImageView)view.findViewById(R.id.native_ad_icon);
        final ImageView nativeAdPreview = (ImageView)view.findViewById(R.id.native_ad_preview);
        TextView nativeAdBody = (TextView)view.findViewById(R.id.native_ad_body);
        TextView nativeAdCallToAction = (TextView)view.findViewById(R.id.native_ad_call_to_action);
        TextView nativeAdCallToActionMessage = (TextView)view.findViewById(R.id.native_ad_call_to_action_message);

        try {
            Glide.with(activity)
                    .load(adItem.getIconUrl())
                    .into(nativeAdIcon);

            new BitmapLoader(activity, adItem.getImageUrl(), new BitmapLoader.BitmapCallback() {
                @Override
                public void onLoaded(final Bitmap bitmap) {

                    // runOnUiThread runs the block at once when already on the UI thread and posts
                    // it otherwise.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeAdPreview.setImageBitmap( bitmap );

                            // Recorded once per successful preview load, so binding the same view
                            // again records another impression; a failed image load records none.
                            adItem.recordImpression();
                        }
                    });
                }
            });

        } catch (Exception e) {

        }

        nativeAdBody.setText( adItem.getBody() );
        nativeAdTitle.setText( adItem.getTitle() );
        nativeAdSubtitle.setText( adItem.getSubtitle() );

        // The recommended area is a child with its own click listener, so taps on it open the page
        // and do not reach the ad unit listener below.
        nativeAdRecommendedAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                adItem.openRecommendedPage(activity);

            }
        });

        nativeAdCallToAction.setText( adItem.getCallToAction() );
        nativeAdCallToActionMessage.setText( adItem.getCallToActionMessage() );

        // A click anywhere on the ad unit is passed on to the ad
        adUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                adItem.trackClick(activity);
            }
        });
    }

}
