package com.welriren.imagenesconfrasestiernas.libs;

import android.content.res.Resources;

/**
 * Converts between pixels and density-independent pixels at the screen's density.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        // For example, 16 dp at density 2.0 gives 32 px. Uses the system density, not a particular
        // context's.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
