/*
 * Shows posts full screen in a swipeable pager and acts on the current one: like, comment, share
 * and download. onCreate picks a PostPager load mode from the launching intent. setupPostViewer
 * then registers a selection listener that calls bindPost each time a post becomes current,
 * refreshing the counters, author and like icon. The post field holds that current post and is
 * read by every action. Like and comment changes are reported back to the caller through setResult
 * with currentIndex, while viewCount and shareCount decide when ads appear and when a plain app
 * link is shared instead of the image.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer.post;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.model.PostOfTheDay;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.ShareHelper;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.views.comments.CommentsListActivity;
import com.renriza.customads.AdConfig;
import com.renriza.customads.CustomAdError;
import com.renriza.customads.ads.dialogs.listeners.AdDialogListener;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.File;

public class PostViewerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra names. PAGE_KEY holds the same text as the literal "page" that onCreate reads.
     */
    public static String POST_INDEX_KEY = "postIndex";
    public static String PAGE_KEY = "page";

    private RelativeLayout closeLayout;
    private ProgressBar progressBar;
    private StoragePermissionHelper permissionHelper;
    private ViewPager viewPager;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout topBar;
    private LinearLayout bottomBar;
    private LinearLayout likeLayout;
    private ImageView likeImage;
    private LinearLayout commentLayout;
    private LinearLayout shareLayout;
    private RelativeLayout countersContainer;
    private LinearLayout commentsCountLayout;
    private TextView commentsCountText;
    private LinearLayout favoritesCountLayout;
    private TextView favoritesCountText;
    private LinearLayout authorLayout;
    private TextView authorNameText;
    private RelativeLayout downloadLayout;
    /**
     * Null until onCreate builds it. In the post-of-the-day path it is built only after both
     * fetches succeed.
     */
    private PostPager postViewer;

    /**
     * The current post, replaced on each selection and after every refetch. It is null before the
     * first selection, which toggleBars checks for.
     */
    private Post post;
    /**
     * Read by updateLikeState and toggleBars, so a bar toggled off stays off when the next post is
     * bound.
     */
    private boolean barsVisible = true;
    private int viewCount = 0;  // fotos vistas, para decidir cuándo mostrar anuncios
    private int shareCount = 0; // para contar el número de veces a compartir

    /**
     * The position reported back to the caller under POST_INDEX_KEY. It is read once from the
     * intent, defaults to 1 and is not changed in this class.
     */
    private int currentIndex;
    private String postId;

    // Events
    private View.OnClickListener toggleBarsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBars();
        }
    };

    // Factories
    public static void startWithPostId(BaseActivity context, String postId) {
        // Sends only a post id, so onCreate sees page -1 and no controller and opens SINGLE mode
        // without a forced ad. The result comes back under request code 1000.
        Intent intent = new Intent(context, PostViewerActivity.class);
        intent.putExtra("postId", postId);
        context.startActivityForResult(intent, 1000);
    }

    public static void startAtPage(BaseActivity context, int requestCode, String postId, int index, int page) {
        // The page extra selects NORMAL mode, and index is echoed back in the result as
        // currentIndex.
        Intent intent = new Intent(context, PostViewerActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra(POST_INDEX_KEY, index);
        intent.putExtra(PAGE_KEY, page);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Bind UI
        setContentView(R.layout.activity_viewer_post);

        // Bind UI
        permissionHelper = new StoragePermissionHelper(this);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        closeLayout = (RelativeLayout) findViewById(R.id.content_viewer_close_relative_layout);
        progressBar = (ProgressBar) findViewById(R.id.content_viewer_progress_bar);
        topBar = (RelativeLayout) findViewById(R.id.content_viewer_top_bar_relative_layout);
        bottomBar = (LinearLayout) findViewById(R.id.content_viewer_bottom_bar_linear_layout);
        likeLayout = (LinearLayout) findViewById(R.id.content_viewer_like_linear_layout);
        likeImage = (ImageView) findViewById(R.id.content_viewer_like_image_view);
        commentLayout = (LinearLayout) findViewById(R.id.content_viewer_comment_linear_layout);
        shareLayout = (LinearLayout) findViewById(R.id.content_viewer_share_linear_layout);
        countersContainer = (RelativeLayout) findViewById(R.id.content_viewer_counters_container_relative_layout);
        commentsCountLayout = (LinearLayout) findViewById(R.id.content_viewer_comments_count_linear_layout);
        commentsCountText = (TextView) findViewById(R.id.content_viewer_comments_count_text_view);
        favoritesCountLayout = (LinearLayout) findViewById(R.id.content_viewer_favorites_count_linear_layout);
        favoritesCountText = (TextView) findViewById(R.id.content_viewer_favorites_count_text_view);
        authorLayout = (LinearLayout) findViewById(R.id.content_viewer_author_linear_layout);
        authorNameText = (TextView) findViewById(R.id.content_viewer_author_display_name_text_view);
        downloadLayout = (RelativeLayout) findViewById(R.id.content_viewer_download_relative_layout);
        viewPager = (ViewPager) findViewById(R.id.content_viewer_post_photo_view_pager);

        // Events
        closeLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        commentsCountLayout.setOnClickListener(this);
        favoritesCountLayout.setOnClickListener(this);

        // Check if is or not post of the day. Get post data for the ViewPager
        Intent intent = getIntent();
        // Neither factory above sets type or controller, so these come only from other launchers.
        String type = intent.getStringExtra("type");
        String controller = intent.getStringExtra("controller");
        int page = intent.getIntExtra("page", -1);
        postId = intent.getStringExtra("postId");

        // Two chained fetches run here: first the current post of the day, then its post if it is
        // not already loaded. A failure at either step leaves postViewer null and no pager is
        // built.
        if (type != null && type.equals("postOfTheDay")) {

            // viewCount is raised in every branch, so the first onPostSelected call sees 1.
            getAdsHelper().showAd(); // Las fotos del día, solo forzarán anuncios
            viewCount++;

            // Load post of the day
            PostOfTheDay.fetchCurrent(new GetCallback<PostOfTheDay>() {
                @Override
                public void done(PostOfTheDay object, ParseException e) {
                    onPostOfTheDay(object, e);
                }

                public void onPostOfTheDay(PostOfTheDay postOfTheDay, ParseException e) {
                    if (e == null) {
                        postOfTheDay.getPost().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                onPost((Post)object,e);
                            }

                            public void onPost (Post post, ParseException e){
                                if (e == null) {

                                    // Creamos el ViewerPost para la imagen del día
                                    postViewer = new PostPager(getActivity(), viewPager,
                                            PostPager.LoadMode.POST_OF_THE_DAY, 0, post.getObjectId(), toggleBarsListener);

                                    setupPostViewer();
                                    Application.getInstance().trackEvent("PostViewer", "PostOfTheDay");

                                }
                            }
                        });
                    }
                }
            });
        } else {

            // -1 is the default when no page extra is present. A forced ad then appears only when
            // a controller extra is given.
            if (page == -1) { //atributo para cuando sólo sea una imagen

                if (controller != null) {
                    getAdsHelper().showAd(); // Forzar anuncios
                }

                viewCount++;

                // Creamos el ViewerPost sin más
                postViewer = new PostPager(this, viewPager,
                        PostPager.LoadMode.SINGLE, postId, toggleBarsListener);
                setupPostViewer();


            } else {
                // A page extra always forces an ad at start.
                getAdsHelper().showAd(); // Forzar anuncios
                viewCount++;

                // Creamos el ViewerPost con la página que nos llegue por extras
                postViewer = new PostPager(this, viewPager,
                        PostPager.LoadMode.NORMAL, page, postId, toggleBarsListener);
                setupPostViewer();
            }
        }

        // Defaults to 1 when the launcher sent no index, as startWithPostId does.
        currentIndex = this.getIntent().getIntExtra(POST_INDEX_KEY, 1);

    }

    private void setupPostViewer() {
        // Must run after postViewer is assigned, because the listener is set on it.
        postViewer.setListener(new PostPager.PostSelectedListener() {
            @Override
            public void onPostSelected(Post post, ParseException e) {
                if (e == null) {

                    bindPost(post);

                    // Get AppConfig & show fullscreen Interstitial ads
                    if (viewCount == 5) {

                        Application.fetchConfig(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                onAppConfig((AndroidApp)object,e);
                            }

                            public void onAppConfig(AndroidApp config, ParseException e) {
                                if (e == null) {

                                    // Shown only when the fetched config enables the house
                                    // interstitial. A failed fetch shows nothing.
                                    if (config.isAppHouseAdInterstitialEnable()) {
                                        // Muestra el anuncio propio a pantalla completa
                                        AdConfig.showInterstitial(getActivity(), true, null);
                                    }
                                }
                            }
                        });
                    }

                    // Show ad every 10 views
                    if (viewCount % 10 == 0) {
                        getAdsHelper().showAd();
                    }

                    viewCount++;
                    Application.getInstance().trackEvent("PostViewer", "PostView");

                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding the result lets the StoragePermissionHelper listener set by downloadImage or
        // shareThumbnail receive the user's answer.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean shouldShowBanner() {
        return true;
    }

    // UI Actions
    private void bindPost(Post p) {

        // Remove previous values when loading a new image
        countersContainer.setVisibility(View.GONE);
        favoritesCountLayout.setVisibility(View.GONE);
        favoritesCountText.setVisibility(View.INVISIBLE);
        commentsCountLayout.setVisibility(View.GONE);
        commentsCountLayout.setVisibility(View.INVISIBLE);

        post = p;
        bindPostDetails();
        updateLikeState();

        // Hidden once a post is bound. shareThumbnail shows it again while a bitmap loads.
        progressBar.setVisibility(View.INVISIBLE);

    }

    private void updateLikeState() {

        // An unpublished post never shows the bottom bar. A published one shows it only while the
        // bars are not toggled off.
        if (!post.isPublished()) {
            bottomBar.setVisibility(View.GONE);
        } else if (barsVisible) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        // The icon and its tag change only for a logged-in user and only on a successful answer.
        // For guests the icon keeps whatever it showed before.
        if (AppUser.isLoggedIn()) {
            AppUser.getCurrent().isPostLiked(post, new BooleanParseCallback() {
                @Override
                public void onResult(boolean result, ParseException e) {
                    if (e == null) {
                        if (result) {
                            likeImage.setImageResource(R.drawable.ic_favorite_white_18dp);
                            // toggleLike compares against these exact tag strings, "like" and
                            // "dislike".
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

    /**
     * The author name fills in asynchronously. If the fetch fails, the previous post's name stays
     * on screen.
     */
    private void bindPostDetails() {
        // Favorites count
        bindFavoritesCount();

        // Comments count
        bindCommentsCount();

        // User name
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


    private void bindFavoritesCount() {

        // A count of 0 hides only the favorites layout. The container keeps whatever state
        // bindPost or bindCommentsCount left it in.
        if (post.getLikesCount() > 0) {
            favoritesCountText.setText(String.valueOf(post.getLikesCount()));
            favoritesCountLayout.setVisibility(View.VISIBLE);
            favoritesCountText.setVisibility(View.VISIBLE);
            countersContainer.setVisibility(View.VISIBLE);
        } else {
            favoritesCountLayout.setVisibility(View.GONE);
        }
    }

    private void bindCommentsCount() {

        // Only ever shows the count. Hiding it for a zero count relies on the reset in bindPost.
        if (post.getCommentsCount() > 0) {
            commentsCountText.setText(String.valueOf(post.getCommentsCount()));
            commentsCountLayout.setVisibility(View.VISIBLE);
            countersContainer.setVisibility(View.VISIBLE);
        }
    }

    private void toggleBars() {

        // INVISIBLE keeps the bars' layout space. When showing, the bottom bar returns only for a
        // known, published post, which matches updateLikeState.
        if (barsVisible) {
            topBar.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            if (post != null && post.isPublished()) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        }

        barsVisible = (!barsVisible);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used when opening CommentsListActivity in onClick, and 1002 is
        // the one both ShareHelper calls use.
        if (requestCode == 1001) {

            // Returned from the comments - we must refresh the post
            if (resultCode == RESULT_OK) {

                // Reports currentIndex so the caller knows which entry changed. The post is then
                // refetched so its counters include the new comments.
                Intent result = new Intent();
                result.putExtra(POST_INDEX_KEY, currentIndex);
                setResult(RESULT_OK, result);

                // Refresh post data
                Post.fetchById(post.getObjectId(), new GetCallback<Post>() {
                    @Override
                    public void done(Post object, ParseException e) {
                        onPost(object,e);
                    }

                    public void onPost (Post post, ParseException e) {
                        if (e == null) {
                            PostViewerActivity.this.post = post;
                            bindPostDetails();
                            updateLikeState();
                        }
                    }
                });
            }

        } else if (requestCode == 1002) {

            // Después de compartir volver a recargar o cargar un anuncio
            getAdsHelper().showAd();

        }
    }

    // Setter of the currentIndex for the main parent task
    private void setResultWithIndex() {
        Intent result = new Intent();
        result.putExtra(POST_INDEX_KEY, currentIndex);
        setResult(RESULT_OK, result);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.content_viewer_close_relative_layout:
                finish();
                break;

            case R.id.content_viewer_preview_image_view:
                toggleBars();
                break;

            case R.id.content_viewer_like_linear_layout: // when the user press like on the heart
                // Guests are sent to login instead of liking. The share and download branches gate
                // on login the same way.
                if (!AppUser.isLoggedIn()) {
                    showLogin();
                } else {
                    toggleLike();
                }
                break;

            case R.id.content_viewer_comment_linear_layout:
            case R.id.content_viewer_comments_count_linear_layout:

                // Request code 1001 makes onActivityResult refetch this post and report the change
                // when comments return RESULT_OK.
                CommentsListActivity.startForPost(this, 1001, post.getObjectId(), -1);
                Application.getInstance().trackEvent("PostViewer", "Comment");
                break;

            case R.id.content_viewer_author_linear_layout:
                break;

            case R.id.content_viewer_share_linear_layout:

                if (!AppUser.isLoggedIn()) {
                    showLogin();
                } else {

                    // The config is fetched on every tap. With house ads enabled, a proceed dialog
                    // appears first and sharing starts when it is dismissed or fails to show.
                    // Otherwise, including when the fetch fails, sharing starts at once.
                    Application.fetchConfig(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            onAppConfig((AndroidApp)object,e);
                        }

                        public void onAppConfig(AndroidApp config, ParseException e) {

                            //Para mostrar anuncio antes de compartir
                            //Compruebo si están habilitados los anuncios propios
                            if (e==null && config.isAppHouseAdsEnable()) {

                                // Mostramos el anuncio antes de compartir
                                AdConfig.showProceedDialog(getActivity(), getString(R.string.proceed_share_below), getString(R.string.share), new AdDialogListener() {
                                    @Override
                                    public void onLoaded() {

                                    }

                                    @Override
                                    public void onDismissed() {

                                        // Compartir imagen
                                        shareImage();

                                    }

                                    @Override
                                    public void onShown() {

                                    }

                                    @Override
                                    public void onClicked() {

                                    }

                                    @Override
                                    public void onError(CustomAdError error) {

                                        // Si hay un error compartir la imagen
                                        shareImage();
                                    }

                                    @Override
                                    public void onOpened() {

                                    }

                                });

                            } else {

                                shareImage();

                            }
                        }
                    });

                }
                break;

            case R.id.content_viewer_download_relative_layout:

                if (!AppUser.isLoggedIn()) {
                    showLogin();
                } else {
                    // Follows the same gate as sharing: a proceed dialog when house ads are
                    // enabled, otherwise an immediate download.
                    Application.fetchConfig(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            onAppConfig((AndroidApp)object,e);
                        }

                        public void onAppConfig(AndroidApp config, ParseException e) {

                            //Para mostrar anuncio antes de descargar
                            //Compruebo si están habilitados los anuncios propios
                            if (e==null && config.isAppHouseAdsEnable()) {

                                // Mostramos el anuncio antes de descargar
                                AdConfig.showProceedDialog(getActivity(), getString(R.string.proceed_download_below), getString(R.string.download), new AdDialogListener() {
                                    @Override
                                    public void onLoaded() {

                                    }

                                    @Override
                                    public void onDismissed() {

                                        // Descargar imagen
                                        downloadImage();

                                    }

                                    @Override
                                    public void onShown() {

                                    }

                                    @Override
                                    public void onClicked() {

                                    }

                                    @Override
                                    public void onError(CustomAdError error) {

                                        // Si hay un error descargar la imagen
                                        downloadImage();
                                    }

                                    @Override
                                    public void onOpened() {

                                    }

                                });

                            } else {

                                downloadImage();

                            }
                        }
                    });

                }
                break;
        }
    }

    private void shareImage() {

        // While an app URL exists and shareCount is below the config's minimum, the app link is
        // shared as text instead of the photo. A fetch error always falls through to sharing the
        // photo.
        Application.fetchConfig(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, ParseException e) {
                onAppConfig((AndroidApp)object,e);
            }

            public void onAppConfig(AndroidApp config, ParseException e) {

                if (e==null && config.getAppUrl() != null && shareCount < config.getAppSharesMin()) {
                    ShareHelper.shareText(getActivity(), 1002, config.getAppUrl());
                } else {
                    shareThumbnail();
                }
            }

        });

        // Counted when the share is started, not when the config answers. The count lives only as
        // long as this activity instance.
        shareCount++;
        Application.getInstance().trackEvent("PostViewer", "Share");
    }

    private void downloadImage() {

        // The helper holds one listener that downloadImage and shareThumbnail each replace. It is
        // set before ensurePermission so the answer reaches this download.
        permissionHelper.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean allowed) {
                if (allowed) {
                    saveDownloadedImage();
                    Application.getInstance().trackEvent("PostViewer", "Download");
                }
            }
        });

        permissionHelper.ensurePermission();
    }

    // Post actions
    private void toggleLike() {

        // Switch image meanwhile confirm
        if ("like".equals(likeImage.getTag())) {
            likeImage.setImageResource(R.drawable.ic_favorite_border_white_18dp);
        } else if ("dislike".equals(likeImage.getTag())) {
            likeImage.setImageResource(R.drawable.ic_favorite_white_18dp);
        }

        AppUser.getCurrent().isPostLiked(post, new BooleanParseCallback() {
            @Override
            public void onResult(boolean isLiked, ParseException e) {
                if (e == null) {

                    if (isLiked) {

                        // The post is refetched whatever the unlike result, so the counters and
                        // icon follow the server. setResultWithIndex tells the caller the post
                        // changed.
                        AppUser.getCurrent().unlikePost(post, new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                post.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if (e == null) {
                                            post = (Post)object;
                                            bindPostDetails();
                                            updateLikeState();
                                            setResultWithIndex();
                                            Application.getInstance().trackEvent("PostViewer", "Dislike");
                                        }
                                    }
                                });
                            }
                        });

                    } else {

                        // Mirrors the unlike branch: after the save callback the post is
                        // refetched, rebound and reported through setResultWithIndex.
                        AppUser.getCurrent().likePost(post, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                post.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if (e == null) {
                                            post = (Post)object;
                                            bindPostDetails();
                                            updateLikeState();
                                            setResultWithIndex();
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

    private void shareThumbnail() {

        permissionHelper.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean allowed) {
                if (allowed) {

                    Application.logDebug("Post: " + post.getObjectId());

                    // The spinner stays visible until the bitmap loader answers.
                    progressBar.setVisibility(View.VISIBLE);

                    post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {

                            if (e == null) {

                                Photo photo = (Photo) object;

                                Application.logDebug("Thumbnail: " + photo.getThumbnailUrl());

                                // Loads the photo's original URL, not the thumbnail URL logged
                                // above.
                                new BitmapLoader(getActivity(), photo.getOriginalUrl(), new BitmapLoader.CroppedCallback() {
                                    @Override
                                    public void onCropped(Bitmap image, Bitmap croppedImage) {

                                        progressBar.setVisibility(View.INVISIBLE);
                                        // A null bitmap only hides the spinner and shares nothing.
                                        if (image != null) {
                                            // The image is written into the device's MediaStore
                                            // before it is shared, because the share intent needs
                                            // a content Uri. Each share adds another gallery
                                            // entry. A failed insert gives no Uri, and the share stops with a message.
                                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), image, getString(R.string.post_share_image_name), null);
                                            if (path == null) {
                                                showSnackbar(coordinatorLayout, R.string.error_sharing_image, false);
                                                return;
                                            }
                                            Uri uri = Uri.parse(path);
                                            ShareHelper.shareImage(getActivity(), 1002, uri);
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            }
        });

        permissionHelper.ensurePermission();
    }

    private void saveDownloadedImage() {
        // A failed photo fetch ends without any message.
        post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {

                    Photo photo = (Photo) object;
                    new BitmapLoader(getActivity(), photo.getOriginalUrl(), new BitmapLoader.FileCallback() {
                        @Override
                        public void onSaved(File file, ParseException e) {
                            if (e == null) {
                                // Posted with runOnUiThread because the snackbar and ad must be
                                // shown on the UI thread, whichever thread onSaved arrives on.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().showSnackbar(coordinatorLayout, R.string.successfully_downloaded, false).addCallback(new Snackbar.Callback() {
                                            @Override
                                            public void onShown(Snackbar sb) {
                                                super.onShown(sb);
                                                // Both success and failure show an ad once their
                                                // snackbar is on screen.
                                                getActivity().getAdsHelper().showAd();
                                            }
                                        });
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().showSnackbar(coordinatorLayout, R.string.error_downloading_image, false).addCallback(new Snackbar.Callback() {
                                            @Override
                                            public void onShown(Snackbar sb) {
                                                super.onShown(sb);
                                                getActivity().getAdsHelper().showAd();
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
