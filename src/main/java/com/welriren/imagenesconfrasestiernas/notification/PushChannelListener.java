package com.welriren.imagenesconfrasestiernas.notification;

import com.d.a.a.e;
import com.d.a.a.i;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the message callback does anything; the other callbacks from the channel are ignored.
 */
public class PushChannelListener implements e {

    private static NotificationCallbacks.OnNotificationListener listener;

    public static void setListener(NotificationCallbacks.OnNotificationListener listener) {
        PushChannelListener.listener = listener;
    }

    @Override
    public void a(String s, Set<i> set) {

    }

    @Override
    public void a(String s, i i) {

    }

    @Override
    public void b(String s, i i) {

    }

    @Override
    public void a(String s, Exception e) {

    }

    @Override
    public void a(String s, String s1, String s2) {
        try {
            JSONObject json = new JSONObject(s2);
            // Requires register to have been called beforehand, since the listener is used without
            // a null check.
            listener.onNotification(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(String s) {

    }
}
