/*
 * Extends the support library's TabLayout with a SparseArray mapping int keys to badge objects;
 * its one constructor passes context, attributes and default style straight to TabLayout.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.SparseArray;

public class BadgeTabLayout extends TabLayout {

    private final SparseArray<Object> badges = new SparseArray<>();

    public BadgeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
