/*
 * Full-screen activity that shows one photo in a zoomable SubsamplingScaleImageView and lets its
 * owner delete it or make it the profile photo. Each static starter puts an id and a type code in
 * the intent and starts the viewer for a result with request code 1000. onCreate copies that code
 * into mode and routes to a loader: a Photo is fetched directly, or for TYPE_PROFILE a Post is
 * fetched first and then its photo. When a Photo arrives, loadImage decodes its original URL
 * through Glide, and updateButtons decides which action buttons to show. Those buttons open
 * confirmation dialogs that save the current user or delete the photo. A static counter shared by
 * every instance shows a custom interstitial on every third opening.
 */
package com.welriren.imagenesconfrasestiernas.views.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.AdManager;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Post;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdBinder;
import com.renriza.customads.model.AdItem;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

public class ViewerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys and type codes. The code chosen by a starter decides which loader runs,
     * and through mode it also changes which buttons updateButtons shows.
     */
    private static String EXTRA_ID = "id";
    private static String EXTRA_TYPE = "type";
    private static int TYPE_PHOTO = 100;
    private static int TYPE_PROFILE = 101;
    private static int TYPE_FEED = 102;
    private static int TYPE_SHARED = 103;
    public static String EXTRA_POST_ID = "postId";
    public static String EXTRA_POST_INDEX = "postIndex";

    private SubsamplingScaleImageView imageView;
    private RelativeLayout closeLayout, deleteLayout;
    private RelativeLayout setProfileLayout;
    private ProgressBar progressBar;
    private Photo photo;
    /**
     * Holds one of the TYPE_ codes from the intent. It stays 0 when the extra is missing or
     * unknown, and then no branch in updateButtons matches it.
     */
    private int mode;
    /**
     * Static, so it is shared by every instance for the life of the process. It counts each
     * onCreate, including onCreate calls for recreations such as rotation.
     */
    private static int viewCount = 0;

    /**
     * Sends TYPE_SHARED. The caller gets the outcome in onActivityResult with request code 1000,
     * and the result is RESULT_OK only after a successful delete.
     */
    public static void startPhotoViewer(BaseActivity activity, String photoId) {
        Intent intent = new Intent(activity, ViewerActivity.class);
        intent.putExtra(EXTRA_ID, photoId);
        intent.putExtra(EXTRA_TYPE, TYPE_SHARED);
        activity.startActivityForResult(intent, 1000);
    }

    /**
     * Sends TYPE_PHOTO, the only mode in which updateButtons also hides delete for the user's
     * current profile photo.
     */
    public static void startProfileViewer(BaseActivity activity, String photoId) {
        Intent intent = new Intent(activity, ViewerActivity.class);
        intent.putExtra(EXTRA_ID, photoId);
        intent.putExtra(EXTRA_TYPE, TYPE_PHOTO);
        activity.startActivityForResult(intent, 1000);
    }

    /**
     * Sends TYPE_FEED, which loads the photo the same way as TYPE_SHARED.
     */
    public static void startFeedViewer(BaseActivity activity, String photoId) {
        Intent intent = new Intent(activity, ViewerActivity.class);
        intent.putExtra(EXTRA_ID, photoId);
        intent.putExtra(EXTRA_TYPE, TYPE_FEED);
        activity.startActivityForResult(intent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_viewer);
        imageView = (SubsamplingScaleImageView) findViewById(R.id.content_viewer_preview_image_view);
        closeLayout = (RelativeLayout) findViewById(R.id.content_viewer_close_relative_layout);
        deleteLayout = (RelativeLayout) findViewById(R.id.content_viewer_delete_relative_layout);
        progressBar = (ProgressBar) findViewById(R.id.content_viewer_progress_bar);
        setProfileLayout = (RelativeLayout) findViewById(R.id.content_viewer_set_as_profile_relative_layout);

        // One listener serves all three layouts; onClick tells them apart by view id.
        closeLayout.setOnClickListener(this);
        setProfileLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);

        Intent intent = getIntent();
        // The default of -1 matches no branch, so nothing loads and the progress bar stays
        // visible.
        int type = intent.getIntExtra(EXTRA_TYPE, -1);
        if(type == TYPE_PHOTO) {
            mode = TYPE_PHOTO;
            String photoId = intent.getStringExtra(EXTRA_ID);
            loadPhoto(photoId);
        }
        else if(type == TYPE_PROFILE) {
            // On this path the extra holds a post id. The photo field is never set, so
            // updateButtons is not called and the buttons keep their layout defaults.
            mode = TYPE_PROFILE;
            String postId = intent.getStringExtra(EXTRA_ID);
            loadPost(postId);
        } else if(type == TYPE_FEED) {
            mode = TYPE_FEED;
            String photoId = intent.getStringExtra(EXTRA_ID);
            loadPhoto(photoId);
        } else if (type == TYPE_SHARED) {
            mode = TYPE_SHARED;
            String photoId = intent.getStringExtra(EXTRA_ID);
            loadPhoto(photoId);
        }

        // Show an ad on every third opening of the viewer
        if (viewCount % 3 == 0) {
            getAdsHelper().loadCustomInterstitial(new AdManager.CustomAdCallback() {
                @Override
                public void onAdLoaded(AdItem adItem) {
                    try {
                        // The ad is bound into the activity's whole root view. Any exception from
                        // binding is caught, so a bad ad item does not stop the viewer.
                        View view = getWindow().getDecorView().getRootView();
                        NativeAdBinder.bindNativeAd(getActivity(), view, adItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdFailed() {

                }
            });
        }
        // The count is checked before it is incremented. Starting from 0, the values 0, 3 and 6
        // pass the check, so the 1st, 4th and 7th openings show an ad.
        viewCount++;
    }

    /**
     * Fetches the Photo asynchronously. On error the callback does nothing, so the spinner stays
     * and the buttons keep their layout defaults.
     */
    private void loadPhoto(String photoId) {
        Photo.fetchById(photoId, new GetCallback<Photo>() {
            @Override
            public void done(Photo parseObject, ParseException e) {
                onPhotoLoaded(parseObject, e);
            }

            public void onPhotoLoaded(Photo photo, ParseException e) {
                if (e == null) {
                    ViewerActivity.this.photo = photo;
                    // The field must be assigned before updateButtons and the dialogs run, because
                    // each of them dereferences it.
                    loadImage(ViewerActivity.this.photo.getOriginalUrl());
                    updateButtons();
                }
            }
        });
    }


    /**
     * Glide decodes the URL into a Bitmap, and the SimpleTarget hands that bitmap to the zoomable
     * view through ImageSource.bitmap. Any exception thrown while starting the request is caught
     * and ignored, which leaves the spinner showing.
     */
    private void loadImage(String imageUrl) {
        try {
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (bitmap != null) {
                        imageView.setImage(ImageSource.bitmap(bitmap));
                    }
                    // Runs whenever Glide delivers a resource, even a null bitmap. If the load
                    // fails, this callback does not run and the spinner stays.
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Changes buttons only for the owner's photos; for other users the layout defaults stay.
     * Delete is hidden for the main photo, and in TYPE_PHOTO mode also for the current profile photo.
     */
    private void updateButtons() {
        if (photo.isOwnedByCurrentUser()) {
            // Both actions need a profile photo that is not the current user's profile photo.
            if (photo.isProfile() && !photo.isCurrentUserProfilePhoto()) {
                setProfileLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);
                // For example, an owned photo that is a profile photo, is not the current one, and
                // is the main photo keeps set-as-profile but loses delete.
                if (photo.isMain()) {
                    deleteLayout.setVisibility(View.GONE);
                }
            } else {
                setProfileLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
            }

            if (mode == TYPE_PHOTO) {
                if (photo.isCurrentUserProfilePhoto()) {
                    deleteLayout.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. An id that matches none of the three layouts is
        // ignored.
        int id = v.getId();
        if (id == R.id.content_viewer_close_relative_layout) {
            finish();
        } else if (id == R.id.content_viewer_delete_relative_layout) {
            showDeleteDialog();
        } else if (id == R.id.content_viewer_set_as_profile_relative_layout) {
            showSetProfileDialog();
        }
    }

    private void showSetProfileDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_info_black_24dp)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.are_you_sure_you_want_to_change_your_profile_photo)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The profile photo is set on the current user object first and then saved
                        // in the background.
                        AppUser.getCurrent().setProfilePhoto(photo);
                        AppUser.getCurrent().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // After a successful save the user is refetched. On failure
                                    // nothing is refetched and no message is shown.
                                    AppUser.getCurrent().fetchInBackground();
                                }
                            }
                        });
                        // This runs as soon as the save has started, without waiting for the
                        // server to answer.
                        updateButtons();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void showDeleteDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_delete)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.delete_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The spinner is shown again while the delete runs.
                        progressBar.setVisibility(View.VISIBLE);
                        photo.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The spinner is hidden whether or not the delete worked. On error
                                // the viewer stays open and the photo remains.
                                progressBar.setVisibility(View.INVISIBLE);
                                if (e == null) {
                                    // RESULT_OK tells the caller that the photo is gone. Leaving
                                    // through the close button keeps Android's default result,
                                    // RESULT_CANCELED.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Logs the post id, fetches the Post, and then fetches its photo. Only the image is shown: the
     * photo field and the buttons are not touched on this path.
     */
    private void loadPost(String postId) {
        Application.logDebug(postId);
        Post.fetchById(postId, new GetCallback<Post>() {
            @Override
            public void done(Post parseObject, ParseException e) {
                onPostLoaded(parseObject, e);
            }

            public void onPostLoaded(Post post, ParseException e) {
                if (e == null) {
                    // fetchIfNeededInBackground goes to the network only when the photo pointer
                    // has no data yet.
                    post.getPhoto().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            if (e == null) {
                                Photo photo = (Photo) parseObject;
                                loadImage(photo.getOriginalUrl());
                            }
                        }
                    });

                }
            }
        });
    }
}
