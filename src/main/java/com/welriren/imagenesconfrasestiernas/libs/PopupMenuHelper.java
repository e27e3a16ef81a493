/*
 * Inflates a menu resource into a PopupMenu anchored to the given view, shows it and passes the
 * clicked item to the listener.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

public class PopupMenuHelper {

    public interface MenuItemListener {

        void onItemClick(MenuItem item);
    }

    public static void showPopupMenu(Context context, View view, int menuRes, final MenuItemListener listener) {

        PopupMenu popupMenu = new PopupMenu( context, view );
        popupMenu.getMenuInflater().inflate( menuRes, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                if ( listener != null ) listener.onItemClick( item );

                // Returning true marks the click as handled even when no listener is set.
                return true;
            }
        });

        popupMenu.show();
    }

}
