// Stand-in for CropImageActivity of com.theartofdev.edmodo:android-image-cropper, which is not
// served here. It has no crop window: it crops the largest centred rectangle of the asked aspect
// ratio (the whole image when the ratio is not fixed), scales it down to fit inside the requested
// size, writes it to a JPEG file in the cache and hands back its Uri, as the library's activity does.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        getWindow().setBackgroundDrawable(new ColorDrawable(
                options.getIntExtra(CropImage.CROP_IMAGE_EXTRA_BACKGROUND_COLOR, Color.argb(119, 0, 0, 0))));

        Intent result = new Intent();
        try {
            Uri output = crop(options);
            // The result goes into two separate extras, which this stub's
            // CropImage.getActivityResult reads; the library puts one parcelable ActivityResult
            // under a single key.
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_URI, output);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Intent options) throws IOException {
        Uri source = options.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bitmap bitmap;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            // The whole image is decoded at full size, and its EXIF orientation is ignored; the
            // library samples large images down and rotates them by their EXIF orientation.
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + source);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int aspectX = options.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_X, 1);
        int aspectY = options.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_Y, 1);
        if (options.getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false)) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, height * aspectX / aspectY);
            } else {
                height = Math.max(1, width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);

        int reqWidth = options.getIntExtra(CropImage.CROP_IMAGE_EXTRA_REQUEST_WIDTH, 0);
        int reqHeight = options.getIntExtra(CropImage.CROP_IMAGE_EXTRA_REQUEST_HEIGHT, 0);
        if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
            float scale = Math.min(reqWidth / (float) width, reqHeight / (float) height);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }

        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }
}
