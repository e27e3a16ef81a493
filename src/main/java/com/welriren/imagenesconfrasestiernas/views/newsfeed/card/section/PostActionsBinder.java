/*
 * Binds the like button and like count of a photo post card, and lets a logged-in user toggle the
 * like. bindPostActions picks one of three targets: a share whose action is "share" and a plain
 * feed post both go through toggleLikePost, while a "systemPost" first fetches its inner Post and
 * goes through toggleLikeSystemPost. The holder's likesContainer tag, "like" or "dislike", carries
 * the liked state between the async liked-check, the click handler and the toggle methods. After a
 * successful like or unlike, the reload methods wait one second, refetch the post, and refresh the
 * count and the list item.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.List;

public class PostActionsBinder {

    /**
     * Sets the count, colors and click listener for one bind. position and items are captured here
     * and later used by the reload methods to write the refetched post back into the list.
     */
    public static void bindPostActions(
            final BaseActivity activity,
            final PhotoPostViewHolder holder,
            final FeedPost feedPost,
            final FeedPost sharedPost,
            final int position,
            final List<NewsFeedAdapter.FeedItem> items) {

        // Not liked shows colorPrimary and liked shows colorAccent, applied with MULTIPLY to the
        // icon and as the label's text color.
        final int colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimaryActionButton);
        final int colorAccent = ContextCompat.getColor(activity, R.color.colorAccent);

        // Every bind starts as not liked, so a recycled holder drops the state of its last post.
        // The async checks below switch it to "like" only when the server says so, and a tap
        // before they answer acts as a like.
        holder.likesContainer.setTag("dislike");
        // A share of type "share" shows and toggles the likes of the share itself, not of the post
        // inside it.
        if(sharedPost != null && sharedPost.getAction().equals("share")) { // Like shared feed post

            holder.likesCount.setText(String.valueOf(sharedPost.getLikesCount()));

            // A count of 0 hides the count row; a count of 3 shows "3".
            if(sharedPost.getLikesCount() > 0) {
                holder.likesCountContainer.setVisibility(View.VISIBLE);
            } else {
                holder.likesCountContainer.setVisibility(View.GONE);
            }

            // Logged-out users skip the check, so the tag stays "dislike" and the icon and label
            // keep whatever colors the holder already had.
            if(AppUser.isLoggedIn()) {
                AppUser.getCurrent().isFeedPostLiked(sharedPost, new BooleanParseCallback() {
                    @Override
                    public void onResult(boolean result, ParseException e) {
                        // On an error the tag stays "dislike" and the colors are left as they
                        // were.
                        if(e == null) {
                            if (result) {
                                holder.likesIcon.setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
                                holder.likesLabel.setTextColor(colorAccent);
                                holder.likesContainer.setTag("like");
                            } else {
                                holder.likesContainer.setTag("dislike");
                                holder.likesIcon.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
                                holder.likesLabel.setTextColor(colorPrimary);
                            }
                        }
                    }
                });
            }

            // Login is checked at tap time, so a user who logs in after the bind can like without
            // a rebind.
            holder.likesContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!AppUser.isLoggedIn()) {
                        activity.showLogin();
                    } else {
                        toggleLikePost(activity, sharedPost, holder, position, items);
                    }
                }
            });

        } else { // Like system or normal post

            // A system post keeps its likes on the referenced Post, which may need a fetch before
            // its count can be read.
            if(feedPost.getType().equals("systemPost")) {

                // Cleared until the fetch sets this post's listener, so a recycled holder never
                // likes the post of an earlier bind; if the fetch fails, a tap does nothing.
                holder.likesContainer.setOnClickListener(null);
                feedPost.getPost().fetchIfNeededInBackground(new GetCallback<Post>() {
                    @Override
                    public void done(final Post post, ParseException e) {
                        if(e == null) {

                            // These updates run in the fetch callback, after bindPostActions has
                            // returned.
                            holder.likesCount.setText(String.valueOf(post.getLikesCount()));

                            if(post.getLikesCount() > 0) {
                                holder.likesCountContainer.setVisibility(View.VISIBLE);
                            } else {
                                holder.likesCountContainer.setVisibility(View.GONE);
                            }

                            if(AppUser.isLoggedIn()) {
                                AppUser.getCurrent().isPostLiked(post, new BooleanParseCallback() {
                                    @Override
                                    public void onResult(boolean result, ParseException e) {
                                        if (e == null) {
                                            if (result) {
                                                holder.likesIcon.setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
                                                holder.likesLabel.setTextColor(colorAccent);
                                                holder.likesContainer.setTag("like");
                                            } else {
                                                holder.likesContainer.setTag("dislike");
                                                holder.likesIcon.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
                                                holder.likesLabel.setTextColor(colorPrimary);
                                            }
                                        }
                                    }
                                });
                            }

                            // The fetched Post, not the FeedPost, is passed on, so the like is
                            // recorded on the Post.
                            holder.likesContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(!AppUser.isLoggedIn()) {
                                        activity.showLogin();
                                    } else {
                                        toggleLikeSystemPost(activity, post, holder, position, items);
                                    }
                                }
                            });
                        }
                    }
                });

            } else { // Like feed post

                // Plain feed posts carry their own count and need no fetch.
                holder.likesCount.setText(String.valueOf(feedPost.getLikesCount()));

                if(feedPost.getLikesCount() > 0) {
                    holder.likesCountContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.likesCountContainer.setVisibility(View.GONE);
                }

                if(AppUser.isLoggedIn()) {
                    AppUser.getCurrent().isFeedPostLiked(feedPost, new BooleanParseCallback() {
                        @Override
                        public void onResult(boolean result, ParseException e) {
                            if(e == null) {
                                if (result) {
                                    holder.likesIcon.setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
                                    holder.likesLabel.setTextColor(colorAccent);
                                    holder.likesContainer.setTag("like");
                                } else {
                                    holder.likesContainer.setTag("dislike");
                                    holder.likesIcon.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
                                    holder.likesLabel.setTextColor(colorPrimary);
                                }
                            }
                        }
                    });
                }
                holder.likesContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!AppUser.isLoggedIn()) {
                            activity.showLogin();
                        } else {
                            toggleLikePost(activity, feedPost, holder, position, items);
                        }
                    }
                });
            }
        }
    }

    /**
     * Flips a system post's like from the tag: "dislike" means this tap likes, any other tag
     * unlikes. The tag and colors change before the request, so the card reacts at once; the
     * callback sets the tag again and schedules reloadSystemPost only when the request succeeds.
     */
    private static void toggleLikeSystemPost(
            BaseActivity activity,
            final Post post,
            final PhotoPostViewHolder holder,
            final int position,
            final List<NewsFeedAdapter.FeedItem> items) {

        final int colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimaryActionButton);
        final int colorAccent = ContextCompat.getColor(activity, R.color.colorAccent);

        // getTag() must be non-null here; bindPostActions sets it before any listener that leads
        // here exists.
        if(holder.likesContainer.getTag().equals("dislike")) {

            holder.likesContainer.setTag("like");
            holder.likesIcon.setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
            holder.likesLabel.setTextColor(colorAccent);
            AppUser.getCurrent().likePost(post, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        holder.likesContainer.setTag("like");
                        reloadSystemPost(holder, post, position, items);
                        // The event is tracked only after the server call succeeds.
                        Application.getInstance().trackEventWithLabel("NewsFeed", "Like", "FeedPost");
                    }
                }
            });

        } else {

            holder.likesContainer.setTag("dislike");
            holder.likesIcon.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
            holder.likesLabel.setTextColor(colorPrimary);
            AppUser.getCurrent().unlikePost(post, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        holder.likesContainer.setTag("dislike");
                        reloadSystemPost(holder, post, position, items);
                        Application.getInstance().trackEventWithLabel("NewsFeed", "Dislike", "FeedPost");
                    }
                }
            });
        }
    }

    /**
     * Same flow as toggleLikeSystemPost, but for a FeedPost through likeFeedPost, unlikeFeedPost
     * and reloadPost.
     */
    private static void toggleLikePost(BaseActivity activity, final FeedPost feedPost, final PhotoPostViewHolder holder, final int position, final List<NewsFeedAdapter.FeedItem> items) {

        final int colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimaryActionButton);
        final int colorAccent = ContextCompat.getColor(activity, R.color.colorAccent);
        if(holder.likesContainer.getTag().equals("dislike")) {

            holder.likesContainer.setTag("like");
            holder.likesIcon.setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
            holder.likesLabel.setTextColor(colorAccent);
            AppUser.getCurrent().likeFeedPost(feedPost, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        holder.likesContainer.setTag("like");
                        reloadPost(holder, feedPost, position, items);
                        Application.getInstance().trackEventWithLabel("NewsFeed", "Like", "Post");
                    }
                }
            });

        } else {

            holder.likesContainer.setTag("dislike");
            holder.likesIcon.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY);
            holder.likesLabel.setTextColor(colorPrimary);
            AppUser.getCurrent().unlikeFeedPost(feedPost, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        holder.likesContainer.setTag("dislike");
                        reloadPost(holder, feedPost, position, items);
                        Application.getInstance().trackEventWithLabel("NewsFeed", "Dislike", "Post");
                    }
                }
            });
        }
    }

    /**
     * One second after a like or unlike, refetches the Post to show its new count, then looks up a
     * FeedPost by the Post's object id and stores it in items at the bound position. Fetch errors
     * end the chain without changes, and anything thrown while scheduling the task is swallowed.
     */
    private static void reloadSystemPost(final PhotoPostViewHolder holder, final Post post, final int position, final List<NewsFeedAdapter.FeedItem> items) {
        try {
            // new Handler() with no arguments uses the calling thread's looper, so the delayed
            // task runs on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    post.fetchInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            // The card is updated only while the holder still shows the position
                            // it was bound to.
                            if (e == null && holder.getAdapterPosition() == position) {
                                final Post post = (Post) object;
                                // A count that drops to 0, e.g. after the only like is removed,
                                // hides the row again.
                                holder.likesCountContainer.setVisibility(post.getLikesCount() > 0 ? View.VISIBLE : View.GONE);
                                holder.likesCount.setText(String.valueOf(post.getLikesCount()));
                                FeedPost.fetchById(post.getObjectId(), new GetCallback<FeedPost>() {
                                    public void done(FeedPost feedPost, ParseException e) {
                                        onFeedPostFetched(feedPost, e);
                                    }
                                    public void onFeedPostFetched(FeedPost result, ParseException e) {
                                        // position is captured at bind time, so the item is
                                        // written only while that slot still holds this post.
                                        if (e == null && position < items.size() && items.get(position).getPost() != null
                                                && items.get(position).getPost().getPost() == post) {
                                            items.get(position).setPost(result);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }, 1000);
        } catch (Exception e) {}
    }

    /**
     * One second after a successful toggle, refetches the FeedPost and, if the holder and the list
     * slot still match it, refreshes the count and replaces the list item with the fetched object.
     */
    private static void reloadPost(final PhotoPostViewHolder holder, final FeedPost feedPost, final int position, final List<NewsFeedAdapter.FeedItem> items) {

        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The done parameter shadows feedPost only inside done; inside
                    // onFeedPostFetched, feedPost is reloadPost's parameter and the fetched object
                    // arrives as result.
                    feedPost.fetchInBackground(new GetCallback<FeedPost>() {
                        @Override
                        public void done(FeedPost feedPost, ParseException e) {
                            onFeedPostFetched(feedPost, e);
                        }

                        public void onFeedPostFetched(FeedPost result, ParseException e) {

                            // position is captured at bind time, so the card and the item are
                            // updated only while the holder still shows this post there.
                            if (e == null && holder.getAdapterPosition() == position && items.get(position).getPost() == feedPost) {

                                if (feedPost.getLikesCount() > 0) {
                                    holder.likesCountContainer.setVisibility(View.VISIBLE);
                                } else {
                                    holder.likesCountContainer.setVisibility(View.GONE);
                                }

                                holder.likesCount.setText(String.valueOf(feedPost.getLikesCount()));

                                // Replacing the item means a later rebind of this position shows
                                // the refetched count.
                                items.get(position).setPost(result);
                            }
                        }
                    });
                }
            }, 1000);

        } catch (Exception e) {}

    }
}
