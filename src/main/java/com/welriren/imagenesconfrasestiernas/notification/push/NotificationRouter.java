/*
 * Decides what to open when an activity starts, based on its launch intent. An intent with a
 * "type" extra counts as a notification open: the ads helper is told, and the type picks a screen,
 * either directly or through NotificationNavigator for the "standard" type; many types also mark
 * the stored notification as seen. Any other start runs the ads helper's regular-open steps
 * instead. The optional callback reports which path was taken, but it is called as soon as the
 * screens are started, before any asynchronous fetch finishes.
 */
package com.welriren.imagenesconfrasestiernas.notification.push;

import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AppNotification;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.feedpost.FeedPostActivity;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostViewerActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.json.JSONException;

public class NotificationRouter {

    /**
     * Same routing with no callback, for callers that do not need to know whether a notification
     * was handled.
     */
    public static void route(BaseActivity activity) {
        route(activity, null);
    }

    public static void route(final BaseActivity activity, RouteCallback callback) {
        Intent intent = activity.getIntent();

        // The mere presence of "type" decides the path, so even an unrecognised type is reported
        // to the callback as routed.
        if (intent != null && intent.hasExtra("type")) {
            // The ads helper is told about the notification open before any screen is started.
            activity.getAdsHelper().handleNotificationOpen();
            String type = intent.getStringExtra("type");

            // A "standard" push carries its controller, action and id as extras, and these are
            // handed to the navigator.
            if (type.equals("standard")) {
                String controller = intent.getStringExtra("controller");
                String action = intent.getStringExtra("action");
                String targetId = intent.getStringExtra("id");

                NotificationNavigator navigator = new NotificationNavigator(activity, controller, action, targetId);

                try {
                    navigator.navigate();
                } catch(JSONException e) {
                    e.printStackTrace();
                }

            } else if (type.equals("postOfTheDay")) {
                // Forwards every extra from this intent to the post viewer.
                openPostOfTheDay(activity, intent);

            } else if (type.equals("profileVisited")) {
                String userId = intent.getStringExtra("userId");
                String notificationId = intent.getStringExtra("notificationId");

                if (userId != null) {
                    ProfileActivity.startWithUserId(activity, userId);
                }

                // markNotificationRead checks for null itself, so it is safe to call it here even
                // without a notification id.
                markNotificationRead(notificationId);

            } else if (type.equals("newMessage")) {
                String chatId = intent.getStringExtra("chatId");

                if (chatId != null) {
                    ChatActivity.start(activity, chatId);
                }

            } else if (type.equals("postLike")) {
                String notificationId = intent.getStringExtra("notificationId");

                if (notificationId != null) {
                    // Liked posts need the notification fetched first to find the post, so the
                    // screen opens later, asynchronously.
                    openLikedPost(activity, notificationId);
                }

                markNotificationRead(notificationId);

            } else if (type.equals("postComment")) {
                String notificationId = intent.getStringExtra("notificationId");
                String postId = intent.getStringExtra("postId");

                if (postId != null) {
                    PostViewerActivity.startWithPostId(activity, postId);
                }

                if (notificationId != null) {
                    markNotificationRead(notificationId);
                }

            } else if (type.equals("newFollower")) {
                String notificationId = intent.getStringExtra("notificationId");
                String userId = intent.getStringExtra("userId");

                if (userId != null) {
                    ProfileActivity.startWithUserId(activity, userId);
                }

                if (notificationId != null) {
                    markNotificationRead(notificationId);
                }

            } else if (type.equals("followerNewFeedPost")) {
                String notificationId = intent.getStringExtra("notificationId");
                String feedPostId = intent.getStringExtra("feedPostId");

                if (feedPostId != null) {
                    FeedPostActivity.start(activity, feedPostId);
                }

                if (notificationId != null) {
                    markNotificationRead(notificationId);
                }

            } else if (type.equals("feedPostComment")) {
                String notificationId = intent.getStringExtra("notificationId");
                String feedPostId = intent.getStringExtra("feedPostId");

                if (feedPostId != null) {
                    FeedPostActivity.start(activity, feedPostId);
                }

                if (notificationId != null) {
                    markNotificationRead(notificationId);
                }

            } else if (type.equals("feedPostLike")) {
                String notificationId = intent.getStringExtra("notificationId");
                String feedPostId = intent.getStringExtra("feedPostId");

                if (feedPostId != null) {
                    FeedPostActivity.start(activity, feedPostId);
                }

                if (notificationId != null) {
                    markNotificationRead(notificationId);
                }

            } else if (type.equals("feedPostShare")) {
                String notificationId = intent.getStringExtra("notificationId");
                String feedPostId = intent.getStringExtra("feedPostId");

                if (feedPostId != null) {
                    FeedPostActivity.start(activity, feedPostId);
                }

                if (notificationId != null) {
                    markNotificationRead(notificationId);
                }

            } else if (type.equals("newFeedPost")) {
                // The only type that starts its screen with the interstitial flag, and it marks no
                // notification as seen.
                Application.logDebug("newFeedPost");
                String feedPostId = intent.getStringExtra("feedPostId");

                if (feedPostId != null) {
                    FeedPostActivity.startWithInterstitial(activity, feedPostId, true);
                }
            }

            // Runs right after the screens are started; the fetches in openLikedPost and
            // markNotificationRead may still be in progress.
            if (callback != null) {
                callback.onRouted(true);
            }

        } else {
            // A regular start prepares and then completes the ads helper's open in one go, in that
            // order.
            activity.getAdsHelper().prepareRegularOpen();
            activity.getAdsHelper().completeRegularOpen();

            if (callback != null) {
                callback.onRouted(false);
            }
        }
    }

    /**
     * Fetches in two steps, the notification and then its post, and opens the viewer only if both
     * succeed; any error just stops the chain.
     */
    private static void openLikedPost(final BaseActivity activity, final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {
            @Override
            public void done(AppNotification notification, ParseException e) {
                onFetched(notification, e);
            }

            public void onFetched(AppNotification notification, ParseException e) {
                if (e == null) {
                    Post post = notification.getPost();

                    // fetchIfNeededInBackground loads the post's data only if the post pointer is
                    // not already loaded, so an already-loaded post is not fetched again.
                    post.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            if (e == null) {
                                Post post = (Post) parseObject;
                                PostViewerActivity.startWithPostId(activity, post.getObjectId());
                            }
                        }
                    });
                }
            }
        });
    }

    private static void openPostOfTheDay(BaseActivity activity, Intent intent) {
        Intent postViewerIntent = new Intent(activity, PostViewerActivity.class);
        // putExtras then copies the original extras over this one, but since this path only runs
        // when the original "type" was "postOfTheDay", the value ends up the same.
        postViewerIntent.putExtra("type", "postOfTheDay");
        postViewerIntent.putExtras(intent.getExtras());
        activity.startActivity(postViewerIntent);
    }

    /**
     * Fetches the notification, sets it as seen and saves it in the background; a fetch error is
     * ignored, and a null id does nothing.
     */
    private static void markNotificationRead(String notificationId) {
        if (notificationId != null) {
            AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {
                @Override
                public void done(AppNotification notification, ParseException e) {
                    onFetched(notification, e);
                }

                public void onFetched(AppNotification notification, ParseException e) {
                    if (e == null) {
                        notification.setSeen(true);
                        notification.saveInBackground();
                    }
                }
            });
        }
    }

    /**
     * hasRouted is true whenever the launch intent carried a "type" extra, even if no screen was
     * started.
     */
    public interface RouteCallback {
        public void onRouted(boolean hasRouted);
    }

}
