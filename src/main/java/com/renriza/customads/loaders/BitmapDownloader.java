/*
 * Downloads one image with OkHttp from the constructor, with no separate start call. Both the
 * failure and the response path go through deliver, which posts the result to the main looper. The
 * whole body is read into memory and decoded.
 */
package com.renriza.customads.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one image as soon as it is created and reports it on the main thread: either the
 * bitmap or the exception, never both.
 */
public class BitmapDownloader {
    /**
     * deliver checks for null, so a null listener just drops the result.
     */
    private Listener listener;

    public BitmapDownloader(Context context, String url, Listener listener) {
        this.listener = listener;
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for bytes it cannot decode; that case becomes an
                // IOException naming the URL.
                deliver(bitmap, bitmap == null ? new IOException("Not an image: " + call.request().url()) : null);
            }
        });
    }

    private void deliver(final Bitmap bitmap, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBitmapLoaded(bitmap, e);
            }
        });
    }

    public interface Listener {
        void onBitmapLoaded(Bitmap bitmap, Exception e);
    }
}
