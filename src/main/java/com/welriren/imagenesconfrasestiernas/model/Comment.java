/*
 * Parse model for a comment on either a Post or a FeedPost. Each init method sets the target,
 * author, body and a type tag ("post" or "feedPost"), and takes its ACL from AppUser.publicAcl
 * plus write access for the author of the target. FeedPost.getCommentsPage selects comments by
 * that "feedPost" tag.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Comment")
public class Comment extends ParseObject{

    public void initPostComment(Post post, AppUser user, String body) {
        setPost(post);
        setUser(user);
        setBody(body);
        setType("post");
        ParseACL acl = AppUser.publicAcl();
        // Write access for the post's author lets them edit or delete comments left on their post.
        acl.setWriteAccess(post.getUser(), true);
        setACL(acl);
    }

    public void initFeedPostComment(FeedPost feedPost, AppUser user, String body) {
        setFeedPost(feedPost);
        setUser(user);
        setBody(body);
        setType("feedPost");
        ParseACL acl = AppUser.publicAcl();
        acl.setWriteAccess(feedPost.getUser(), true);
        setACL(acl);
    }

    public void setBody(String body) {
        put("body", body);
    }

    public String getBody() {
        return (String) get("body");
    }

    public void setUser(AppUser user) {
        put("user", user);
    }

    public AppUser getUser() {
        return (AppUser) getParseUser("user");
    }

    public void setPost(Post post) {
        put("post", post);
    }

    public void setType(String type) {
        put("type", type);
    }

    public void setFeedPost(FeedPost feedPost) {
        put("feedPost", feedPost);
    }
}
