package com.welriren.imagenesconfrasestiernas.views;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seeds media for the wallpapers, editor and video tests: files uploaded to parse-server's /files
 * with the master key, and Photo rows whose files the app can load; and the check that a screen
 * saves its image to the device.
 */
public final class MediaSeed {
    private MediaSeed() {}

    /** Uploads the bytes as a file and returns its Parse File JSON ({"__type":"File", name, url}). */
    public static JSONObject upload(String name, byte[] bytes, String contentType) {
        try {
            // The name becomes part of the URL path. The server replies with the stored name and
            // url only.
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER + "/files/" + name).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("X-Parse-Application-Id", "imagenesconfrasestiernas");
            c.setRequestProperty("X-Parse-Master-Key", "imagenesconfrasestiernasMasterKey");
            c.setRequestProperty("Content-Type", contentType);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            // The "\\A" delimiter makes the whole body one token. An error status makes
            // getInputStream throw, which is reported as a failed upload.
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // Adding __type lets the result be stored directly as a File field of a row.
                return new JSONObject(s.next()).put("__type", "File");
            }
        } catch (Exception e) {
            throw new AssertionError("upload " + name, e);
        }
    }

    /** A PNG of one colour. */
    public static byte[] png(int width, int height, Color color) {
        try {
            // TYPE_INT_RGB has no alpha, so the PNG is fully opaque.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A Photo row whose original and thumbnail are a 300x600 PNG on the server; returns its id. */
    public static String photo() {
        try {
            // The same upload serves as original and thumbnail. The stored 300x600 size matches
            // the PNG's real size.
            JSONObject file = upload("wallpaper.png", png(300, 600, Color.RED), "image/png");
            return Backend.create("Photo", new JSONObject().put("original", file).put("thumbnail", file)
                    .put("originalWidth", 300).put("originalHeight", 600));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the screen's download button with storage granted and mounted, then checks that the
     * screen says so and that Downloads holds the one saved image.
     */
    public static void downloadsItsImage(final Activity screen, View download) {
        // Both storage permissions are granted first so the save is not stopped by a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download.performClick();
        // The snackbar's text view exists only once the save has reported back.
        Backend.idleUntil(() -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(screen.getString(R.string.successfully_downloaded),
                ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
        // listFiles returns null if Downloads does not exist. Exactly one file also requires
        // Downloads to start empty.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }
}
