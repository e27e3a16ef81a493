package com.welriren.imagenesconfrasestiernas.model;

import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Uploaded video file, attached to chat messages.
 */
@ParseClassName("Video")
public class Video extends ParseObject {

    public static void fetchVideo(String id, GetCallback<ParseObject> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Video");
        query.getInBackground(id, callback);
    }

    public ParseFile getVideoFile() {
        return getParseFile("video");
    }
}
