package com.welriren.imagenesconfrasestiernas.views.profile;

import android.util.Base64;

import com.parse.ParseFile;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;

/** Seeds the users and profile photos of the profile, gallery and discovery tests. */
public final class Profiles {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM44OAARwzEcQAQUhQBWMqgJAAAAABJRU5ErkJggg==";
    private static JSONObject image;

    private Profiles() {}

    /** Another user (name made unique, the given fields) with the given number of profile photos; the first is the main one. */
    public static String user(String name, int photos, JSONObject fields) throws Exception {
        // The caller's fields object is filled in and sent. The username is made unique per call:
        // for example "Ana Lee" becomes "analee" followed by the current nanoTime digits.
        String id = Backend.request("POST", "/users", fields.put("displayName", name).put("password", "secret")
                .put("username", name.toLowerCase().replaceAll("[^a-z0-9]", "") + System.nanoTime())).getString("objectId");
        for (int i = 0; i < photos; i++) {
            String photo = photo(id);
            // Only the first photo becomes the profilePhoto. Later ones are just extra Photo rows.
            if (i == 0) Backend.request("PUT", "/users/" + id, new JSONObject().put("profilePhoto", Backend.pointer("Photo", photo)));
        }
        return id;
    }

    /** A profile photo of the user: a 4x4 PNG, uploaded once per run. */
    public static String photo(String userId) throws Exception {
        // The file is uploaded once per run and shared by every Photo row. Each call still creates
        // a new row.
        if (image == null) {
            ParseFile png = new ParseFile("photo.png", Base64.decode(PNG, Base64.DEFAULT));
            png.save();
            image = new JSONObject().put("__type", "File").put("name", png.getName()).put("url", png.getUrl());
        }
        // The thumbnail and the original both point at the same uploaded file.
        return Backend.create("Photo", new JSONObject().put("type", "profile").put("hidden", false)
                .put("user", Backend.pointer("_User", userId)).put("thumbnail", image).put("original", image));
    }
}
