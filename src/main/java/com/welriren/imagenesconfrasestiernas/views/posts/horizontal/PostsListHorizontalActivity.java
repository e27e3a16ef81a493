/*
 * Shows posts one at a time in a horizontal pager, with top and bottom bars for like, comment and
 * share plus the author and the like and comment counts. onCreate binds the views, sets up the
 * toolbar and permissions, and creates a HorizontalPostsPager. Its selection callback counts the
 * posts shown, shows a tooltip at the second and an interstitial every tenth, then calls showPost.
 * showPost stores currentPost and starts async loads of the author, counts and like state, which
 * fill the views as they return. Tapping a page toggles the bars; like, comment (result on request
 * code 1000) and share all act on currentPost.
 */
package com.welriren.imagenesconfrasestiernas.views.posts.horizontal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.LocationPermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.notification.push.NotificationRouter;
import com.welriren.imagenesconfrasestiernas.views.toolbar.AppBarController;
import com.welriren.imagenesconfrasestiernas.views.comments.CommentsListActivity;
import com.welriren.imagenesconfrasestiernas.views.exit.ExitDialog;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class PostsListHorizontalActivity extends BaseActivity implements View.OnClickListener {
    public static String POST_INDEX_KEY = "postIndex";

    /**
     * Replaced in onResume only when it already holds a value and the current user's language
     * differs from it.
     */
    private Language userLocale;
    private StoragePermissionHelper permissionHelper;
    private LocationPermissionHelper locationPermissionHelper;
    private AppBarController appBarController;

    private CoordinatorLayout layout;
    private ProgressBar progressBar;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private LinearLayout likeBox;
    private ImageView likeIcon;
    private LinearLayout commentBox;
    private LinearLayout shareBox;
    private ViewPager viewPager;
    private LinearLayout authorBox;
    private TextView authorName;
    private CircleImageView authorImage;
    private RelativeLayout countersBox;
    private LinearLayout likesCountBox;
    private TextView likesCount;
    private LinearLayout commentsCountBox;
    private TextView commentsCount;

    private HorizontalPostsPager postsPager;
    private Post currentPost;
    /**
     * Counts successful selection callbacks, including the first post the pager selects itself and
     * swipes back to posts already seen.
     */
    private int loadedPostCount = 0;
    /**
     * Tracks the bar toggle; updateLikeState reads it so a post change does not bring back a
     * bottom bar the user hid.
     */
    private boolean barsVisible = true;

    /**
     * Handed to the pager as the page click listener, so tapping a post image shows or hides both
     * bars.
     */
    private View.OnClickListener toggleBarsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleBars();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts_list_horizontal);
        getAdsHelper().loadAds();

        layout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        topBar = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_top_bar_linear_layout);
        bottomBar = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_bottom_bar_linear_layout);
        likeBox = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_like_linear_layout);
        likeIcon = (ImageView) findViewById(R.id.content_posts_list_horizontal_like_image_view);
        commentBox = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_comment_linear_layout);
        shareBox = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_share_linear_layout);
        viewPager = (ViewPager) findViewById(R.id.content_posts_list_horizontal_post_photo_view_pager);
        authorBox = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_author_linear_layout);
        authorName = (TextView) findViewById(R.id.content_posts_list_horizontal_author_display_name_text_view);
        authorImage = (CircleImageView) findViewById(R.id.content_posts_list_horizontal_author_image_view);
        countersBox = (RelativeLayout) findViewById(R.id.content_posts_list_horizontal_counters_container_relative_layout);
        likesCountBox = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_favorites_count_linear_layout);
        likesCount = (TextView) findViewById(R.id.content_posts_list_horizontal_favorites_count_text_view);
        commentsCountBox = (LinearLayout) findViewById(R.id.content_posts_list_horizontal_comments_count_linear_layout);
        commentsCount = (TextView) findViewById(R.id.content_posts_list_horizontal_comments_count_text_view);

        // The activity itself handles the three action boxes, and onClick tells them apart by view
        // id.
        likeBox.setOnClickListener(this);
        commentBox.setOnClickListener(this);
        shareBox.setOnClickListener(this);

        NotificationRouter.route(this);
        permissionHelper = new StoragePermissionHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarController = new AppBarController(this, toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_posts));

        // The location helper is created only when the permission is missing; otherwise it stays
        // null, which is why onRequestPermissionsResult checks it.
        if (!LocationPermissionHelper.hasLocationPermission()){
            requestPermissions();
        }

        // Created after appBarController because the selection callback calls showTooltip on it.
        postsPager = new HorizontalPostsPager(this, viewPager, toggleBarsListener);
        postsPager.setPostSelectionListener(new HorizontalPostsPager.PostSelectionListener() {
            @Override
            public void onPostSelected(Post currentSelection, ParseException error) {
                // Error callbacks carry a null post, so they are neither counted nor shown.
                if (error == null){
                    loadedPostCount++;
                    // The count only grows, so the tooltip appears once per activity instance,
                    // when the second post is shown.
                    if (loadedPostCount == 2){
                        appBarController.showTooltip();
                    }
                    // Show an interstitial every ten posts
                    if (loadedPostCount % 10 == 0){
                        // Fires at counts 10, 20, 30 and so on, counting the first post the pager
                        // selects on its own.
                        getAdsHelper().showInterstitial();
                    }
                    showPost(currentSelection);
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        // The exit dialog is used only when this activity is the root of its task; otherwise back
        // navigates as usual.
        if (isTaskRoot()){
            ExitDialog dialog = new ExitDialog(this);
            dialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onExit() {
                    getActivity().finish();
                }

                @Override
                public void onStay() {

                }
            });
            // Exit ads are requested before the dialog opens; onStay leaves the dialog's dismissal
            // to ExitDialog.
            getAdsHelper().loadExitAds();
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean shouldSetupDrawer(){
        return true;
    }

    @Override
    protected boolean shouldShowBanner() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to the storage helper and, when it was created, to the
        // location helper as well.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (locationPermissionHelper != null) {
            locationPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        appBarController.refreshBadges();

        // The language is compared only when a user is logged in and a previous locale was stored.
        if (AppUser.getCurrent() != null && userLocale != null) {
            if (!AppUser.getCurrent().getLanguage().isSameAs(userLocale)) {
                userLocale = AppUser.getCurrent().getLanguage();
            }
        }
    }

    @Override
    public void onNotification(JSONObject pushData) {
        super.onNotification(pushData);
        appBarController.handlePush(pushData);
    }

    private void requestPermissions(){
        locationPermissionHelper = new LocationPermissionHelper(this);
        locationPermissionHelper.setListener(new BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                if (result){
                    // The shared data cache is cleared only when location permission is granted.
                    Application.getDataCache().clear();
                }
            }
        });
        locationPermissionHelper.ensurePermission();
    }

    /**
     * Both bars change together and become INVISIBLE rather than GONE, so they keep their layout
     * space while hidden.
     */
    private void toggleBars(){
        if (barsVisible){
            topBar.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        barsVisible = !barsVisible;
    }

    private void showPost(Post post){
        // Counters are hidden first so the previous post's numbers do not show while the new
        // counts load; the count callbacks show them again only for counts above zero.
        countersBox.setVisibility(View.GONE);
        likesCountBox.setVisibility(View.GONE);
        likesCount.setVisibility(View.INVISIBLE);
        commentsCountBox.setVisibility(View.GONE);
        commentsCountBox.setVisibility(View.INVISIBLE);

        // currentPost must be set before loadAuthor and updateLikeState, which both read it.
        currentPost = post;
        loadAuthor();
        updateLikeState();
        // Hidden here as well because sharePost shows the progress bar and a new selection may
        // arrive first.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void updateLikeState(){
        // Unpublished posts never show the bottom bar; published ones show it only while the bars
        // are toggled visible.
        if (!currentPost.isPublished()){
            bottomBar.setVisibility(View.GONE);
        } else if (barsVisible){
            bottomBar.setVisibility(View.VISIBLE);

        }
        // The like icon and its tag are set only for a logged-in user whose liked query succeeds;
        // onLikeClicked reads that tag.
        if (AppUser.isLoggedIn()){
            AppUser.getCurrent().isPostLiked(currentPost, new BooleanParseCallback() {
                @Override
                public void onResult(boolean liked, ParseException e) {
                    if (e == null){
                        if (liked){
                            likeIcon.setImageResource(R.drawable.ic_favorite_white_18dp);
                            // The tag records the state shown so onLikeClicked can flip the icon
                            // before the server answers.
                            likeIcon.setTag("like");
                        } else {
                            likeIcon.setImageResource(R.drawable.ic_favorite_border_white_18dp);
                            likeIcon.setTag("dislike");
                        }
                    }
                }
            });
        }
    }

    /**
     * Also reloads both counts, so every caller that refreshes the author refreshes the counters
     * too.
     */
    private void loadAuthor(){
        loadFavoritesCount();
        loadCommentsCount();
        currentPost.getUser().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null){
                    AppUser user = (AppUser) parseObject;
                    authorName.setText(user.getDisplayName());
                    // The profile photo is fetched only after the author loads; if either fetch
                    // fails, the image view is left unchanged.
                    user.fetchProfilePhoto(new GetCallback<Photo>() {
                        @Override
                        public void done(Photo parseObject, ParseException e) {
                            setAuthorImage(parseObject, e);
                        }

                        public void setAuthorImage(Photo photo, ParseException e){
                            if (e == null){
                                ImageLoader.loadImage(getActivity(), photo.getThumbnailUrl(), authorImage);
                            }
                        }
                    });
                }
            }
        });
    }

    private void loadFavoritesCount(){
        currentPost.countLikes(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (e == null){
                    // A zero count hides only the likes box; countersBox keeps whatever visibility
                    // showPost or the comments callback gave it.
                    if (i > 0){
                        likesCount.setText(String.valueOf(i));
                        likesCountBox.setVisibility(View.VISIBLE);
                        likesCount.setVisibility(View.VISIBLE);
                        countersBox.setVisibility(View.VISIBLE);
                    } else {
                        likesCountBox.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void loadCommentsCount(){
        currentPost.countComments(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                // An error or a zero count leaves the comments box hidden as showPost left it.
                if (e == null && i > 0){
                    commentsCount.setText(String.valueOf(i));
                    commentsCountBox.setVisibility(View.VISIBLE);
                    countersBox.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // 1000 is the request code used when opening comments from onClick; on RESULT_OK the
            // post is fetched again by id so the counts and like state reflect changes made there.
            case 1000:
                if (resultCode == Activity.RESULT_OK){
                    Post.fetchById(currentPost.getObjectId(), new GetCallback<Post>() {
                        @Override
                        public void done(Post parseObject, ParseException e) {
                            refreshPost(parseObject, e);
                        }

                        public void refreshPost(Post result, ParseException e){
                            if (e == null){
                                currentPost = result;
                                loadAuthor();
                                updateLikeState();
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.content_posts_list_horizontal_like_linear_layout) {
            onLikeClicked();
        } else if (id == R.id.content_posts_list_horizontal_comment_linear_layout) {
            // The request code 1000 brings the result back to onActivityResult; -1 is passed
            // through to CommentsListActivity as given.
            CommentsListActivity.startForPost(this, 1000, currentPost.getObjectId(), -1);
        } else if (id == R.id.content_posts_list_horizontal_share_linear_layout) {
            sharePost();
        }
    }

    private void onLikeClicked(){
        if (!AppUser.isLoggedIn()){
            showLogin();
        } else {
            // The icon flips at once, then the server is asked again whether the post is liked and
            // the opposite action is sent.
            if (likeIcon.getTag().equals("like")){
                likeIcon.setImageResource(R.drawable.ic_favorite_border_white_18dp);
            } else if (likeIcon.getTag().equals("dislike")){
                likeIcon.setImageResource(R.drawable.ic_favorite_white_18dp);
            }
            AppUser.getCurrent().isPostLiked(currentPost, new BooleanParseCallback() {
                @Override
                public void onResult(boolean liked, ParseException e) {
                    if (e == null){
                        if (liked){
                            AppUser.getCurrent().unlikePost(currentPost, new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // The reload runs even if unlike failed, and updateLikeState
                                    // then resets the icon to the server's state.
                                    loadAuthor();
                                    updateLikeState();
                                }
                            });
                        } else {
                            AppUser.getCurrent().likePost(currentPost, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // As with unlike, the refresh runs whatever the save result,
                                    // which corrects the optimistic icon.
                                    loadAuthor();
                                    updateLikeState();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void sharePost(){
        // The listener is replaced on every share and runs once ensurePermission has an answer;
        // only a grant goes on to fetch the photo.
        permissionHelper.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean result) {
                if (result){
                    progressBar.setVisibility(View.VISIBLE);
                    currentPost.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            if (e == null){
                                Photo cachedPhoto = (Photo) parseObject;
                                // BitmapLoader loads the original image URL; only the original
                                // bitmap is used, and the thumbnail is ignored.
                                new BitmapLoader(getActivity(), cachedPhoto.getOriginalUrl(), new BitmapLoader.CroppedCallback() {
                                    @Override
                                    public void onCropped(Bitmap original, Bitmap thumbnail) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        // A null bitmap only hides the progress bar and shares
                                        // nothing.
                                        if (original != null) {
                                            // Inserting into MediaStore yields a content URI
                                            // string that other apps can read, which the send
                                            // intent needs.
                                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), original, getString(R.string.post_share_image_name), null);
                                            // A failed insert gives no path to share.
                                            if (path == null) {
                                                showSnackbar(layout, R.string.error_sharing_image, false);
                                                return;
                                            }
                                            Uri uri = Uri.parse(path);
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            // NEW_TASK opens the share target in its own task.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                                            intent.setType("image/*");
                                            startActivity(intent);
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
}
