package com.welriren.imagenesconfrasestiernas.notification;

import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the message callback does anything; the other callbacks from the channel are ignored.
 */
public class PushChannelListener implements PresenceChannelEventListener {

    private static NotificationCallbacks.OnNotificationListener listener;

    public static void setListener(NotificationCallbacks.OnNotificationListener listener) {
        PushChannelListener.listener = listener;
    }

    @Override
    public void onUsersInformationReceived(String s, Set<User> set) {

    }

    @Override
    public void userSubscribed(String s, User i) {

    }

    @Override
    public void userUnsubscribed(String s, User i) {

    }

    @Override
    public void onAuthenticationFailure(String s, Exception e) {

    }

    @Override
    public void onEvent(String s, String s1, String s2) {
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
    public void onSubscriptionSucceeded(String s) {

    }
}
