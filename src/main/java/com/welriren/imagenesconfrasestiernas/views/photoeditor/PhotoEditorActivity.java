/*
 * Runs the photo editor screen. A gallery pick is decoded into the PhotoEditorLayout, and the add,
 * edit, rotate and delete buttons act on the overlaid views through the static selection held by
 * ViewTouchListener and PhotoEditorLayout. Saving first goes through StoragePermissionHelper; once
 * access is granted, the rendered bitmap is handed to ExternalStorage. The helpers only learn of
 * activity and permission results through the two overrides below. The picker opens by itself only
 * on a fresh start.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.ExternalStorage;
import com.welriren.imagenesconfrasestiernas.libs.ImageSelector;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.dialogs.RotateDialog;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.dialogs.TextEditorDialog;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.ViewTouchListener;
import com.parse.ParseException;

import java.io.File;
import java.util.ArrayList;

/**
 * Puts texts over a photo picked from the gallery and saves the result to Downloads. It opens
 * without a photo, so the picker is shown first.
 */
public class PhotoEditorActivity extends BaseActivity {

    /**
     * Found once in onCreate; the save button and savePhoto read it to check for a photo and to
     * render it.
     */
    private PhotoEditorLayout editorLayout;
    /**
     * Created once per activity; every activity result is passed to it in onActivityResult.
     */
    private ImageSelector imageSelector;
    private StoragePermissionHelper permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        editorLayout = (PhotoEditorLayout) findViewById(R.id.photo_editor_layout);
        // The selection is shared by every editor, so one left from an earlier screen is dropped.
        ViewTouchListener.deselect();

        imageSelector = new ImageSelector(this);
        imageSelector.setListener(new ImageSelector.ImageSelectionListener() {
            @Override
            public void onSingleSelected(String filePath) {
                // decodeFile returns null when the file cannot be decoded; in that case any photo
                // already shown stays.
                Bitmap photo = BitmapFactory.decodeFile(filePath);
                if (photo != null) {
                    editorLayout.setPhoto(photo);
                }
            }

            @Override
            public void onMultiSelected(ArrayList<String> filePaths) {

            }
        });

        permissions = new StoragePermissionHelper(this);
        permissions.setListener(new StoragePermissionHelper.StoragePermissionListener() {
            @Override
            public void onResult(boolean result) {
                // A refused permission simply drops the save, with no message to the user.
                if (result) {
                    savePhoto();
                }
            }
        });

        findViewById(R.id.photo_editor_pick_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageSelector.pickSingle(true);
            }
        });

        findViewById(R.id.photo_editor_add_text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TextEditorDialog(getActivity(), false).show();
            }
        });

        findViewById(R.id.photo_editor_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TextEditorDialog(getActivity(), true).show();
            }
        });

        findViewById(R.id.photo_editor_rotate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected view the button does nothing; RotateDialog gets whichever
                // view is selected at the moment of the tap.
                if (ViewTouchListener.getSelectedView() != null) {
                    new RotateDialog(getActivity(), ViewTouchListener.getSelectedView()).show();
                }
            }
        });

        findViewById(R.id.photo_editor_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeSelectedView does nothing when no view is selected or no editor is
                // attached.
                PhotoEditorLayout.removeSelectedView();
            }
        });

        findViewById(R.id.photo_editor_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasPhoto checks the image view's drawable, so saving is refused until a pick has
                // decoded. With a photo, the save runs only through the permission listener, after
                // access is granted.
                if (editorLayout.hasPhoto()) {
                    permissions.ensurePermission();
                } else {
                    PhotoEditorLayout.showToast(getActivity(), getString(R.string.photo_editor_pick_a_photo_first));
                }
            }
        });

        // savedInstanceState is null only on a first start; after a rotation or other recreation
        // the picker is not reopened.
        if (savedInstanceState == null) {
            imageSelector.pickSingle(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on after super; this is the only way this activity gives the
        // selector the picker's answer.
        imageSelector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The parameter named permissions hides the field, so this.permissions is needed to reach
        // the helper.
        this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void savePhoto() {
        // renderBitmap clears the selection before drawing, so the saved image has no selection
        // border and nothing is still selected afterwards.
        ExternalStorage.saveToDownloads(this, editorLayout.renderBitmap(), new ExternalStorage.SaveCallback() {
            @Override
            public void onSaved(File file, final ParseException exception) {
                // The media scanner reports on its own thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // exception is final so the Runnable can read it; the file argument is
                        // unused, and only success or failure is reported.
                        PhotoEditorLayout.showToast(getActivity(), getString(exception == null
                                ? R.string.photo_editor_saved : R.string.photo_editor_save_failed));
                    }
                });
            }
        });
    }
}
