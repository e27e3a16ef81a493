/*
 * Stand-in for com.afollestad:material-camera's CaptureActivity, which is not served here. A plain
 * activity without a screen of its own: it asks the device's video camera for a recording within
 * the limits MaterialCamera passed, copies it into the app's cache and returns it as a file Uri.
 * On failure it returns RESULT_CANCELED with the exception under MaterialCamera.ERROR_EXTRA.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CaptureActivity extends Activity {

    static final String LENGTH_LIMIT = "length_limit";
    static final String MAX_ALLOWED_FILE_SIZE = "max_allowed_file_size";
    static final String QUALITY_PROFILE = "quality_profile";

    private static final int CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;

        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        long lengthLimit = getIntent().getLongExtra(LENGTH_LIMIT, -1);
        long maxFileSize = getIntent().getLongExtra(MAX_ALLOWED_FILE_SIZE, -1);
        int quality = getIntent().getIntExtra(QUALITY_PROFILE, -1);
        if (lengthLimit > 0) capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int) (lengthLimit / 1000));
        if (maxFileSize > 0) capture.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxFileSize);
        // CamcorderProfile.QUALITY_LOW is 0 and QUALITY_HIGH is 1, the two values the intent takes.
        if (quality == 0 || quality == 1) capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);

        if (capture.resolveActivity(getPackageManager()) == null) {
            fail(new Exception("No video camera is available on this device"));
            return;
        }
        startActivityForResult(capture, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) return;

        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        try {
            File file = new File(getCacheDir(), "VID_" + System.currentTimeMillis() + ".mp4");
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();

            setResult(RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
            finish();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        setResult(RESULT_CANCELED, new Intent().putExtra(MaterialCamera.ERROR_EXTRA, e));
        finish();
    }
}
