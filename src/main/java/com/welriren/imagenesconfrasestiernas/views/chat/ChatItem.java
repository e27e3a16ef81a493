/*
 * Describes one row of the chat inbox list: a chat, an app-of-the-day slot or an ad slot, told
 * apart by the type that each constructor sets. The one-argument Chat constructor always gives
 * CHAT, and the NativeAdLoader one always gives OC_NATIVE_AD_LIST_ITEM.
 */
package com.welriren.imagenesconfrasestiernas.views.chat;

import com.welriren.imagenesconfrasestiernas.model.Chat;
import com.welriren.imagenesconfrasestiernas.views.ads.model.SmallNativeAd;
import com.welriren.imagenesconfrasestiernas.views.ads.view.NativeAdLoader;

public class ChatItem {

    public enum Type {
        CHAT,
        APP_OF_THE_DAY,
        NATIVE_AD_LIST_ITEM,
        OC_NATIVE_AD_LIST_ITEM,
    }

    private SmallNativeAd nativeAdItem;
    private Chat chat;
    private Type type;
    private int state = 0;
    private NativeAdLoader nativeAdLoader;

    public ChatItem(Chat chat) {
        this.chat = chat;
        type = Type.CHAT;
    }

    public ChatItem(Chat chat, Type type) {
        this.chat = chat;
        this.type = type;
    }

    public ChatItem(NativeAdLoader nativeAdLoader) {
        type = Type.OC_NATIVE_AD_LIST_ITEM;
        this.nativeAdLoader = nativeAdLoader;
    }

    /**
     * Leaves chat and loader null, as the app-of-the-day row uses it, so callers should check
     * getType before reading getChat.
     */
    public ChatItem(Type type) {
        this.type = type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public SmallNativeAd getNativeAdItem() {
        return nativeAdItem;
    }

    public Type getType() {
        return type;
    }

    public Chat getChat() {
        return chat;
    }

    public NativeAdLoader getNativeAdLoader() {
        return nativeAdLoader;
    }
}
