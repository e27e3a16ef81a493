/*
 * Asks the user whether they want to send feedback; in the rating flow this follows a low star
 * rating. Confirming opens SendFeedbackDialog, cancelling dismisses this dialog, and both choices
 * are logged as analytics events.
 */
package com.welriren.imagenesconfrasestiernas.views.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;

public class FeedbackDialog implements DialogInterface.OnClickListener {

    public FeedbackDialog(Context context) {
        this.context = context;
    }

    private Context context;
    /**
     * Kept so the cancel branch of onClick can dismiss the dialog. It is set only in show, so
     * onClick relies on show having run first.
     */
    private AlertDialog dialog;

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.help_us_improve_by_giving_us_some_feedback);

        builder.setTitle(R.string.send_feedback).setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(R.string.send_feedback, this);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // This object listens for both buttons, so which is what tells the two apart.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SendFeedbackDialog dialog = new SendFeedbackDialog(
                    FeedbackDialog.this.context);
            dialog.show();
            Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsFeedbackDialog", "SendFeedback");
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            FeedbackDialog.this.dialog.dismiss();
            Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsFeedbackDialog", "Cancel");
        }
    }
}
