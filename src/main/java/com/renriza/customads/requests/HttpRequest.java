/*
 * Sends one asynchronous HTTP call through OkHttp and hands either the response text or the
 * failure to a single callback. A caller builds it from a URL (optionally with a body and gzip
 * flag), chains setCallback and header additions, then calls execute, which builds a fresh client
 * and request each time. Requests without a body go out with the configured default headers plus
 * any added ones. When a body is set the call is a POST, and with gzip enabled an interceptor
 * compresses that body before sending.
 */
package com.renriza.customads.requests;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.renriza.customads.AdConfig;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    /**
     * Defaults to true, so the URL-only constructor also installs the gzip interceptor, which
     * passes bodyless requests through unchanged.
     */
    private boolean gzipEnabled = true;
    private String url;
    private Callback listener;
    private RequestBody requestBody;
    /**
     * A later addHeader with the same name replaces the earlier value, since the map keeps one
     * value per name.
     */
    private HashMap<String, String> headers;

    public HttpRequest(String url){
        headers = new HashMap<>();
        this.url = url;
    }
    public HttpRequest(String url, RequestBody body, boolean gzipEnabled){
        headers = new HashMap<>();
        this.url = url;
        this.requestBody = body;
        this.gzipEnabled = gzipEnabled;
    }
    public HttpRequest setCallback(Callback callback){
        listener = callback;
        return this;
    }
    public HttpRequest addHeader(String name, String value){
        headers.put(name, value);
        return this;
    }
    public HttpRequest addIntHeader(String name, int value){
        return addHeader(name, String.valueOf(value));
    }

    /**
     * Exceptions raised while building the client or request, such as a URL that Request.Builder
     * rejects, are logged here rather than thrown, and the callback is not called for them.
     */
    public void execute(){
        try {
            enqueue();
        }catch (Exception e){
            Log.e("Error", e.getMessage());
        }
    }

    private void enqueue() {
        // OkHttp runs the call on its own dispatcher thread, so both callback paths below run off
        // the caller's thread.
        buildClient().newCall(buildRequest()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (listener != null)
                    listener.onResult(null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string whatever the HTTP status, so an error page
                // also reaches the listener as a result with a null exception.
                String body = response.body().string();
                if (listener != null)
                    listener.onResult(body, null);
            }
        });
    }

    private OkHttpClient buildClient(){
        if (gzipEnabled)
            return new OkHttpClient.Builder().addInterceptor(new GzipInterceptor()).build();
        return new OkHttpClient();
    }

    private Request buildRequest(){
        // With no body the builder defaults to GET.
        if (requestBody == null)
            return new Request.Builder().url(url).headers(buildHeaders()).build();
        return new Request.Builder().url(url).post(requestBody).build();
    }
    /**
     * Headers.Builder.add keeps duplicates, so a name present in both the defaults and the added
     * headers is sent twice; an entry that add rejects is logged and skipped.
     */
    private Headers buildHeaders(){
        Headers.Builder headerBuilder = new Headers.Builder();
        Map<String, String> defaults = AdConfig.getInstance().getDefaultHeaders();
        if (defaults != null){
            for(Map.Entry<String, String> entry : defaults.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    headerBuilder.add(key, value);
                }catch (Exception e){
                    Log.e("Error", e.getMessage());
                }
            }
            // Extra entries are only added when the configured defaults are present
            if (headers != null){
                for(Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    try {
                        headerBuilder.add(key, value);
                    }catch (Exception e){
                        Log.e("Error", e.getMessage());
                    }
                }
            }
        }
        return headerBuilder.build();
    }

    /**
     * Returns the builder rather than built headers, so callers can append more before building.
     */
    public static Headers.Builder defaultHeaders(){
        Headers.Builder headerBuilder = new Headers.Builder();
        Map<String, String> headers = AdConfig.getInstance().getDefaultHeaders();
        if (headers != null){
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    headerBuilder.add(key, value);
                }catch (Exception e){
                    Log.e("Error", e.getMessage());
                }
            }
        }
        return headerBuilder;
    }

    private static class GzipInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Requests with no body, or that already declare an encoding, are sent untouched so
            // nothing is compressed twice.
            if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }

            Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .header("X-COMPRESSED", "1")
                    .method(originalRequest.method(), gzipBody(originalRequest.body()))
                    .build();
            return chain.proceed(compressedRequest);
        }

        private RequestBody gzipBody(final RequestBody body) {
            return new RequestBody() {
                @Override public MediaType contentType() {
                    return body.contentType();
                }

                @Override public long contentLength() {
                    // Minus one marks the length as unknown, because the compressed size exists
                    // only after writing, so the body is streamed without a fixed length.
                    return -1;
                }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink flushes the remaining compressed data and writes the
                    // gzip trailer; without it the stream would be incomplete.
                    gzipSink.close();
                }
            };
        }
    }

    /**
     * Exactly one argument is non-null: a failure passes a null response, and a received response
     * passes a null exception.
     */
    public interface Callback{
        void onResult(String response, Exception e);
    }

}
