/*
 * Binds the comment count and the two taps that open the comment list on a feed card. The owner of
 * the comments decides the branch. It is the share item when the card is a "share", the linked
 * Post when the content is a system post, and the content post itself otherwise. Shares and plain
 * posts open the list with startForFeed and system posts with startForPost. Every branch passes
 * the bind position and requestCode.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section;

import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.comments.CommentsListActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

public class PostCommentsBinder {

    public static void bindComments(
            final BaseActivity activity,
            final PhotoPostViewHolder holder,
            final FeedPost feedPost,
            final FeedPost sharedFeedPost,
            final int position,
            final int requestCode) {

        // The singular label is built once with "1". The plural template keeps its {number}
        // placeholder until a count is known. Example: 5 comments gives x_comments with {number}
        // replaced by "5", 1 gives the singular label, and 0 hides the count row.
        final String commentSingular = activity.getString(R.string.x_comment).replace("{number}", "1");
        final String commentsPlural = activity.getString(R.string.x_comments);

        // For a share, comments belong to the share item, not to the original post passed in as
        // feedPost. A share item with any other action falls through to the type checks below.
        if (sharedFeedPost != null && sharedFeedPost.getAction().equals("share")) {
            // Prepare to show comment activity for this post

            holder.commentsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comments button and the count row open the same list, so both listeners
                    // must be set in every branch.
                    CommentsListActivity.startForFeed(activity, requestCode, sharedFeedPost.getObjectId(), position);
                }
            });

            holder.commentsCountContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsListActivity.startForFeed(activity, requestCode, sharedFeedPost.getObjectId(), position);
                }
            });

            if (sharedFeedPost.getCommentsCount() > 0) {
                holder.commentsCountContainer.setVisibility(View.VISIBLE);
                if (sharedFeedPost.getCommentsCount() == 1) {
                    holder.commentsCount.setText(commentSingular);
                } else {
                    holder.commentsCount.setText(commentsPlural.replace("{number}", String.valueOf(sharedFeedPost.getCommentsCount())));
                }
            } else {
                holder.commentsCountContainer.setVisibility(View.GONE);
            }

        } else if (feedPost.getType().equals("systemPost")) {
            // System posts keep their comments on the linked Post, which may need fetching first;
            // the listeners are cleared until then, and on error the count stays as the recycled
            // holder had it.
            holder.commentsContainer.setOnClickListener(null);
            holder.commentsCountContainer.setOnClickListener(null);
            // fetchIfNeededInBackground contacts the server only when the Post has no data yet.
            // Either way the result arrives in the callback after bind returns.
            feedPost.getPost().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        // The fetched object must be a Post, or this cast throws
                        // ClassCastException.
                        final Post systemPost = (Post) parseObject;

                        holder.commentsContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // System posts open the list by the Post's id through
                                // startForPost, unlike the two feed branches.
                                CommentsListActivity.startForPost(activity, requestCode, systemPost.getObjectId(), position);
                            }
                        });

                        holder.commentsCountContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommentsListActivity.startForPost(activity, requestCode, systemPost.getObjectId(), position);
                            }
                        });

                        if (systemPost.getCommentsCount() > 0) {
                            holder.commentsCountContainer.setVisibility(View.VISIBLE);
                            if (systemPost.getCommentsCount() == 1) {
                                holder.commentsCount.setText(commentSingular);
                            } else {
                                holder.commentsCount.setText(commentsPlural.replace("{number}", String.valueOf(systemPost.getCommentsCount())));
                            }
                        } else {
                            holder.commentsCountContainer.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } else {
            // default case

            holder.commentsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Default branch: the comments of the content post itself.
                    CommentsListActivity.startForFeed(activity, requestCode, feedPost.getObjectId(), position);
                }
            });

            holder.commentsCountContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsListActivity.startForFeed(activity, requestCode, feedPost.getObjectId(), position);
                }
            });

            if (feedPost.getCommentsCount() > 0) {
                holder.commentsCountContainer.setVisibility(View.VISIBLE);
                if (feedPost.getCommentsCount() == 1) {
                    holder.commentsCount.setText(commentSingular);
                } else {
                    holder.commentsCount.setText(commentsPlural.replace("{number}", String.valueOf(feedPost.getCommentsCount())));
                }
            } else {
                holder.commentsCountContainer.setVisibility(View.GONE);
            }
        }
    }
}
