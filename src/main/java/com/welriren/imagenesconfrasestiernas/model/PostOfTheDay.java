/*
 * Loads the PostOfTheDay entries for the running app. Both fetch methods first obtain the app
 * configuration through Application.fetchConfig and only then run their query. Each query filters
 * by the config's app and language and loads each entry's post with its photo. A config error ends
 * the chain by passing null and that error to the caller's callback.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("PostOfTheDay")
public class PostOfTheDay extends ParseObject {
    public PostOfTheDay(){
        super();
    }

    public Post getPost(){
        return (Post)getParseObject("post");
    }

    /**
     * Takes the newest matching entry by createdAt; getFirstInBackground reports an error when no
     * entry matches.
     */
    public static void fetchCurrent(final GetCallback<PostOfTheDay> callback){
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException error) {
                AndroidApp config = (AndroidApp)object;
                if (error==null){
                    ParseQuery query = ParseQuery.getQuery(PostOfTheDay.class);
                    query.orderByDescending("createdAt");
                    // Both filters take their values from the fetched config, so entries for other
                    // apps or languages are never returned.
                    query.whereEqualTo("app", config.getApp());
                    query.whereEqualTo("language", config.getLanguage());
                    query.include("post");
                    query.include("post.photo");
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException error) {
                            callback.done((PostOfTheDay)object, error);
                        }
                    });
                }else{
                    callback.done(null, error);
                }
            }
        });
    }

    /**
     * Pages are zero-based with 20 entries each, newest first: page 1 skips 20 and returns entries
     * 21 to 40.
     */
    public static void fetchPage(final int page, final FindCallback<PostOfTheDay> callback){
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException error) {
                AndroidApp config = (AndroidApp)object;
                if (error==null){
                    ParseQuery query = ParseQuery.getQuery(PostOfTheDay.class);
                    query.orderByDescending("createdAt");
                    query.whereEqualTo("app", config.getApp());
                    query.whereEqualTo("language", config.getLanguage());
                    query.include("post");
                    query.include("post.photo");
                    query.setSkip(page * 20);
                    query.setLimit(20);
                    query.findInBackground(new FindCallback<PostOfTheDay>() {
                        @Override
                        public void done(List<PostOfTheDay> parseObjects, ParseException error) {
                            callback.done(parseObjects, error);
                        }
                    });
                }else{
                    // A config failure reports a null list.
                    callback.done(null, error);
                }
            }
        });
    }
}
