/*
 * Talks to a local parse-server over its REST API with the master key, so tests can seed and read
 * rows regardless of their access rules. It also drives Robolectric's main looper while tests wait
 * for the app's asynchronous callbacks. Every server call goes through request, which turns an
 * HTTP error status or any I/O or JSON failure into an AssertionError, so a test fails at the call
 * that went wrong. create, find, setConfig, seedConfig and logInNewUser are thin layers over it,
 * and logInNewUser also logs the new user in through the app's own Parse SDK.
 */
package com.welriren.imagenesconfrasestiernas.testing;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test access to the local parse-server through its REST API with the master key (seeding and
 * checking rows), and waiting for the app's callbacks on the main looper.
 */
public final class Backend {
    /**
     * Paths passed to request are appended to this, so they must start with "/".
     */
    public static final String SERVER = "http://127.0.0.1:1337/parse";
    public static final String APP_PACKAGE = "com.welriren.imagenesconfrasestiernas";

    private Backend() {}

    /**
     * Sends one request and returns the parsed JSON object; a null body sends no payload, as GET
     * and DELETE need.
     */
    public static JSONObject request(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "imagenesconfrasestiernas");
            c.setRequestProperty("X-Parse-Master-Key", "imagenesconfrasestiernasMasterKey");
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                // getOutputStream refuses to work unless output is enabled first.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // At status 400 or above getInputStream throws, so the error stream is read instead to
            // put the server's message into the failure.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // read returns -1 at end of stream and at least one byte otherwise for a non-empty
            // buffer, so "> 0" stops only at the end.
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            String text = buffer.toString("UTF-8");
            // This throw sits inside the try, so the first catch passes it on unchanged instead of
            // wrapping it again.
            if (code >= 400) throw new AssertionError(method + " " + path + " -> " + code + " " + text);
            return new JSONObject(text);
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            // Covers a server that is not running, a response that is not a JSON object and
            // similar failures, tagged with the method and path.
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** Creates a row and returns its objectId. */
    public static String create(String className, JSONObject fields) {
        // optString gives "" when the response has no objectId, so a caller gets an empty id
        // rather than an exception.
        return request("POST", "/classes/" + className, fields).optString("objectId");
    }

    public static JSONArray find(String className, JSONObject where) {
        try {
            // The where constraint is JSON, URL-encoded into the query string; a response without
            // "results" makes getJSONArray throw, which becomes an AssertionError.
            return request("GET", "/classes/" + className + "?where="
                    + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static JSONObject pointer(String className, String objectId) {
        try {
            // Parse's pointer form, used both as a field value and inside where constraints.
            return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets parameters of the server's config (Parse.Config). */
    public static void setConfig(JSONObject params) {
        try {
            request("PUT", "/config", new JSONObject().put("params", params));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The AndroidApp row of this package with the given fields (created once, then updated), with
     * its App and Language. Returns the row's objectId.
     */
    public static String seedConfig(JSONObject fields) {
        try {
            // Reusing the first row found for this package keeps one config row per server, so
            // repeated calls across tests update it instead of adding duplicates.
            JSONArray rows = find("AndroidApp", new JSONObject().put("package", APP_PACKAGE));
            if (rows.length() > 0) {
                String id = rows.getJSONObject(0).getString("objectId");
                // A Parse PUT changes only the fields sent, so fields set by earlier calls keep
                // their values unless reset.
                request("PUT", "/classes/AndroidApp/" + id, fields);
                return id;
            }
            String app = create("App", new JSONObject().put("name", "Frases tiernas"));
            String language = create("Language", new JSONObject().put("code", "es").put("name", "Español"));
            // Mutates the caller's object, which then also holds the package and both pointers.
            fields.put("package", APP_PACKAGE).put("app", pointer("App", app)).put("language", pointer("Language", language));
            return create("AndroidApp", fields);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new user on the backend (username and e-mail made unique from the given name, password
     * "secret", the given fields), logged in on the app's Parse as the current user.
     */
    public static com.welriren.imagenesconfrasestiernas.model.AppUser logInNewUser(String name, JSONObject fields) {
        try {
            // Lowercases the name, drops everything but a-z and 0-9 and appends nanoTime, so "Yo"
            // becomes "yo" plus digits, unique across calls and runs.
            String username = name.toLowerCase().replaceAll("[^a-z0-9]", "") + System.nanoTime();
            fields.put("username", username).put("password", "secret").put("email", username + "@example.com")
                    .put("displayName", name);
            // The user is created over REST, but the blocking logIn below goes through the app's
            // SDK so the app sees it as the current user.
            request("POST", "/users", fields);
            // The cast succeeds only if the SDK builds users as AppUser; otherwise the
            // ClassCastException becomes an AssertionError.
            return (com.welriren.imagenesconfrasestiernas.model.AppUser) com.parse.ParseUser.logIn(username, "secret");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the latch opens (the app's Parse callbacks arrive there). */
    public static void idleUntil(CountDownLatch latch) {
        // Uses a 30-second wall-clock deadline and polls the latch every 10 ms, idling the looper
        // between polls so that posted callbacks can run and count it down.
        long deadline = System.currentTimeMillis() + 30_000;
        try {
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline) fail("timed out waiting for a callback");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A last idle runs whatever the callback posted after counting down.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        try {
            // The condition is checked before any idling, so one that already holds returns at
            // once; the sleep gives background threads time to make progress.
            while (!condition.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                if (System.currentTimeMillis() > deadline) fail("timed out waiting for a condition");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
