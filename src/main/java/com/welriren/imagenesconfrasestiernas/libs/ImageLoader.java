package com.welriren.imagenesconfrasestiernas.libs;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welriren.imagenesconfrasestiernas.base.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers that load images into views or deliver them as bitmaps. Exceptions are swallowed
 * or only logged, except in the file helpers, which throw IOException to their callers.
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

    /**
     * Decodes the file on the calling thread. Returns null when the file is not an image.
     */
    public static Bitmap loadBitmap(File file) throws IOException {

        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the app's pictures folder, for the camera to
     * write into.
     */
    public static File createImageFile(Context ctx) throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Sets the image at the content or file uri as the device wallpaper.
     */
    public static void setAsWallpaper(Context ctx, Uri uri) throws IOException {

        InputStream in = ctx.getContentResolver().openInputStream(uri);
        try {
            WallpaperManager.getInstance(ctx).setStream(in);
        } finally {
            in.close();
        }
    }

    //endregion
}
