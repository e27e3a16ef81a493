/*
 * Saves an in-memory bitmap as a full-quality JPEG in the public Downloads folder, has the media
 * scanner index it and only then reports through SaveCallback. These are the same steps as the
 * save path of BitmapLoader, run directly on the caller's thread. scanFile starts a scan on its
 * own and only logs the outcome.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.parse.ParseException;

import java.io.File;
import java.io.FileOutputStream;

public class ExternalStorage {

    public interface SaveCallback {
        /**
         * Either the file with a null exception, or null with a ParseException.
         */
        void onSaved(File file, ParseException exception);
    }

    /**
     * Storage checks, compression and writing all run synchronously on the calling thread; only
     * the success report waits for the scanner.
     */
    public static void saveToDownloads(final Context context, final Bitmap bitmap, final SaveCallback callback) {

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED permits the save. A read-only mount or any other state produces the
        // permissions error.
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
            if (!dir.exists()) dir.mkdirs();

            String fullPath = dir.toString();

            // The file is named after the current time in milliseconds, so it is unique only per
            // millisecond.
            final File file = new File(fullPath, System.currentTimeMillis() + ".jpg");

            try {

                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                // The callback fires from the scanner's completion listener, which is not
                // guaranteed to run on the main thread.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                                if (callback != null) callback.onSaved(file, null);
                            }
                        });

            } catch (Exception ex) {

                // Every failure here uses code 0, so callers can tell the cases apart only by the
                // message.
                if (callback != null)
                    callback.onSaved(null, new ParseException(0, ex.getMessage()));
            }

        } else {

            if (callback != null) {
                callback.onSaved(null, new ParseException(0, "Read/Write permissions not available for external storage"));
            }

        }

    }

    public static void scanFile(File file) {

        // Uses the application context, so it works without an activity; the result is only logged
        // and nothing is reported back.
        MediaScannerConnection.scanFile(Application.getInstance(), new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }
}
