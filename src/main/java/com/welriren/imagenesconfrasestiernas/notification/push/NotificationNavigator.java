/*
 * Turns a notification's controller name into a screen launch from the current activity. navigate
 * compares the controller against a fixed set of names and starts the matching activity, passing
 * the target id and the controller name as extras where needed. Screens that need an id are
 * skipped when it is null, and an unknown name does nothing. The Website case works
 * asynchronously: it first fetches a stored notification, then opens that notification's URL.
 */
package com.welriren.imagenesconfrasestiernas.notification.push;

import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.IntentHelper;
import com.welriren.imagenesconfrasestiernas.model.AppNotification;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.views.chat.AppOfTheDayActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsListActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.discovery.DiscoveryActivity;
import com.welriren.imagenesconfrasestiernas.views.gallery.GalleryActivity;
import com.welriren.imagenesconfrasestiernas.views.login.LoginActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.feedpost.FeedPostActivity;
import com.welriren.imagenesconfrasestiernas.views.notification.NotificationsListActivity;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.PhotoEditorActivity;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsListActivity;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostViewerActivity;
import com.welriren.imagenesconfrasestiernas.views.wallpapers.WallpapersTabsActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.json.JSONException;

public class NotificationNavigator {

    private BaseActivity activity;
    /**
     * Matched case-sensitively in navigate, so it must not be null; it is also passed under
     * "controller" to the screens that take an id.
     */
    private String controller;
    private String action;
    /**
     * Its meaning depends on the controller: a post, wallpaper, user or feed post id, or a
     * notification id for Website.
     */
    private String targetId;

    public NotificationNavigator(BaseActivity activity, String controller, String action, String targetId) {
        this.activity = activity;
        this.controller = controller;
        this.action = action;
        this.targetId = targetId;
    }

    /**
     * Only the first matching name acts; a name outside the list, such as "profile" in lower case,
     * starts nothing.
     */
    public void navigate() throws JSONException {
        if (controller.equals("Login")) {
            openLogin();

        } else if (controller.equals("ChatsList")) {
            openChats();

        } else if (controller.equals("NotificationsList")) {
            openNotifications();

        } else if (controller.equals("Discovery")) {
            openDiscovery();

        } else if (controller.equals("Gallery")) {
            openGallery();

        } else if (controller.equals("PhotoEditor")) {
            openPhotoEditor();

        } else if (controller.equals("PostsList")) {

            // Skipped when the current screen is already the posts list, so a second copy is not
            // stacked on top of it.
            if (!(activity instanceof PostsListActivity)) {
                openPostsList();
            }

        } else if (controller.equals("PostViewer")) {
            // The screens that need an id silently do nothing when it is missing.
            if (targetId != null) {
                openPostViewer(targetId);
            }

        } else if (controller.equals("AppOfTheDay")) {
            openAppOfTheDay();

        } else if (controller.equals("Wallpaper")) {
            if (targetId != null) {
                openWallpaper(targetId);
            }

        } else if (controller.equals("Profile")) {
            if (targetId != null) {
                openProfile(targetId);
            }

        } else if (controller.equals("FeedPost")) {
            if (targetId != null) {
                openFeedPost(targetId);
            }

        } else if (controller.equals("Website")) {
            if (targetId != null) {
                openWebsite(targetId);
            }
        }
    }

    private void openLogin() {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        activity.startActivity(loginIntent);
    }

    /**
     * A logged-in user gets the tabbed chats screen, and anyone else gets the plain list.
     */
    private void openChats() {
        if (AppUser.isLoggedIn()) {
            Intent tabsIntent = new Intent(activity, ChatsListTabsActivity.class);
            activity.startActivity(tabsIntent);
        } else {
            Intent chatListIntent = new Intent(activity, ChatsListActivity.class);
            activity.startActivity(chatListIntent);
        }
    }

    private void openNotifications() {
        Intent notificationsIntent = new Intent(activity, NotificationsListActivity.class);
        activity.startActivity(notificationsIntent);
    }

    private void openDiscovery() {
        Intent discoveryIntent = new Intent(activity, DiscoveryActivity.class);
        activity.startActivity(discoveryIntent);
    }

    private void openGallery() {
        Intent galleryIntent = new Intent(activity, GalleryActivity.class);
        activity.startActivity(galleryIntent);
    }

    private void openPhotoEditor() {
        Intent photoEditorIntent = new Intent(activity, PhotoEditorActivity.class);
        activity.startActivity(photoEditorIntent);
    }

    private void openPostsList() {
        Intent postsListIntent = new Intent(activity, PostsListActivity.class);
        activity.startActivity(postsListIntent);
    }

    /**
     * The post id travels under the "postId" key, together with the controller name.
     */
    private void openPostViewer(String postId) {
        Intent postViewerIntent = new Intent(activity, PostViewerActivity.class);
        postViewerIntent.putExtra("postId", postId);
        postViewerIntent.putExtra("controller", controller);
        activity.startActivity(postViewerIntent);
    }

    private void openAppOfTheDay() {
        Intent appOfTheDayIntent = new Intent(activity, AppOfTheDayActivity.class);
        activity.startActivity(appOfTheDayIntent);
    }

    private void openWallpaper(String wallpaperId) {
        Intent wallpaperViewerIntent = new Intent(activity, WallpapersTabsActivity.class);
        wallpaperViewerIntent.putExtra("wallpaperId", wallpaperId);
        wallpaperViewerIntent.putExtra("controller", controller);
        activity.startActivity(wallpaperViewerIntent);
    }

    private void openProfile(String userId) {
        Intent profileIntent = new Intent(activity, ProfileActivity.class);
        profileIntent.putExtra("userId", userId);
        profileIntent.putExtra("controller", controller);
        activity.startActivity(profileIntent);
    }

    private void openFeedPost(String feedPostId) {
        Intent feedPostIntent = new Intent(activity, FeedPostActivity.class);
        feedPostIntent.putExtra("feedPostId", feedPostId);
        feedPostIntent.putExtra("controller", controller);
        activity.startActivity(feedPostIntent);
    }

    // The target id is a notification whose stored URL gets opened
    private void openWebsite(String notificationId) {
        AppNotification.fetchById(notificationId, new GetCallback<AppNotification>() {
            @Override
            public void done(AppNotification notification, ParseException e) {
                onFetched(notification, e);
            }

            public void onFetched(AppNotification notification, ParseException e) {
                if (e == null) {
                    IntentHelper.openUrl(activity, notification.getUrl());
                }
            }
        });
    }

}
