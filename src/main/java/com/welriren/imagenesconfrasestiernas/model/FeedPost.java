/*
 * Parse model for social feed entries (text, photo, profile photo, system and action posts), which
 * can point to a parent entry through feedPostParent. Static helpers give the type lists used as
 * query filters and the shared include list; fetchById and getFeedPage both apply
 * includeFeedFields, so the author, photo, post and parent come back already fetched. The fetch
 * helpers load a single pointer and report a missing one as a ParseException rather than a bare
 * null. The feed, single-entry and comment queries all skip rows marked hidden.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("FeedPost")
public class FeedPost extends ParseObject{

    /**
     * Each call builds a new list, so callers may change it without affecting others; getFeedPage
     * uses this list to choose which types appear.
     */
    public static List<String> getFeedTypes() {
        List<String> feedTypes = new ArrayList<>();
        feedTypes.add("profilePhoto");
        feedTypes.add("photo");
        feedTypes.add("text");
        feedTypes.add("systemPost");
        feedTypes.add("action");
        return feedTypes;
    }

    public static List<String> getPhotoTypes() {
        List<String> feedTypes = new ArrayList<>();
        feedTypes.add("photo");
        return feedTypes;
    }

    public static List<String> getSystemPostTypes() {
        List<String> feedTypes = new ArrayList<>();
        feedTypes.add("systemPost");
        return feedTypes;
    }

    public static List<String> getShareTypes() {
        List<String> shareTypes = new ArrayList<>();
        shareTypes.add("none");
        shareTypes.add("share");
        return shareTypes;
    }

    /**
     * Makes a text post authored by the current user with the public ACL; the caller must save it.
     */
    public void initTextPost(String body) {
        setType("text");
        setBody(body);
        setACL(AppUser.publicAcl());
        setUser(AppUser.getCurrent());
    }

    public boolean isHidden() {
        return getBoolean("hidden");
    }

    public void setDeleted(boolean deleted) {
        put("deleted", deleted);
    }

    public void setHidden(boolean hidden) {
        put("hidden", hidden);
    }

    public String getType() {
        return getString("type");
    }

    public String getBody() {
        return getString("body");
    }

    public void setType(String type) {
        put("type", type);
    }

    public void setBody(String body) {
        put("body",body);
    }

    public void setUser(AppUser user) {
        put("user", user);
    }

    /**
     * A missing pointer gives error code 1001; fetchIfNeeded makes no network call when the photo
     * is already loaded, for example through includeFeedFields.
     */
    public void fetchPhoto(final GetCallback<Photo> callback) {
        Photo photo = (Photo) getParseObject("photo");
        if (photo == null) {
            callback.done(null, new ParseException(1001, "Object id null"));
        } else {
            photo.fetchIfNeededInBackground(new GetCallback<Photo>() {
                @Override
                public void done(Photo object, ParseException e) {
                    callback.done(object, e);
                }
            });
        }
    }

    public Photo getPhoto() {
        return (Photo) getParseObject("photo");
    }

    /**
     * Same pattern as fetchPhoto, applied to the author pointer.
     */
    public void fetchUser(final GetCallback<AppUser> callback) {
        AppUser user = (AppUser) getParseUser("user");
        if (user == null) {
            callback.done(null, new ParseException(1001, "Object id null"));
        } else {
            user.fetchIfNeededInBackground(new GetCallback<AppUser>() {
                @Override
                public void done(AppUser object, ParseException e) {
                    callback.done(object, e);
                }
            });
        }
    }

    public AppUser getUser() {
        return (AppUser) getParseUser("user");
    }

    public FeedPost getFeedPostParent() {
        return (FeedPost) getParseObject("feedPostParent");
    }

    public String getAction() {
        return getString("action");
    }

    public int getLikesCount() {
        return getInt("likesCount");
    }

    public int getCommentsCount() {
        return getInt("commentsCount");
    }

    public int getSharesCount() {
        return getInt("sharesCount");
    }

    /**
     * Matches the "feedPost" tag that Comment.initFeedPostComment sets. Comments are newest first,
     * 20 per page, with the author and profile photo included.
     */
    public void getCommentsPage(int page, final FindCallback<Comment> callback) {
        ParseQuery<Comment> commentsQuery = ParseQuery.getQuery(Comment.class);
        commentsQuery.whereEqualTo("type", "feedPost");
        commentsQuery.whereNotEqualTo("hidden", true);
        commentsQuery.orderByDescending("createdAt");
        commentsQuery.whereEqualTo("feedPost", this);
        commentsQuery.setLimit(20);
        commentsQuery.setSkip(page * 20);
        commentsQuery.include("user");
        commentsQuery.include("user.profilePhoto");
        commentsQuery.findInBackground(new FindCallback<Comment>() {
            @Override
            public void done(List<Comment> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    public Post getPost() {
        return (Post) getParseObject("post");
    }


    /**
     * The hidden filter still applies with getInBackground, so a hidden post comes back as an
     * error instead of an object.
     */
    public static void fetchById(String objectId, final GetCallback<FeedPost> callback) {
        ParseQuery<FeedPost> feedQuery = ParseQuery.getQuery(FeedPost.class);
        feedQuery.whereNotEqualTo("hidden", true);
        includeFeedFields(feedQuery);
        feedQuery.getInBackground(objectId, new GetCallback<FeedPost>() {
            @Override
            public void done(FeedPost object, ParseException e) {
                callback.done(object, e);
            }
        });
    }

    /**
     * Pages hold 25 entries, newest first: page 3 skips 75 entries. Only this app and language and
     * the types from getFeedTypes are returned.
     */
    public static void getFeedPage(AndroidApp androidApp, int page, final FindCallback<FeedPost> callback) {
        ParseQuery<FeedPost> feedQuery = ParseQuery.getQuery(FeedPost.class);
        feedQuery.whereEqualTo("app", androidApp.getApp());
        feedQuery.whereEqualTo("language", androidApp.getLanguage());
        includeFeedFields(feedQuery);
        feedQuery.whereNotEqualTo("hidden", true);
        feedQuery.setLimit(25);
        feedQuery.setSkip(page * 25);
        feedQuery.orderByDescending("createdAt");
        feedQuery.whereContainedIn("type", getFeedTypes());
        feedQuery.findInBackground(new FindCallback<FeedPost>() {
            @Override
            public void done(List<FeedPost> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    /**
     * Unlike fetchPhoto, fetchInBackground always fetches again. Both cases with nothing to fetch
     * report error code 0, with different messages.
     */
    public void fetchSystemPostPhoto(final GetCallback<Photo> callback) {
        if (getPost() != null) {
            if (getPost().getPhoto() == null) {
                callback.done(null, new ParseException(0, "This system post not has photo"));
            } else {
                getPost().getPhoto().fetchInBackground(new GetCallback<Photo>() {
                    @Override
                    public void done(Photo object, ParseException e) {
                        callback.done(object, e);
                    }
                });
            }
        } else {
            callback.done(null, new ParseException(0, "This feed post not has system post"));
        }
    }

    /**
     * Nested includes also load a parent entry's photo, post, author and author photo, which a
     * shared entry needs in order to be shown.
     */
    public static void includeFeedFields(ParseQuery<FeedPost> feedQuery) {
        feedQuery.include("user");
        feedQuery.include("user.profilePhoto");
        feedQuery.include("photo");
        feedQuery.include("post");
        feedQuery.include("feedPostParent");
        feedQuery.include("feedPostParent.photo");
        feedQuery.include("feedPostParent.post");
        feedQuery.include("feedPostParent.user");
        feedQuery.include("feedPostParent.user.profilePhoto");
    }


}
