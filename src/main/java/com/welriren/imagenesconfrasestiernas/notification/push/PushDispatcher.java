/*
 * Turns one push payload into two separate actions: dispatch() decides from the payload's "type"
 * whether and how to show a system notification, and handleTap() later turns the same payload into
 * an intent for MainTabsActivity or a URL to open. Most show and open paths first load an
 * AppNotification or Message by id through Parse's background fetch, then fetch the linked user,
 * post or feed post if needed. They act only inside the innermost callback, and only when every
 * ParseException along the way is null. Both phases read the same JSONObject held by the instance,
 * so a payload must carry the keys its type needs; a missing key ends that phase with no
 * notification and no screen.
 */
package com.welriren.imagenesconfrasestiernas.notification.push;

import android.content.Context;
import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.libs.IntentHelper;
import com.welriren.imagenesconfrasestiernas.model.AppNotification;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Message;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.model.UserSettings;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.parse.GetCallback;
import com.parse.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one push payload into either a shown notification (dispatch) or a screen opened on tap
 * (handleTap). Both switch on the payload's "type" string, so a new type must be added to both
 * chains, and to NotificationRouter for the screen that handleTap's intent opens.
 */
public class PushDispatcher {

    /**
     * Used by the tap routes to start activities and open URLs; the notifier receives the same
     * context when it is constructed.
     */
    private Context context;
    private Intent intent;
    /**
     * The push payload. Every show and open method reads its keys on demand, and
     * JSONObject.getString throws JSONException when a key is absent.
     */
    private JSONObject data;

    /**
     * Builds the visible notification from a resolved user, message or payload fields. One is
     * created per dispatcher from the same context and intent.
     */
    private NotificationBuilder notifier;

    /**
     * One instance per payload. The data object is stored as given, not parsed up front, so a
     * missing key only surfaces when dispatch or handleTap reads it.
     */
    public PushDispatcher (Context context, Intent intent, JSONObject data) {
        this.notifier = new NotificationBuilder(context, intent);
        this.context = context;
        this.intent = intent;
        this.data = data;
    }

    /**
     * Picks a show method by exact, case-sensitive match on "type"; an unknown type falls through
     * every branch and shows nothing. The fetching show methods return before their callbacks run,
     * so their notification appears after the network lookups finish, not when dispatch returns.
     */
    public void dispatch () {
        try {
            // A payload without "type" throws here and is caught below, so nothing is shown.
            String type = this.data.getString("type");
            if (type.equals("standard"))
                this.showStandard();
            else if (type.equals("newMessage"))
                this.showNewMessage();
            else if (type.equals("profileVisited"))
                this.showProfileVisited();
            else if (type.equals("postLike"))
                this.showPostLike();
            else if (type.equals("newFollower"))
                this.showNewFollower();
            else if (type.equals("followerNewFeedPost"))
                this.showFollowerNewFeedPost();
            else if (type.equals("postComment"))
                this.showPostComment();
            else if (type.equals("feedPostComment"))
                this.showFeedPostComment();
            else if (type.equals("feedPostLike"))
                this.showFeedPostLike();
            else if (type.equals("feedPostShare"))
                this.showFeedPostShare();
            else if (type.equals("newFeedPost"))
                this.showNewFeedPost();
        } catch (JSONException e) {
            // Only JSONExceptions from the synchronous key reads end up here. Failures inside the
            // async callbacks are handled, or dropped, within those callbacks.
            e.printStackTrace();
        }
    }

    /**
     * Follows the same type strings as dispatch, but each branch pulls the id its screen needs:
     * "chatId" for newMessage, "feedPostId" for newFeedPost and "notificationId" for the others,
     * while "standard" reads its own keys. A missing key throws and is swallowed silently, so the
     * tap opens nothing.
     */
    public void handleTap () {
        try {
            String type = this.data.getString("type");
            if (type.equals("standard"))
                this.openStandard();
            else if (type.equals("newMessage"))
                this.openChat(this.data.getString("chatId"));
            else if (type.equals("profileVisited"))
                this.openProfile(this.data.getString("notificationId"));
            else if (type.equals("postLike"))
                this.openPostLike(this.data.getString("notificationId"));
            else if (type.equals("postComment"))
                this.openPostComment(this.data.getString("notificationId"));
            else if (type.equals("newFollower"))
                this.openFollower(this.data.getString("notificationId"));
            else if (type.equals("followerNewFeedPost"))
                this.openFollowerFeedPost(this.data.getString("notificationId"));
            else if (type.equals("feedPostComment"))
                this.openFeedPostComment(this.data.getString("notificationId"));
            else if (type.equals("feedPostLike"))
                this.openFeedPostLike(this.data.getString("notificationId"));
            else if (type.equals("feedPostShare"))
                this.openFeedPostShare(this.data.getString("notificationId"));
            else if (type.equals("newFeedPost"))
                this.openNewFeedPost(this.data.getString("feedPostId"));
        } catch (JSONException ignored) {}
    }

    /**
     * The whole payload goes to the notifier with no fetch. The notification is shown only when
     * UserSettings.isVibrateEnabled() returns true; otherwise this type produces nothing.
     */
    private void showStandard () throws JSONException {
        if (UserSettings.isVibrateEnabled()) {
            this.notifier.notifyStandard(this.data);
        }
    }

    /**
     * Runs two lookups in sequence: first the Message by "messageId", then its user through
     * fetchIfNeededInBackground, which loads the user only if its data is not already present. A
     * failure at either step shows nothing.
     */
    private void showNewMessage () throws JSONException {
        Message.fetchById(this.data.getString("messageId"), new GetCallback<Message>() {

            @Override
            public void done(final Message message, ParseException e) {
                if (e == null) {
                    message.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {

                                try {
                                    // notifyNewMessage can throw JSONException, and it is caught
                                    // here because an override of GetCallback.done cannot add a
                                    // checked exception to rethrow it.
                                    PushDispatcher.this.notifier.notifyNewMessage(user, message);
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the same two-step pattern as showNewMessage but is keyed by "notificationId": it loads
     * the AppNotification, then the user it points to, and hands only that user to the notifier.
     */
    private void showProfileVisited () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(final AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyProfileVisited(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only the fetched user reaches the notifier; the commented post itself is never loaded on
     * this path.
     */
    private void showPostComment () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyPostComment(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same notification-then-user chain as showPostComment, differing only in the notifier method
     * called.
     */
    private void showPostLike () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyPostLike(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same notification-then-user chain; the new follower is the AppNotification's user.
     */
    private void showNewFollower () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyNewFollower(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same chain. The feed post the notification refers to is not fetched here, only its author as
     * the notification's user.
     */
    private void showFollowerNewFeedPost () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyFollowerNewFeedPost(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same notification-then-user chain, ending in notifyFeedPostLike.
     */
    private void showFeedPostLike () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyFeedPostLike(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same notification-then-user chain, ending in notifyFeedPostShare.
     */
    private void showFeedPostShare () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyFeedPostShare(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same notification-then-user chain, ending in notifyFeedPostComment.
     */
    private void showFeedPostComment () throws JSONException {
        AppNotification.fetchById(this.data.getString("notificationId"), new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                PushDispatcher.this.notifier.notifyFeedPostComment(user);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike the other social types, the sender's name and photo URL come straight from the
     * payload, so no fetch is made. It is gated by UserSettings.isFeedPostNotificationEnabled().
     * Once the setting is on, both keys are required, and either one missing throws out to
     * dispatch's catch.
     */
    private void showNewFeedPost () throws JSONException {
        if (UserSettings.isFeedPostNotificationEnabled()) {
            String userDisplayName = this.data.getString("userDisplayName");
            String userProfilePhotoUrl = this.data.getString("userProfilePhotoUrl");

            this.notifier.notifyNewFeedPost(userDisplayName, userProfilePhotoUrl);
        }
    }

    /**
     * "controller" is required and throws if absent; "action", "id" and "pushId" are optional and
     * stay null, so MainTabsActivity must tolerate null extras for them.
     */
    private void openStandard () throws JSONException {
        // If this throws, handleTap swallows it before pushId is read, so the open is neither
        // reported nor routed.
        String controller = this.data.getString("controller");

        String action = null;
        if (this.data.has("action")) {
            action = this.data.getString("action");
        }

        String id = null;
        if (this.data.has("id")) {
            id = this.data.getString("id");
        }

        String pushId = null;
        if (this.data.has("pushId")) {
            pushId = this.data.getString("pushId");
        }

        // Reported only when the payload carried a pushId, and before routing, so both the website
        // branch and the in-app branch record the open.
        if (pushId != null) {
            CloudFunctions.reportPushOpened(pushId, null);
        }

        // "direct".equals(action) is written this way so a null action falls through to
        // MainTabsActivity instead of throwing. For the website route, "id" is an AppNotification id,
        // not a URL.
        if (controller.equals("Website") && "direct".equals(action)) {
            this.openWebsite(id);
        } else {
            // Clear-task plus new-task restarts MainTabsActivity as the only activity, so the back
            // stack from before the tap is discarded.
            Intent intent = new Intent(this.context, MainTabsActivity.class);
            // The "type" extra is how MainTabsActivity tells this route from the others, which
            // carry different extras.
            intent.putExtra("type", "standard");
            intent.putExtra("controller", controller);
            intent.putExtra("action", action);
            intent.putExtra("id", id);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        }
    }

    /**
     * Resolves the AppNotification by id and opens its URL through IntentHelper. On a fetch error
     * nothing opens, and no fallback screen is started.
     */
    private void openWebsite (String id) {
        AppNotification.fetchById(id, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    IntentHelper.openUrl(PushDispatcher.this.context, notification.getUrl());
                }
            }
        });
    }

    /**
     * Needs no fetch, because the chat id from the payload goes straight into the intent. It
     * builds its own intent with the same four flags that createMainIntent sets.
     */
    private void openChat (String chatId) {
        Intent intent = new Intent(this.context, MainTabsActivity.class);
        intent.putExtra("type", "newMessage");
        intent.putExtra("chatId", chatId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    /**
     * Needs one fetch only: the user id is read from the notification's user reference with
     * getObjectId(), without loading that user.
     */
    private void openProfile (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    // notificationId is passed along so MainTabsActivity can act on the originating
                    // notification as well as the target.
                    Intent i  =  PushDispatcher.this.createMainIntent();
                    i.putExtra("type", "profileVisited");
                    i.putExtra("userId", notification.getUser().getObjectId());
                    i.putExtra("notificationId", notificationId);
                    PushDispatcher.this.context.startActivity(i);
                }
            }
        });
    }

    /**
     * Fetches the notification, then its Post, and passes the post's object id. For example,
     * tapping a postLike push with notificationId "n1" opens MainTabsActivity with type
     * "postLike", that post's id and "n1"; if either fetch fails, nothing opens.
     */
    private void openPostLike (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getPost().fetchIfNeededInBackground(new GetCallback<Post>() {

                        @Override
                        public void done(Post post, ParseException e) {
                            if (e == null) {
                                Intent i = PushDispatcher.this.createMainIntent();
                                i.putExtra("type", "postLike");
                                i.putExtra("postId", post.getObjectId());
                                i.putExtra("notificationId", notificationId);
                                PushDispatcher.this.context.startActivity(i);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same chain as openPostLike; only the "type" extra differs.
     */
    private void openPostComment (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getPost().fetchIfNeededInBackground(new GetCallback<Post>() {

                        @Override
                        public void done(Post post, ParseException e) {
                            if (e == null) {
                                Intent i = PushDispatcher.this.createMainIntent();
                                i.putExtra("type", "postComment");
                                i.putExtra("postId", post.getObjectId());
                                i.putExtra("notificationId", notificationId);
                                PushDispatcher.this.context.startActivity(i);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The feed-post routes follow the post chain but read getFeedPost() and put the id under
     * "feedPostId" instead of "postId".
     */
    private void openFeedPostComment (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getFeedPost().fetchIfNeededInBackground(new GetCallback<FeedPost>() {

                        @Override
                        public void done(FeedPost feedPost, ParseException e) {
                            if (e == null) {
                                Intent i = PushDispatcher.this.createMainIntent();
                                i.putExtra("type", "feedPostComment");
                                i.putExtra("feedPostId", feedPost.getObjectId());
                                i.putExtra("notificationId", notificationId);
                                PushDispatcher.this.context.startActivity(i);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same chain as openFeedPostComment, with type "feedPostLike".
     */
    private void openFeedPostLike (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getFeedPost().fetchIfNeededInBackground(new GetCallback<FeedPost>() {

                        @Override
                        public void done(FeedPost feedPost, ParseException e) {
                            if (e == null) {
                                Intent i = PushDispatcher.this.createMainIntent();
                                i.putExtra("type", "feedPostLike");
                                i.putExtra("feedPostId", feedPost.getObjectId());
                                i.putExtra("notificationId", notificationId);
                                PushDispatcher.this.context.startActivity(i);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same chain as openFeedPostComment, with type "feedPostShare".
     */
    private void openFeedPostShare (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getFeedPost().fetchIfNeededInBackground(new GetCallback<FeedPost>() {

                        @Override
                        public void done(FeedPost feedPost, ParseException e) {
                            if (e == null) {
                                Intent i = PushDispatcher.this.createMainIntent();
                                i.putExtra("type", "feedPostShare");
                                i.putExtra("feedPostId", feedPost.getObjectId());
                                i.putExtra("notificationId", notificationId);
                                PushDispatcher.this.context.startActivity(i);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the user behind the notification before reading its id, whereas openProfile takes
     * the id from the user reference without fetching it.
     */
    private void openFollower (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    notification.getUser().fetchIfNeededInBackground(new GetCallback<AppUser>() {

                        @Override
                        public void done(AppUser user, ParseException e) {
                            if (e == null) {
                                Intent i = PushDispatcher.this.createMainIntent();
                                i.putExtra("type", "newFollower");
                                i.putExtra("userId", user.getObjectId());
                                i.putExtra("notificationId", notificationId);
                                PushDispatcher.this.context.startActivity(i);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Needs one fetch only: the feed post id is read from the notification's reference without
     * loading the feed post.
     */
    private void openFollowerFeedPost (final String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {

            @Override
            public void done(AppNotification notification, ParseException e) {
                if (e == null) {
                    Intent i = PushDispatcher.this.createMainIntent();
                    i.putExtra("type", "followerNewFeedPost");
                    i.putExtra("feedPostId", notification.getFeedPost().getObjectId());
                    i.putExtra("notificationId", notificationId);
                    PushDispatcher.this.context.startActivity(i);
                }
            }
        });
    }

    /**
     * The feed post id comes directly from the payload, so the screen opens immediately with no
     * lookup and without a "notificationId" extra.
     */
    private void openNewFeedPost (String feedPostId) {
        Intent i = this.createMainIntent();
        i.putExtra("type", "newFeedPost");
        i.putExtra("feedPostId", feedPostId);
        this.context.startActivity(i);
    }

    /**
     * Shared by the routes that resolve ids first; each caller adds its own "type" and id extras
     * before calling startActivity.
     */
    private Intent createMainIntent () {
        Intent intent = new Intent(this.context, MainTabsActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity, which is the case when handling a push.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
