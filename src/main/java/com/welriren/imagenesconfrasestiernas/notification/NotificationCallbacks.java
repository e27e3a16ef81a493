/*
 * Hooks a single handler into both notification sources, the push receiver and the channel
 * listener, so each one delivers JSON payloads to the same place; calling it again replaces the
 * handler in both.
 */
package com.welriren.imagenesconfrasestiernas.notification;

import org.json.JSONObject;

public class NotificationCallbacks {

    public static void register(OnNotificationListener listener) {
        PushBroadcastReceiver.setListener(listener);
        PushChannelListener.setListener(listener);
    }

    public interface OnNotificationListener {
        public void onNotification(JSONObject data);
    }

}
