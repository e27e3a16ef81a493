/*
 * Shows one feed post full screen, with its photos in a ViewPager that PostFeedController fills,
 * and bars for like, comment, share and download. onCreate builds the controller, and each post it
 * loads comes back through onPostLoaded into bindPost. bindPost stores the post in the shared
 * field, then bindHeader and updateActionButtons start background Parse fetches that update the
 * views when they return. Like, comment and refresh paths fetch the post again, rebind it, and set
 * RESULT_OK carrying postIndex for the caller. The click handlers read the post field, so they
 * rely on a post having been bound first; viewCount and shareCount set how often ads appear and
 * what a share sends.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.newsfeed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.AdManager;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.ShareHelper;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.FeedPost;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdBinder;
import com.welriren.imagenesconfrasestiernas.views.comments.CommentsListActivity;
import com.renriza.customads.AdConfig;
import com.renriza.customads.CustomAdError;
import com.renriza.customads.ads.dialogs.listeners.AdDialogListener;
import com.renriza.customads.model.AdItem;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.File;

public class FeedPostViewerActivity extends BaseActivity implements View.OnClickListener {

    // Controls
    private LinearLayout likeLayout, commentLayout, shareLayout, authorLayout, commentsCountLayout, favoritesCountLayout, bottomBarLayout;
    private RelativeLayout postContainerLayout, closeLayout, topBarLayout, downloadLayout, countersLayout;
    private ImageView likeImage;
    private ViewPager photoViewPager;
    private TextView commentsCountText, favoritesCountText, authorNameText;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;

    // Data
    private String postId;
    /**
     * Null until the controller's first successful load. toggleControls checks for that; the click
     * handlers do not.
     */
    private FeedPost post;
    private int postIndex;
    /**
     * Whether the top and bottom bars are meant to be shown. toggleControls flips it, and
     * updateActionButtons shows the bottom bar only while it is true, so a post loaded while the
     * bars are hidden keeps them hidden.
     */
    private boolean controlsVisible = true;
    private PostFeedController postFeedController;
    /**
     * Counts opened or loaded posts. onCreate adds one for the opening and onPostLoaded adds one
     * after each load; its value at load time sets the ad cadence.
     */
    private int viewCount = 0;
    /**
     * Number of sharePost calls in this activity instance. sharePost compares it with the remote
     * minimum to choose between sharing the app link and sharing the image.
     */
    private int shareCount = 0;

    /**
     * The same key is read from the launching intent and written into the result intent, so the
     * caller gets back the index it passed in.
     */
    public static String POST_INDEX_KEY = "postIndex";
    public static String PAGE_KEY = "page";

    // Permissions
    private StoragePermissionHelper permissionHelper;

    /**
     * Puts in no page extra, so onCreate reads page as -1 and opens the controller in SINGLE mode.
     * The request code is fixed at 1000.
     */
    public static void launch(BaseActivity context, String postId) {
        Intent intent = new Intent(context, FeedPostViewerActivity.class);
        intent.putExtra("postId", postId);
        context.startActivityForResult(intent, 1000);
    }

    /**
     * The page is stored under PAGE_KEY, whose value is the literal "page" that onCreate reads, so
     * this path opens the controller in NORMAL mode at that page.
     */
    public static void launchAtPage(BaseActivity context, int reqCode, String postId, int postIndex, int page) {
        Intent intent = new Intent(context, FeedPostViewerActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra(FeedPostViewerActivity.POST_INDEX_KEY, postIndex);
        intent.putExtra(FeedPostViewerActivity.PAGE_KEY, page);
        context.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_viewer_post);

        permissionHelper = new StoragePermissionHelper(this);

        // UI Bindings
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        closeLayout = (RelativeLayout) findViewById(R.id.content_viewer_close_relative_layout);
        progressBar = (ProgressBar) findViewById(R.id.content_viewer_progress_bar);
        postContainerLayout = (RelativeLayout) findViewById(R.id.content_viewer_post_relative_layout);
        topBarLayout = (RelativeLayout) findViewById(R.id.content_viewer_top_bar_relative_layout);
        bottomBarLayout = (LinearLayout) findViewById(R.id.content_viewer_bottom_bar_linear_layout);
        likeLayout = (LinearLayout) findViewById(R.id.content_viewer_like_linear_layout);
        likeImage = (ImageView) findViewById(R.id.content_viewer_like_image_view);
        commentLayout = (LinearLayout) findViewById(R.id.content_viewer_comment_linear_layout);
        shareLayout = (LinearLayout) findViewById(R.id.content_viewer_share_linear_layout);
        countersLayout = (RelativeLayout) findViewById(R.id.content_viewer_counters_container_relative_layout);
        commentsCountLayout = (LinearLayout) findViewById(R.id.content_viewer_comments_count_linear_layout);
        commentsCountText = (TextView) findViewById(R.id.content_viewer_comments_count_text_view);
        favoritesCountLayout = (LinearLayout) findViewById(R.id.content_viewer_favorites_count_linear_layout);
        favoritesCountText = (TextView) findViewById(R.id.content_viewer_favorites_count_text_view);
        authorLayout = (LinearLayout) findViewById(R.id.content_viewer_author_linear_layout);
        authorNameText = (TextView) findViewById(R.id.content_viewer_author_display_name_text_view);
        downloadLayout = (RelativeLayout) findViewById(R.id.content_viewer_download_relative_layout);
        photoViewPager = (ViewPager) findViewById(R.id.content_viewer_post_photo_view_pager);

        // Each registered view goes through onClick, which branches on its id. Taps on the photos
        // do not come here: they reach toggleListener through the controller.
        closeLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        commentsCountLayout.setOnClickListener(this);
        favoritesCountLayout.setOnClickListener(this);

        Intent intent = getIntent();
        // If no page extra is present, -1 marks the single-post case below.
        String controller = intent.getStringExtra("controller");
        int page = intent.getIntExtra("page", -1);

        // Parameters
        postId = intent.getStringExtra("postId");

        // In single mode an interstitial is shown only when a controller extra is present. In page
        // mode it is always shown. Both branches count this opening in viewCount, so the first
        // load sees viewCount 1.
        if (page == -1) {
            if (controller != null) getAdsHelper().showInterstitial();
            viewCount++;
            postFeedController = new PostFeedController(this, photoViewPager, PostFeedController.Mode.SINGLE, postId, toggleListener);
        } else {
            getAdsHelper().showInterstitial();
            viewCount++;
            postFeedController = new PostFeedController(this, photoViewPager, PostFeedController.Mode.NORMAL, page, postId, toggleListener);
        }

        // Runs for each post the controller loads. A failed load leaves the screen and viewCount
        // unchanged. Example: viewCount 1 is not a multiple of 5, so no ad, and the count becomes
        // 2. At 5, 5%5 is 0 and 5%10 is 5, so a custom native ad is loaded into the post
        // container. At 10 an interstitial is shown. At 15 another native ad is loaded, so the two
        // kinds alternate every five loads.
        postFeedController.setListener(new PostFeedController.PostListener() {
            @Override
            public void onPostLoaded(FeedPost loadedPost, ParseException e) {
                if (e == null) {
                    bindPost(loadedPost);

                    if (viewCount != 0) {
                        if (viewCount % 5 == 0 && viewCount % 10 != 0) {
                            getAdsHelper().loadCustomInterstitial(new AdManager.CustomAdCallback() {
                                @Override
                                public void onAdLoaded(AdItem adItem) {
                                    try {
                                        // A failure while binding the native ad is only logged, so
                                        // the post view carries on without the ad.
                                        NativeAdBinder.bindNativeAd(getActivity(), postContainerLayout, adItem);
                                        Application.logDebug(adItem.getTitle());
                                    } catch (Exception e) {
                                        Application.logDebug(e.getMessage());
                                    }
                                }

                                @Override
                                public void onAdFailed() {

                                }
                            });
                        }
                    }

                    if (viewCount % 10 == 0) {

                        getAdsHelper().showInterstitial();
                    }

                    viewCount++;
                    Application.getInstance().trackEvent("PostViewer", "PostView");
                }
            }
        });

        // Defaults to 1 when the launcher passed no index. It is sent back unchanged by
        // returnResult and by the comments refresh.
        postIndex = getIntent().getIntExtra(POST_INDEX_KEY, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so StoragePermissionHelper can call the listener that downloadPost
        // or shareImage set just before asking.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean shouldShowBanner() {
        return true;
    }

    /**
     * Hides every counter first so counts from the previous post do not linger.
     * updateFavoritesCount and updateCommentsCount show them again only for counts above zero. The
     * field is assigned before bindHeader and updateActionButtons because both read it rather than
     * take a parameter.
     */
    private void bindPost(final FeedPost post) {
        countersLayout.setVisibility(View.GONE);
        favoritesCountLayout.setVisibility(View.GONE);
        favoritesCountText.setVisibility(View.INVISIBLE);
        commentsCountLayout.setVisibility(View.GONE);
        commentsCountLayout.setVisibility(View.INVISIBLE);

        this.post = post;
        bindHeader();
        updateActionButtons();

        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Sets button visibility by post type. systemPost shows both download and share. Other types
     * hide share; text posts also hide download, and photo posts hide it once the author turns out
     * to have discovery enabled. For logged-in users it also sets the like icon and its
     * "like"/"dislike" tag, which toggleLike reads.
     */
    private void updateActionButtons() {
        // Download
        if (!post.getType().equals("systemPost")) {
            if (post.getType().equals("text")) {
                downloadLayout.setVisibility(View.INVISIBLE);
            } else {
                downloadLayout.setVisibility(View.VISIBLE);
                // Check if is a discoverable user or a regular user
                post.getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            AppUser user = (AppUser) object;
                            if (user.isDiscoveryEnabled()) {
                                downloadLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });

            }
            shareLayout.setVisibility(View.GONE);
        } else {
            downloadLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
        }

        // Show controls
        if (controlsVisible) {
            bottomBarLayout.setVisibility(View.VISIBLE);
        }

        // Check if already added to favorites
        if (AppUser.isLoggedIn()) {
            // A systemPost's like state belongs to its linked Post, not to the feed entry, so that
            // object is fetched and checked instead. A failure at either step leaves the icon and
            // tag as they were.
            if (post.getType().equals("systemPost")) {

                post.getPost().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        onSystemPostForLike((Post) object, e);
                    }

                    public void onSystemPostForLike(final Post systemPost, final ParseException e) {
                        if (e == null) {
                            AppUser.getCurrent().isPostLiked(systemPost, new BooleanParseCallback() {
                                @Override
                                public void onResult(boolean liked, ParseException e) {
                                    if (e == null) {
                                        if (liked) {
                                            likeImage.setImageResource(R.drawable.ic_favorite_white_18dp);
                                            likeImage.setTag("like");
                                        } else {
                                            likeImage.setImageResource(R.drawable.ic_favorite_border_white_18dp);
                                            likeImage.setTag("dislike");
                                        }
                                    }
                                }
                            });
                        }
                    }
                });


            } else {
                // Plain feed posts are checked directly. On error the icon and tag keep their
                // previous state.
                AppUser.getCurrent().isFeedPostLiked(post, new BooleanParseCallback() {
                    @Override
                    public void onResult(boolean liked, ParseException e) {
                        if (e == null) {
                            if (liked) {
                                likeImage.setImageResource(R.drawable.ic_favorite_white_18dp);
                                likeImage.setTag("like");
                            } else {
                                likeImage.setImageResource(R.drawable.ic_favorite_border_white_18dp);
                                likeImage.setTag("dislike");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes both counters, then fills in the author's display name when the user fetch
     * succeeds. On failure the name text keeps whatever it showed before.
     */
    private void bindHeader() {
        // Counters
        updateFavoritesCount();
        updateCommentsCount();

        // Author
        post.getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    AppUser user = (AppUser) object;
                    authorNameText.setText(user.getDisplayName());
                }
            }
        });
    }

    /**
     * For systemPost the linked Post is always fetched from the server, not only when needed, so
     * the likes count matches the server after a like or unlike. A count above zero shows the
     * number and the counters container; zero hides only the favorites row.
     */
    private void updateFavoritesCount() {
        if (post.getType().equals("systemPost")) {
            post.getPost().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        Post systemPost = (Post) object;
                        if (systemPost.getLikesCount() > 0) {
                            favoritesCountText.setText(String.valueOf(systemPost.getLikesCount()));
                            favoritesCountLayout.setVisibility(View.VISIBLE);
                            favoritesCountText.setVisibility(View.VISIBLE);
                            countersLayout.setVisibility(View.VISIBLE);
                        } else {
                            favoritesCountLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } else {
            // Favorites
            if (post.getLikesCount() > 0) {

                favoritesCountText.setText(String.valueOf(post.getLikesCount()));
                favoritesCountLayout.setVisibility(View.VISIBLE);
                favoritesCountText.setVisibility(View.VISIBLE);
                countersLayout.setVisibility(View.VISIBLE);
            } else {
                favoritesCountLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the comments row and the counters container only when the count is above zero. It has
     * no hiding branch, so it relies on bindPost having hidden the row before a new post is shown.
     */
    private void updateCommentsCount() {

        if (post.getType().equals("systemPost")) {
            post.getPost().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        Post systemPost = (Post) object;
                        if (systemPost.getCommentsCount() > 0) {
                            commentsCountText.setText(String.valueOf(systemPost.getCommentsCount()));
                            commentsCountLayout.setVisibility(View.VISIBLE);
                            countersLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            // Comments
            if (post.getCommentsCount() > 0) {
                commentsCountText.setText(String.valueOf(post.getCommentsCount()));
                commentsCountLayout.setVisibility(View.VISIBLE);
                countersLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handed to PostFeedController in onCreate, so tapping the photo pager shows or hides the
     * bars.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleControls();
        }
    };

    /**
     * INVISIBLE keeps the bars' space in the layout. When showing, the bottom bar appears only
     * once a post is bound, because its buttons read the post field.
     */
    private void toggleControls() {
        if (controlsVisible) {
            topBarLayout.setVisibility(View.INVISIBLE);
            bottomBarLayout.setVisibility(View.INVISIBLE);
        } else {
            topBarLayout.setVisibility(View.VISIBLE);
            if (post != null) {
                bottomBarLayout.setVisibility(View.VISIBLE);
            }
        }

        controlsVisible = !controlsVisible;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code the comments screen is started with. RESULT_OK from it triggers
        // a result for this screen's caller and a reload of the post, so the comment count
        // updates.
        if (requestCode == 1001) {
            // Refresh
            if (resultCode == Activity.RESULT_OK) {
                Intent returnData = new Intent();
                returnData.putExtra(POST_INDEX_KEY, postIndex);
                setResult(Activity.RESULT_OK, returnData);

                // Reload post
                FeedPost.fetchById(post.getObjectId(), new GetCallback<FeedPost>() {
                    public void done(FeedPost object, ParseException e) {
                        onPostRefreshed(object, e);
                    }

                    public void onPostRefreshed(final FeedPost fetchedPost, final ParseException e) {
                        if (e == null) {
                            post = fetchedPost;
                            bindHeader();
                            updateActionButtons();
                        }

                    }
                });
            }
        } else if (requestCode == 1002) { // Share

            // 1002 is the code both share helpers are started with, so returning from any share
            // shows an interstitial.
            getAdsHelper().showInterstitial();
        }
    }

    /**
     * Marks this screen's result as changed, passing back the index the launcher supplied, so the
     * caller can refresh that entry.
     */
    private void returnResult() {
        Intent returnData = new Intent();
        returnData.putExtra(POST_INDEX_KEY, postIndex);

        setResult(Activity.RESULT_OK, returnData);
    }

    /**
     * Like, share and download send logged-out users to login. Comments open for the linked Post
     * of a systemPost, or for the feed post itself, always with code 1001 so onActivityResult
     * refreshes afterwards. The comment event is tracked at the tap, even if the linked Post fetch
     * then fails. The author row's branch does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.content_viewer_close_relative_layout) {
            finish();
        } else if (id == R.id.content_viewer_preview_image_view) {
            toggleControls();
        } else if (id == R.id.content_viewer_like_linear_layout) {
            if (!AppUser.isLoggedIn()) {
                showLogin();
            } else {
                toggleLike();
            }
        } else if (id == R.id.content_viewer_comment_linear_layout || id == R.id.content_viewer_comments_count_linear_layout) {
            if (post.getType().equals("systemPost")) {
                post.getPost().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    public void done(ParseObject object, ParseException e) {
                        onCommentsPostFetched((Post) object, e);
                    }

                    public void onCommentsPostFetched(Post systemPost, ParseException e) {
                        if (e == null) {
                            CommentsListActivity.startForPost(getActivity(), 1001, systemPost.getObjectId(), -1);
                        }
                    }
                });
            } else {
                CommentsListActivity.startForFeed(this, 1001, post.getObjectId(), -1);
            }
            Application.getInstance().trackEvent("PostViewer", "Comment");
        } else if (id == R.id.content_viewer_author_linear_layout) {

        } else if (id == R.id.content_viewer_share_linear_layout) {
            if (!AppUser.isLoggedIn()) {
                showLogin();
            } else {
                // When remote config has house ads enabled, a proceed dialog is shown first and
                // sharing goes ahead once it is dismissed or if it fails. If the config fetch
                // fails or house ads are off, sharing starts at once.
                Application.fetchConfig(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        onShareConfig((AndroidApp) object, e);
                    }

                    public void onShareConfig(AndroidApp config, ParseException e) {
                        if (e == null && config.isAppHouseAdsEnable()) {
                            AdConfig.showProceedDialog(getActivity(), getString(R.string.proceed_share_below), getString(R.string.share), new AdDialogListener() {
                                @Override
                                public void onDismissed() {
                                    sharePost();
                                }

                                @Override
                                public void onShown() {

                                }

                                @Override
                                public void onError(CustomAdError adError) {
                                    sharePost();
                                }

                                @Override
                                public void onLoaded() {

                                }

                                @Override
                                public void onClicked() {

                                }

                                @Override
                                public void onOpened() {

                                }
                            });
                        } else {
                            sharePost();
                        }
                    }
                });
            }
        } else if (id == R.id.content_viewer_download_relative_layout) {
            if (!AppUser.isLoggedIn()) {
                showLogin();
            } else {
                // Same gating as share: the proceed dialog runs first when house ads are enabled,
                // and the download happens on dismissal or on a dialog error. Otherwise it happens
                // right away.
                Application.fetchConfig(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        onDownloadConfig((AndroidApp) object, e);
                    }

                    public void onDownloadConfig(AndroidApp config, ParseException e) {
                        if (e == null && config.isAppHouseAdsEnable()) {
                            AdConfig.showProceedDialog(getActivity(), getString(R.string.proceed_download_below), getString(R.string.download), new AdDialogListener() {
                                @Override
                                public void onDismissed() {
                                    downloadPost();
                                }

                                @Override
                                public void onShown() {

                                }

                                @Override
                                public void onError(CustomAdError adError) {
                                    downloadPost();
                                }

                                @Override
                                public void onLoaded() {

                                }

                                @Override
                                public void onClicked() {

                                }

                                @Override
                                public void onOpened() {

                                }
                            });
                        } else {
                            downloadPost();
                        }
                    }
                });
            }
        }
    }

    /**
     * While the config has an app URL and shareCount is below the remote minimum, the app link is
     * shared as text; after that, or if the config fetch fails, the post image is shared. Example:
     * with a minimum of 3, counts 0, 1 and 2 share the link and 3 onward share the image. The
     * comparison uses whatever shareCount holds when the callback runs.
     */
    private void sharePost() {
        Application.fetchConfig(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                onShareLink((AndroidApp) object, e);
            }

            public void onShareLink(AndroidApp config, ParseException e) {
                if (e == null && config.getAppUrl() != null && shareCount < config.getAppSharesMin()) {
                    ShareHelper.shareText(getActivity(), 1002, config.getAppUrl());
                } else {
                    shareImage();
                }
            }
        });

        // Incremented once the config fetch has been started, not when it returns. The share event
        // is tracked whichever branch runs.
        shareCount++;
        Application.getInstance().trackEvent("PostViewer", "Share");
    }

    private void downloadPost() {
        // The listener has to be set before ensurePermission, because the helper reports through
        // it. A denial does nothing and tracks nothing.
        permissionHelper.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean isGranted) {
                if (isGranted) {
                    saveImage();
                    Application.getInstance().trackEvent("PostViewer", "Download");
                }
            }
        });
        permissionHelper.ensurePermission();
    }

    private void toggleLike() {
        // Flips the icon optimistically before the server confirms; the tag is not changed here,
        // it is reset by updateActionButtons() after the delayed refresh. The tag is null until
        // updateActionButtons() has set it, which only happens for logged-in users after the
        // liked-check returns; until then the icon is left as it is.
        if ("like".equals(likeImage.getTag())) {
            likeImage.setImageResource(R.drawable.ic_favorite_border_white_18dp);
        } else if ("dislike".equals(likeImage.getTag())) {
            likeImage.setImageResource(R.drawable.ic_favorite_white_18dp);
        }
        // The like or unlike is decided by asking the server again, not by the icon's tag, so the
        // stored state wins if the icon was out of date. A systemPost's like goes to its linked
        // Post and is refreshed through refreshPostCounts; other posts use the feed-post calls and
        // refreshPost.
        if (post.getType().equals("systemPost")) {
            post.getPost().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    onSystemPostForToggle((Post) object, e);
                }

                public void onSystemPostForToggle(final Post systemPost, final ParseException e) {
                    if (e == null) {
                        AppUser.getCurrent().isPostLiked(systemPost, new BooleanParseCallback() {
                            @Override
                            public void onResult(boolean liked, ParseException e) {
                                if (e == null) {
                                    if (liked) {
                                        // The refresh starts whatever the delete reports, so the
                                        // icon and counts are re-read from the server either way.
                                        // The Dislike event is tracked only when the refresh
                                        // succeeds.
                                        AppUser.getCurrent().unlikePost(systemPost, new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                refreshPostCounts(new BooleanCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                        if (success) {
                                                            Application.getInstance().trackEvent("PostViewer", "Dislike");
                                                        }
                                                    }
                                                });

                                            }
                                        });
                                    } else {
                                        // As with unlike, the refresh runs even if the save
                                        // failed, which resets the optimistic icon to the stored
                                        // state.
                                        AppUser.getCurrent().likePost(systemPost, new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                refreshPostCounts(new BooleanCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                        if (success) {
                                                            Application.getInstance().trackEvent("PostViewer", "Like");
                                                        }
                                                    }
                                                });

                                            }
                                        });
                                    }
                                }
                            }
                        });

                    }
                }
            });
        } else {
            // Is favorite callback
            AppUser.getCurrent().isFeedPostLiked(post, new BooleanParseCallback() {
                @Override
                public void onResult(boolean liked, ParseException e) {
                    if (e == null) {
                        if (liked) {
                            // Unliking refreshes whatever the delete reports; below, liking a feed
                            // post refreshes only when the save succeeds.
                            AppUser.getCurrent().unlikeFeedPost(post, new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    refreshPost(new BooleanCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                Application.getInstance().trackEvent("PostViewer", "Dislike");
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // On a failed save no refresh runs, so the icon keeps its optimistic
                            // state until the next rebind.
                            AppUser.getCurrent().likeFeedPost(post, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        refreshPost(new BooleanCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                if (success) {
                                                    Application.getInstance().trackEvent("PostViewer", "Like");
                                                }
                                            }
                                        });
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
     * Waits one second before fetching the post again, which gives the like or unlike time to
     * reach the counts. On success it replaces the post, rebinds, sets the result and calls back
     * with true. On a failed fetch the callback is never called, not even with false.
     */
    private void refreshPost(final BooleanCallback callback) {
        Handler handler = new Handler();
        try {
            handler.postDelayed(new Runnable() {
                public void run() {
                    post.fetchInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            onPostRefreshed((FeedPost) object, e);
                        }

                        public void onPostRefreshed(FeedPost fetchedPost, ParseException e) {
                            if (e == null) {
                                post = fetchedPost;
                                bindHeader();
                                updateActionButtons();
                                returnResult();

                                if (callback != null) callback.onResult(true);
                            }

                        }
                    });
                }
            }, 1000);
        } catch (Exception e) {

        }
    }

    /**
     * Like refreshPost, but it also fetches the feed post's linked Post and rebinds only after
     * both fetches succeed. A failure at either step skips the rebind, the result and the
     * callback.
     */
    private void refreshPostCounts(final BooleanCallback callback) {
        Handler handler = new Handler();
        try {
            handler.postDelayed(new Runnable() {
                public void run() {
                    post.fetchInBackground(new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            onFeedPostRefreshed((FeedPost) object, e);
                        }

                        public void onFeedPostRefreshed(final FeedPost fetchedPost, ParseException e) {
                            if (e == null) {
                                fetchedPost.getPost().fetchInBackground(new GetCallback<ParseObject>() {
                                    public void done(ParseObject object, ParseException e) {
                                        onPostCountsFetched((Post) object, e);
                                    }

                                    public void onPostCountsFetched(Post systemPost, ParseException e) {
                                        if (e == null) {
                                            post = fetchedPost;
                                            bindHeader();
                                            updateActionButtons();
                                            returnResult();

                                            if (callback != null) callback.onResult(true);
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            }, 1000);
        } catch (Exception e) {

        }
    }

    /**
     * Asks for storage permission, then handles only systemPost entries; for other types a granted
     * permission does nothing. That fits updateActionButtons, which shows the share button only
     * for systemPost. The photo comes from fetchSystemPostPhoto rather than the feed post's own
     * photo.
     */
    private void shareImage() {
        permissionHelper.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    if (post.getType().equals("systemPost")) {
                        if (post.getPost() != null) {
                            // Debug log only; the share below does not depend on the linked Post
                            // being present.
                            Application.logDebug("FeedPost:PostId:" + post.getPost().getObjectId());
                        }

                        post.fetchSystemPostPhoto(new GetCallback<Photo>() {
                            @Override
                            public void done(Photo object, ParseException e) {
                                onSystemPhotoFetched(object, e);
                            }

                            public void onSystemPhotoFetched(Photo photo, ParseException e) {
                                if (e == null) {
                                    Application.logDebug(photo.getThumbnailUrl());
                                    // The spinner covers the download of the original image and is
                                    // hidden again whether or not the file was saved.
                                    progressBar.setVisibility(View.VISIBLE);

                                    new BitmapLoader(getActivity(), photo.getOriginalUrl(), new BitmapLoader.FileCallback() {
                                        @Override
                                        public void onSaved(final File file, final ParseException e) {
                                            // The loader's callback may run off the main thread,
                                            // so the share and the views are posted to the UI thread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (e == null) {
                                                        // Shared from the saved local file with request code
                                                        // 1002, so coming back from the share sheet shows an
                                                        // interstitial in onActivityResult.
                                                        ShareHelper.shareImage(getActivity(), 1002, Uri.fromFile(file));
                                                    }
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
        permissionHelper.ensurePermission();
    }

    /**
     * Saves the post's own photo, fetching it first if it is not loaded. If the photo fetch fails
     * nothing is shown. Whether the save succeeds or fails, a snackbar reports it, and an
     * interstitial is shown once the snackbar appears.
     */
    private void saveImage() {
        // Download is a no-op for posts without a photo of their own.
        if (post.getPhoto() != null) {
            post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        Photo photo = (Photo) object;
                        new BitmapLoader(getActivity(), photo.getOriginalUrl(), new BitmapLoader.FileCallback() {
                            @Override
                            public void onSaved(File file, ParseException e) {
                                if (e == null) {
                                    // The loader's callback may arrive off the main thread, so the
                                    // snackbar is posted to the UI thread, as in the failure
                                    // branch below.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().showSnackbar(coordinatorLayout, R.string.successfully_downloaded, false)
                                                    .addCallback(new Snackbar.Callback() {
                                                        @Override
                                                        public void onShown(Snackbar sb) {
                                                            super.onShown(sb);
                                                            getActivity().getAdsHelper().showInterstitial();
                                                        }
                                                    });
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().showSnackbar(coordinatorLayout, R.string.error_downloading_image, false)
                                                    .addCallback(new Snackbar.Callback() {
                                                        @Override
                                                        public void onShown(Snackbar sb) {
                                                            super.onShown(sb);
                                                            getActivity().getAdsHelper().showInterstitial();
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
        }
    }
}
