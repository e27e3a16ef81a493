/*
 * Binds a photo or text post card. It first decides which object holds the content, then hands
 * that object to the section binders. If the feed item has a parent, the parent is the content and
 * the item itself is the share; otherwise the item is the content and there is no share.
 * bindContent runs first and resets visibility for the recycled holder, including making the
 * profile photo and photo invisible. The section binders then fill their parts, several of them
 * through callbacks that finish after this method returns.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;

import java.util.List;

public class PostLayoutBinder {

    public static void bindPost(
            BaseActivity activity,
            CoordinatorLayout coordinatorLayout,
            NewsFeedAdapter adapter,
            RecyclerView recyclerView,
            PhotoPostViewHolder holder,
            int position,
            FeedPost feedPost,
            List<NewsFeedAdapter.FeedItem> items,
            NewsFeedAdapter.ContentListener contentListener,
            NewsFeedAdapter.OnPostSharedListener postSharedListener,
            int viewerRequestCode,
            int commentsRequestCode) {

        FeedPost post = null;
        FeedPost sharedFeedPost = null;

        // Example: a share item S with parent P binds P as post and S as sharedFeedPost. A plain
        // item F binds F as post with a null sharedFeedPost.
        if (feedPost.getFeedPostParent() != null) {
            post = feedPost.getFeedPostParent();
        } else {
            post = feedPost;
        }

        if (feedPost.getFeedPostParent() != null) {
            sharedFeedPost = feedPost;
        }

        bindContent(holder, post);

        // Besides the content post, the author binder also gets the feed item itself, which it
        // needs to unshare.
        PostAuthorBinder.bindAll(
                activity,
                coordinatorLayout,
                adapter,
                holder,
                position,
                post,
                feedPost,
                sharedFeedPost,
                contentListener
        );

        PostImageBinder.bindPostImage(
                activity,
                recyclerView,
                holder,
                post,
                position,
                items,
                contentListener,
                viewerRequestCode
        );

        PostTextBinder.bindTextClick(
                activity,
                holder,
                post,
                position,
                items,
                viewerRequestCode
        );

        // The comments binder also gets sharedFeedPost, so a share can show and open its own
        // comments.
        PostCommentsBinder.bindComments(
                activity,
                holder,
                post,
                sharedFeedPost,
                position,
                commentsRequestCode
        );

        PostActionsBinder.bindPostActions(
                activity,
                holder,
                post,
                sharedFeedPost,
                position,
                items
        );

        PostShareBinder.bindShareButton(
                activity,
                coordinatorLayout,
                adapter,
                holder,
                post,
                sharedFeedPost,
                position,
                postSharedListener
        );
    }

    private static void bindContent(PhotoPostViewHolder holder, FeedPost feedPost) {
        holder.cardView.requestLayout();

        // The photo check below runs for every type and sets the container again. The final state
        // therefore follows only whether a photo is set, so a "text" post with a photo still shows
        // it.
        if (feedPost.getType().equals("text")) {
            holder.photoContainer.setVisibility(View.GONE);
        } else {
            holder.photoContainer.setVisibility(View.VISIBLE);
        }

        // A missing body also clears the text, so a recycled holder doesn't keep the previous
        // post's body in the hidden view.
        if (feedPost.getBody() != null) {
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(feedPost.getBody());
        } else {
            holder.body.setVisibility(View.GONE);
            holder.body.setText("");
        }

        // check if we have a photo to show, if not hide container
        if (feedPost.getPhoto() != null) {
            holder.photoContainer.setVisibility(View.VISIBLE);
        } else {
            holder.photoContainer.setVisibility(View.GONE);
        }

        if (feedPost.getType().equals("profilePhoto")) {
            // For a profile photo post, settings are hidden only for the owner.
            if (AppUser.isLoggedIn() && AppUser.getCurrent().isSameUser(feedPost.getUser())) {
                holder.settings.setVisibility(View.GONE);
            } else {
                holder.settings.setVisibility(View.VISIBLE);
            }
        } else { // all post but profile type have settings
            holder.settings.setVisibility(View.VISIBLE);

        }

        // System posts show no relative time. This matches PostAuthorBinder, which treats them as
        // having no author profile to open.
        if (feedPost.getType().equals("systemPost")) {
            holder.timeAgo.setVisibility(View.GONE);
        } else {
            holder.timeAgo.setVisibility(View.VISIBLE);
        }

        // Both views start invisible on every bind. PostAuthorBinder reveals the profile photo
        // once Glide has its drawable ready.
        holder.profilePhoto.setVisibility(View.INVISIBLE);
        holder.photo.setVisibility(View.INVISIBLE);
    }
}
