/*
 * Builds Report records of three types. Post and feedPost reports carry the reported object and
 * the text, and are readable and writable by the current user alone. Feedback needs no login and
 * attaches the current installation when one exists. All fields are only staged, and saving is
 * left to the caller.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Report")
public class Report extends ParseObject {
    public Report(){
        super();
    }

    public void reportPost(Post post, String body){
        setUser(AppUser.getCurrent());
        setType("post");
        setPost(post);
        setBody(body);
        setACL(buildPrivateAcl());
    }

    public void reportFeedPost(FeedPost post, String body){
        setUser(AppUser.getCurrent());
        setType("feedPost");
        setFeedPost(post);
        setBody(body);
        setACL(buildPrivateAcl());
    }

    /**
     * Works while logged out: the user field is then left unset, and the ACL grants no public read
     * or write and names no user.
     */
    public void sendFeedback(String body){
        if (AppUser.isLoggedIn()){
            setUser(AppUser.getCurrent());
        }
        if (AppUser.isLoggedIn()){
            setACL(buildPrivateAcl());
        }else{
            ParseACL acl = new ParseACL();
            acl.setPublicReadAccess(false);
            acl.setPublicWriteAccess(false);
            setACL(acl);
        }
        if (Installation.getCurrent() != null){
            setInstallation(Installation.getCurrent());
        }
        setType("feedback");
        setBody(body);
    }

    /**
     * Gives read and write to the current user and nothing to the public.
     */
    private ParseACL buildPrivateAcl(){
        ParseACL acl = new ParseACL();
        acl.setReadAccess(AppUser.getCurrent(), true);
        acl.setWriteAccess(AppUser.getCurrent(), true);

        return acl;
    }

    public void setType(String value){
        put("type", value);
    }

    public void setUser(AppUser value){
        put("user", value);
    }

    public void setPost(Post value){
        put("post", value);
    }

    public void setFeedPost(FeedPost value){
        put("feedPost", value);
    }

    public void setBody(String value){
        put("body", value);
    }

    public void setInstallation(Installation value){
        put("installation", value);
    }
}
