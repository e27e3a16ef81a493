/*
 * Listens on a presence channel from the Pusher client and turns each event's data string into
 * JSON for the handler registered through NotificationCallbacks. Only onEvent acts; the presence,
 * subscription and authentication callbacks do nothing here.
 */
package com.welriren.imagenesconfrasestiernas.notification;

import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushChannelListener implements PresenceChannelEventListener {

    /**
     * Shared by all instances and set through NotificationCallbacks.register.
     */
    private static NotificationCallbacks.OnNotificationListener listener;

    public static void setListener(NotificationCallbacks.OnNotificationListener listener) {
        PushChannelListener.listener = listener;
    }

    @Override
    public void onUsersInformationReceived(String channelName, Set<User> users) {

    }

    @Override
    public void userSubscribed(String channelName, User user) {

    }

    @Override
    public void userUnsubscribed(String channelName, User user) {

    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {

    }

    @Override
    public void onEvent(String channelName, String eventName, String data) {
        // Event data that is not valid JSON is printed and dropped; a listener is expected to be
        // registered before events arrive.
        try {
            JSONObject json = new JSONObject(data);
            listener.onNotification(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {

    }
}
