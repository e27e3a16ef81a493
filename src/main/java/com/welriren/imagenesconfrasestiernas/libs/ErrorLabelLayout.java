/*
 * Stacks one input view and a text label below it in a vertical LinearLayout so the input can show
 * an error message. The label is built at construction but is inserted only when the first child
 * arrives. That child's background is kept so setError can tint it with the error colour. A child
 * with a background must therefore have been added before setError is called.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorLabelLayout extends LinearLayout implements ViewGroup.OnHierarchyChangeListener {

    private TextView errorView;
    private int errorColor;
    private Drawable childBackground;

    public ErrorLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorLabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setOnHierarchyChangeListener(this);
        setOrientation(LinearLayout.VERTICAL);
        // Default for both the label text and the background tint; setErrorColor changes both,
        // since setError reads the field on each call.
        errorColor = Color.parseColor("#F8BBD0");

        createErrorView();
    }

    private void createErrorView() {
        errorView = new TextView(getContext());
        // Focusable even in touch mode so that requestFocus in setError can move focus to the
        // message.
        errorView.setFocusable(true);
        errorView.setFocusableInTouchMode(true);
        errorView.setTextSize(12);
        errorView.setTextColor(errorColor);
        // 4dp on each side, converted for the screen density, e.g. 8 px at density 2.0.
        errorView.setPadding(dpToPx(4), 0, dpToPx(4), 0);
    }

    public void setErrorColor(int errorColor) {
        this.errorColor = errorColor;
        errorView.setTextColor(this.errorColor);
    }

    public void setError(String errorMessage) {
        errorView.setVisibility(VISIBLE);
        errorView.setText(errorMessage);
        errorView.requestFocus();
        // SRC_ATOP lays the error colour over the background's painted pixels and leaves its
        // transparent ones clear.
        childBackground.setColorFilter(errorColor, PorterDuff.Mode.SRC_ATOP);
    }

    private int dpToPx(float dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public void onChildViewAdded(View parent, View child) {

        // The first child is the wrapped input; the error label is appended below it
        if(getChildCount()==1) {
            // The child must have a background for setError to tint.
            childBackground = getChildAt(0).getBackground();
            // Adding the label calls this listener again with a count of 2, so the check keeps it
            // from being added twice.
            addView(errorView);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {

    }

}
