package com.welriren.imagenesconfrasestiernas.libs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welriren.imagenesconfrasestiernas.R;

/**
 * Opens the system chooser to share a text or an image. The chooser is started for a result with
 * the caller's request code, so the caller can react when the user comes back.
 */
public class ShareHelper {

    public static void shareText(Activity activity, int requestCode, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share)), requestCode);
    }

    public static void shareImage(Activity activity, int requestCode, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType("image/*");

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share)), requestCode);
    }
}
