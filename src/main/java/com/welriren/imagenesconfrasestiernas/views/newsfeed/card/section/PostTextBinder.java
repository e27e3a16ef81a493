/*
 * Makes the body of a text post open the post viewer when tapped, at the item's page when it has
 * one.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section;

import android.view.View;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed.FeedPostViewerActivity;

import java.util.List;

public class PostTextBinder {

    public static void bindTextClick(
            final BaseActivity activity,
            final PhotoPostViewHolder holder,
            final FeedPost feedPost,
            final int position,
            final List<NewsFeedAdapter.FeedItem> items,
            final int requestCode) {

        // Only "text" posts get a listener here; for other types the body keeps whatever listener
        // it already had.
        if(feedPost.getType().equals("text")) {
            holder.body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the list item's page when it exists, otherwise it opens the
                    // post by id alone.
                    final int page = items.get(position).getPage();
                    if(page > -1) {
                        FeedPostViewerActivity.launchAtPage(activity, requestCode, feedPost.getObjectId(), position, page);
                    } else {
                        FeedPostViewerActivity.launch(activity, feedPost.getObjectId());
                    }
                }
            });
        }
    }
}
