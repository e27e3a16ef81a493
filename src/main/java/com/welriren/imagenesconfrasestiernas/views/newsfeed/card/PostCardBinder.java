/*
 * Binds a native ad into a recycled feed card. bind hides the ad container, registers a callback
 * on the NativeAdLoader and only then starts the load, so the callback is in place before any
 * result can arrive. On success the texts and click handlers are set at once. The container
 * becomes visible, and the impression is recorded, only when the preview bitmap arrives on the UI
 * thread. applyImageSize sizes the preview from the list width and the ad's reported image
 * dimensions. The BooleanCallback is used only on failure, with false.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.DisplayUtils;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.AdViewHolder;
import com.renriza.customads.model.AdItem;

public class PostCardBinder {

    public static void bind(
            final BaseActivity activity,
            final RecyclerView recyclerView,
            final AdViewHolder holder,
            final NativeAdLoader loader,
            final int position,
            final BooleanCallback callback) {

        // INVISIBLE keeps the card's space but hides it, so a recycled holder does not show the
        // previous ad's icon, texts or preview while the new ad loads.
        holder.adUnitContainer.setVisibility(View.INVISIBLE);

        // The listener must be registered before loadAd at the end of this method, because the
        // loader reports its result through it.
        loader.setListener(new NativeAdLoader.NativeAdCallback() {
            @Override
            public void onAdLoaded(final AdItem ad) {

                try {
                    Glide.with(activity)
                            .load(ad.getIconUrl())
                            .into(holder.adIcon);

                    // Load ad preview image.
                    new BitmapLoader(activity, ad.getImageUrl(), new BitmapLoader.BitmapCallback() {
                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            // The bitmap callback posts to the UI thread so the view changes
                            // happen there, whichever thread delivers the bitmap. The impression
                            // is recorded only together with the preview becoming visible.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.adPreview.setImageBitmap(bitmap);
                                    holder.adUnitContainer.setVisibility(View.VISIBLE);
                                    ad.recordImpression();
                                }
                            });
                        }
                    });

                } catch (Exception ex) {

                }

                // These lines still run if the icon or preview request above threw, because the
                // catch only swallows the exception.
                holder.adBody.setText(ad.getBody());

                holder.adTitle.setText(ad.getTitle());

                holder.adSubtitle.setText(ad.getSubtitle());

                holder.recommendedContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.openRecommendedPage(activity);
                    }
                });

                holder.adCallToAction.setText(ad.getCallToAction());
                holder.adCallToActionMessage.setText(ad.getCallToActionMessage());

                holder.adUnitContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.trackClick(activity);
                    }
                });

                // update holder with real image size if possible
                applyImageSize(activity, recyclerView, holder, ad);
            }

            @Override
            public void onAdFailed() {
                // A null callback is allowed. Failure is then silent and the container stays
                // invisible from the reset at the top of bind.
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });

        loader.loadAd();
    }

    private static void applyImageSize(BaseActivity activity, RecyclerView recyclerView, AdViewHolder holder, AdItem ad) {
        // card_margin is counted twice, once for each side, so the preview width is the list width
        // minus both margins.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.card_margin) * 2;
        int containerWidth = recyclerView.getWidth() - margin;

        int targetWidth = ad.getImageWidth();
        int targetHeight = ad.getImageHeight();

        int width = 0;
        int height = 0;
        boolean isReadyToUse = false;
        boolean shouldCrop = false;

        // calculate width and height
        if (targetWidth > 0 && containerWidth > 0 && targetHeight > 0) {
            // The ratio scales the image to the container width. Example: containerWidth 1000 and
            // an image of 500x800 give ratio 2.0, width 1000 and height 1600. floor and round only
            // turn the float products into ints.
            float ratio = (float) containerWidth / (float) targetWidth;

            final double widthd = Math.floor(targetWidth * ratio);
            final double heightd = Math.floor(targetHeight * ratio);

            width = (int) Math.round(widthd);
            height = (int) Math.round(heightd);

            // Limit image height to 320 DP
            int heightDp = DisplayUtils.pxToDp(height);
            // In the example, if pxToDp(1600) exceeds 320, the height becomes dpToPx(320) and the
            // image is center-cropped to that box. Otherwise it stays 1600 and is fit-centered.
            if (heightDp > 320) {
                // need to crop image, since we are limiting it to 320 dp
                height = DisplayUtils.dpToPx(320);
                shouldCrop = true;
            }

            if (width > 0 && height > 0) {
                isReadyToUse = true;
            }
        }

        // If any input is zero or negative, the preview falls back to a fixed dpToPx(320) height
        // with FIT_CENTER. This includes a RecyclerView that has not been laid out yet and so
        // reports width 0.
        if (isReadyToUse) {
            // Only the height is set here. requestLayout is needed so the changed LayoutParams
            // take effect on the recycled view.
            holder.adPreview.getLayoutParams().height = height;
            holder.adPreview.requestLayout();
        } else {
            holder.adPreview.getLayoutParams().height = DisplayUtils.dpToPx(320);
            holder.adPreview.requestLayout();
        }

        if (shouldCrop) {
            holder.adPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.adPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
}
