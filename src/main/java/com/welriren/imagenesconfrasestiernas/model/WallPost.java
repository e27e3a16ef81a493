package com.welriren.imagenesconfrasestiernas.model;

import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Entry of an app's posts wall, pointing to the Post it shows.
 */
@ParseClassName("WallPost")
public class WallPost extends ParseObject {

    public static void fetchWallPost(String id, GetCallback<ParseObject> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("WallPost");
        query.include("post");
        query.include("post.user");
        query.include("post.photo");
        query.getInBackground(id, callback);
    }

    public Post getPost() {
        return (Post) getParseObject("post");
    }
}
