/*
 * Binds the header parts of a feed post card. bindAll fills the share banner (bindMeta), the
 * author line (bindAuthor) and the overflow menu (bindMenu). mainFeedPost is the content shown,
 * feedPost is the feed item itself, and sharedFeedPost is non-null only when that item is a share
 * of another post. Most values arrive through Parse callbacks after bind returns, and each
 * callback writes into the captured holder. Removing a share calls unshareFeedPost, while removing
 * one's own post flags it hidden and deleted and saves it. Both remove the adapter row only on
 * success.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.ConfirmDialog;
import com.welriren.imagenesconfrasestiernas.libs.HtmlUtils;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.PopupMenuHelper;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Report;
import com.welriren.imagenesconfrasestiernas.views.report.ReportDialog;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.welriren.imagenesconfrasestiernas.views.profile.ProfileActivity;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;

public class PostAuthorBinder {
    /**
     * The author line and the menu both act on mainFeedPost, the content. For a share they
     * therefore show and manage the original post's author and post, while only the banner deals
     * with the sharer.
     */
    public static void bindAll(
            final BaseActivity activity,
            final CoordinatorLayout layout,
            final NewsFeedAdapter adapter,
            final PhotoPostViewHolder holder,
            final int position,
            final FeedPost mainFeedPost,
            final FeedPost feedPost,
            final FeedPost sharedFeedPost,
            final NewsFeedAdapter.ContentListener contentListener) {

        bindMeta(activity, adapter, holder, position, mainFeedPost, feedPost, sharedFeedPost);
        bindAuthor(activity, holder, mainFeedPost, contentListener);
        bindMenu(activity, layout, holder, mainFeedPost, adapter, position);
    }

    private static void bindMeta(
            final BaseActivity activity,
            final NewsFeedAdapter adapter,
            final PhotoPostViewHolder holder,
            final int position,
            final FeedPost mainFeedPost,
            final FeedPost feedPost,
            final FeedPost sharedFeedPost) {

        // This reset runs first so a recycled holder never keeps an earlier share's owner button.
        // The button is made visible again below only when the logged-in user is the sharer.
        holder.actionSettings.setVisibility(View.GONE);

        // check if we have a feed post parent
        if (sharedFeedPost != null) {
            holder.actionContainer.setVisibility(View.VISIBLE);

            // Returns early with the header visible but unbound when the content's user, the
            // share's user or the share's creation date is missing.
            if (mainFeedPost.getUser() == null || sharedFeedPost.getUser() == null || sharedFeedPost.getCreatedAt() == null) {
                return;
            }

            // The sharer's photo opens the sharer's profile by object id. The user is read again
            // at tap time.
            holder.actionProfilePhoto.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProfileActivity.startWithUserId(activity, sharedFeedPost.getUser().getObjectId());
                        }
                    }
            );

            // Load profile image
            sharedFeedPost.getUser().fetchProfilePhoto(new GetCallback<Photo>() {
                @Override
                public void done(Photo parseObject, ParseException e) {
                    final Photo photo = parseObject;

                    if (e == null) {
                        ImageLoader.loadImage(activity, photo.getThumbnailUrl(), holder.actionProfilePhoto);
                    }
                }
            });

            // Show time ago
            DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
                @Override
                public void onResult(TimeAgoFormatter formatter, ParseException e) {
                    if (e == null) {
                        // This shows the share's own creation time, not the original post's. That
                        // is why the early return above requires getCreatedAt on the share.
                        String rel = formatter.formatRelative(sharedFeedPost.getCreatedAt());
                        holder.actionTimeAgo.setText(rel);
                    }
                }
            });

            // The banner title is built only for the "share" action. The localized template has
            // {display_name} replaced by the sharer's name and {creator_display_name} by the
            // original author's name. The result is then parsed as HTML.
            if (sharedFeedPost.getAction() != null) {
                if (sharedFeedPost.getAction().equals("share")) {
                    String template = activity.getString(R.string.display_name_shared_creator_display_name_post);
                    String html = template
                            .replace("{display_name}", sharedFeedPost.getUser().getDisplayName())
                            .replace("{creator_display_name}", mainFeedPost.getUser().getDisplayName());

                    holder.actionTitle.setText(HtmlUtils.toDisplayText(HtmlUtils.fromHtml(html)));
                }
            }

            // Check if current user is the user himself, if so, show settings
            if (AppUser.isLoggedIn()) {
                // Ownership is compared with the sharer, not the original author, because this
                // menu removes the share item.
                if (AppUser.getCurrent().isSameUser(sharedFeedPost.getUser())) {
                    holder.actionSettings.setVisibility(View.VISIBLE);

                    holder.actionSettings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenuHelper.showPopupMenu(activity, holder.actionSettings, R.menu.menu_feed_post_owner, new PopupMenuHelper.MenuItemListener() {
                                @Override
                                public void onItemClick(MenuItem item) {
                                    // Only option_delete acts; any other item in the owner menu
                                    // does nothing here.
                                    if (item.getItemId() == R.id.option_delete) {
                                        ConfirmDialog.show(activity, activity.getString(R.string.delete), activity.getString(R.string.are_you_sure), new ConfirmDialog.ConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                // After confirmation, unshareFeedPost receives
                                                // feedPost, the share item itself. On success the
                                                // row at the position captured at bind time is
                                                // removed. On error only the message is logged and
                                                // the row stays.
                                                AppUser.getCurrent().unshareFeedPost(feedPost, new FunctionCallback<HashMap<String, String>>() {
                                                    @Override
                                                    public void done(HashMap<String, String> result, ParseException e) {
                                                        if (e == null) {
                                                            adapter.removeItem(holder, position);
                                                        } else {
                                                            Application.logDebug(e.getMessage());
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } else {
            // Without a share the whole banner is hidden, which also puts its photo and settings
            // listeners out of reach.
            holder.actionContainer.setVisibility(View.GONE);
        }
    }

    private static void bindAuthor(final BaseActivity activity, final PhotoPostViewHolder holder, final FeedPost feedPost, final NewsFeedAdapter.ContentListener contentListener) {

        // The name, photo and click target all wait for this fetch. On error the author line keeps
        // what the recycled holder last showed.
        feedPost.fetchUser(new GetCallback<AppUser>() {
            @Override
            public void done(AppUser parseObject, ParseException e) {
                final AppUser user = parseObject;

                if (e == null) {
                    // Load profile image
                    user.fetchProfilePhoto(new GetCallback<Photo>() {
                        @Override
                        public void done(Photo parseObject, ParseException e) {
                            final Photo photo = parseObject;

                            if (e == null) {

                                try {
                                    // PostLayoutBinder.bindContent makes the view INVISIBLE before
                                    // this runs. The listener reveals it only when Glide has the
                                    // drawable, so an earlier card's avatar is not shown while
                                    // loading.
                                    Glide.with(activity)
                                            .load(photo.getThumbnailUrl())
                                            .listener(new RequestListener<String, GlideDrawable>() {
                                                @Override
                                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                    // Returning false leaves failure handling to Glide,
                                                    // and the view stays invisible.
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                    holder.profilePhoto.setVisibility(View.VISIBLE);
                                                    // Returning false lets Glide still set the drawable
                                                    // into the view after the listener made it visible.
                                                    return false;
                                                }
                                            })
                                            .into(holder.profilePhoto);
                                } catch (Exception ex) {

                                }
                            }
                        }
                    });

                    holder.displayName.setText(user.getDisplayName());

                    // System posts get no profile link. The container is made non-clickable
                    // instead of being given a listener.
                    if (feedPost.getType().equals("systemPost")) {
                        // no action
                        holder.userInfoContainer.setClickable(false);
                    } else {
                        holder.userInfoContainer.setClickable(true);
                        holder.userInfoContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The content listener is told first, when present, and the
                                // profile opens in either case.
                                if (contentListener != null) {
                                    contentListener.onProfileClicked(user);
                                }
                                ProfileActivity.startWithUser(activity, user);
                            }
                        });
                    }
                }
            }
        });


        // Show time ago
        DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
            @Override
            public void onResult(TimeAgoFormatter formatter, ParseException e) {
                if (e == null) {
                    // This is the content post's creation time. For a share, the banner above
                    // shows the share's own time separately.
                    String rel = formatter.formatRelative(feedPost.getCreatedAt());
                    holder.timeAgo.setText(rel);
                }
            }
        });
    }

    private static void bindMenu(final BaseActivity activity, final CoordinatorLayout layout, final PhotoPostViewHolder holder, final FeedPost feedPost, final NewsFeedAdapter adapter, final int position) {
        holder.settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is checked when the button is tapped, not at bind, so the menu follows the
                // login state at that moment.
                if (!AppUser.isLoggedIn()) {
                    activity.showLogin();
                    return;
                }

                // The owner gets the owner menu; everyone else gets the default menu with the
                // report option. The comparison uses the content post's user.
                if (AppUser.getCurrent().isSameUser(feedPost.getUser())) {
                    PopupMenu popupMenu = new PopupMenu(activity, holder.settings);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.menu_feed_post_owner, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Every item of the owner menu leads to this delete confirmation,
                            // because the item id is not checked.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(activity.getString(R.string.delete));
                            builder.setMessage(activity.getString(R.string.are_you_sure));
                            builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion sets flags: the post is marked hidden and deleted
                                    // and saved in the background. The row leaves the adapter only
                                    // after the save succeeds.
                                    feedPost.setHidden(true);
                                    feedPost.setDeleted(true);
                                    feedPost.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                adapter.removeItem(holder, position);
                                            }
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No action
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();

                            // Returning true marks the menu click as handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                } else {
                    PopupMenu popupMenu = new PopupMenu(activity, holder.settings);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.menu_feed_post_default, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Only the report item opens the report dialog. The debug log below
                            // runs for every item.
                            if (menuItem.getItemId() == R.id.option_report) {
                                ReportDialog dialog = new ReportDialog(activity);
                                dialog.setReportListener(new ReportDialog.ReportListener() {
                                    @Override
                                    public void onReport(String message) {
                                        Application.logDebug(message);
                                        // The report ties the post to the user's message and is
                                        // saved in the background. The snackbar confirms only a
                                        // successful save; a failed save shows nothing.
                                        Report report = new Report();
                                        report.reportFeedPost(feedPost, message);
                                        report.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    activity.showSnackbar(layout, R.string.post_report_sent, true);
                                                }
                                            }
                                        });

                                    }
                                });
                                dialog.showReportDialog();
                            }
                            Application.logDebug("option clicked");
                            return true;
                        }
                    });
                    popupMenu.show();
                    // Show report option
                }
            }
        });
    }

}
