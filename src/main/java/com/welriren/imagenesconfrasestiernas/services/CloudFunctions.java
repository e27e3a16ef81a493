/*
 * Static wrappers around Parse Cloud Code functions: each builds a string parameter map, calls
 * callFunctionInBackground and passes the outcome to the caller's callback. Chat and notification
 * calls send the current user's id and session token, so they need a logged-in AppUser. Push and
 * wallpaper statistics send the current installation id instead and accept a null callback.
 * Several wrappers cast the raw result to the callback's type, so the server function must return
 * that type. The share and profile calls, and the final request in countOnlineUsers, hand the
 * caller's callback straight to Parse.
 */
package com.welriren.imagenesconfrasestiernas.services;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.util.HashMap;

public class CloudFunctions {

    /**
     * Converts the result through its string form, so a number or a numeric string both become a
     * Long; on failure the callback gets 0 together with the exception.
     */
    public static void fetchServerTime(final ServerTimeCallback callback){
        ParseCloud.callFunctionInBackground("serverTime", new HashMap(), new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e==null){
                    callback.onServerTime(Long.valueOf(o.toString()), e);
                }else{
                    callback.onServerTime(0L, e);
                }
            }

        });
    }

    /**
     * date is 0 whenever e is non-null.
     */
    public interface ServerTimeCallback
    {
        void onServerTime(Long date, ParseException e);

    }

    /**
     * No parameters are sent; the raw result is cast to String, and callback is called without a
     * null check.
     */
    public static void fetchCacheUrl(final FunctionCallback<String> callback){
        ParseCloud.callFunctionInBackground("cacheUrl", new HashMap(), new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                callback.done(result, e);
            }
        });
    }

    /**
     * Marks a chat's messages read for the current user. AppUser.getCurrent() is read twice, so it
     * must be non-null; the same userId, chatId and authToken keys are sent by the next three
     * wrappers, which differ only in the function called.
     */
    public static void markChatRead(String chatId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("userId", AppUser.getCurrent().getObjectId());
        parameters.put("chatId", chatId);
        parameters.put("authToken", AppUser.getCurrent().getSessionToken());

        ParseCloud.callFunctionInBackground("updateChatMessagesAsRead", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                callback.done(result, e);
            }
        });
    }

    /**
     * Hides a chat's messages for the current user; same parameters as markChatRead.
     */
    public static void hideChatMessages(String chatId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("userId", AppUser.getCurrent().getObjectId());
        parameters.put("chatId", chatId);
        parameters.put("authToken", AppUser.getCurrent().getSessionToken());

        ParseCloud.callFunctionInBackground("updateChatMessagesAsHidden", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                callback.done(result, e);
            }
        });
    }

    /**
     * Adds the chat to the current user's favourites through createFavoriteChat.
     */
    public static void favoriteChat(String chatId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("userId", AppUser.getCurrent().getObjectId());
        parameters.put("chatId", chatId);
        parameters.put("authToken", AppUser.getCurrent().getSessionToken());

        ParseCloud.callFunctionInBackground("createFavoriteChat", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                callback.done(result, e);
            }
        });
    }

    /**
     * Removes the chat from the current user's favourites through removeFavoriteChat.
     */
    public static void unfavoriteChat(String chatId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("userId", AppUser.getCurrent().getObjectId());
        parameters.put("chatId", chatId);
        parameters.put("authToken", AppUser.getCurrent().getSessionToken());

        ParseCloud.callFunctionInBackground("removeFavoriteChat", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                callback.done(result, e);
            }
        });
    }

    /**
     * Sends only the user id and token, with no chat scope, so it applies to all of the user's
     * notifications.
     */
    public static void markNotificationsSeen(final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("userId", AppUser.getCurrent().getObjectId());
        parameters.put("authToken", AppUser.getCurrent().getSessionToken());

        ParseCloud.callFunctionInBackground("updateNotificationsAsSeen", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                callback.done(result, e);
            }
        });
    }

    /**
     * The result is cast to Integer, so the server must return a whole number that Parse decodes
     * as Integer.
     */
    public static void countUnseenNotifications(final FunctionCallback<Integer> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("userId", AppUser.getCurrent().getObjectId());
        parameters.put("authToken", AppUser.getCurrent().getSessionToken());

        ParseCloud.callFunctionInBackground("countUnseenNotifications", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((Integer) object, e);
            }

            public void deliver(Integer result, ParseException e){
                callback.done(result, e);
            }
        });
    }

    /**
     * callback may be null: deliver skips it, so the report can be sent with no caller waiting on
     * it.
     */
    public static void reportPushReceived(String pushId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        // Reports are keyed by the device's installation, not by user, so they need no login.
        parameters.put("installationId", ParseInstallation.getCurrentInstallation().getObjectId());
        parameters.put("pushId", pushId);

        ParseCloud.callFunctionInBackground("pushReceived", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                if (callback != null){
                    callback.done(result, e);
                }
            }
        });
    }

    /**
     * Same as reportPushReceived, but calls pushOpened.
     */
    public static void reportPushOpened(String pushId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("installationId", ParseInstallation.getCurrentInstallation().getObjectId());
        parameters.put("pushId", pushId);

        ParseCloud.callFunctionInBackground("pushOpened", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                if (callback != null){
                    callback.done(result, e);
                }
            }
        });
    }

    /**
     * Counts a wallpaper view for this installation; a null callback is allowed.
     */
    public static void reportWallpaperView(String wallpaperId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("installationId", ParseInstallation.getCurrentInstallation().getObjectId());
        parameters.put("wallpaperId", wallpaperId);

        ParseCloud.callFunctionInBackground("incrementWallpaperViews", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                if (callback != null){
                    callback.done(result, e);
                }
            }
        });
    }

    /**
     * Counts a wallpaper download for this installation; a null callback is allowed.
     */
    public static void reportWallpaperDownload(String wallpaperId, final FunctionCallback<String> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("installationId", ParseInstallation.getCurrentInstallation().getObjectId());
        parameters.put("wallpaperId", wallpaperId);

        ParseCloud.callFunctionInBackground("incrementWallpaperDownloads", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                deliver((String) object, e);
            }

            public void deliver(String result, ParseException e){
                if (callback != null){
                    callback.done(result, e);
                }
            }
        });
    }

    /**
     * callback goes to Parse unwrapped, so Parse itself delivers the result typed as a map of
     * strings.
     */
    public static void createFeedPostShare(String postId, final FunctionCallback<HashMap<String, String>> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("feedPostId", postId);

        ParseCloud.callFunctionInBackground("createFeedPostActionShare", parameters, callback);
    }

    /**
     * Mirror of createFeedPostShare, calling removeFeedPostActionShare with the same feedPostId
     * key.
     */
    public static void removeFeedPostShare(String postId, final FunctionCallback<HashMap<String, String>> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("feedPostId", postId);

        ParseCloud.callFunctionInBackground("removeFeedPostActionShare", parameters, callback);
    }

    /**
     * languageId is the only parameter; the server call creates the profile for the
     * Facebook-linked user.
     */
    public static void createFacebookProfile(String languageId, final FunctionCallback<HashMap<String, String>> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("languageId", languageId);

        ParseCloud.callFunctionInBackground("createFacebookUserProfile", parameters, callback);
    }

    /**
     * Same as createFacebookProfile, but for email sign-up.
     */
    public static void createEmailProfile(String languageId, final FunctionCallback<HashMap<String, String>> callback){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("languageId", languageId);

        ParseCloud.callFunctionInBackground("createEmailUserProfile", parameters, callback);
    }

    /**
     * Two chained background calls. The app config is fetched first only to supply a fallback
     * language, then countUsersOnline runs with that language's id. A config error or a null
     * language ends with callback.done(null, error), and the second call is never made.
     */
    public static void countOnlineUsers(final FunctionCallback<Integer> callback){
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Assumes the fetched config object is an AndroidApp.
                handleConfig((AndroidApp) object, e);
            }

            public void handleConfig(AndroidApp config, ParseException e){
                if (e != null){
                    callback.done(null, e);
                    return;
                }
                Language language;
                // A logged-in user's language takes priority; the config language is used only
                // when nobody is logged in, even if the user's language is null.
                if (AppUser.isLoggedIn()){
                    language = AppUser.getCurrent().getLanguage();
                }else{
                    language = config.getLanguage();
                }

                if (language == null){
                    // A missing language is reported as a CONNECTION_FAILED ParseException with
                    // message "Language is null", so callers see it as a network failure.
                    callback.done(null, new ParseException(ParseException.CONNECTION_FAILED, "Language is null"));
                    return;
                }

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("languageId", language.getObjectId());

                ParseCloud.callFunctionInBackground("countUsersOnline", parameters, callback);
            }
        });

    }

}
