package com.welriren.imagenesconfrasestiernas.views.posts;

import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.MediaSeed;

import org.json.JSONObject;

/**
 * The posts tests' feed on the local backend: this package's AndroidApp is pointed at a language of
 * its own (so its feed holds only the posts seeded here) and the given fields, with an author and a
 * photo (MediaSeed's); post() adds a published Post and the WallPost that shows it. restore() gives
 * the AndroidApp its language back and drops those fields.
 */
public final class PostsSeed {
    public final String authorId;
    private final String photoId;
    private final String configId;
    private final JSONObject app;
    private final JSONObject language;
    private final JSONObject formerLanguage;
    private final JSONObject configFields;

    public PostsSeed(JSONObject configFields) throws Exception {
        this.configFields = configFields;
        // configId names the AndroidApp row this seed changes and restore() puts back.
        configId = Backend.seedConfig(new JSONObject());
        JSONObject config = Backend.request("GET", "/classes/AndroidApp/" + configId, null);
        app = config.getJSONObject("app");
        // The current language is kept so that restore() can give it back.
        formerLanguage = config.getJSONObject("language");
        // A new Language row for each seed, so that the feed holds only the posts made here.
        language = Backend.pointer("Language", Backend.create("Language", new JSONObject().put("code", "es")));
        // Works on a copy parsed from configFields, so the caller's object does not get the
        // "language" key.
        Backend.request("PUT", "/classes/AndroidApp/" + configId, new JSONObject(configFields.toString()).put("language", language));

        // The nanoTime suffix keeps the username unique across seeds; "Autora" is the name the
        // tests wait for.
        authorId = Backend.request("POST", "/users", new JSONObject().put("username", "autora" + System.nanoTime())
                .put("password", "secret").put("displayName", "Autora")).getString("objectId");
        photoId = MediaSeed.photo();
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
        // Each field this seed set is removed with a Delete op, while the language is put back
        // rather than deleted.
        for (java.util.Iterator<String> keys = configFields.keys(); keys.hasNext(); ) {
            fields.put(keys.next(), new JSONObject().put("__op", "Delete"));
        }
        Backend.request("PUT", "/classes/AndroidApp/" + configId, fields);
    }
}
