/*
 * Keeps one static real-time push client for the logged-in user, subscribed to a presence channel
 * named after the user's object id, whose "notification" events go to PushChannelListener. connect
 * builds the client with an HTTP authorizer that sends the session token, and subscribes the
 * channel. reconnect opens the connection with a shared state listener. While the app is in the
 * foreground, a dropped connection starts a retry every three seconds, and restored network
 * triggers a reconnect. disconnect closes the client and clears the client and channel, so the
 * next connect starts fresh.
 */
package com.welriren.imagenesconfrasestiernas.base;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.notification.PushChannelListener;
import com.welriren.imagenesconfrasestiernas.services.networkstatus.NetworkChangeReceiver;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PusherManager {

    private static Pusher pusher;
    /**
     * Presence channel for the current user; null until setUpPresenceChannel runs, and again after
     * disconnect.
     */
    private static PresenceChannel channel;

    // Scheduled executor
    private static ScheduledExecutorService scheduler;

    /**
     * Shared listener passed to every reconnect and unbound in disconnect; it acts only on the
     * state that each change reports.
     */
    private static ConnectionEventListener connectionListener = new ConnectionEventListener() {
        @Override
        public void onConnectionStateChange(ConnectionStateChange connectionEvent) {
            // Retries only while the app is in the foreground and the state is DISCONNECTED; any
            // other state, or a change while in the background, cancels pending retries.
            if (Application.getInstance().isInForeground() && connectionEvent.getCurrentState() == ConnectionState.DISCONNECTED) {
                startReconnectTimer();
            } else {
                stopReconnectTimer();
            }
            Application.logDebug(connectionEvent.getCurrentState().toString());
        }

        @Override
        public void onError(String message, String code, Exception e) {}
    };

    public static void connect() {
        // No-op when logged out or when a client already exists, so at most one client exists at a
        // time.
        if (!AppUser.isLoggedIn() || pusher != null) { return; }

        // The auth endpoint, host, port and app key come from string resources; the port string
        // must parse as an integer, or parseInt throws NumberFormatException.
        HttpAuthorizer authorizer = new HttpAuthorizer(Application.getContext().getString(R.string.pusher_auth_url));
        HashMap<String, String> params = new HashMap<>();
        // The session token is sent as an authToken header on each channel authorization request.
        params.put("authToken", AppUser.getCurrent().getSessionToken());
        authorizer.setHeaders(params);

        PusherOptions options = new PusherOptions().setAuthorizer(authorizer)
                .setHost(Application.getContext().getString(R.string.pusher_host))
                .setWsPort(Integer.parseInt(Application.getContext().getString(R.string.pusher_port)))
                .setEncrypted(false);
        // Only builds the client; the socket is opened by reconnect, which passes the shared
        // listener.
        pusher = new Pusher(Application.getContext().getString(R.string.pusher_app_key), options);

        // channel is cleared together with pusher in disconnect, so a fresh client normally gets a
        // fresh subscription.
        if (channel == null) {
            setUpPresenceChannel();
        }
    }

    private static void setUpPresenceChannel() {
        if (pusher == null) { return; }

        // The channel name includes the user's object id, so each user has their own presence
        // channel; the presence callbacks do nothing.
        channel = pusher.subscribePresence("presence-" + AppUser.getCurrent().getObjectId(), new PresenceChannelEventListener(){
            @Override
            public void onEvent(String channelName, String eventName, String data) {}

            @Override
            public void userSubscribed(String channelName, User data) {}


            @Override
            public void userUnsubscribed(String channelName, User data) {}


            @Override
            public void onAuthenticationFailure(String channelName, Exception e) {}


            @Override
            public void onSubscriptionSucceeded(String channelName) {}


            @Override
            public void onUsersInformationReceived(String channelName, Set<User> members) {}
        });

        subscribeNotifications();

        // Adds a network listener each time a channel is set up; it reconnects when connectivity
        // returns while the app is in the foreground.
        NetworkChangeReceiver.addListener(new NetworkChangeReceiver.NetworkStatusListener() {
            @Override
            public void onConnected() {
                if (Application.getInstance().isInForeground()) {
                    PusherManager.reconnect();
                }
            }

            @Override
            public void onDisconnected() {
            }

        });
    }

    private static void subscribeNotifications() {
        // Binds only the "notification" event, whose payloads PushChannelListener handles.
        channel.bind("notification", new PushChannelListener());
    }

    // Retries the connection every 3 seconds until the timer is stopped
    private static synchronized void startReconnectTimer() {
        // Any earlier scheduler is shut down before a new one is made, and the method is
        // synchronized so concurrent starts do not interleave.
        stopReconnectTimer();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first attempt comes 3 seconds after start, then one every 3 seconds. Exceptions from
        // reconnect are swallowed, because one thrown out of a fixed-rate task would stop all
        // later runs.
        scheduler.scheduleAtFixedRate
                  (new Runnable() {
                      public void run() {
                          try {
                              reconnect();
                          } catch (Exception ex) {}
                      }
                    }, 3, 3, TimeUnit.SECONDS);
    }

    private static void stopReconnectTimer() {
        if (scheduler != null) {
            try {
                // shutdownNow interrupts a running attempt and drops the queued ones; the field
                // keeps the shut-down executor until startReconnectTimer replaces it.
                scheduler.shutdownNow();
            } catch (Exception ex) {
            }
        }
    }

    public static void reconnect() {
        // Does nothing before connect has built a client, or after disconnect.
        if (pusher != null) {
            pusher.connect(connectionListener);
        }
    }

    public static void disconnect() {
        if (pusher != null) {
            // Unbinding before disconnecting keeps the resulting DISCONNECTED change from reaching
            // the listener and starting the retry timer.
            pusher.getConnection().unbind(ConnectionState.ALL, connectionListener);
            pusher.disconnect();
            // The client and its channel belong to the user logging out; the next connect builds
            // them for the user who logs in then.
            pusher = null;
            channel = null;
        }

        // Runs even when no client exists, so any pending retry timer is cancelled.
        stopReconnectTimer();
    }

}
