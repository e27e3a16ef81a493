/*
 * Checks how Photo builds its file URLs from the cacheUrl the app reads from the server at start.
 * restartWithCacheUrl sets the server config, reruns Application.onCreate and waits until the
 * start has stored a cache URL; then a Photo row made over REST is fetched through Photo.fetchById
 * and its URLs are compared with the raw URLs the server returns. The @After hook puts the
 * server's cacheUrl back, since that config is kept on the server rather than in the test process.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The cache URL that the server's cacheUrl function gives at the start goes in front of the photo
 * file URLs; without one they stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUrlTest {
    /**
     * The prefix expected in front of each file URL; it ends in "url=", so the file URL is
     * appended as is.
     */
    private static final String CACHE = "http://127.0.0.1:1337/cache?url=";

    @After
    public void removeTheCacheUrl() throws Exception {
        Backend.setConfig(new JSONObject().put("cacheUrl", ""));
    }

    /**
     * Blocks until the callback runs; the callback asserts that the fetch failed with no error.
     */
    private static Photo fetch(String id) {
        final Photo[] photo = new Photo[1];
        final CountDownLatch done = new CountDownLatch(1);
        Photo.fetchById(id, new GetCallback<Photo>() {
            @Override
            public void done(Photo p, ParseException e) {
                assertNull(e);
                photo[0] = p;
                done.countDown();
            }
        });
        Backend.idleUntil(done);
        return photo[0];
    }

    /**
     * A Parse File value: "__type" File, a name, and a URL under the server's files path.
     */
    private static JSONObject file(String name) throws Exception {
        return new JSONObject().put("__type", "File").put("name", name)
                .put("url", Backend.SERVER + "/files/imagenesconfrasestiernas/" + name);
    }

    /** Restarts the app's start so that it fetches the cache URL the server now gives. */
    private static void restartWithCacheUrl(String url) throws Exception {
        Backend.setConfig(new JSONObject().put("cacheUrl", url));
        // onCreate is run again on the live app so that it asks for the cache URL once more; the
        // wait then covers the asynchronous answer.
        Application.getInstance().onCreate();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return Application.getCacheUrl() != null; }
        });
    }

    @Test
    public void fileUrlsTakeTheCacheUrlInFront() throws Exception {
        restartWithCacheUrl(CACHE);
        String id = Backend.create("Photo", new JSONObject()
                .put("thumbnail", file("thumb.jpg")).put("original", file("original.jpg")));
        // The row read over REST gives the URLs exactly as the server returns them, which is what
        // the expected values are built from.
        JSONObject row = Backend.request("GET", "/classes/Photo/" + id, null);

        Photo photo = fetch(id);

        assertEquals(CACHE + row.getJSONObject("thumbnail").getString("url"), photo.getThumbnailUrl());
        assertEquals(CACHE + row.getJSONObject("original").getString("url"), photo.getOriginalUrl());
        // No preview file: the original's URL stands in for it.
        assertEquals(photo.getOriginalUrl(), photo.getPreviewUrl());
    }

    @Test
    public void withoutACacheUrlFileUrlsStayAsTheyAre() throws Exception {
        restartWithCacheUrl("");
        String id = Backend.create("Photo", new JSONObject()
                .put("thumbnail", file("thumb.jpg")).put("preview", file("preview.jpg")));
        JSONObject row = Backend.request("GET", "/classes/Photo/" + id, null);

        Photo photo = fetch(id);

        assertEquals(row.getJSONObject("thumbnail").getString("url"), photo.getThumbnailUrl());
        assertEquals(row.getJSONObject("preview").getString("url"), photo.getPreviewUrl());
        // This row has no original file, so there is no original URL.
        assertNull(photo.getOriginalUrl());
    }
}
