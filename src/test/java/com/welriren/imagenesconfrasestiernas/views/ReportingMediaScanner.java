package com.welriren.imagenesconfrasestiernas.views;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The device's media scanner as the app meets it: it reports each scanned file to the caller's
 * listener, as the real one does when its scan completes (Robolectric's own shadow never reports).
 */
@Implements(MediaScannerConnection.class)
public class ReportingMediaScanner {
    /**
     * Each completion is posted to the main looper, so the listener runs when the looper is idled,
     * never during the scanFile call itself.
     */
    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        // Without a listener there is no one to report to.
        if (callback == null) return;
        for (final String path : paths) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // The reported uri is the file uri of the path, not a content uri.
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            });
        }
    }
}
