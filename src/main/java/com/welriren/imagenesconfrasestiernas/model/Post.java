/*
 * Models posts in the Post class. fetchById loads one post with its photo. The other methods query
 * Comment and Like records that point to this post, either in pages or as counts, and each returns
 * its result through a callback.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("Post")
public class Post extends ParseObject {
    public Post(){
        super();
    }

    public static void fetchById(String id, final GetCallback<Post> callback){
        ParseQuery query = ParseQuery.getQuery(Post.class);
        query.include("photo");
        query.getInBackground(id, new GetCallback<ParseObject>(){
            @Override
            public void done(ParseObject object, ParseException error) {
                callback.done((Post)object, error);
            }
        });
    }

    public Photo getPhoto(){
        return (Photo)getParseObject("photo");
    }

    public AppUser getUser(){
        return (AppUser)getParseUser("user");
    }

    public int getPublishStatus(){
        return getInt("publishStatus");
    }

    public int getLikesCount(){
        return getInt("likesCount");
    }

    public int getCommentsCount(){
        return getInt("commentsCount");
    }

    /**
     * Only a publishStatus of exactly 1 counts as published; an unset status reads as 0.
     */
    public boolean isPublished(){
        return getPublishStatus() == 1;
    }

    /**
     * Pages are zero-based with 15 comments each, newest first: page 0 skips none, and page 2
     * skips 30 and returns items 31 to 45. Comments whose hidden flag is true are left out, and
     * each comment's user and that user's profile photo are loaded with it.
     */
    public void fetchComments(int page, final FindCallback<Comment> callback){
        ParseQuery query = ParseQuery.getQuery("Comment");
        query.setLimit(15);
        query.setSkip(page * 15);
        query.orderByDescending("createdAt");
        query.whereEqualTo("post", this);
        query.whereNotEqualTo("hidden", true);
        query.include("user");
        query.include("user.profilePhoto");
        query.findInBackground(new FindCallback<Comment>() {
            @Override
            public void done(List<Comment> parseObjects, ParseException e) {
                callback.done(parseObjects, e);
            }
        });
    }

    /**
     * Counts every Comment that points to this post, without the hidden filter used by
     * fetchComments, so the count can exceed what paging returns.
     */
    public void countComments(final CountCallback callback){
        ParseQuery query = ParseQuery.getQuery("Comment");
        query.orderByDescending("createdAt");
        query.whereEqualTo("post", this);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                callback.done(count, e);
            }
        });
    }

    public void countLikes(final CountCallback callback){
        ParseQuery query = ParseQuery.getQuery(Like.class);
        query.whereEqualTo("post", this);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                callback.done(count, e);
            }
        });
    }
}
