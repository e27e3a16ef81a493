/*
 * Shows the logged-in user's profile photos in a four-column grid and lets them add new ones.
 * onCreate wires the views, the GalleryAdapter and the helper listeners, then calls loadPhotos for
 * page 0. Later pages arrive through refreshListener, which the adapter's paginator invokes.
 * Adding a photo runs as a chain: the button requests storage permission, permissionListener opens
 * the picker, imagePickerListener calls uploadPhoto, and a successful save calls loadPhotos again.
 * If no user is logged in, loadPhotos closes the screen and shows login instead.
 */
package com.welriren.imagenesconfrasestiernas.views.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.GridPaginator;
import com.welriren.imagenesconfrasestiernas.libs.ImageSelector;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.upload.ImageUploader;
import com.welriren.imagenesconfrasestiernas.libs.upload.UploadedFile;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Photo;
import com.welriren.imagenesconfrasestiernas.views.viewer.ViewerActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {

    // Fields

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private GalleryAdapter adapter;
    private TextView welcomeTextView;
    private ProgressBar progressBar;

    private FloatingActionButton floatingActionButton;
    private StoragePermissionHelper permissionRequester;
    private ImageSelector imagePicker;

    // Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar's navigation icon goes through onBackPressed, so it acts the same as the
        // system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        permissionRequester = new StoragePermissionHelper(this);
        imagePicker = new ImageSelector(this);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        recyclerView = (RecyclerView) findViewById(R.id.content_gallery_container_recycler_view);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        welcomeTextView = (TextView) findViewById(R.id.content_gallery_welcome_text_view);
        progressBar = (ProgressBar) findViewById(R.id.content_gallery_progress_bar);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only asks for permission. Picking the image starts in
                // permissionListener, and only when every requested permission was granted.
                permissionRequester.ensurePermission();
            }
        });

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring when photos are added.
        recyclerView.setHasFixedSize(true);

        // Four columns per row. GridPaginator is built on this same RecyclerView inside the
        // adapter.
        gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter creates its own GridPaginator on this RecyclerView. refreshListener is
        // attached to that paginator below, not to the RecyclerView.
        adapter = new GalleryAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setPhotoClickListener(photoClickListener);
        adapter.setRefreshListener(refreshListener);

        // The listeners must be set before the user can tap the button, because both helpers
        // report their results only through them.
        permissionRequester.setListener(permissionListener);
        imagePicker.setListener(imagePickerListener);

        // The first load uses page 0. If no user is logged in, this call finishes the activity
        // straight from onCreate.
        loadPhotos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets the helper check the grant results and call permissionListener.onResult.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the picker turn the returned data into a path and call
        // imagePickerListener.
        imagePicker.onActivityResult(requestCode, resultCode, data);

        // An OK result for request code 1000 reloads the grid from page 0. Other request codes are
        // left to the picker alone.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            loadPhotos();
        }
    }

    // Methods

    private void uploadPhoto(String imagePath) {
        // Produces two uploaded files, the image and a thumbnail, and reports both at once to the
        // listener.
        ImageUploader uploader = new ImageUploader(this, imagePath);
        uploader.setListener(new ImageUploader.ImageUploadListener() {
            @Override
            public void onUploadsComplete(UploadedFile image, UploadedFile thumbnail, ParseException e) {
                // If the upload fails, only a snackbar appears. The progress bar is not shown on
                // that path, so nothing needs hiding.
                if (e == null) {

                    // The spinner stays up during the save. On success it is not hidden here:
                    // loadPhotos shows it again and hides it when its query returns.
                    progressBar.setVisibility(View.VISIBLE);

                    Photo photo = new Photo();
                    // The Photo is built from both uploaded files. The grid later displays it
                    // through getThumbnailUrl.
                    photo.initProfile(image, thumbnail);
                    photo.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                loadPhotos();
                                // Refreshes the current user in the background after the new photo
                                // is saved. Nothing here waits for that refresh.
                                AppUser.getCurrent().fetchInBackground();
                                Application.getInstance().trackEventWithLabel("Gallery", "Upload", "Success");
                            } else {
                                progressBar.setVisibility(View.INVISIBLE);
                                showSnackbar(coordinatorLayout, R.string.error_publishing_post, false);
                            }
                        }
                    });
                } else {
                    showSnackbar(coordinatorLayout, R.string.error_publishing_post, false);
                }
            }
        });
        uploader.start();
    }

    private void loadPhotos() {

        if (AppUser.isLoggedIn()) {
            progressBar.setVisibility(View.VISIBLE);
            welcomeTextView.setVisibility(View.INVISIBLE);

            // Page 0 always replaces the whole list, and setPhotos also resets the paginator. On a
            // query error the old list stays in place, and only the spinner is hidden.
            AppUser.getCurrent().findProfilePhotos(0, new FindCallback<Photo>() {
                @Override
                public void done(List<Photo> photos, ParseException e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (e == null) {
                        adapter.setPhotos(photos);
                        // The welcome text shows only for an empty first page. It was hidden
                        // before the query, so a failed query leaves it hidden.
                        if (photos.size() < 1) {
                            welcomeTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

        } else {
            finish();
            showLogin();
        }
    }

    // Listeners

    private GalleryAdapter.OnPhotoClickListener photoClickListener = new GalleryAdapter.OnPhotoClickListener() {
        @Override
        public void onPhotoClick(Photo photo) {
            // Only the object id is passed, so the viewer loads the photo by itself.
            ViewerActivity.startProfileViewer(getActivity(), photo.getObjectId());
            Application.getInstance().trackEventWithLabel("Gallery", "Photo", "View");
        }
    };

    private GridPaginator.OnLoadMoreListener refreshListener = new GridPaginator.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Asks for the paginator's current page. A non-empty result goes to addPhotos, which
            // moves the paginator to the next page.
            AppUser.getCurrent().findProfilePhotos(adapter.getPaginator().getPage(), new FindCallback<Photo>() {
                @Override
                public void done(List<Photo> photos, ParseException e) {
                    // An empty or failed page leaves the page number unchanged, so the next
                    // load-more asks for the same page again.
                    if (e == null && photos.size() > 0) {
                        adapter.addPhotos(photos);
                    }
                }
            });
        }
    };

    private StoragePermissionHelper.StoragePermissionListener permissionListener = new StoragePermissionHelper.StoragePermissionListener() {
        @Override
        public void onResult(boolean allGranted) {
            // If permission is denied, nothing happens and no event is tracked.
            if (allGranted) {
                imagePicker.pickSingle(false);
                Application.getInstance().trackEvent("Gallery", "Upload");
            }
        }
    };

    private ImageSelector.ImageSelectionListener imagePickerListener = new ImageSelector.ImageSelectionListener() {
        @Override
        public void onSingleSelected(String imagePath) {
            uploadPhoto(imagePath);
        }

        // This screen asks only for single selection, so this callback has nothing to do here.
        @Override
        public void onMultiSelected(ArrayList<String> imagePaths) {

        }
    };
}
