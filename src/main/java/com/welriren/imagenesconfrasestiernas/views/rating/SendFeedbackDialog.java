/*
 * Collects a free-text feedback message in a dialog and, when Send is pressed with a non-blank
 * message, stores it as a Report saved in the background. Both buttons log an analytics event.
 */
package com.welriren.imagenesconfrasestiernas.views.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.model.Report;

public class SendFeedbackDialog implements DialogInterface.OnClickListener {

    public SendFeedbackDialog(Context context) {
        this.context = context;
    }

    private Context context;
    private View contentView;
    private EditText messageInput;
    private AlertDialog dialog;

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_five_stars_send_feedback, null);

        messageInput = (EditText) contentView.findViewById(R.id.dialog_five_stars_send_feedback_body_edit_text);
        messageInput.setHint(R.string.send_message);

        builder.setTitle(R.string.send_feedback).setView(contentView)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(R.string.report_send, this);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // messageInput is assigned in show, so this relies on show having run before any
            // click.
            String message = messageInput.getText().toString().trim();
            // Because the text is trimmed first, input of only spaces or newlines counts as empty
            // and nothing is saved; e.g. "  hi " is stored as "hi".
            if (message.length() > 0) {
                Report report = new Report();
                report.sendFeedback(message);
                // The save runs in the background, so the click handler returns without waiting
                // for it.
                report.saveInBackground();
            }
            // The Send event is logged even when the message was empty and no report was saved.
            Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsSendMessageDialog", "Send");
        } else {
            // Any button other than positive ends up here; only cancel is set up in show.
            Application.getInstance().trackEventWithLabel("FiveStars", "FiveStarsSendMessageDialog", "Cancel");
        }
    }
}
