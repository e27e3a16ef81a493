/*
 * Bottom sheet with three sources: photo camera, gallery and video camera. A tap records the
 * chosen source, starts the matching permission check (video launches directly) and dismisses the
 * sheet at once. A granted permission opens a source only if source still names it. Results come
 * back through onActivityResult: picker results go to the ImageSelector, photo capture returns
 * with 2104 and pendingFile, and video returns with 2106. Every outcome is passed to the
 * MediaPickerListener. The request codes 2102 to 2106 are all distinct.
 */
package com.welriren.imagenesconfrasestiernas.views.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialcamera.MaterialCamera;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.ImageSelector;
import com.welriren.imagenesconfrasestiernas.libs.StorageCameraPermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaPickerSheet extends BottomSheetDialogFragment implements View.OnClickListener, ImageSelector.ImageSelectionListener{
    private MediaPickerListener listener;
    private BaseActivity activity;
    private ImageSelector picker;
    private StoragePermissionHelper galleryPermissionHelper;
    private StorageCameraPermissionHelper cameraPermissionHelper;

    /**
     * source holds the last tapped source, and the permission listeners check it before opening
     * anything. pendingFile is the output file of the photo capture in progress and is read when
     * the 2104 result arrives.
     */
    private MediaSource source;
    private File pendingFile;

    private enum MediaSource{
        PHOTO_CAMERA, GALLERY, VIDEO_CAMERA
    }

    public static MediaPickerSheet newInstance(){
        return new MediaPickerSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_chat_media_picker_bottom_sheet_dialog, container, false);

        // The host activity must be a BaseActivity, or this cast throws.
        activity = (BaseActivity) getActivity();
        picker = new ImageSelector(activity, 2105);
        picker.setListener(this);

        RelativeLayout cameraIconContainer = (RelativeLayout) v.findViewById(R.id.camera_icon_container_relative_layout);
        RelativeLayout galleryIconContainer = (RelativeLayout) v.findViewById(R.id.gallery_container_relative_layout);
        RelativeLayout videoIconContainer = (RelativeLayout) v.findViewById(R.id.video_icon_container_relative_layout);

        LinearLayout cameraButton = (LinearLayout) v.findViewById(R.id.camera_button_linear_layout);
        LinearLayout galleryButton = (LinearLayout) v.findViewById(R.id.gallery_button_linear_layout);
        LinearLayout videoButton = (LinearLayout) v.findViewById(R.id.video_button_linear_layout);

        ViewUtils.setDrawableColor(cameraIconContainer, Color.parseColor("#5C6BC0"));
        ViewUtils.setDrawableColor(galleryIconContainer, Color.parseColor("#7E57C2"));
        ViewUtils.setDrawableColor(videoIconContainer, Color.parseColor("#EF5350"));

        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        // Each permission helper gets its own request code: 2102 for gallery and 2103 for camera.
        galleryPermissionHelper = new StoragePermissionHelper(activity, 2102);
        galleryPermissionHelper.setListener(galleryListener);

        cameraPermissionHelper = new StorageCameraPermissionHelper(activity, 2103);
        cameraPermissionHelper.setListener(cameraListener);

        return v;
    }

    /**
     * onDismissed fires on every detach, including right after a source was picked, because
     * onClick always dismisses.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if(listener != null){
            listener.onDismissed();
        }
    }

    public void setListener(MediaPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is passed to both helpers, and each helper was built with its
        // own request code.
        galleryPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        cameraPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker sees every activity result, including the capture codes handled below.
        if(picker != null){
            picker.onActivityResult(requestCode, resultCode, data);
        }

        // 2104: photo capture, 2106: video capture
        if(requestCode == 2104){
            if(resultCode == Activity.RESULT_OK){
                // The camera wrote into pendingFile through EXTRA_OUTPUT, so that file is what the
                // listener receives.
                if(listener != null) listener.onPhotoCaptured(pendingFile);

            }else{
                // delete file if any
                if(pendingFile != null){
                    if(pendingFile.exists()){
                        if(pendingFile.delete()){
                            // pendingFile is cleared only when deletion succeeds.
                            pendingFile = null;
                        }
                    }
                }
            }
        }
        else if(requestCode == 2106){
            if(resultCode == Activity.RESULT_OK){
                // The captured video is identified by the path of the URI in the result data.
                if(listener != null) listener.onVideoCaptured(new File(data.getData().getPath()));
            }else{
                if(data != null){
                    // On failure the camera's error arrives as a serialized extra under the key
                    // mcam_error.
                    Exception e = (Exception) data.getSerializableExtra("mcam_error");
                    e.printStackTrace();
                    Application.logDebug(e.getMessage());
                }
            }
        }
    }

    /**
     * Video skips the permission helpers and launches immediately.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.gallery_button_linear_layout){
            source = MediaSource.GALLERY;
            galleryPermissionHelper.ensurePermission();
        }
        else if(v.getId() == R.id.camera_button_linear_layout){
            source = MediaSource.PHOTO_CAMERA;
            cameraPermissionHelper.ensurePermission();
        }
        else if(v.getId() == R.id.video_button_linear_layout){
            source = MediaSource.VIDEO_CAMERA;
            openVideoCamera();
        }
        // The sheet closes right after the tap, before any permission answer or capture result.
        dismiss();
    }

    /**
     * The capture starts only when the activity is set and some app handles ACTION_IMAGE_CAPTURE.
     * A fresh image file is created, its file URI is passed as EXTRA_OUTPUT, and the request uses
     * code 2104. An IOException is printed and nothing is launched.
     */
    public void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (activity != null && takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                // Create the File where the photo should go
                pendingFile = ImageLoader.createImageFile(activity);
                if(pendingFile.exists()){
                    // Continue only if the File was successfully created
                    Uri photoURI = Uri.fromFile(pendingFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    activity.startActivityForResult(takePictureIntent, 2104);
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * The selection comes back through onSingleSelected or onMultiSelected.
     */
    public void openGallery() {
        picker.pickMultiple(1, false);
    }

    public void openVideoCamera() {
        // Video capture with a 0.5 countdown, a 5 MB file limit, a preferred height of 480, retry
        // allowed and no auto submit. The result returns with request code 2106.
        new MaterialCamera(activity)
                .countdownMinutes(0.5f)
                .primaryColorRes(R.color.colorCameraPrimary)
                .maxAllowedFileSize(5 * 1024 * 1024L) // 5 MB
                .videoPreferredHeight(480)
                .qualityProfile(0)
                .allowRetry(true)
                .labelConfirm(R.string.send)
                .labelRetry(R.string.retry)
                .autoSubmit(false)
                .start(2106);
    }

    /**
     * The gallery opens only when storage is granted and the last tap was the gallery button.
     */
    private StoragePermissionHelper.StoragePermissionListener galleryListener = new StoragePermissionHelper.StoragePermissionListener() {
        @Override
        public void onResult(boolean isGranted) {
            if(isGranted){
                if(source == MediaSource.GALLERY){
                    openGallery();
                }
            }
        }
    };

    /**
     * The camera opens only when permission is granted and the last tap was the photo camera
     * button.
     */
    private StorageCameraPermissionHelper.StorageCameraPermissionListener cameraListener = new StorageCameraPermissionHelper.StorageCameraPermissionListener() {
        @Override
        public void onResult(boolean isGranted) {
            if(isGranted){
                if(source == MediaSource.PHOTO_CAMERA){
                    openCamera();
                }
            }
        }
    };

    @Override
    public void onSingleSelected(String photoPath) {
        if(listener != null) listener.onFileSelected(new File(photoPath));
    }

    @Override
    public void onMultiSelected(ArrayList<String> photoPaths) {
        // Nothing is reported for an empty selection or when no listener is set.
        if(listener == null || photoPaths.size() == 0) return;

        List<File> files = new ArrayList<>();
        for (String path : photoPaths) {
            files.add(new File(path));
        }

        // One path goes to onFileSelected, so a single choice looks the same as onSingleSelected.
        // For example, [a.jpg] gives onFileSelected(a.jpg), and two paths give onFilesSelected
        // with both files.
        if(photoPaths.size() > 1){
            listener.onFilesSelected(files);
        }else{
            listener.onFileSelected(files.get(0));
        }
    }

    /**
     * Receives capture, selection and dismissal events. onDismissed comes from onDetach.
     */
    public interface MediaPickerListener{
        void onPhotoCaptured(File file);
        void onVideoCaptured(File file);
        void onFileSelected(File file);
        void onFilesSelected(List<File> files);
        void onDismissed();
    }
}
