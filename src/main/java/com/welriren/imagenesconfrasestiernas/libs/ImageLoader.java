package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.base.Application;

/**
 * Static helpers that load images into views or deliver them as bitmaps. Exceptions are swallowed
 * or only logged.
 */
public class ImageLoader {

    //region Callbacks

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    public interface ReadyListener {
        void onReady();
    }

    //endregion

    //region Methods

    public static void loadWithListener(Context ctx, String imageUrl, ImageView imageView, final ReadyListener listener) {

        try {

            Glide.with(ctx).load(imageUrl)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleCropTransformation(ctx)})
                    .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            // Returning false in both listener methods lets the default handling
                            // still run. On failure onReady is never called.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String s, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            // Fires once the circle-cropped image is ready, before the default
                            // handling places it in the view.
                            if (listener != null) listener.onReady();

                            return false;
                        }
                    })
                    .into(imageView);

        } catch (Exception e) {

        }

    }

    public static void loadImage(Context ctx, String url, ImageView imageView) {

        try {

            Glide.with(ctx).load(url).into(imageView);

        } catch (Exception e) {

            Application.logDebug(e.getMessage());
        }

    }

    /**
     * The callback is required: unlike the other helpers, this one calls it without a null check.
     * Null resources are skipped.
     */
    public static void loadBitmap(Context ctx, String url, final BitmapCallback callback) {

        try {

            Glide.with(ctx).load(url).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    if (resource != null) {

                        callback.onLoaded(resource);
                    }
                }
            });

        } catch (Exception e) {

        }
    }

    //endregion
}
