package com.welriren.imagenesconfrasestiernas.base;

import com.d.a.a.i;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.notification.PushChannelListener;
import com.welriren.imagenesconfrasestiernas.services.networkstatus.NetworkChangeReceiver;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static holder for the single push client, its presence channel and the reconnect timer.
 */
public class PusherManager {

    private static com.d.a.c_2 pusher;
    private static com.d.a.a.d_2 channel;

    // Scheduled executor
    private static ScheduledExecutorService scheduler;

    private static com.d.a.b.b_2 connectionListener = new com.d.a.b.b_2() {
        @Override
        public void a(com.d.a.b.d_2 connectionEvent) {
            // Reconnects only while the app is in the foreground; any other state, including a
            // background disconnect, stops the timer.
            if (Application.getInstance().isInForeground() && connectionEvent.a() == com.d.a.b.c_2.DISCONNECTED) {
                startReconnectTimer();
            } else {
                stopReconnectTimer();
            }
            Application.logDebug(connectionEvent.a().toString());
        }

        @Override
        public void a(String channelName, String eventName, Exception e) {}
    };

    public static void connect() {
        // No-op when logged out or when a client already exists, so at most one client is created.
        if (!AppUser.isLoggedIn() || pusher != null) { return; }

        com.d.a.c.b_2 authorizer = new com.d.a.c.b_2("https://app-server.example/pusher/auth");
        HashMap<String, String> params = new HashMap<>();
        // The session token is sent with every channel authorization request.
        params.put("authToken", AppUser.getCurrent().getSessionToken());
        authorizer.a(params);

        com.d.a.d_2 options = new com.d.a.d_2().a(authorizer);
        pusher = new com.d.a.c_2("YOUR_PUSHER_APP_KEY", options);

        // The channel is created only once, together with the first client.
        if (channel == null) {
            setUpPresenceChannel();
        }
    }

    private static void setUpPresenceChannel() {
        if (pusher == null) { return; }

        // Presence channel name is "presence-" plus the current user's object id.
        channel = pusher.a("presence-" + AppUser.getCurrent().getObjectId(), new com.d.a.a.e(){
            @Override
            public void a(String channelName, String eventName, String data) {}

            @Override
            public void a(String channelName, i data) {}


            @Override
            public void b(String channelName, i data) {}


            @Override
            public void a(String channelName, Exception e) {}


            @Override
            public void a(String channelName) {}


            @Override
            public void a(String channelName, Set<i> members) {}
        });

        subscribeNotifications();

        // Reconnects when the network returns, but only if the app is in the foreground.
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
        channel.a("notification", new PushChannelListener());
    }

    // Retries the connection every 3 seconds until the timer is stopped
    private static synchronized void startReconnectTimer() {
        // Stops any existing timer first so only one retry loop runs.
        stopReconnectTimer();
        scheduler = Executors.newSingleThreadScheduledExecutor();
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
                scheduler.shutdownNow();
            } catch (Exception ex) {
            }
        }
    }

    public static void reconnect() {
        if (pusher != null) {
            // Registers the listener again on each connect, so the timer logic sees every state
            // change.
            pusher.a(connectionListener);
        }
    }

    public static void disconnect() {
        if (pusher != null) {
            pusher.a();
        }

        // Also stops retries so the timer cannot reconnect after an explicit disconnect.
        stopReconnectTimer();
    }

}
