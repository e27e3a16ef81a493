package com.welriren.imagenesconfrasestiernas.model;

import com.welriren.imagenesconfrasestiernas.libs.upload.UploadResult;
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

    /**
     * Copies the chat's ACL, so the video is visible only to whoever can see the chat.
     */
    public void initAttachmentVideo(Chat chat, UploadResult video) {
        put("user", AppUser.getCurrent());
        put("video", video.getFile());
        setACL(chat.getACL());
    }

    public ParseFile getVideoFile() {
        return getParseFile("video");
    }
}
