/*
 * Receives pushes through Parse and decides where their payload goes. When the app is in the
 * background, the payload is handed to PushDispatcher; in the foreground it goes to the listener
 * registered through NotificationCallbacks instead. A tap on a push opens it through the same
 * dispatcher.
 */
package com.welriren.imagenesconfrasestiernas.notification;

import android.content.Context;
import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.notification.push.PushDispatcher;
import com.parse.ParsePushBroadcastReceiver;
import com.sjl.foreground.Foreground;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {

    /**
     * Static, so the handler set once through NotificationCallbacks is seen by every receiver
     * instance.
     */
    private static NotificationCallbacks.OnNotificationListener listener;

    public static void setListener(NotificationCallbacks.OnNotificationListener listener) {
        PushBroadcastReceiver.listener = listener;
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject data = parsePayload(intent);

        // In the foreground a payload with no registered listener is dropped, and no dispatcher is
        // created.
        if (Foreground.get().isBackground()) {
            PushDispatcher dispatcher = new PushDispatcher(context, intent, data);
            dispatcher.dispatch();
            Application.logDebug("NOTIFICATION RECEIVED");
            Application.logDebug(data.toString());
        } else {
            if (listener != null) {
                listener.onNotification(data);
            }
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        JSONObject data = parsePayload(intent);
        PushDispatcher dispatcher = new PushDispatcher(context, intent, data);
        dispatcher.handleTap();
    }

    /**
     * Reads the JSON string from the "com.parse.Data" extra; if it is malformed, an empty object
     * is returned so callers still get a non-null result.
     */
    private JSONObject parsePayload(Intent intent) {
        String payload = null;
        JSONObject data = new JSONObject();

        try {
            payload = intent.getExtras().getString("com.parse.Data");
            data = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

}
