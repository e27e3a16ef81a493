/*
 * Binds one AdItem into an inflated native-ad layout. It finds the ad's child views, loads the
 * icon with Glide and the large preview bitmap asynchronously, and wires the call-to-action and
 * close buttons. It then sets the texts, records an impression and sizes the preview box. The
 * container becomes visible only after the preview bitmap arrives without error, and either button
 * hides it again. The preview height depends on the host view's current width, so binding before
 * layout gives the 320dp fallback height.
 */
package com.welriren.imagenesconfrasestiernas.views.ads.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.DisplayUtils;
import com.renriza.customads.loaders.BitmapDownloader;
import com.renriza.customads.model.AdItem;

public class NativeAdBinder {

    /**
     * Apart from the icon load, exceptions are not caught here and reach the caller. The view must
     * contain every looked-up id, because the results are cast and used without checks.
     */
    public static void bindNativeAd(final BaseActivity activity, View view, final AdItem adItem) throws Exception{
        final RelativeLayout container = (RelativeLayout) view.findViewById(R.id.native_ad_container);
        ImageView icon = (ImageView) view.findViewById(R.id.native_ad_icon);
        TextView title = (TextView) view.findViewById(R.id.native_ad_title);
        TextView body = (TextView) view.findViewById(R.id.native_ad_body);
        final ImageView preview = (ImageView) view.findViewById(R.id.native_ad_preview);
        RelativeLayout callToAction = (RelativeLayout) view.findViewById(R.id.native_ad_call_to_action);
        TextView callToActionMessage = (TextView) view.findViewById(R.id.native_ad_call_to_action_message);
        RelativeLayout close = (RelativeLayout) view.findViewById(R.id.native_ad_close);

        // An icon load failure is only logged, so the rest of the ad is still bound.
        try{
            Glide.with(activity).load(adItem.getIconUrl()).into(icon);
        }catch (Exception e){
            Application.logDebug(e.getMessage());
        }
        // The download reports either a bitmap or an exception. On error the preview stays empty
        // and the container keeps its current visibility, so an ad without a preview image is
        // never revealed here.
        new BitmapDownloader(activity, adItem.getImageUrl(), new BitmapDownloader.Listener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Exception e) {
                if(e == null){
                    preview.setImageBitmap(bitmap);
                    container.setVisibility(View.VISIBLE);
                }
            }
        });

        // A click first reports itself through trackClick with the activity, then hides the ad,
        // just as close does.
        callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adItem.trackClick(activity);
                container.setVisibility(View.GONE);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.setVisibility(View.GONE);
            }
        });
        title.setText(adItem.getTitle());
        body.setText(adItem.getBody());
        callToActionMessage.setText(adItem.getCallToAction());
        // This is called on every bind, so binding the same item again records the impression
        // again.
        adItem.recordImpression();

        resizePreview(activity, view, preview, adItem);
    }
    /**
     * Gives the preview the ad image's aspect ratio at the available width, capped at 320dp. When
     * the dimensions are unusable it uses a fixed 320dp box instead.
     */
    private static void resizePreview(BaseActivity activity, View view, ImageView preview, AdItem ad) {
        int margins = activity.getResources().getDimensionPixelSize(R.dimen.card_margin) * 2;
        // Before layout, getWidth() is 0, so maxWidth is not positive and the fallback height is
        // used.
        int maxWidth = view.getWidth() - margins;


        boolean isScaled = false;
        boolean isScaleSuccess = false;
        int finalHeight = 0;

        int imageWidth = ad.getImageWidth();
        int imageHeight = ad.getImageHeight();
        // Any non-positive image width, image height or available width skips scaling, which
        // leaves isScaleSuccess false.
        if(imageWidth > 0 && maxWidth > 0 && imageHeight > 0){

            // The image is scaled so its width fills maxWidth. For example, with maxWidth 1040 and
            // a 520x390 image, x is 2.0, giving 1040x780.
            float x = (float) maxWidth/imageWidth;
            double newWidth = Math.floor(imageWidth * x);
            double newHeight = Math.floor(imageHeight * x);

            int finalWidth = (int) Math.round(newWidth);
            finalHeight = (int) Math.round(newHeight);
            // The cap is compared in dp so it does not depend on screen density. A tall 500x1000
            // image at maxWidth 1000 gives 2000px, and if that is over 320dp it is clamped and
            // marked scaled.
            int heightDp = DisplayUtils.pxToDp(finalHeight);
            if(heightDp > 320){
                finalHeight = DisplayUtils.dpToPx(320);
                isScaled = true;
            }

            // Tiny results can floor to zero. For example, an image height of 1 with x 0.5 gives
            // 0, which falls back to 320dp.
            if(finalWidth > 0 && finalHeight > 0) isScaleSuccess = true;
        }

        if(isScaleSuccess){
            ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
            layoutParams.height = finalHeight;
            preview.requestLayout();
        }
        else{
            ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
            layoutParams.height = DisplayUtils.dpToPx(320);
            preview.requestLayout();
        }

        // A clamped box is shorter than the image's ratio needs, so CENTER_CROP fills it.
        // Otherwise the box already matches the ratio and FIT_CENTER shows the whole image.
        if(isScaled){
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
}
