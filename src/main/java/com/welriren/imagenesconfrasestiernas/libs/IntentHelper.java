package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents to other apps.
 */
public class IntentHelper {

    /**
     * Opens the URL in the browser. The new-task flag lets a context that is not an activity (a
     * push receiver) start it too.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
