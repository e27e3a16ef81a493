package com.renriza.customads.requests;

import android.util.Log;

import c.aa;
import c.e;
import c.f;
import c.p;
import c.t;
import c.u;
import c.v;
import c.y;
import c.z;

import com.renriza.customads.AdConfig;

import d.j;
import d.m;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private boolean gzipEnabled = true;
    private String url;
    private Callback listener;
    private z requestBody;
    private HashMap<String, String> headers;

    public HttpRequest(String url){
        headers = new HashMap<>();
        this.url = url;
    }
    public HttpRequest(String url, z body, boolean gzipEnabled){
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
     * Failures while building or queuing the request are only logged and never reach the callback.
     */
    public void execute(){
        try {
            enqueue();
        }catch (Exception e){
            Log.e("Error", e.getMessage());
        }
    }

    private void enqueue() {
        buildClient().a(buildRequest()).a(new f() {
            @Override
            public void a(e call, IOException e1) {

                if (listener != null)
                    listener.onResult(null, e1);
            }

            @Override
            public void a(e call, aa response) throws IOException {
                // The body is read on the response callback thread; when no callback is set it is
                // still read and then dropped.
                String body = response.f().string();
                if (listener != null)
                    listener.onResult(body, null);
            }
        });
    }

    /**
     * A new client is built per request; only the gzip path installs the compressing interceptor.
     */
    private v buildClient(){
        if (gzipEnabled)
            return new v.a_2().a(new GzipInterceptor()).b();
        return new v();
    }

    private y buildRequest(){
        if (requestBody == null)
            return new y.a_2().a(url).a(buildHeaders()).b();
        // A request body replaces the header set: AdConfig defaults and addHeader entries are sent
        // only on requests without a body.
        return new y.a_2().a(url).a(requestBody).b();
    }
    /**
     * Builds the header set for body-less requests; a header that the builder rejects is logged
     * and skipped rather than failing the request.
     */
    private z buildHeaders(){
        p.a_2 headerBuilder = new p.a_2();
        Map<String, String> defaults = AdConfig.getInstance().getDefaultHeaders();
        if (defaults != null){
            for(Map.Entry<String, String> entry : defaults.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    headerBuilder.a(key, value);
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
                        headerBuilder.a(key, value);
                    }catch (Exception e){
                        Log.e("Error", e.getMessage());
                    }
                }
            }
        }
        // Returns an empty header set when AdConfig has no defaults.
        return headerBuilder.a();
    }

    /**
     * Returns the builder rather than a built set, so callers can add their own headers first.
     */
    public static p.a_2 defaultHeaders(){
        p.a_2 headerBuilder = new p.a_2();
        Map<String, String> headers = AdConfig.getInstance().getDefaultHeaders();
        if (headers != null){
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    headerBuilder.a(key, value);
                }catch (Exception e){
                    Log.e("Error", e.getMessage());
                }
            }
        }
        return headerBuilder;
    }

    private static class GzipInterceptor implements t {
        @Override
        public aa intercept(t.a_2 chain) throws IOException {
            y originalRequest = chain.a();
            // Requests without a body, or already carrying Content-Encoding, pass through
            // untouched so nothing is compressed twice.
            if (originalRequest.d() == null || originalRequest.a("Content-Encoding") != null) {
                return chain.a(originalRequest);
            }

            y compressedRequest = originalRequest.e()
                    .b("Content-Encoding", "gzip")
                    .b("X-COMPRESSED", "1")
                    .a(originalRequest.b(), gzipBody(originalRequest.d()))
                    .b();
            return chain.a(compressedRequest);
        }

        private z gzipBody(final z body) {
            return new z() {
                @Override public u contentType() {
                    return body.contentType();
                }

                @Override public long contentLength() {
                    // -1 marks the length as unknown, because the gzip output size is only known
                    // after writing; the original body's length would be wrong here.
                    return -1;
                }

                @Override public void writeTo(d.d_2 sink) throws IOException {
                    d.d_2 gzipSink = m.a(new j(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink writes the gzip trailer; without it the server
                    // receives a truncated stream.
                    gzipSink.close();
                }
            };
        }
    }

    /**
     * Exactly one of response or e is non-null.
     */
    public interface Callback{
        void onResult(String response, Exception e);
    }

}
