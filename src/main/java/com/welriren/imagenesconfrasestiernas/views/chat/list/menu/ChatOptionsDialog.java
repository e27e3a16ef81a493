/*
 * Shows a three-item long-press menu for one chat and reports the tapped item to a listener as an
 * Option value. show builds the labels from the chat's current favorite state, and its click
 * handler maps the tapped index back to an Option. setListener must be called before the user
 * taps, or the tap is reported to no one.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.list.menu;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.model.Chat;

import java.util.ArrayList;

public class ChatOptionsDialog {

    private BaseActivity context;
    private OptionListener listener;

    /**
     * Read twice for each menu: once in show to choose the middle label, and again when that
     * middle item is tapped.
     */
    private Chat chat;

    public ChatOptionsDialog(BaseActivity context, Chat chat) {
        this.context = context;
        this.chat = chat;
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so only code in this package, such as the chats list fragment, can compare
     * against these values.
     */
    enum Option {
        CLEAR_CHAT,
        ADD_TO_FAVORITES,
        REMOVE_FROM_FAVORITES,
        CANCEL
    }

    public interface OptionListener {
        void onOptionSelected(Option option);
    }

    public void show() {
        ArrayList<CharSequence> options = new ArrayList<>();

        // Only the middle label differs between the branches. Index 0 always holds the clear label
        // and index 2 the cancel label, which the click switch below relies on.
        if (chat.isFavoriteForCurrentUser()) {
            options.add(context.getString(R.string.clear_conversation));
            options.add(context.getString(R.string.remove_from_favorites));
            options.add(context.getString(android.R.string.cancel));
        } else {
            options.add(context.getString(R.string.clear_conversation));
            options.add(context.getString(R.string.add_to_favorites));
            options.add(context.getString(android.R.string.cancel));
        }

        CharSequence[] optionsArray = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener the tap does nothing here, and the dialog still closes as an
                // item-list dialog does after a selection.
                if (listener != null) {
                    switch (which) {
                        case 0:
                            listener.onOptionSelected(Option.CLEAR_CHAT);
                            break;
                        case 1:
                            // The favorite state is checked again rather than remembered, so the
                            // Option follows the chat's state at tap time.
                            if (chat.isFavoriteForCurrentUser()) {
                                listener.onOptionSelected(Option.REMOVE_FROM_FAVORITES);
                            } else {
                                listener.onOptionSelected(Option.ADD_TO_FAVORITES);
                            }
                            break;
                        case 2:
                            listener.onOptionSelected(Option.CANCEL);
                            dialog.dismiss();
                            break;
                    }
                }
            }
        };

        builder.setItems(optionsArray, handler);
        builder.show();
    }

}
