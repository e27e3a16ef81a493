/*
 * Models uploaded images in the Photo class. The init methods stage an owner, file and size
 * fields, and a type of profile, feedPost or attachment, together with either a public ACL or the
 * chat's ACL; saving is left to the caller. The URL getters prefix the file URL with the
 * application cache URL when one is set. The preview size and URL fall back to the original when
 * no preview is stored.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.libs.upload.UploadResult;
import com.welriren.imagenesconfrasestiernas.libs.upload.UploadedFile;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Photo")
public class Photo extends ParseObject {
    public Photo(){
        super();
    }

    public void initProfile(UploadedFile originalFile, UploadedFile thumbnailFile) {
        setUser(AppUser.getCurrent());
        setOriginalFile(originalFile.getFile());
        setOriginalSize(originalFile.getWidth(), originalFile.getHeight());
        setThumbnailFile(thumbnailFile.getFile());
        setThumbnailSize(thumbnailFile.getWidth(), thumbnailFile.getHeight());
        setType("profile");
        setACL(AppUser.publicAcl());
    }

    public void initFeedPost(UploadedFile originalFile, UploadedFile thumbnailFile){
        setUser(AppUser.getCurrent());
        setOriginalFile(originalFile.getFile());
        setOriginalSize(originalFile.getWidth(), originalFile.getHeight());
        setThumbnailFile(thumbnailFile.getFile());
        setThumbnailSize(thumbnailFile.getWidth(), thumbnailFile.getHeight());
        setType("feedPost");
        setACL(AppUser.publicAcl());
    }

    /**
     * Attachment photos copy the chat's ACL instead of the public one, so access follows whatever
     * that ACL allows.
     */
    public void initAttachmentPhoto(Chat chat, UploadedFile originalFile, UploadedFile thumbnailFile){
        setUser(AppUser.getCurrent());
        setOriginalFile(originalFile.getFile());
        setOriginalSize(originalFile.getWidth(), originalFile.getHeight());
        setThumbnailFile(thumbnailFile.getFile());
        setThumbnailSize(thumbnailFile.getWidth(), thumbnailFile.getHeight());
        setType("attachment");
        setACL(chat.getACL());
    }

    /**
     * Stores only a thumbnail, so the original and preview fields stay unset and both
     * getOriginalUrl and getPreviewUrl return null for such a photo.
     */
    public void initAttachmentThumbnail(Chat chat, UploadResult thumbnail){
        setUser(AppUser.getCurrent());
        setThumbnailFile(thumbnail.getFile());
        setThumbnailSize(thumbnail.getWidth(), thumbnail.getHeight());
        setType("attachment");
        setACL(chat.getACL());
    }

    private void setThumbnailSize(int width, int height) {
        put("thumbnailWidth", width);
        put("thumbnailHeight", height);
    }

    private void setOriginalSize(int width, int height) {
        put("originalWidth", width);
        put("originalHeight", height);
    }

    /**
     * A preview width below 1, which includes an unset field read as 0, falls back to
     * originalWidth; with previewWidth 0 and originalWidth 1080 the result is 1080.
     */
    public int getPreviewWidth() {
        int value = getInt("previewWidth");
        if (value<1){
            value = getInt("originalWidth");
        }
        return value;
    }

    /**
     * Uses the same fallback as getPreviewWidth, with originalHeight.
     */
    public int getPreviewHeight(){
        int value = getInt("previewHeight");
        if (value<1){
            value = getInt("originalHeight");
        }
        return value;
    }

    private void setUser(AppUser value){
        put("user", value);
    }

    public AppUser getUser(){
        return (AppUser)getParseObject("user");
    }

    private void setOriginalFile(ParseFile value){
        put("original", value);
    }

    private void setThumbnailFile(ParseFile value){
        put("thumbnail", value);
    }

    private ParseFile getOriginalFile(){
        return getParseFile("original");
    }

    private ParseFile getPreviewFile(){
        return getParseFile("preview");
    }

    private ParseFile getThumbnailFile(){
        return getParseFile("thumbnail");
    }

    /**
     * A non-empty cache URL is put in front of the file URL. With a null or empty one, the plain
     * file URL is returned. Returns null when there is no file.
     */
    public String getThumbnailUrl(){
        if (getThumbnailFile()==null){
            return null;
        }else if (Application.getCacheUrl()!=null && Application.getCacheUrl().length()>=1){
            return Application.getCacheUrl() + getThumbnailFile().getUrl();
        }else{
            return getThumbnailFile().getUrl();
        }
    }

    /**
     * Applies the same cache prefixing as getThumbnailUrl to the original file.
     */
    public String getOriginalUrl(){
        if (getOriginalFile()==null){
            return null;
        }else if (Application.getCacheUrl()!=null && Application.getCacheUrl().length()>=1){
            return Application.getCacheUrl() + getOriginalFile().getUrl();
        }else{
            return getOriginalFile().getUrl();
        }
    }

    /**
     * Without a preview file this defers to getOriginalUrl, so it returns null only when neither a
     * preview nor an original file exists.
     */
    public String getPreviewUrl(){
        if (getPreviewFile()==null){
            return getOriginalUrl();
        }else if (Application.getCacheUrl()!=null && Application.getCacheUrl().length()>=1){
            return Application.getCacheUrl() + getPreviewFile().getUrl();
        }else{
            return getPreviewFile().getUrl();
        }
    }

    private void setType(String value){
        put("type", value);
    }

    public String getType(){
        return getString("type");
    }

    /**
     * Requires a logged-in user and a stored owner, then compares object ids; it returns false
     * when either is missing.
     */
    public boolean isOwnedByCurrentUser() {
        return AppUser.isLoggedIn() &&
                getUser()!=null &&
                getUser().getObjectId().equals(AppUser.getCurrent().getObjectId());
    }

    /**
     * Delegates to AppUser.isProfilePhoto, which is only asked when someone is logged in.
     */
    public boolean isCurrentUserProfilePhoto() {
        if (!AppUser.isLoggedIn()){
            return false;
        }else{
            return AppUser.getCurrent().isProfilePhoto(this);
        }
    }

    public boolean isProfile(){
        return getType().equals("profile");
    }

    public boolean isSameAs(Photo photo) {
        if (photo!=null){
            return getObjectId().equals(photo.getObjectId());
        }else{
            return false;
        }
    }

    public boolean isMain(){
        return getBoolean("main");
    }

    /**
     * Casts the fetched ParseObject to Photo before handing it, with the error, to the callback.
     */
    public static void fetchById(String id, final GetCallback<Photo> callback){
        ParseQuery query = ParseQuery.getQuery(Photo.class);
        query.getInBackground(id, new GetCallback<ParseObject>(){
            @Override
            public void done(ParseObject object, ParseException error) {
                callback.done((Photo)object, error);
            }
        });
    }
}
