/*
 * Shows one wallpaper in detail, lets a logged-in user like or unlike it, and lets any user
 * download, crop and apply it as the device wallpaper, with a native ad under the content.
 * onCreate gets the wallpaper either from the static currentWallpaper that start sets, or by id
 * through Wallpaper.fetchWallpaper when startById was used or the static is empty. Both paths then
 * call refreshLikeState and bindWallpaperData, which read that static. Setting the wallpaper runs
 * in order through the storage permission helper, a BitmapLoader download, the cropper activity
 * and onActivityResult. The native ad's callbacks fill the ad views, falling back to a custom ad
 * and then to a banner.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.AdManager;
import com.welriren.imagenesconfrasestiernas.libs.BitmapLoader;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanParseCallback;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.model.Wallpaper;
import com.renriza.customads.model.AdItem;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

public class WallpaperActivity extends BaseActivity implements AdListener {
    /**
     * Shared by every instance. start writes it before launching, the fetch path overwrites it,
     * and bindWallpaperData, refreshLikeState, toggleLike and the download and crop callbacks all
     * read it.
     */
    private static Wallpaper currentWallpaper;

    // Toolbar
    private CollapsingToolbarLayout collapsingToolbar;

    // UI
    private CoordinatorLayout coordinatorLayout;
    private ImageView previewImage;
    private ProgressBar previewProgressBar;
    private RelativeLayout contentContainer;
    private FloatingActionButton likeButton;
    private RelativeLayout setAsWallpaperButton;
    private TextView title;
    private TextView description;
    private CircleImageView authorImage;
    private TextView authorName;
    private TextView authorUrl;
    private TextView license;
    private TextView likesCount;
    private TextView viewsCount;
    private TextView downloadsCount;
    private LinearLayout nativeAdContainer;

    private ImageView nativeAdIcon;
    private TextView nativeAdTitle;
    private TextView nativeAdBody;
    private TextView nativeAdCallToAction;
    private RelativeLayout adChoicesContainer;
    private AdChoicesView adChoicesView;

    /*
     |--------------------------------------------------------------------------
     | Variables
     |--------------------------------------------------------------------------
     |
     */
    private StoragePermissionHelper permissions;
    /**
     * Spinner shown while the full-size image downloads. It is themed by API level in onCreate and
     * reused for every tap.
     */
    private ProgressDialog progressDialog;

    /**
     * Loaded at the end of onCreate with this activity as listener, so onAdLoaded or onError
     * decides what the ad container shows.
     */
    private NativeAd nativeAd;

    /*
     |--------------------------------------------------------------------------
     | Getters/setters
     |--------------------------------------------------------------------------
     |
     */

    public static void setCurrentWallpaper(Wallpaper currentWallpaper) {
        // Only the id travels in the Intent; the object itself is handed over through this static
        // field.
        WallpaperActivity.currentWallpaper = currentWallpaper;
    }

    /*
     |--------------------------------------------------------------------------
     | Life cycle
     |--------------------------------------------------------------------------
     |
     */
    public static void startById(BaseActivity parentActivity, String controller, String wallpaperId) {
        // Puts by=id, so onCreate always fetches the wallpaper from the server. A non-null
        // controller extra also makes onCreate show an interstitial on open.
        Intent intent = new Intent(parentActivity, WallpaperActivity.class);
        Bundle params = new Bundle();
        params.putString("controller", controller);
        params.putString("wallpaperId", wallpaperId);
        params.putString("by", "id");
        intent.putExtras(params);
        parentActivity.startActivity(intent);
    }

    /**
     * Puts no controller extra, so no interstitial is shown on open. by=wallpaper lets onCreate
     * use the static object without a fetch.
     */
    public static void start(BaseActivity parentActivity, Wallpaper wallpaper) {
        Intent intent = new Intent(parentActivity, WallpaperActivity.class);
        Bundle params = new Bundle();
        params.putString("wallpaperId", wallpaper.getObjectId());
        params.putString("by", "wallpaper");
        intent.putExtras(params);
        // Must run before startActivity so the static is filled by the time the new activity's
        // onCreate reads it.
        setCurrentWallpaper(wallpaper);
        parentActivity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        /*
        Initializing
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        permissions = new StoragePermissionHelper(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Left blank here; bindWallpaperData sets the real title once the data is known.
        setTitle("");


        // android.R.style.Theme_Material_Dialog_Alert exists only from API 21, so older devices
        // get the Holo dark dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        }

        progressDialog.setMessage(getString(R.string.downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);


        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        likeButton = (FloatingActionButton) findViewById(R.id.fab);

        previewProgressBar = (ProgressBar) findViewById(R.id.preview_progress_bar);
        contentContainer = (RelativeLayout) findViewById(R.id.content_wallpaper_container_relative_layout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        previewImage = (ImageView) findViewById(R.id.wallpaper_preview_image_view);
        title = (TextView) findViewById(R.id.content_wallpaper_title_text_view);
        description = (TextView) findViewById(R.id.content_wallpaper_description_text_view);
        license = (TextView) findViewById(R.id.content_wallpaper_license_text_view);
        setAsWallpaperButton = (RelativeLayout) findViewById(R.id.content_wallpaper_set_as_wallpaper_relative_layout);
        authorImage = (CircleImageView) findViewById(R.id.content_wallpaper_author_preview_image_view);
        authorName = (TextView) findViewById(R.id.content_wallpaper_author_display_name_text_view);
        authorUrl = (TextView) findViewById(R.id.content_wallpaper_author_url_text_view);
        likesCount = (TextView) findViewById(R.id.content_wallpaper_likes_count_text_view);
        viewsCount = (TextView) findViewById(R.id.content_wallpaper_views_count_text_view);
        downloadsCount = (TextView) findViewById(R.id.content_wallpaper_downloads_count_text_view);

        nativeAdContainer = (LinearLayout) findViewById(R.id.content_wallpaper_native_ad_container);
        nativeAdIcon = (ImageView) findViewById(R.id.content_wallpaper_native_ad_icon);
        nativeAdBody = (TextView) findViewById(R.id.content_wallpaper_native_ad_body);
        nativeAdTitle = (TextView) findViewById(R.id.content_wallpaper_native_ad_title);
        nativeAdCallToAction = (TextView) findViewById(R.id.content_wallpaper_native_ad_call_to_action);
        adChoicesContainer = (RelativeLayout) findViewById(R.id.content_wallpaper_native_ad_ad_choices_container);

        // Alpha 0 makes the title invisible while the toolbar is expanded, so it shows only once
        // the toolbar collapses.
        collapsingToolbar.setExpandedTitleColor(Color.argb(0, 0, 0, 0));

    /*
    Populating UI
     */
        // After the process was killed the static field is empty again, so the wallpaper is
        // fetched by its id like startById does.
        if (getIntent().getExtras().getString("by").equals("wallpaper") && currentWallpaper != null) {
            // Make the content visible
            contentContainer.setVisibility(View.VISIBLE);
            previewProgressBar.setVisibility(View.INVISIBLE);
            // Like state is queried only for a logged-in user. Otherwise the button keeps its
            // layout icon and gets no tag, and a tap leads to showLogin.
            if (AppUser.isLoggedIn()) {
                refreshLikeState();
            }
            bindWallpaperData();
        } else {
            // Content stays hidden behind the progress bar until the wallpaper arrives. On error
            // nothing changes and the spinner keeps showing.
            Wallpaper.fetchWallpaper(getIntent().getExtras().getString("wallpaperId"), new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    handleResult((Wallpaper) parseObject, e);
                }

                // Stores the fetched object in the static field before refreshLikeState and
                // bindWallpaperData, because both read it.
                public void handleResult(Wallpaper wallpaper, ParseException e) {
                    if (e == null) {
                        // Make the content visible
                        contentContainer.setVisibility(View.VISIBLE);
                        previewProgressBar.setVisibility(View.INVISIBLE);
                        currentWallpaper = wallpaper;
                        if (AppUser.isLoggedIn()) {
                            refreshLikeState();
                        }
                        bindWallpaperData();
                    }
                }
            });
        }

        // A logged-out tap only asks for login and never reaches toggleLike.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUser.isLoggedIn()) {
                    toggleLike();
                } else {
                    showLogin();
                }
            }
        });


        setAsWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is replaced on each tap before ensurePermission is called. The
                // helper therefore always calls back into this flow.
                permissions.setListener(new StoragePermissionHelper.StoragePermissionListener() {
                    @Override
                    public void onResult(boolean result) {
                        // Blocks repeated taps while the full-size image downloads; it is made
                        // clickable again once the save succeeds or fails.
                        setAsWallpaperButton.setClickable(false);
                        // Reset to 0 because the same dialog instance is shown again on each tap.
                        progressDialog.setProgress(0);
                        progressDialog.show();
                        // Downloads the original-size photo to a file, not the preview. The
                        // callback either opens the cropper or shows an error snackbar; in both
                        // cases it makes the button clickable again and dismisses the dialog.
                        new BitmapLoader(getActivity(), currentWallpaper.getPhoto().getOriginalUrl(), new com.welriren.imagenesconfrasestiernas.libs.BitmapLoader.FileCallback() {
                            @Override
                            public void onSaved(File file, com.parse.ParseException e) {
                                if (e == null) {
                                    setAsWallpaperButton.setClickable(true);
                                    // Opens the cropper with a fixed 2:3 portrait frame and a
                                    // requested output size of 800 by 800. Its result returns to
                                    // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                                    CropImage.activity(Uri.fromFile(file))
                                            .setBackgroundColor(Color.BLACK)
                                            .setRequestedSize(800, 800)
                                            .setAspectRatio(2, 3)
                                            .setFixAspectRatio(true)
                                            .setMultiTouchEnabled(false)
                                            .setAutoZoomEnabled(true)
                                            .start(getActivity());
                                } else {
                                    setAsWallpaperButton.setClickable(true);
                                    showSnackbar(coordinatorLayout, R.string.error_downloading_image, false);
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }
                });

                // Calls the listener set just above, possibly only after the system permission
                // dialog, whose answer arrives through onRequestPermissionsResult.
                permissions.ensurePermission();
                Application.getInstance().trackEvent("Wallpaper", "SetWallpaper");
            }
        });

        // Only an activity opened through startById with a non-null controller shows an
        // interstitial on open.
        if (getIntent().getExtras() != null && getIntent().getStringExtra("controller") != null) {
            getAdsHelper().showInterstitial();
        }

        // Loading is asynchronous; the views stay as laid out until one of the AdListener
        // callbacks runs.
        nativeAd = new NativeAd(this, "FACEBOOK_NATIVE_AD_PLACEMENT_ID");
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    protected boolean shouldShowBanner() {
        // Returns false so the base class shows no banner here. In this activity setupBanner runs
        // only after both the native ad and the custom ad have failed.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The parameter named permissions hides the field, so the helper is reached through this.
        // Forwarding lets the helper call the listener set by the set-as-wallpaper button.
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 203: result of the crop activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before checking resultCode because both the success and the error branch use
            // it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                final Uri resultUri = result.getUri();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If applying the image throws IOException, the exception is only
                            // printed. No snackbar, interstitial or download count follows.
                            ImageLoader.setAsWallpaper(getActivity(), resultUri);
                            showSnackbar(coordinatorLayout, R.string.successfully_installed, true).addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);

                                }
                            });
                            getAdsHelper().showInterstitial();
                            // Counts a download only after the cropped image was applied without
                            // an exception.
                            currentWallpaper.trackDownload(null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Recorded whenever the cropper returned RESULT_OK, whatever the outcome of the
                // try block above.
                Application.getInstance().trackEventWithLabel("Wallpaper", "SetWallpaper", "Success");
            // 204: the crop activity reported an error
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Any other result code, such as a cancelled crop, is ignored.
                Exception error = result.getError();
                if (error != null) {
                    error.printStackTrace();
                }
            }
        }
    }

    /*
     |--------------------------------------------------------------------------
     | Internal methods
     |--------------------------------------------------------------------------
     |
     */

    private void bindWallpaperData() {
        // Each optional view stays as laid out unless its value is present. The title view needs
        // only a non-null value, while the author name and URL also need a non-empty string.
        if (currentWallpaper.getTitle() != null) {
            setTitle(currentWallpaper.getTitle());
            title.setVisibility(View.VISIBLE);
            title.setText(currentWallpaper.getTitle());
        }
        if (currentWallpaper.getOwnerName() != null && currentWallpaper.getOwnerName().length() > 0) {
            authorName.setText(currentWallpaper.getOwnerName());
            authorName.setVisibility(View.VISIBLE);
        }
        if (currentWallpaper.getOwnerProfile() != null && currentWallpaper.getOwnerProfile().length() > 0) {
            authorUrl.setText(currentWallpaper.getOwnerProfile());
            authorUrl.setVisibility(View.VISIBLE);
        }

                // Counts use US grouping, so 12345 likes show as 12,345 whatever the device locale
                // is.
                likesCount.setText(String.valueOf(NumberFormat.getNumberInstance(Locale.US).format(currentWallpaper.getLikesCount())));
                viewsCount.setText(String.valueOf(NumberFormat.getNumberInstance(Locale.US).format(currentWallpaper.getViewsCount())));
        downloadsCount.setText(String.valueOf(NumberFormat.getNumberInstance(Locale.US).format(currentWallpaper.getDownloadsCount())));


        // The Photo pointer is fetched before its preview URL is read. Exceptions from Glide are
        // swallowed, so a callback that runs after the activity is gone does not crash it.
        currentWallpaper.getPhoto().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Photo photo = (Photo) object;
                    try {
                        Glide.with(getActivity()).load(photo.getPreviewUrl()).into(previewImage);
                    } catch (Exception ex) {

                    }
                    Application.logDebug(currentWallpaper.getObjectId());
                }
            }
        });

        // Called once per onCreate, so each opening of the screen counts as a view, including a
        // re-creation after a configuration change.
        currentWallpaper.trackView(null);
    }

    private void refreshLikeState() {
        // The tag strings like and dislike are the state that toggleLike reads. On error the tag
        // stays unset, and toggleLike then ignores taps.
        AppUser.getCurrent().isWallpaperLiked(currentWallpaper, new BooleanParseCallback() {
            @Override
            public void onResult(boolean result, ParseException e) {
                if (e == null) {
                    if (result) {
                        likeButton.setTag("like");
                        likeButton.setImageResource(R.drawable.ic_favorite_white_24dp);
                    } else {
                        likeButton.setTag("dislike");
                        likeButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                    }
                }
            }
        });
    }

    private void toggleLike() {
        // The icon flips at once, but the tag changes only when the server call succeeds. After a
        // failure the icon shows the new state while the tag keeps the old one, so the next tap
        // repeats the same request.
        if ("like".equals(likeButton.getTag())) {
            likeButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);

            AppUser.getCurrent().unlikeWallpaper(currentWallpaper, new DeleteCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    if (e == null) {
                        likeButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                        likeButton.setTag("dislike");
                        Application.getInstance().trackEvent("Wallpaper", "Dislike");
                    }
                }
            });
        } else if ("dislike".equals(likeButton.getTag())) {
            likeButton.setImageResource(R.drawable.ic_favorite_white_24dp);
            AppUser.getCurrent().likeWallpaper(currentWallpaper, new SaveCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    if (e == null) {
                        likeButton.setImageResource(R.drawable.ic_favorite_white_24dp);
                        likeButton.setTag("like");
                        Application.getInstance().trackEvent("Wallpaper", "Like");
                    }
                }
            });
        }
    }

    /**
     * Runs when the native ad fails. A custom ad then fills the same title, body, icon and
     * call-to-action views. If that ad also fails, the container is hidden and a banner is set up
     * instead.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        // Fall back to a custom ad when the native ad could not be loaded
        getAdsHelper().loadCustomInterstitial(new AdManager.CustomAdCallback() {
            @Override
            public void onAdLoaded(final AdItem customAd) {
                nativeAdContainer.setVisibility(View.VISIBLE);
                try {
                    Glide.with(getActivity()).load(customAd.getIconUrl()).into(nativeAdIcon);
                } catch (Exception e) {

                }
                nativeAdTitle.setText(customAd.getTitle());
                nativeAdBody.setText(customAd.getBody());
                nativeAdCallToAction.setText(customAd.getCallToAction());
                // Clicks anywhere on the container are reported through the custom ad's own
                // trackClick.
                nativeAdContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customAd.trackClick(getActivity());
                    }
                });
            }

            @Override
            public void onAdFailed() {
                nativeAdContainer.setVisibility(View.GONE);
                setupBanner();
            }
        });
    }

    @Override
    public void onAdLoaded(Ad ad) {
        nativeAdContainer.setVisibility(View.VISIBLE);
        try {
            // Exceptions from Glide are swallowed, so a bad icon URL leaves the icon empty and the
            // text fields are still filled.
            Glide.with(this).load(nativeAd.getAdIcon().getUrl()).into(nativeAdIcon);
        } catch (Exception e) {

        }

        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // The AdChoicesView is created once and kept, so a repeated onAdLoaded does not add a
        // second one to the container.
        if (adChoicesView == null) {
            adChoicesView = new AdChoicesView(getActivity(), nativeAd, true);
            adChoicesContainer.addView(adChoicesView, 0);
        }


        // The whole container is registered, so a tap anywhere on it is handed to the native ad
        // SDK.
        nativeAd.registerViewForInteraction(nativeAdContainer);
    }

    @Override
    public void onAdClicked(Ad ad) {

    }
}
