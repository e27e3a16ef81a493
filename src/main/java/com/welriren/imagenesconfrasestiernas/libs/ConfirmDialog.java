/*
 * Shows a yes/no AlertDialog and tells the listener which button was pressed. Closing it with back
 * calls neither method. A null listener just closes the dialog.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Yes/no dialog with a title and a message. The listener hears which button was pressed.
 */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public static void show(Context context, String title, String message, final ConfirmListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check lets a caller show the dialog with no listener.
                        if (listener != null) listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCancel();
                    }
                })
                .show();
    }
}
