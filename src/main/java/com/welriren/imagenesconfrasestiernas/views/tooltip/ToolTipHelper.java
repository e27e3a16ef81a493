/*
 * Shows the "make friends" tooltip only while a stored preference flag is unset, and can hide it
 * later on request. One shared helper is reused across screens, and each getInstance call swaps in
 * the caller's activity. showToolTip builds the tooltip inside the ToolTipRelativeLayout found by
 * id and then sets the flag. hideToolTip removes the last tooltip this helper showed.
 */
package com.welriren.imagenesconfrasestiernas.views.tooltip;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.PreferencesHelper;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public class ToolTipHelper {
    private static ToolTipHelper instance;
    private BaseActivity activity;
    private ToolTipView toolTip;

    /**
     * Later calls return that same helper, now working on the activity they pass in, so the
     * tooltip shows on the screen that asks and a shown one can still be hidden.
     */
    public static ToolTipHelper getInstance(BaseActivity activity) {
        if (instance != null) {
            instance.activity = activity;
            return instance;
        }

        instance = new ToolTipHelper(activity);

        return instance;
    }

    public ToolTipHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * rootViewId must name a ToolTipRelativeLayout in the current activity's layout; view is the
     * anchor the tooltip points at.
     */
    public void showToolTip(int rootViewId, View view) {

        if (!PreferencesHelper.isToolTipMakeFriendsShown()) {
            ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) activity.findViewById(rootViewId);
            View content = LayoutInflater.from(activity).inflate(R.layout.tooltip_default, null);
            TextView tooltipTextView = (TextView) content.findViewById(R.id.tooltip_default_text_view);
            tooltipTextView.setText(activity.getString(R.string.make_friends));

            toolTip = toolTipRelativeLayout.showToolTipForView(new ToolTip()
                    .withContentView(content)
                    .withColor(ContextCompat.getColor(activity, R.color.colorNotificationBubble))
                    .withTextColor(Color.WHITE)
                    .withAnimationType(ToolTip.AnimationType.FROM_TOP), view);

            // The flag is set right after showing, so later calls, from any screen, skip the
            // tooltip.
            PreferencesHelper.markToolTipMakeFriendsShown();
        }
    }

    public void hideToolTip() {
        // Only a tooltip already shown can be removed; if no ToolTipView is held, nothing happens.
        if (PreferencesHelper.isToolTipMakeFriendsShown()) {
            if (toolTip != null) {
                toolTip.remove();
            }
        }
    }

}
