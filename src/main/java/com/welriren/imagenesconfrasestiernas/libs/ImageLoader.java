package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.g_2;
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

            g_2.b(ctx).a(imageUrl)
                    .a(new com.bumptech.glide.load.resource.bitmap.d_2[]{new CircleCropTransformation(ctx)})
                    .a(new com.bumptech.glide.g.f<String, com.bumptech.glide.load.resource.a.b_2>() {
                        @Override
                        public boolean a(Exception e, String s, com.bumptech.glide.g.b.j<com.bumptech.glide.load.resource.a.b_2> target, boolean isFirstResource) {
                            // Returning false in both listener methods lets the default handling
                            // still run. On failure onReady is never called.
                            return false;
                        }

                        @Override
                        public boolean a(com.bumptech.glide.load.resource.a.b_2 resource, String s, com.bumptech.glide.g.b.j<com.bumptech.glide.load.resource.a.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            // Fires once the circle-cropped image is ready, before the default
                            // handling places it in the view.
                            if (listener != null) listener.onReady();

                            return false;
                        }
                    })
                    .a(imageView);

        } catch (Exception e) {

        }

    }

    public static void loadImage(Context ctx, String url, ImageView imageView) {

        try {

            g_2.b(ctx).a(url).a(imageView);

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

            g_2.b(ctx).a(url).h().a(new com.bumptech.glide.g.b.g<Bitmap>() {

                @Override
                public void a(Bitmap resource, com.bumptech.glide.g.a.c_2<? super Bitmap> glideAnimation) {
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
