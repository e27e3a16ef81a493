/*
 * Loads an image by URL through Glide and delivers it in one of three ways, chosen by the
 * constructor that is called: the bitmap plus a centred square crop, the plain bitmap, or the
 * bitmap saved as a JPEG in the public Downloads folder. Each constructor stores the context, URL
 * and one callback, then starts its load at once, so each instance has exactly one of the three
 * callback fields set. Results arrive later in Glide's onResourceReady. An exception thrown while
 * starting a request is swallowed, except in the save path, which reports it through the
 * FileCallback as a ParseException with code 0.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.parse.ParseException;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapLoader {

    //region Member Variables

    private String url;
    private Context context;

    public interface CroppedCallback {
        /**
         * Receives the original bitmap together with the square that BitmapUtils.cropToSquare cut
         * from its centre.
         */
        void onCropped(Bitmap bitmap, Bitmap cropped);
    }

    public interface FileCallback {
        /**
         * Exactly one argument is non-null: the saved file with a null exception on success, or
         * null with a ParseException whose message names the failure.
         */
        void onSaved(File file, ParseException exception);
    }

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    private CroppedCallback croppedCallback;
    private FileCallback fileCallback;
    private BitmapCallback bitmapCallback;

    //endregion

    //region Constructor

    public BitmapLoader(Context context, String url, CroppedCallback callback) {
        this.context = context;
        this.url = url;
        this.croppedCallback = callback;

        // The request starts inside the constructor, so the callback field has to be assigned
        // first; the callback itself may fire later.
        loadCropped();
    }

    public BitmapLoader(Context context, String url, BitmapCallback callback) {
        this.context = context;
        this.url = url;
        this.bitmapCallback = callback;

        loadBitmap();
    }

    public BitmapLoader(Context context, String url, FileCallback callback) {
        this.context = context;
        this.url = url;
        this.fileCallback = callback;

        loadAndSave();
    }

    private void loadCropped() {

        try {
            // SimpleTarget's load-failure method is not overridden here, so a failed download
            // never reaches croppedCallback.
            Glide.with(context).load(this.url).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {

                    if (bitmap != null) {

                        // Example: a 400x300 bitmap yields a 300x300 crop taken from x 50 to 349,
                        // and both bitmaps go to the callback.
                        Bitmap cropped = BitmapUtils.cropToSquare(bitmap);
                        if (croppedCallback != null) croppedCallback.onCropped(bitmap, cropped);

                    }
                }
            });

        } catch (Exception e) {

        }
    }

    private void loadBitmap() {

        try {

            Glide.with(context).load(this.url).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {

                    if (bitmap != null) {
                        // The bitmap is passed on uncropped and unscaled; as above, a failed load
                        // produces no callback.
                        if (bitmapCallback != null) bitmapCallback.onLoaded(bitmap);
                    }
                }
            });

        } catch (Exception e) {

        }

    }

    private void loadAndSave() {

        try {

            Glide.with(context).load(this.url).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {

                    if (bitmap != null) {

                        boolean mExternalStorageAvailable = false;
                        boolean mExternalStorageWriteable = false;
                        String state = Environment.getExternalStorageState();

                        // Only MEDIA_MOUNTED permits writing. A read-only mount or any other state
                        // falls through to the permissions error further down.
                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            // We can read and write the media
                            mExternalStorageAvailable = mExternalStorageWriteable = true;
                        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                            // We can only read the media
                            mExternalStorageAvailable = true;
                            mExternalStorageWriteable = false;
                        } else {
                            mExternalStorageAvailable = false;
                            mExternalStorageWriteable = false;
                            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
                        }

                        if (mExternalStorageAvailable == true && mExternalStorageWriteable == true) {

                            // We can read and write the media, so go ahead and save the file

                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            // The result of mkdirs is ignored; if the folder still cannot be
                            // created, the FileOutputStream below throws and the catch reports it.
                            if (!dir.exists()) dir.mkdirs();

                            String fullPath = dir.toString();

                            // The name is the current time in milliseconds plus ".jpg", so names
                            // are unique only per millisecond.
                            final File file = new File(fullPath, System.currentTimeMillis() + ".jpg");

                            try {

                                FileOutputStream out = new FileOutputStream(file);
                                // Quality 100 is the highest JPEG setting, which keeps the most
                                // detail at the cost of file size.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();

                                // Success is reported only once the media scanner has finished
                                // with the file, so the caller learns of it after the file is
                                // indexed; this listener is not guaranteed to run on the main
                                // thread.
                                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {

                                                if (fileCallback != null) fileCallback.onSaved(file, null);
                                            }
                                        });

                            } catch (Exception ex) {

                                // A failure while opening, compressing or writing the file is
                                // passed on with the exception's own message.
                                if (fileCallback != null)
                                    fileCallback.onSaved(null, new ParseException(0, ex.getMessage()));
                            }

                        } else {

                            if (fileCallback != null) {
                                fileCallback.onSaved(null, new ParseException(0, "Read/Write permissions not available for external storage"));
                            }

                        }

                    } else {

                        // Reached when Glide hands over a null bitmap.
                        if (fileCallback != null) fileCallback.onSaved(null, new ParseException(0, "Error downloading bitmap"));

                    }

                }
            });

        } catch (Exception e) {
            // Catches failures while starting the request itself, for example Glide.with rejecting
            // an activity that has been destroyed.
            if (fileCallback != null)
                fileCallback.onSaved(null, new ParseException(0, e.getMessage()));
        }
    }

    //endregion
}
