/*
 * Parse model for a media attachment that belongs to the current user. The two init methods set
 * the type tag ("photo" or "video"), the owner, the media pointers and the ACL, and only they can
 * write fields, because every setter is private. Saving is left to the caller.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Attachment")
public class Attachment extends ParseObject{

    public void initPhotoAttachment(Photo photo, ParseACL acl) {
        setType("photo");
        setUser(AppUser.getCurrent());
        setPhoto(photo);
        setACL(acl);

    }

    /**
     * A video attachment stores a photo pointer as well as the video, and getPhoto reads that
     * photo for both types.
     */
    public void initVideoAttachment(Photo photo, Video video, ParseACL acl) {
        setType("video");
        setUser(AppUser.getCurrent());
        setPhoto(photo);
        setVideo(video);
        setACL(acl);
    }

    public String getType() {
        return getString("type");
    }

    public Photo getPhoto() {
        return (Photo) getParseObject("photo");
    }

    public Video getVideo() {
        return (Video) getParseObject("video");
    }

    // #region Setters

    private void setUser(AppUser user) {
        put("user", user);
    }

    private void setType(String type) {
        put("type", type);
    }

    private void setPhoto(Photo photo) {
        put("photo", photo);
    }

    private void setVideo(Video video) {
        put("video", video);
    }

    // #endregion

}
