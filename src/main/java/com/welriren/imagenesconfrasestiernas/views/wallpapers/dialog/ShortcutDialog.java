/*
 * Asks the user, in a yes/no alert over the given activity, whether to create a wallpapers
 * shortcut, and reports a yes to an optional listener. The two show methods build the same dialog
 * and differ only in theme. The first picks a dark theme by platform version, the second uses the
 * activity's default dialog theme. The listener field is read when yes is clicked, so it may be
 * set before or after the dialog is shown.
 */
package com.welriren.imagenesconfrasestiernas.views.wallpapers.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

public class ShortcutDialog {

    private BaseActivity activity;

    private ShortcutListener shortcutListener;

    public ShortcutDialog(BaseActivity activity) {

        this.activity = activity;

    }

    public void showShortcutDialog() {

        // Lollipop and later get the Material alert theme; older releases fall back to the dark
        // Holo theme.
        AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                : new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle(activity.getString(R.string.wallpapers));
        builder.setMessage(activity.getString(R.string.would_you_like_to_create_wallpapers_shortcut));
        builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // With no listener set, yes only closes the dialog.
                if (shortcutListener != null) {
                    shortcutListener.onCreateShortcut();
                }

            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // do nothing

            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    public void showShortcutDialogCompat() {

        // No explicit theme is given, so the dialog follows the theme of the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.wallpapers));
        builder.setMessage(activity.getString(R.string.would_you_like_to_create_wallpapers_shortcut));
        builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (shortcutListener != null) {
                    shortcutListener.onCreateShortcut();
                }

            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // do nothing

            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    public void setShortcutListener(ShortcutListener listener) {

        shortcutListener = listener;

    }

    /**
     * The caller implements this to do the actual shortcut creation; it is called once per yes
     * click while set.
     */
    public static interface ShortcutListener {

        void onCreateShortcut();

    }

}
