/*
 * Drives a news-feed RecyclerView whose single list mixes feed posts, native ad rows, a composer
 * row and a follow-more row. Pages enter through replaceItems (first page) or appendItems (later
 * pages); each inserts ads into the incoming list, adds it, notifies, then resets or advances the
 * LinearPaginator. getItemViewType, onCreateViewHolder and onBindViewHolder share the integer
 * codes 1001 to 1005 to choose layouts and binders, and post cards are handed to PostLayoutBinder.
 * Photo publishing runs permission, picker, upload, then a Photo save, while sharing and
 * downloading fetch the post and app config, may show a proceed dialog, then request storage
 * permission and load the original image. The owning screen must forward permission and activity
 * results through handlePermissionResult and handleActivityResult, or these flows stop partway.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.ads.AdError;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.ImageSelector;
import com.welriren.imagenesconfrasestiernas.libs.LinearPaginator;
import com.welriren.imagenesconfrasestiernas.libs.ShareHelper;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.libs.upload.ImageUploader;
import com.welriren.imagenesconfrasestiernas.libs.upload.UploadedFile;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.ads.model.LargeNativeAd;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;
import com.welriren.imagenesconfrasestiernas.views.discovery.DiscoveryActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.card.PostCardBinder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.card.PostHeaderBinder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.card.section.PostLayoutBinder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.AdContainerViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.AdViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.FollowMoreViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.StatusViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.whatareyouthinking.WhatAreYouThinkingActivity;
import com.renriza.customads.AdConfig;
import com.renriza.customads.CustomAdError;
import com.renriza.customads.ads.dialogs.listeners.AdDialogListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one items list that every RecyclerView callback reads by position. Any change to it
 * must be followed by a notify call before the next layout.
 */
public class NewsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Request code for the composer screen. handleActivityResult matches it to tell the listener
     * a text post was published, so it must stay distinct from ITEM_REQUEST_CODE, 2001 and 2004.
     */
    private static int WHAT_ARE_YOU_THINKING_REQUEST = 2002;
    /**
     * Passed to PostLayoutBinder together with 2001 when post cards are bound.
     * handleActivityResult does not match it.
     */
    private static int ITEM_REQUEST_CODE = 2003;
    /**
     * Counts calls to startImageShare on this adapter instance. It decides whether a share sends
     * the app link or the image, and a new adapter starts again at zero.
     */
    private int shareCount = 0;
    /**
     * Set only by the four-argument constructor. The photo-save error path and image sharing both
     * use it, so an adapter that reaches those paths needs that constructor.
     */
    private ProgressBar progressBar;
    private LinearPaginator endlessScroll;
    private BaseActivity activity;
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    /**
     * Spacing used by insertAds. With 5, a later page gets ads at indices 0, 5 and 10 of the
     * merged page.
     */
    private int adInterval = 5;
    /**
     * The same list object is passed to PostLayoutBinder.bindPost, so the binder works on the
     * adapter's live data and not on a copy.
     */
    private List<FeedItem> items = new ArrayList<>();
    /**
     * Read only in replaceItems, so it must be set before the first page is loaded to take effect.
     */
    private boolean showComposer = false;
    /**
     * Read only in appendItems, where it adds the follow-more row once the paginator reports the
     * end.
     */
    private boolean showFollowMore = false;
    private ImageSelector imageSelector;
    /**
     * Two helpers keep the two flows apart. permissionHandler keeps the photo-publish listener set
     * in initialize, while storagePermissionHandler gets a new listener on each share or download
     * request.
     */
    private StoragePermissionHelper permissionHandler, storagePermissionHandler;
    private FeedActionListener feedActionListener;
    private OnPostSharedListener postSharedListener;
    private ContentListener contentListener;

    /**
     * Second step of photo publishing, after publishPhoto. It opens the single-image picker only
     * when access is granted.
     */
    private StoragePermissionHelper.StoragePermissionListener permissionListener
            = new StoragePermissionHelper.StoragePermissionListener() {
        @Override
        public void onResult(boolean granted) {
            // A denial ends the flow silently, with no message shown.
            if (granted) {
                imageSelector.pickSingle(true);
            }
        }
    };

    /**
     * Result of the picker opened above. It uploads the file and then saves a Photo feed post.
     * Either stage stops on error with a snackbar, and the save listeners fire only if the upload
     * succeeded.
     */
    private ImageSelector.ImageSelectionListener imageSelectionListener = new ImageSelector.ImageSelectionListener() {
        @Override
        public void onSingleSelected(String filePath) {
            ImageUploader imageUploader = new ImageUploader(activity, filePath);
            // The listener runs once both the image and its thumbnail have uploaded. saveException
            // carries an upload failure, and no post is created when it is set.
            imageUploader.setListener(new ImageUploader.ImageUploadListener() {
                @Override
                public void onUploadsComplete(UploadedFile imageFile, UploadedFile thumbnail, ParseException saveException) {
                    // onSaveStarted is reached only after a successful upload. On an upload
                    // failure the listener is never told a save started.
                    if (saveException == null) {
                        if (feedActionListener != null) {
                            feedActionListener.onSaveStarted();
                        }
                        // Builds the feed post from both uploaded files and then saves it
                        // asynchronously; onSaveFinished waits for that save to succeed.
                        Photo photo = new Photo();
                        photo.initFeedPost(imageFile, thumbnail);
                        photo.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    if (feedActionListener != null) {
                                        feedActionListener.onSaveFinished();
                                    }
                                    // Refreshes the current user after publishing, so any user
                                    // fields the save changed on the server are fetched again.
                                    AppUser.getCurrent().fetchInBackground();
                                } else {
                                    // Ends the saving state that onSaveStarted began.
                                    progressBar.setVisibility(View.GONE);
                                    activity.showSnackbar(coordinatorLayout, R.string.error_publishing_post, false);
                                }
                            }
                        });
                    } else {
                        // Upload failure, which shows the same message as a failed save.
                        activity.showSnackbar(coordinatorLayout, R.string.error_publishing_post, false);
                    }
                }
            });
            imageUploader.start();
        }

        @Override
        public void onMultiSelected(ArrayList<String> fileList) {

        }
    };

    /**
     * One row of the feed. The constructor chosen sets its type: the ad constructor fills
     * nativeAd, and the post constructors fill post and optionally page.
     */
    public static class FeedItem {
        private LargeNativeAd nativeAd;
        private NativeAdLoader ocAd;
        private FeedPost post;
        /**
         * Fixed at construction and read by getItemViewType and onBindViewHolder. Because ItemType
         * is private, code outside this file cannot name it, so only this adapter can build
         * composer or follow-more rows.
         */
        private ItemType type;
        /**
         * Stays -1 unless the two-argument constructor supplies a page.
         */
        private int page = -1;

        /**
         * Builds an ad row. Its post stays null, so collectPosts skips it even without the type
         * check.
         */
        public FeedItem(LargeNativeAd ad) {
            type = ItemType.NATIVE_AD;
            this.nativeAd = ad;
        }

        public FeedItem(FeedPost post) {
            type = ItemType.FEED_POST;
            this.post = post;
        }

        public FeedItem(FeedPost post, int page) {
            type = ItemType.FEED_POST;
            this.post = post;
            this.page = page;
        }

        public FeedPost getPost() {
            return post;
        }

        public LargeNativeAd getNativeAd() {
            return nativeAd;
        }

        public NativeAdLoader getOcAd() {
            return ocAd;
        }

        /**
         * Builds a marker row with no post and no ad, used here for the composer and follow-more
         * rows.
         */
        public FeedItem(ItemType type) {
            this.type = type;
        }

        public ItemType getType() {
            return type;
        }

        /**
         * Replaces the post but keeps the type, so the row keeps its view type and the adapter
         * reuses the same holder kind.
         */
        public void setPost(FeedPost post) {
            this.post = post;
        }

        public int getPage() {
            return page;
        }

        /**
         * Each value maps to one view-type code in getItemViewType. Adding a value needs a code
         * there, a layout in onCreateViewHolder and a branch in onBindViewHolder.
         */
        private enum ItemType {
            FEED_POST, NATIVE_AD, OC_NATIVE_AD, WHAT_ARE_YOU_THINKING, FOLLOW_MORE_PEOPLE
        }
    }

    /**
     * Receives publishing progress. onSaveStarted and onSaveFinished bracket the Photo save, and
     * onTextPostPublished follows a successful composer result in handleActivityResult.
     */
    public interface FeedActionListener {
        void onSaveStarted();

        void onSaveFinished();

        void onTextPostPublished();
    }

    /**
     * Handed unchanged to PostLayoutBinder, which decides when photo and profile clicks are
     * reported.
     */
    public interface ContentListener {
        void onPhotoClicked(Photo photo);

        void onProfileClicked(AppUser appUser);
    }

    public interface OnPostSharedListener {
        void onPostShared(FeedPost post);
    }

    /**
     * Leaves progressBar null. Use the four-argument constructor when image sharing or the
     * photo-save error path can run.
     */
    public NewsFeedAdapter(final BaseActivity activity, final RecyclerView recyclerView,
                           final CoordinatorLayout coordinatorLayout) {
        initialize(activity, recyclerView, coordinatorLayout);
    }

    /**
     * The progress bar is assigned before initialize, although initialize does not use it.
     */
    public NewsFeedAdapter(final BaseActivity activity, final RecyclerView recyclerView,
                           final CoordinatorLayout coordinatorLayout, final ProgressBar progressBar) {
        this.progressBar = progressBar;
        initialize(activity, recyclerView, coordinatorLayout);
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public void setFeedActionListener(FeedActionListener feedActionListener) {
        this.feedActionListener = feedActionListener;
    }

    public void setPostSharedListener(OnPostSharedListener postSharedListener) {
        this.postSharedListener = postSharedListener;
    }

    public LinearPaginator getEndlessScroll() {
        return endlessScroll;
    }

    /**
     * Shared setup for both constructors. It creates the paginator on the RecyclerView and wires
     * the image picker and the publish-permission helper to the listeners declared above.
     */
    private void initialize(BaseActivity activity, RecyclerView recyclerView, CoordinatorLayout coordinatorLayout) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.coordinatorLayout = coordinatorLayout;
        // Hooks endless scrolling onto the same RecyclerView this adapter fills, and the adapter
        // advances or resets it after each load.
        endlessScroll = new LinearPaginator(recyclerView, 10);
        imageSelector = new ImageSelector(activity);
        permissionHandler = new StoragePermissionHelper(activity);
        storagePermissionHandler = new StoragePermissionHelper(activity);
        // Completes the chain from publishPhoto to permissionListener, then imageSelector, then
        // imageSelectionListener.
        imageSelector.setListener(imageSelectionListener);
        permissionHandler.setListener(permissionListener);
    }

    public void setShowComposer(boolean showComposer) {
        this.showComposer = showComposer;
    }

    public void setShowFollowMore(boolean showFollowMore) {
        this.showFollowMore = showFollowMore;
    }

    /**
     * Adds a later page. Note that insertAds writes the ads into the caller's own list before it
     * is appended.
     */
    public void appendItems(List<FeedItem> media) {
        // An empty page marks the end. insertAds adds no ad to an empty list, so only the
        // follow-more row can appear.
        if (media.size() == 0) {
            endlessScroll.setEndReached();
        }
        // Ads are placed by index within this page only. For posts p0 to p9 the page becomes A p0
        // p1 p2 p3 A p4 p5 p6 p7 A p8 p9.
        insertAds(media, false);
        this.items.addAll(media);
        // Checked after setEndReached, so an empty page with showFollowMore set ends the feed with
        // the follow-more row.
        if (showFollowMore && endlessScroll.isEndReached()) {
            this.items.add(new FeedItem(FeedItem.ItemType.FOLLOW_MORE_PEOPLE));
        }
        notifyDataSetChanged();
        // Moves the paginator on only after the rows are in place and notified.
        endlessScroll.nextPage();
    }

    /**
     * Starts the feed again from its first page, clearing every row, including any follow-more
     * row.
     */
    public void replaceItems(List<FeedItem> media) {
        this.items.clear();
        // The composer row goes in before insertAds, so it stays at index 0 above the first post.
        if (AppUser.isLoggedIn() && showComposer) {
            this.items.add(new FeedItem(FeedItem.ItemType.WHAT_ARE_YOU_THINKING));
        }
        // The first-page mode leaves index 0 as a post. For posts p0 to p9 this gives p0 A p1 p2
        // p3 A p4 p5 p6 p7 A p8 p9.
        insertAds(media, true);
        this.items.addAll(media);
        notifyDataSetChanged();
        // Reset after the first page, so the next scroll load asks for the page after it.
        endlessScroll.reset();
    }

    /**
     * Shows one post with an optional ad below it. No composer row is added, and the paginator is
     * reset.
     */
    public void showSinglePost(FeedPost post, boolean includeNativeAd) {
        this.items.clear();
        items.add(new FeedItem(post));
        if (includeNativeAd) {
            items.add(new FeedItem(new LargeNativeAd(activity, LargeNativeAd.LargeNativeAdTheme.CLEAR)));
        }
        notifyDataSetChanged();
        endlessScroll.reset();
    }

    public boolean isEmpty() {
        return items.size() == 0;
    }

    // Inserts a native ad every adInterval items; the first page also gets one at index 1
    private void insertAds(List<FeedItem> media, boolean firstPage) {
        // Inserting while looping shifts later items, and the size grows each pass, so the loop
        // also reaches the newly inserted positions. In first-page mode, i = 1 inserts before the
        // second post, and i = 5 and i = 10 then land four posts apart.
        if (firstPage) {
            for (int i = 0; i < media.size(); i++) {
                if (i % adInterval == 0 && i != 0) {
                    media.add(i, new FeedItem(new LargeNativeAd(activity, LargeNativeAd.LargeNativeAdTheme.CLEAR)));
                }
                if (i == 1) {
                    media.add(i, new FeedItem(new LargeNativeAd(activity, LargeNativeAd.LargeNativeAdTheme.CLEAR)));
                }
            }
        } else {
            // Starts at i = 0, so a non-empty later page always opens with an ad. An empty page
            // gets none.
            for (int i = 0; i < media.size(); i++) {
                if (i % adInterval == 0) {
                    media.add(i, new FeedItem(new LargeNativeAd(activity, LargeNativeAd.LargeNativeAdTheme.CLEAR)));
                }
            }
        }
    }

    /**
     * Called from the OC ad binder when its ad reports false.
     */
    public void removeItem(final RecyclerView.ViewHolder holder, final int position) {
        // Posting defers the change to a later message on this thread, so the list is not changed
        // inside the bind or layout pass that triggered it, which RecyclerView rejects. Any
        // exception from a stale index is logged and not rethrown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    items.remove(position);
                    // The row is removed at the position captured at bind time, but the notify
                    // calls use the holder's current adapter position, which reflects any changes
                    // made since.
                    notifyItemRemoved(holder.getAdapterPosition());
                    notifyItemRangeChanged(holder.getAdapterPosition(), items.size());
                } catch (Exception e) {
                    Application.logDebug(e.getMessage());
                }
            }
        });
    }

    /**
     * Reports true when any inbound post differs by objectId from the held post in the same slot,
     * or has no held post in its slot, and false when the first inbound-count posts match in
     * order. Ads and the extra rows are skipped.
     */
    public void verifyFeed(List<FeedPost> inboundPosts, BooleanCallback callback) {
        // Example: held rows composer, p1, ad, p2 with inbound p1, p2 collect p1, p2 and report
        // false. Inbound p1, p3 report true at i = 1. An empty inbound list skips the loop and
        // reports false.
        int inboundItemCount = inboundPosts.size();
        // Fetches only as many held posts as are being compared, so posts past that count never
        // affect the result.
        final List<FeedPost> existingPosts = collectPosts(inboundItemCount);
        for (int i = 0; i < inboundItemCount; i++) {
            // Fewer held posts than inbound ones count as a difference, which also guards the get
            // call.
            if (i >= existingPosts.size() || !inboundPosts.get(i).getObjectId().equals(existingPosts.get(i).getObjectId())) {
                if (callback != null) callback.onResult(true);
                return;
            }
        }
        if (callback != null) callback.onResult(false);
    }

    /**
     * Walks the rows in order and keeps only post rows that carry a post. It stops once count
     * posts are gathered; with count 0 it still returns the first post, since the size check
     * follows the add.
     */
    private List<FeedPost> collectPosts(int count) {
        List<FeedPost> collectedPosts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType().equals(FeedItem.ItemType.FEED_POST) && items.get(i).getPost() != null) {
                collectedPosts.add(items.get(i).getPost());
                if (collectedPosts.size() >= count) {
                    return collectedPosts;
                }
            }
        }
        return collectedPosts;
    }

    public int countItems() {
        return items.size();
    }

    /**
     * The codes must match the branches in onCreateViewHolder. Any other value, such as a null
     * type, gets 1000 and falls back to the photo card.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType() == FeedItem.ItemType.WHAT_ARE_YOU_THINKING ? 1003
                : items.get(position).getType() == FeedItem.ItemType.FOLLOW_MORE_PEOPLE ? 1004
                : items.get(position).getType() == FeedItem.ItemType.NATIVE_AD ? 1002
                : items.get(position).getType() == FeedItem.ItemType.FEED_POST ? 1001
                : items.get(position).getType() == FeedItem.ItemType.OC_NATIVE_AD ? 1005
                : 1000;
    }

    /**
     * Only code 1003 and the ad and follow-more codes get their own layouts. Post rows and the
     * 1000 fallback share the photo-post layout and holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mediaViewHolder;
        if (viewType == 1003) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_news_feed_item_what_are_you_thinking, parent, false);
            mediaViewHolder = new StatusViewHolder(view);
        } else if (viewType == 1002) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_native_linear_recycler_300, parent, false);
            mediaViewHolder = new AdContainerViewHolder(view);
        } else if (viewType == 1001) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_profile_feed_photo_item, parent, false);
            mediaViewHolder = new PhotoPostViewHolder(view);
        } else if (viewType == 1004) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_news_feed_item_follow_more_people, parent, false);
            mediaViewHolder = new FollowMoreViewHolder(view);
        } else if (viewType == 1005) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_native_posts_list_oc_ad_container, parent, false);
            mediaViewHolder = new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_profile_feed_photo_item, parent, false);
            mediaViewHolder = new PhotoPostViewHolder(view);
        }
        return mediaViewHolder;
    }

    /**
     * Branches on the row type and casts the holder to the class onCreateViewHolder made for that
     * type's code.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final FeedItem item = items.get(position);
        if (item.getType() == FeedItem.ItemType.WHAT_ARE_YOU_THINKING) {
            PostHeaderBinder.bind(activity, holder, position, permissionHandler, WHAT_ARE_YOU_THINKING_REQUEST);
        } else if (item.getType() == FeedItem.ItemType.NATIVE_AD) {
            final AdContainerViewHolder adHolder = (AdContainerViewHolder) holder;
            // INVISIBLE keeps the row's space while the ad loads, and onAdRendered makes it
            // visible. A failed ad stays invisible but still takes up that space.
            adHolder.container.setVisibility(View.INVISIBLE);
            item.getNativeAd().loadInto(adHolder.container);
            // The listener is set after loadInto has been called, and it is set on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    item.getNativeAd().setListener(new LargeNativeAd.LargeNativeAdListener() {
                        @Override
                        public void onAdRendered() {
                            adHolder.container.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailed(AdError error) {

                        }
                    });
                }
            });
        } else if (items.get(position).getType() == FeedItem.ItemType.OC_NATIVE_AD) {
            // The callback reports whether the ad could be shown. On false, the row is removed
            // through the deferred removeItem.
            PostCardBinder.bind(activity, recyclerView, (AdViewHolder) holder,
                    items.get(position).getOcAd(), position, new BooleanCallback() {
                        @Override
                        public void onResult(boolean value) {
                            if (!value) {
                                removeItem(holder, position);
                            }
                        }
                    });
        } else if (items.get(position).getType() == FeedItem.ItemType.FEED_POST) {
            // Every listed post type goes through the same bindFeedPost. A type string not in the
            // list leaves the holder without a post binding.
            FeedPost post = items.get(position).getPost();
            if (post.getType().equals("systemPost")) {
                bindFeedPost((PhotoPostViewHolder) holder, position, post);
            } else if (post.getType().equals("profilePhoto")) {
                bindFeedPost((PhotoPostViewHolder) holder, position, post);
            } else if (post.getType().equals("photo")) {
                bindFeedPost((PhotoPostViewHolder) holder, position, post);
            } else if (post.getType().equals("text")) {
                bindFeedPost((PhotoPostViewHolder) holder, position, post);
            } else if (post.getType().equals("action")) {
                bindFeedPost((PhotoPostViewHolder) holder, position, post);
            }
        } else if (items.get(position).getType() == FeedItem.ItemType.FOLLOW_MORE_PEOPLE) {
            // The listener is set again on each bind, so a recycled holder always opens discovery.
            FollowMoreViewHolder followMoreViewHolder = (FollowMoreViewHolder) holder;
            followMoreViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiscoveryActivity.start(activity);
                }
            });
        }
    }

    /**
     * Entry point for photo publishing. The picker opens only after permissionListener gets a
     * grant.
     */
    public void publishPhoto() {
        permissionHandler.ensurePermission();
    }

    /**
     * The result comes back through handleActivityResult with this request code, where RESULT_OK
     * calls onTextPostPublished.
     */
    public void openWhatAreYouThinking() {
        WhatAreYouThinkingActivity.start(activity, WHAT_ARE_YOU_THINKING_REQUEST);
    }

    /**
     * Hands all post-card layout and actions to PostLayoutBinder, passing the live items list, the
     * adapter and the listeners.
     */
    private void bindFeedPost(PhotoPostViewHolder holder, int position, FeedPost post) {
        PostLayoutBinder.bindPost(activity, coordinatorLayout, this, recyclerView, holder,
                position, post, items, contentListener, postSharedListener, ITEM_REQUEST_CODE, 2001);
    }

    /**
     * Fetches the post, then the app config, and then starts the share, either directly or after a
     * proceed dialog. If the post fetch fails, nothing further happens.
     */
    public void shareFeedPost(final FeedPost feedPost, final PhotoPostViewHolder holder, final int position) {
        feedPost.getPost().fetchIfNeededInBackground(new GetCallback() {
            @Override
            public void done(ParseObject object, ParseException e) {
                onPostFetched((Post) object, e);
            }

            // Both callback overloads send the fetch into onPostFetched, so the flow is the same
            // whichever one the Parse SDK calls.
            @Override
            public void done(Object object, Throwable e) {
                onPostFetched((Post) object, (ParseException) e);
            }

            public void onPostFetched(final Post post, ParseException e) {
                if (e == null) {
                    Application.fetchConfig(new GetCallback() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            onAppFetched((AndroidApp) object, e);
                        }

                        @Override
                        public void done(Object object, Throwable e) {
                            onAppFetched((AndroidApp) object, (ParseException) e);
                        }

                        public void onAppFetched(AndroidApp appConfiguration, ParseException e) {
                            // The dialog shows only when the config arrived and its flag is on. A
                            // config error skips the dialog and shares directly.
                            if (e == null && appConfiguration.isAppHouseAdInterstitialListEnable()) {
                                AdConfig.showProceedDialog(activity, activity.getString(R.string.proceed_share_below),
                                        activity.getString(R.string.share), new AdDialogListener() {
                                            @Override
                                            public void onDismissed() {
                                                // Both closing the dialog and a dialog error go on
                                                // to share, so the dialog can delay the share but
                                                // never cancel it.
                                                startImageShare(holder, position, post);
                                            }

                                            @Override
                                            public void onShown() {

                                            }

                                            @Override
                                            public void onClicked() {

                                            }

                                            @Override
                                            public void onLoaded() {

                                            }

                                            @Override
                                            public void onOpened() {

                                            }

                                            @Override
                                            public void onError(CustomAdError error) {
                                                startImageShare(holder, position, post);
                                            }
                                        });
                            } else {
                                startImageShare(holder, position, post);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows the same two-fetch flow as shareFeedPost, but ends in downloadImage and uses the
     * download wording in the dialog.
     */
    public void downloadFeedPost(final FeedPost feedPost, final PhotoPostViewHolder holder, final int position) {
        feedPost.getPost().fetchIfNeededInBackground(new GetCallback() {
            @Override
            public void done(ParseObject object, ParseException e) {
                onPostFetched((Post) object, e);
            }

            @Override
            public void done(Object object, Throwable e) {
                onPostFetched((Post) object, (ParseException) e);
            }

            public void onPostFetched(final Post post, ParseException e) {
                if (e == null) {
                    Application.fetchConfig(new GetCallback() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            onAppFetched((AndroidApp) object, e);
                        }

                        @Override
                        public void done(Object object, Throwable e) {
                            onAppFetched((AndroidApp) object, (ParseException) e);
                        }

                        public void onAppFetched(AndroidApp appConfiguration, ParseException e) {
                            // As with sharing, a config error or a disabled flag skips the dialog,
                            // and dismissing the dialog or an error both continue to the download.
                            if (e == null && appConfiguration.isAppHouseAdInterstitialListEnable()) {
                                AdConfig.showProceedDialog(activity, activity.getString(R.string.proceed_download_below),
                                        activity.getString(R.string.download), new AdDialogListener() {
                                            @Override
                                            public void onDismissed() {
                                                downloadImage(holder, position, post);
                                            }

                                            @Override
                                            public void onShown() {

                                            }

                                            @Override
                                            public void onClicked() {

                                            }

                                            @Override
                                            public void onLoaded() {

                                            }

                                            @Override
                                            public void onOpened() {

                                            }

                                            @Override
                                            public void onError(CustomAdError error) {
                                                downloadImage(holder, position, post);
                                            }
                                        });
                            } else {
                                downloadImage(holder, position, post);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every permission result goes to both helpers. Which one acts depends on the request code
     * each helper uses.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        storagePermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The owning screen must forward its results here.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs first for every result, so picker results reach imageSelectionListener whatever
        // branch follows.
        imageSelector.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the composer counts as a published text post. A cancel
        // does nothing.
        if (requestCode == WHAT_ARE_YOU_THINKING_REQUEST && resultCode == Activity.RESULT_OK) {
            if (feedActionListener != null) {
                feedActionListener.onTextPostPublished();
            }
        } else if (requestCode == 2004) {
            // 2004 is the request code both ShareHelper calls in this class use, so coming back
            // from any share shows an interstitial.
            activity.getAdsHelper().showInterstitial();
        }
        Application.logDebug("" + requestCode);
        Application.logDebug("" + resultCode);
    }

    /**
     * Sends the app link instead of the image while shareCount is below the config's minimum,
     * provided the config has an app URL. Otherwise, or if the config fetch fails, the image is
     * shared.
     */
    public void startImageShare(final RecyclerView.ViewHolder holder, final int position, final Post post) {
        Application.fetchConfig(new GetCallback() {
            @Override
            public void done(ParseObject object, ParseException e) {
                onAppFetched((AndroidApp) object, e);
            }

            @Override
            public void done(Object object, Throwable e) {
                onAppFetched((AndroidApp) object, (ParseException) e);
            }

            public void onAppFetched(AndroidApp appConfiguration, ParseException e) {
                // Example with a minimum of 2: if the callback runs after the increment below, the
                // first share sees 1 and sends the link, and the second sees 2 and sends the
                // image.
                if (e == null && appConfiguration.getAppUrl() != null && shareCount < appConfiguration.getAppSharesMin()) {
                    ShareHelper.shareText(activity, 2004, appConfiguration.getAppUrl());
                } else {
                    shareImageFile(holder, position, post);
                }
            }
        });
        // Incremented once the config request is issued, not inside the callback. The event is
        // tracked for every call, whichever branch runs.
        shareCount++;
        Application.getInstance().trackEvent("NewsFeed", "Share");
    }

    /**
     * Points the storage helper at this post and then requests permission. Because the listener is
     * replaced on each call, the latest request decides which post is shared.
     */
    private void shareImageFile(final RecyclerView.ViewHolder holder, final int position, final Post post) {
        storagePermissionHandler.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    // Shown before the photo fetch and hidden only in the loader's callback, after
                    // either a saved file or a failure.
                    progressBar.setVisibility(View.VISIBLE);
                    post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                final Photo photo = (Photo) object;
                                try {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Loads the photo's original URL into a file. Only a
                                            // successful save opens the share sheet, with request
                                            // code 2004.
                                            new BitmapLoader(activity, photo.getOriginalUrl(), new BitmapLoader.FileCallback() {
                                                @Override
                                                public void onSaved(File file, ParseException fileException) {
                                                    if (fileException == null) {
                                                        ShareHelper.shareImage(activity, 2004, Uri.fromFile(file));
                                                    }
                                                    // Hidden in both outcomes, so a failed load still
                                                    // ends the loading state.
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                }
                                            });
                                        }
                                    }).run();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });
                }
            }
        });
        // Must follow setListener, or a grant would go to the listener of the previous request.
        storagePermissionHandler.ensurePermission();
    }

    /**
     * Same permission re-targeting as shareImageFile, but it saves the original image and reports
     * the result with a snackbar instead of sharing.
     */
    private void downloadImage(final RecyclerView.ViewHolder holder, final int position, final Post post) {
        storagePermissionHandler.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                Photo photo = (Photo) object;
                                // Saves the photo's original image, with no progress bar. The
                                // outcome is reported only through the snackbars below.
                                new BitmapLoader(activity, photo.getOriginalUrl(), new BitmapLoader.FileCallback() {
                                    @Override
                                    public void onSaved(File file, ParseException fileException) {
                                        if (fileException == null) {
                                            // runOnUiThread puts the snackbar on the main thread,
                                            // whichever thread the loader calls back on.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.showSnackbar(coordinatorLayout, R.string.successfully_downloaded, false)
                                                            .addCallback(new Snackbar.Callback() {
                                                                @Override
                                                                public void onShown(Snackbar snackbar) {
                                                                    super.onShown(snackbar);
                                                                    // The interstitial waits until the snackbar is on
                                                                    // screen. The failure branch does the same, so every
                                                                    // finished download shows one.
                                                                    activity.getAdsHelper().showInterstitial();
                                                                }
                                                            });
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.showSnackbar(coordinatorLayout, R.string.error_downloading_image, false)
                                                            .addCallback(new Snackbar.Callback() {
                                                                @Override
                                                                public void onShown(Snackbar snackbar) {
                                                                    super.onShown(snackbar);
                                                                    activity.getAdsHelper().showInterstitial();
                                                                }
                                                            });
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // Tracked as soon as permission is granted and the fetch begins, so failed
                    // downloads are counted too.
                    Application.getInstance().trackEvent("NewsFeed", "Download");
                }
            }
        });
        // Must come after setListener, so the grant reaches this download's listener.
        storagePermissionHandler.ensurePermission();
    }
}
