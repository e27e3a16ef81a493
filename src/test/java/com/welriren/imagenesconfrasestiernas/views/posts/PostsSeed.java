package com.welriren.imagenesconfrasestiernas.views.posts;

import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

/**
 * The posts tests' feed on the local backend: this package's AndroidApp is pointed at a language of
 * its own (so its feed holds only the posts seeded here), with an author and a photo (a small PNG
 * uploaded as a Parse file) and the given AndroidApp fields; post() adds a published Post and the
 * WallPost that shows it. restore() gives the AndroidApp its language back and drops those fields.
 */
public final class PostsSeed {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4Y5yGFTEMLQkA+UZZQaNAEfcAAAAASUVORK5CYII=";

    public final String authorId;
    private final String photoId;
    private final String configId;
    private final JSONObject app;
    private final JSONObject language;
    private final JSONObject formerLanguage;
    private final JSONObject configFields;

    public PostsSeed(JSONObject configFields) throws Exception {
        this.configFields = configFields;
        configId = Backend.seedConfig(new JSONObject());
        JSONObject config = Backend.request("GET", "/classes/AndroidApp/" + configId, null);
        app = config.getJSONObject("app");
        formerLanguage = config.getJSONObject("language");
        language = Backend.pointer("Language", Backend.create("Language", new JSONObject().put("code", "es")));
        Backend.request("PUT", "/classes/AndroidApp/" + configId, new JSONObject(configFields.toString()).put("language", language));

        authorId = Backend.request("POST", "/users", new JSONObject().put("username", "autora" + System.nanoTime())
                .put("password", "secret").put("displayName", "Autora")).getString("objectId");
        JSONObject file = uploadPng();
        photoId = Backend.create("Photo", new JSONObject().put("original", file).put("thumbnail", file));
    }

    /** A published post with the photo, on this feed; returns the Post's objectId. */
    public String post() throws Exception {
        String post = Backend.create("Post", new JSONObject().put("app", app).put("language", language)
                .put("user", Backend.pointer("_User", authorId)).put("photo", Backend.pointer("Photo", photoId))
                .put("publishStatus", 1).put("likesCount", 0).put("commentsCount", 0));
        Backend.create("WallPost", new JSONObject().put("post", Backend.pointer("Post", post)).put("hidden", false));
        return post;
    }

    public void restore() throws Exception {
        JSONObject fields = new JSONObject().put("language", formerLanguage);
        for (java.util.Iterator<String> keys = configFields.keys(); keys.hasNext(); ) {
            fields.put(keys.next(), new JSONObject().put("__op", "Delete"));
        }
        Backend.request("PUT", "/classes/AndroidApp/" + configId, fields);
    }

    private static JSONObject uploadPng() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER + "/files/post.png").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "imagenesconfrasestiernas");
        c.setRequestProperty("X-Parse-Master-Key", "imagenesconfrasestiernasMasterKey");
        c.setRequestProperty("Content-Type", "image/png");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(Base64.getDecoder().decode(PNG));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject saved = new JSONObject(s.next());
            return new JSONObject().put("__type", "File").put("name", saved.getString("name")).put("url", saved.getString("url"));
        }
    }
}
