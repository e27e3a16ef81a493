/*
 * Wraps the Notification class of the Parse backend. It reads one record's linked post, feed post
 * and user, along with its type and url fields, and stages the seen flag. getTypes supplies a
 * fixed list of type strings, and fetchById loads one record by id and hands it to a
 * caller-supplied callback when the background query completes.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Notification")
public class AppNotification extends ParseObject {
    public interface NotificationCallback {
        void done(List<AppNotification> data, ParseException error);
    }

    public AppNotification(){
        super();
    }

    /**
     * Builds a fresh list on each call, so a caller may change it without affecting later results;
     * it always holds the same eight strings in this order.
     */
    public static List<String> getTypes(){
        List<String> types = new ArrayList<>();
        types.add("postLike");
        types.add("profileVisited");
        types.add("postComment");
        types.add("followerNewFeedPost");
        types.add("newFollower");

        types.add("feedPostComment");
        types.add("feedPostLike");
        types.add("feedPostShare");

        return types;
    }

    public Post getPost(){
        return (Post)getParseObject("post");
    }

    public FeedPost getFeedPost(){
        return (FeedPost)getParseObject("feedPost");
    }

    public AppUser getUser(){
        return (AppUser)getParseUser("user");
    }

    public String getType(){
        return getString("type");
    }

    /**
     * Only stages the value on this object; it reaches the server once the object is saved.
     */
    public void setSeen(boolean value){
        put("seen", value);
    }

    public String getUrl(){
        return getString("url");
    }

    /**
     * The untyped query yields a ParseObject, which is cast here before it is passed to the
     * callback along with the error.
     */
    public static void fetchById(String id, final GetCallback<AppNotification> callback){
        ParseQuery query = ParseQuery.getQuery("Notification");
        query.getInBackground(id, new GetCallback<ParseObject>(){
            @Override
            public void done(ParseObject object, ParseException error) {
                callback.done((AppNotification)object, error);
            }
        });
    }
}
