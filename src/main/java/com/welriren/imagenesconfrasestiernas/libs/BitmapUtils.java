/*
 * Scales and crops bitmaps. scaleFile decodes a file through a BitmapDrawable built from the
 * application's resources and passes the result to scaleBitmap. scaleBitmap fits the image inside
 * a width and height limit, keeping its aspect ratio and never enlarging it, then re-encodes it as
 * an 80-quality JPEG and wraps the bytes in an EncodedImage with the scaled size. cropToSquare
 * cuts the centred square whose side equals the shorter edge.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.libs.image.EncodedImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapUtils {

    public static EncodedImage scaleFile(File file, int maxWidth, int maxHeight) {

        // The file is decoded synchronously on the calling thread.
        BitmapDrawable drawable = new BitmapDrawable( Application.getInstance().getApplicationContext().getResources(), file.getAbsolutePath() );
        Bitmap bitmap = drawable.getBitmap();

        return BitmapUtils.scaleBitmap( bitmap, maxWidth, maxHeight );
    }

    public static EncodedImage scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {

        int finalWidth;
        int finalHeight;

        // An image already within both limits keeps its size, so this method never upscales:
        // 800x600 under a 1000x1000 limit stays 800x600.
        if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {

            float ratio;

            // The side with the smaller ratio to its limit drives the ratio, so both fit. Example:
            // 2000x1000 with a max of 1000x1000 gives ratio 0.5 and an output of 1000x500. Equal
            // ratios take the height branch.
            if ((float) maxWidth / bitmap.getWidth() < (float) maxHeight / bitmap.getHeight()) {

                ratio = (float) maxWidth / (float) bitmap.getWidth();
                finalWidth = maxWidth;
                // The cast truncates. For 1999x1000 under 1000x1000 the ratio is about 0.50025, so
                // the height becomes (int) 500.25 = 500.
                finalHeight = (int) (bitmap.getHeight() * ratio);

            } else {

                ratio = (float) maxHeight / (float) bitmap.getHeight();
                finalHeight = maxHeight;
                finalWidth = (int) (bitmap.getWidth() * ratio);
            }

        } else {

            finalHeight = bitmap.getHeight();
            finalWidth = bitmap.getWidth();
        }

        // Scale the bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The stream is re-encoded at quality 80, so even an image that was not resized loses some
        // detail.
        scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, blob);
        byte[] bitmapdata = blob.toByteArray();

        return new EncodedImage(new ByteArrayInputStream(bitmapdata), scaledBitmap.getWidth(), scaledBitmap.getHeight());
    }

    public static Bitmap cropToSquare(Bitmap bitmap) {

        Bitmap newBitmap;

        // Crop the image.

        if (bitmap.getWidth() >= bitmap.getHeight()) {

            // The x offset is half the width minus half the height. For 401x300 that is 200 - 150
            // = 50, leaving 50 columns on the left and 51 on the right.
            newBitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );

        } else {

            newBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );

        }

        return newBitmap;

    }
}
