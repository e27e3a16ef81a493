/*
 * Sets up the app process once in onCreate. Parse model subclasses are registered, then Parse,
 * Facebook login and foreground tracking are set up. After that it schedules the app-of-the-day
 * alarm and the post-of-the-day notifications if they are not yet scheduled, and records the
 * launch. Finally it asks the cloud for the cache URL. The process-wide state lives in static
 * fields that the static getters read: the instance, the AndroidApp config cached by fetchConfig,
 * the cache URL and the DataCache.
 */
package com.welriren.imagenesconfrasestiernas.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.sjl.foreground.Foreground;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.alarms.AppOfTheDayAlarm;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.App;
import com.welriren.imagenesconfrasestiernas.model.AppNotification;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Attachment;
import com.welriren.imagenesconfrasestiernas.model.BlacklistedUser;
import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.model.Comment;
import com.welriren.imagenesconfrasestiernas.model.Favorite;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Follow;
import com.welriren.imagenesconfrasestiernas.model.Installation;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.model.Like;
import com.welriren.imagenesconfrasestiernas.model.Message;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.model.PostOfTheDay;
import com.welriren.imagenesconfrasestiernas.model.ProfileVisit;
import com.welriren.imagenesconfrasestiernas.model.Report;
import com.welriren.imagenesconfrasestiernas.model.UserLocation;
import com.welriren.imagenesconfrasestiernas.model.UserSettings;
import com.welriren.imagenesconfrasestiernas.model.Video;
import com.welriren.imagenesconfrasestiernas.model.WallPost;
import com.welriren.imagenesconfrasestiernas.model.Wallpaper;
import com.welriren.imagenesconfrasestiernas.model.WallpaperCategory;
import com.welriren.imagenesconfrasestiernas.notification.postoftheday.PostOfTheDayScheduler;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedActivity;

import java.util.HashMap;

/**
 * The app's process: sets up Parse from the settings, records the launch and keeps the remote
 * config, the cache URL that prefixes file URLs, and whether a screen is in front.
 */
public class Application extends android.app.Application {

    /**
     * Set in onCreate; getContext and getInstance return or dereference it, so they fail if called
     * before the application is created.
     */
    private static Application instance;
    private static AndroidApp config;
    private static String cacheUrl;
    private static DataCache dataCache;

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static void logDebug(String message) {
        Log.d("Application", String.valueOf(message));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        config = null;
        cacheUrl = null;
        dataCache = new DataCache(this);

        // Every subclass is registered before Parse.initialize, so Parse builds these classes for
        // their rows; a model left out here comes back as a plain ParseObject.
        ParseObject.registerSubclass(AndroidApp.class);
        ParseObject.registerSubclass(App.class);
        ParseObject.registerSubclass(AppNotification.class);
        ParseObject.registerSubclass(AppUser.class);
        ParseObject.registerSubclass(Attachment.class);
        ParseObject.registerSubclass(BlacklistedUser.class);
        ParseObject.registerSubclass(Chat.class);
        ParseObject.registerSubclass(Comment.class);
        ParseObject.registerSubclass(Favorite.class);
        ParseObject.registerSubclass(FeedPost.class);
        ParseObject.registerSubclass(Follow.class);
        ParseObject.registerSubclass(Installation.class);
        ParseObject.registerSubclass(Language.class);
        ParseObject.registerSubclass(Like.class);
        ParseObject.registerSubclass(Message.class);
        ParseObject.registerSubclass(Photo.class);
        ParseObject.registerSubclass(Post.class);
        ParseObject.registerSubclass(PostOfTheDay.class);
        ParseObject.registerSubclass(ProfileVisit.class);
        ParseObject.registerSubclass(Report.class);
        ParseObject.registerSubclass(UserLocation.class);
        ParseObject.registerSubclass(UserSettings.class);
        ParseObject.registerSubclass(Video.class);
        ParseObject.registerSubclass(WallPost.class);
        ParseObject.registerSubclass(Wallpaper.class);
        ParseObject.registerSubclass(WallpaperCategory.class);
        // The application id, client key and server URL all come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseFacebookUtils.initialize(this);
        // Foreground.init starts the tracking that isInForeground reads.
        Foreground.init(this);

        // Checked first so that a launch does not schedule the daily alarm a second time.
        if (!AppOfTheDayAlarm.isAlarmScheduled()) {
            AppOfTheDayAlarm.scheduleDailyAlarm();
        }
        PostOfTheDayScheduler postOfTheDayScheduler = new PostOfTheDayScheduler(this);
        if (!postOfTheDayScheduler.isScheduled()) {
            postOfTheDayScheduler.rescheduleIfEnabled();
        }

        PreferencesHelper.recordLaunch();
        DateUtils.initTimeAgoFormatter();
        // The call is asynchronous, so getCacheUrl is null until it answers, and stays null for
        // this process if it fails.
        CloudFunctions.fetchCacheUrl(new FunctionCallback<String>() {
            @Override
            public void done(String url, ParseException e) {
                if (e == null) {
                    cacheUrl = url;
                }
            }
        });
    }

    /**
     * The AndroidApp row of this package, fetched once and then kept.
     */
    public static void fetchConfig(final GetCallback<? super AndroidApp> callback) {
        // A cached config is handed back at once on the caller's thread; otherwise the answer
        // comes from the fetch callback.
        if (config != null) {
            callback.done(config, null);
            return;
        }
        AndroidApp.fetchByPackage(getContext().getPackageName(), new GetCallback<AndroidApp>() {
            @Override
            public void done(AndroidApp androidApp, ParseException e) {
                // Only a successful fetch is cached; after an error the callback still gets the
                // exception, and the next call fetches again.
                if (e == null) {
                    config = androidApp;
                }
                callback.done(androidApp, e);
            }
        });
    }

    /**
     * The cache URL put in front of file URLs; null until the server has given one.
     */
    public static String getCacheUrl() {
        return cacheUrl;
    }

    public static DataCache getDataCache() {
        return dataCache;
    }

    public static void startNewsFeed(Activity activity) {
        Intent intent = new Intent(activity, NewsFeedActivity.class);
        // CLEAR_TOP drops the activities above an existing news feed; with the caller finished as
        // well, the news feed is left on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public boolean isInForeground() {
        // This relies on Foreground.init from onCreate having run.
        return !Foreground.get().isBackground();
    }

    public void trackScreen(String screenName) {
        trackEvent("Screen", screenName);
    }

    /**
     * Each event carries the action as a dimension; trackScreen uses the category "Screen" with
     * the screen name as the action.
     */
    public void trackEvent(String category, String action) {
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("action", action);
        ParseAnalytics.trackEventInBackground(category, dimensions);
    }

    public void trackEventWithLabel(String category, String action, String label) {
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("action", action);
        dimensions.put("label", label);
        ParseAnalytics.trackEventInBackground(category, dimensions);
    }
}
