/*
 * Loads a feed post's photo into a card, sizing the image view to the list's width with a capped
 * height, and opens the post viewer when the photo is tapped. bindPostImage tags the photo
 * container with the post and fetches the Photo; only if the tag still matches does it size the
 * view, start a Glide load with a progress bar, and attach the click listener. The click reads the
 * item's page from the shared items list to choose how the viewer is launched.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.DisplayUtils;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedAdapter;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed.FeedPostViewerActivity;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.List;

public class PostImageBinder {

    /**
     * recyclerView supplies the width the photo must fill; requestCode reaches the viewer only
     * when it is opened at a page.
     */
    public static void bindPostImage(
            final BaseActivity activity,
            final RecyclerView recyclerView,
            final PhotoPostViewHolder holder,
            final FeedPost feedPost,
            final int position,
            final List<NewsFeedAdapter.FeedItem> items,
            final NewsFeedAdapter.ContentListener contentListener,
            final int requestCode) {

        // Posts with no photo are left untouched, including any listener or image from a recycled
        // holder. The tag marks the post this holder shows, so a late fetch for an earlier bind is
        // dropped.
        holder.photoContainer.setTag(feedPost);
        if(feedPost.getPhoto() != null) {
            feedPost.fetchPhoto(new GetCallback<Photo>() {

                public void done(Photo photo, ParseException e) {
                    onPhotoFetched(photo, e);
                }

                public void onPhotoFetched(final Photo photo, ParseException e) {
                    // Reference comparison: a holder rebound to another post in the meantime fails
                    // this test, so neither sizing, loading nor listener is applied.
                    if (e == null && holder.photoContainer.getTag() == feedPost) {

                        try {
                            // One card margin on each side comes off the list width: a 1080 px
                            // list with a 24 px card_margin leaves 1080 − 48 = 1032 px.
                            int itemMargin = activity.getResources().getDimensionPixelSize(R.dimen.card_margin) * 2;
                            int gridColumnWidth = recyclerView.getWidth() - itemMargin;
                            int photoWidth = photo.getPreviewWidth();
                            int photoHeight = photo.getPreviewHeight();
                            int targetWidth = 0;
                            int targetHeight = 0;
                            boolean shouldWrap = false;
                            boolean isSizeValid = false;
                            // A zero preview size, or a list not yet laid out (width 0 makes the
                            // column negative), keeps isSizeValid false, and the view falls back
                            // to a 320 dp height.
                            if (photoWidth > 0 && gridColumnWidth > 0 && photoHeight > 0) {
                                // Scales to the column width keeping the aspect ratio: an 800×600
                                // preview in a 1032 px column gives scale 1.29 and a target of
                                // 1032×774.
                                float scale = (float) gridColumnWidth / photoWidth;

                                // No limit
                                targetWidth = (int) Math.round(Math.floor(photoWidth * scale));
                                targetHeight = (int) Math.round(Math.floor(photoHeight * scale));

                                // Limit
                                if (DisplayUtils.pxToDp(targetHeight) > 320) {
                                    targetHeight = DisplayUtils.dpToPx(320);
                                    shouldWrap = true;
                                }
                                // Checked after flooring, since a very small scale can floor a
                                // side to 0.
                                if (targetWidth > 0 && targetHeight > 0) {
                                    isSizeValid = true;
                                }
                            }

                            // The height is set before the load so the card keeps its final size
                            // while the image downloads.
                            if (isSizeValid) {
                                holder.photo.getLayoutParams().height = targetHeight;
                                holder.photo.requestLayout();
                            } else {
                                holder.photo.getLayoutParams().height = DisplayUtils.dpToPx(320);
                                holder.photo.requestLayout();
                            }
                            if (shouldWrap) {
                                holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else {
                                holder.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }

                            if (isSizeValid) {
                                holder.progressBar.setVisibility(View.VISIBLE);
                                // Proportional resize
                                Glide.with(activity).load(photo.getPreviewUrl()).override(targetWidth, targetHeight).listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        // Returning false lets Glide continue its normal handling,
                                        // so the target still gets the error drawable or the
                                        // image.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        // Only the sized path makes the photo view visible here;
                                        // the default path leaves its visibility as it was.
                                        holder.photo.setVisibility(View.VISIBLE);
                                        return false;
                                    }
                                }).into(holder.photo);
                            } else {
                                holder.progressBar.setVisibility(View.VISIBLE);
                                // Default size
                                Glide.with(activity).load(photo.getPreviewUrl()).listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        return false;
                                    }
                                }).into(holder.photo);
                            }
                        } catch(Exception e1) {}

                        // The listener is set even when sizing or loading threw, because the catch
                        // above ends before it.
                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if(contentListener != null) {
                                    contentListener.onPhotoClicked(photo);
                                }
                                // A page above -1 means the item has a place in a paged list, so
                                // the viewer opens at that page; otherwise it opens the single
                                // post by id.
                                final int page = items.get(position).getPage();
                                // launchAtPage also receives position and requestCode, so the
                                // result can be matched back to this item.
                                if(page > -1) {
                                    FeedPostViewerActivity.launchAtPage(activity, requestCode, feedPost.getObjectId(), position, page);
                                } else {
                                    FeedPostViewerActivity.launch(activity, feedPost.getObjectId());
                                }
                                Application.logDebug(page + "");
                            }
                        });
                    }
                }
            });
        }
    }
}
