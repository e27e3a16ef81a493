/*
 * Stand-in for com.afollestad:material-camera's MaterialCamera, which is not served here. Only the
 * members the app calls. start() opens CaptureActivity (also a stand-in), which records through
 * the device's own video camera and returns the recording as a file Uri, with the error under
 * "mcam_error" when it fails, as the library does.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;

public class MaterialCamera {

    public static final String ERROR_EXTRA = "mcam_error";

    private Activity activity;
    private long lengthLimitMs = -1;
    private long maxFileSize = -1;
    private int qualityProfile = -1;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    public MaterialCamera countdownMinutes(float lengthLimitMin) {
        lengthLimitMs = (long) (lengthLimitMin * 60f * 1000f);
        return this;
    }

    /** The platform camera draws its own screen, so the colour is not used. */
    public MaterialCamera primaryColorRes(int colorRes) {
        return this;
    }

    public MaterialCamera maxAllowedFileSize(long size) {
        maxFileSize = size;
        return this;
    }

    /** The platform capture intent has no height setting; the quality profile decides it. */
    public MaterialCamera videoPreferredHeight(int height) {
        return this;
    }

    public MaterialCamera qualityProfile(int profile) {
        qualityProfile = profile;
        return this;
    }

    /** Retry and confirm happen in the platform camera's own screen. */
    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    /**
     * Ignored here, so the platform camera's own flow decides; in the library autoSubmit skips its
     * confirm screen.
     */
    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera labelConfirm(int stringRes) {
        return this;
    }

    public MaterialCamera labelRetry(int stringRes) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(activity, CaptureActivity.class)
                .putExtra(CaptureActivity.LENGTH_LIMIT, lengthLimitMs)
                .putExtra(CaptureActivity.MAX_ALLOWED_FILE_SIZE, maxFileSize)
                .putExtra(CaptureActivity.QUALITY_PROFILE, qualityProfile);
        activity.startActivityForResult(intent, requestCode);
    }
}
