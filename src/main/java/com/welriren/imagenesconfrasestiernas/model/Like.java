/*
 * Builds Like records for three kinds of target. Each like method sets the current user, a type
 * string naming the target kind, the one matching pointer and a public ACL.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Like")
public class Like extends ParseObject {
    public Like(){
        super();
    }

    /**
     * Each like sets only one pointer field, so the type field tells readers whether to look at
     * post, wallpaper or feedPost; nothing is saved here.
     */
    public void likePost(Post post){
        setUser(AppUser.getCurrent());
        setType("postLike");
        setPost(post);
        setACL(AppUser.publicAcl());
    }

    public void likeWallpaper(Wallpaper wallpaper){
        setUser(AppUser.getCurrent());
        setType("wallpaperLike");
        setWallpaper(wallpaper);
        setACL(AppUser.publicAcl());
    }

    public void likeFeedPost(FeedPost feedPost) {
        setUser(AppUser.getCurrent());
        setType("feedPostLike");
        setFeedPost(feedPost);
        setACL(AppUser.publicAcl());
    }

    private void setUser(AppUser user){
        put("user", user);
    }

    private void setPost(Post post){
        put("post", post);
    }

    private void setWallpaper(Wallpaper wallpaper){
        put("wallpaper", wallpaper);
    }

    private void setFeedPost(FeedPost feedPost){
        put("feedPost", feedPost);
    }

    private void setType(String type){
        put("type", type);
    }
}
