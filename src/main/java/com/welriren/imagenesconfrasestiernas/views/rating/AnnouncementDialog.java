/*
 * Wraps RatingDialog as a rate-this-app prompt and handles that dialog's callbacks itself. Each
 * call to show counts one access; once the stored count reaches the threshold and the prompt is
 * not disabled, the dialog opens in in-app-only mode, so picking stars closes it at once. Five
 * stars open the store and fewer stars open FeedbackDialog. Each outcome is logged as an analytics
 * event, and Rate, Later and No Thanks also notify the optional dismiss listener.
 */
package com.welriren.imagenesconfrasestiernas.views.rating;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;

public class AnnouncementDialog implements RatingListener, RatingActionListener {

    public AnnouncementDialog(Context context, int numberOfAccesses) {
        this.context = context;
        // A zero or negative count keeps the default of 10; e.g. 0 gives 10 and 3 gives 3.
        if (numberOfAccesses > 0) {
            this.threshold = numberOfAccesses;
        }
    }

    private Context context;
    private int threshold = 10;
    private DismissListener dismissListener;

    public AnnouncementDialog setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public void show() {
        try {
            // A new RatingDialog is built on every call. setThreshold(5) means only a five-star
            // pick counts as positive, and recordAccess both increments the stored access count
            // and decides whether to show the prompt.
            new RatingDialog(this.context, "")
                    .setTitle(this.context.getString(R.string.do_you_like_this_app))
                    .setMessage(this.context.getString(R.string.rate_this_app))
                    .setInAppOnly(true)
                    .setPositiveText(this.context.getString(R.string.rate))
                    .setNegativeText(this.context.getString(R.string.later))
                    .setNeutralText(this.context.getString(R.string.no_thanks))
                    .setProgressColor(ContextCompat
                            .getColor(this.context, R.color.colorSecondaryText))
                    .setThreshold(5)
                    .setRatingListener(this)
                    .setActionListener(this)
                    .recordAccess(this.threshold);
        } catch (Exception ex) {

        }
    }

    public static boolean isRatingDisabled() {
        return RatingDialog.isDisabledInPrefs();
    }

    @Override
    public void onRatingSelected(int rating) {
        FeedbackDialog dialog = new FeedbackDialog(this.context);
        dialog.show();
        // RatingDialog calls this for ratings below five, before onRated, so a four-star pick logs
        // NegativeRate here and then reaches onRated without a Rate event.
        Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsDialog", "NegativeRate");
    }

    @Override
    public void onRated(int rating) {
        if (rating == 5) {
            Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsDialog", "Rate");
        }
        // onRated runs for every rating, low or high, so the dismiss listener also fires after the
        // feedback dialog has opened.
        if (this.dismissListener != null) {
            this.dismissListener.onDismissed();
        }
    }

    @Override
    public void onLater() {
        // RatingDialog resets its stored access count to zero before this call, so the prompt
        // returns only after the threshold is reached again.
        if (this.dismissListener != null) {
            this.dismissListener.onDismissed();
        }
        Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsDialog", "Later");
    }

    @Override
    public void onNoThanks() {
        // RatingDialog has already written its disabled flag, so later show calls still count
        // accesses but never display the prompt.
        if (this.dismissListener != null) {
            this.dismissListener.onDismissed();
        }
        Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsDialog", "NoThanks");
    }

    @Override
    public void onShown() {
        Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsDialog", "Show");
    }

    public interface DismissListener {
        void onDismissed();
    }
}
