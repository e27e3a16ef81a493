/*
 * Stretches or shrinks a view's layout height on every animation frame, so the caller builds it
 * with a view, a change and a starting height, then starts it on that view.
 */
package com.welriren.imagenesconfrasestiernas.libs.onlineusers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Grows or shrinks a view's height from startHeight by deltaHeight over the animation
public class HeightAnimation extends Animation {

    final int deltaHeight;
    View view;
    int startHeight;

    public HeightAnimation(View view, int deltaHeight, int startHeight) {
        this.view = view;
        this.deltaHeight = deltaHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Height moves in step with interpolated time: start 0 and delta 120 at time 0.5 give 60,
        // and the int cast drops any fraction.
        int newHeight = (int) (this.startHeight + this.deltaHeight * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        // Changing the layout params alone does not remeasure the view, so a layout pass is
        // requested on every frame.
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework that this animation changes the view's bounds.
        return true;
    }

}
