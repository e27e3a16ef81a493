/*
 * Shows an alert dialog with a text field and passes the typed text to a ReportListener when Send
 * is pressed. The listener is read at click time, so it may be set before or after
 * showReportDialog. Text that is empty or only whitespace is dropped without a call. Each call to
 * showReportDialog builds a new dialog and a new field.
 */
package com.welriren.imagenesconfrasestiernas.views.report;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

public class ReportDialog {

    public interface ReportListener {
        void onReport(String body);
    }

    private BaseActivity activity;
    private ReportListener listener;

    public ReportDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public void showReportDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The layout is inflated with no parent, because the dialog provides its own container
        // through setView.
        View dialoglayout = activity.getLayoutInflater().inflate(R.layout.dialog_report, null);
        builder.setView(dialoglayout);

        final EditText editText = (EditText) dialoglayout.findViewById(R.id.dialog_report_body_edit_text);

        builder.setTitle(activity.getString(R.string.report_title));
        builder.setMessage(activity.getString(R.string.report_subtitle));
        builder.setPositiveButton(activity.getString(R.string.report_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trim is used only for the emptiness check. The untrimmed text is what gets
                // passed, so "  hi " reaches onReport as "  hi ".
                if (editText.getText().toString().trim().length() > 0 && listener != null) {
                    listener.onReport(editText.getText().toString());
                }
            }
        });
        // The cancel handler does nothing. The dialog's default button behaviour closes it.
        builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        builder.create().show();
    }

    public void setReportListener(ReportListener listener) {
        this.listener = listener;
    }
}
