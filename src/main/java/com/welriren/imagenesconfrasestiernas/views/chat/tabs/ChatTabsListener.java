/*
 * Callbacks by which a chat list tab reports that a chat was favorited, unfavorited or changed.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.tabs;

import com.welriren.imagenesconfrasestiernas.model.Chat;

public interface ChatTabsListener {
    public void onChatFavorited(Chat chat);
    public void onChatUnfavorited(Chat chat);
    public void onChatChanged(Chat chat);
}
