/*
 * Recolours a view's background in place; the background must be a GradientDrawable, as from a
 * shape drawable, or the cast throws.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ViewUtils {

    public static void setDrawableColor(View v, int color) {
        GradientDrawable d = (GradientDrawable) v.getBackground();
        d.setColor(color);
    }
}
