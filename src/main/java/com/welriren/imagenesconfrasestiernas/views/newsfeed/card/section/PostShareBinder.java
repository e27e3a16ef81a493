/*
 * Binds the share section of a photo post card: the shares count label, whether the share button
 * shows, and the menu a tap opens. A system post's menu offers share, download and share to the
 * user's profile, the first two handled by the adapter; other posts offer only sharing to the
 * profile. Sharing to the profile first asks the server whether the user already shared the post
 * and only then calls the share function, reporting success with a snackbar and the listener.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section;

import android.support.design.widget.CoordinatorLayout;
import android.view.MenuItem;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.PopupMenuHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.HashMap;

public class PostShareBinder {

    public static void bindShareButton(
            final BaseActivity activity,
            final CoordinatorLayout coordinatorLayout,
            final NewsFeedAdapter adapter,
            final PhotoPostViewHolder holder,
            final FeedPost feedPost,
            final FeedPost sharedPost,
            final int position,
            final NewsFeedAdapter.OnPostSharedListener listener) {

        // The label is updated on every bind, even when the button ends up hidden.
        updateShareLabel(activity, holder, feedPost);
        // Share is hidden on the user's own posts and on shares made by the user; sharedPost and
        // its user are checked for null before use.
        if((sharedPost != null) && sharedPost.getUser() != null && sharedPost.getUser().isSameUser(AppUser.getCurrent())) {
            holder.shareContainer.setVisibility(View.GONE);
        } else if(feedPost.getUser().isSameUser(AppUser.getCurrent())) {
            holder.shareContainer.setVisibility(View.GONE);
        } else {
            holder.shareContainer.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the container is hidden.
        holder.shareContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is checked at tap time; a logged-out user gets the login screen instead of
                // the menu.
                if(!AppUser.isLoggedIn()) {
                    activity.showLogin();
                } else {

                    if(feedPost.getType().equals("systemPost")) {
                        PopupMenuHelper.showPopupMenu(activity, holder.shareContainer, R.menu.menu_feed_post_share_system_post, new PopupMenuHelper.MenuItemListener() {
                            @Override
                            public void onItemClick(MenuItem item) {
                                // Menu items with any other id do nothing.
                                if (item.getItemId() == R.id.option_share) {
                                    adapter.shareFeedPost(feedPost, holder, position);
                                } else if (item.getItemId() == R.id.option_download) {
                                    adapter.downloadFeedPost(feedPost, holder, position);
                                } else if (item.getItemId() == R.id.option_share_on_my_profile) {
                                    shareToProfile(activity, coordinatorLayout, feedPost, listener);
                                }
                            }
                        });
                    } else {
                        PopupMenuHelper.showPopupMenu(activity, holder.shareContainer, R.menu.menu_feed_post_share_feed_post, new PopupMenuHelper.MenuItemListener() {
                            @Override
                            public void onItemClick(MenuItem item) {
                                if(item.getItemId() == R.id.option_share_on_my_profile) {
                                    shareToProfile(activity, coordinatorLayout, feedPost, listener);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Does nothing for posts of type "action". For others it asks isFeedPostShared; an error or a
     * true answer ends there without a message, so this path never shares a post the server
     * reports as already shared.
     */
    private static void shareToProfile(final BaseActivity activity, final CoordinatorLayout coordinatorLayout, final FeedPost feedPost, final NewsFeedAdapter.OnPostSharedListener listener) {
        if(!feedPost.getType().equals("action")) {
            AppUser.getCurrent().isFeedPostShared(feedPost, new BooleanParseCallback() {
                @Override
                public void onResult(boolean result, ParseException e) {
                    if(e == null) {
                        if (!result) {
                            // shareFeedPost performs the share; its result map is not read,
                            // only success or failure matters.
                            AppUser.getCurrent().shareFeedPost(feedPost, new FunctionCallback<HashMap<String, String>>() {
                                public void done(HashMap<String, String> result, ParseException e) {
                                    onShareLoaded(result, e);
                                }

                                public void onShareLoaded(HashMap<String, String> details, ParseException e) {
                                    if (e == null) {
                                        activity.showSnackbar(coordinatorLayout, R.string.post_shared, false);
                                        // listener may be null; the snackbar shows either way.
                                        if(listener != null) {
                                            listener.onPostShared(feedPost);
                                        }
                                    } else {
                                        Application.logDebug(e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks the label from the share count: 0 hides the row, 1 uses x_share with "{number}" set to
     * "1", and 3 uses x_shares with "{number}" set to "3", both lower-cased.
     */
    private static void updateShareLabel(BaseActivity activity, PhotoPostViewHolder holder, FeedPost feedPost) {
        String singleShareLabel = activity.getString(R.string.x_share).replace("{number}", "1").toLowerCase();
        String pluralSharesLabel = activity.getString(R.string.x_shares).replace("{number}", String.valueOf(feedPost.getSharesCount())).toLowerCase();
        if(feedPost.getSharesCount() > 0) {
            holder.sharesCountContainer.setVisibility(View.VISIBLE);
            if(feedPost.getSharesCount() > 1) {
                holder.sharesCount.setText(pluralSharesLabel);
            } else {
                holder.sharesCount.setText(singleShareLabel);
            }
        } else {
            holder.sharesCountContainer.setVisibility(View.GONE);
        }
    }
}
