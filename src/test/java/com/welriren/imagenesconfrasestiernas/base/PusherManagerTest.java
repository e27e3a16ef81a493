/*
 * Tests the realtime connection of MainTabsActivity against a Pusher-compatible server reached
 * over HTTP at PUSHER. Each test starts with a newly signed-in user, a seeded chat and message, a
 * built screen and a connectivity broadcast, then polls the server's presence-channel member list
 * until the user appears. The tests publish a notification event by POST and look for its banner
 * among the shown views, cut and restore the network, and log out and in as another user. Static
 * state in PusherManager and NetworkChangeReceiver is cleared by reflection before and after each
 * test.
 */
package com.welriren.imagenesconfrasestiernas.base;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.design.widget.NavigationView;

import com.pusher.client.Pusher;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.notification.NotifyFixtures;
import com.welriren.imagenesconfrasestiernas.services.networkstatus.NetworkChangeReceiver;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The realtime channel of a logged-in user's screens, through the Pusher stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PusherManagerTest {
    /**
     * Base of the server's HTTP API: /channels/presence-<id>/users lists members, and /events
     * accepts published events.
     */
    private static final String PUSHER = "http://127.0.0.1:6001/apps/imagenesconfrasestiernas";
    private ActivityController<MainTabsActivity> screen;
    private String me;
    private String message;

    @Before
    public void aLoggedInUsersScreenOnTheNetwork() throws Exception {
        // Cleared first, because statics set by an earlier test in this process would otherwise
        // carry over.
        forgetTheRealtimeStateOfEarlierTests();
        me = Backend.logInNewUser("Ana", new JSONObject()).getObjectId();
        String sender = NotifyFixtures.newUser("Berta");
        String chat = Backend.create("Chat", new JSONObject().put("type", "normal"));
        message = Backend.create("Message", new JSONObject().put("user", NotifyFixtures.user(sender))
                .put("body", "¿Quedamos?").put("chat", Backend.pointer("Chat", chat)));
        screen = Robolectric.buildActivity(MainTabsActivity.class).setup();
        // The broadcast goes out after the screen is set up, and the user's presence is then
        // awaited rather than assumed.
        networkChanged();
        awaitOnTheChannel(me, true);
    }

    @After
    public void closeTheScreenAndTheConnection() throws Exception {
        // The screen is taken down in lifecycle order before the statics are cleared.
        screen.pause().stop().destroy();
        forgetTheRealtimeStateOfEarlierTests();
    }

    @Test
    public void aNewMessageEventOnThePresenceChannelShowsTheBannerOnTheScreenInFront() throws Exception {
        publishNewMessage();
        // The banner is found by an exact text match among shown views, so any change to its
        // wording must be made here too.
        awaitBanner("Berta te ha enviado un mensaje");
    }

    @Test
    public void losingAndRegainingTheNetworkReconnects() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) Application.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network goes: the system says so, and the socket drops.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkChanged();
        ((Pusher) get(PusherManager.class, "pusher")).disconnect();
        // Both steps are needed before this wait: the broadcast reports the lost network to the
        // app, and the explicit disconnect is what removes the user from the server's member list.
        awaitOnTheChannel(me, false);

        // The saved NetworkInfo is restored and broadcast again on the same screen. Publishing
        // afterwards proves that events reach the new connection.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        networkChanged();
        awaitOnTheChannel(me, true);
        publishNewMessage();
        awaitBanner("Berta te ha enviado un mensaje");
    }

    @Test
    public void afterALogOutTheNextUserWhoLogsInJoinsTheirOwnChannel() throws Exception {
        NavigationView drawer = (NavigationView) screen.get().findViewById(R.id.nav_view);
        // Logs out through the drawer's menu item, as a user would.
        drawer.getMenu().performIdentifierAction(R.id.nav_log_out, 0);
        // The log-out finishes asynchronously, so the channel is checked only once no user is
        // signed in.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return !AppUser.isLoggedIn(); }
        });
        awaitOnTheChannel(me, false);
        // The first screen is closed here because the field is reassigned below, and @After closes
        // only the latest screen.
        screen.pause().stop().destroy();

        String carla = Backend.logInNewUser("Carla", new JSONObject()).getObjectId();
        screen = Robolectric.buildActivity(MainTabsActivity.class).setup();
        networkChanged();
        // The second user must show up on their own presence channel, which is named from their
        // object id.
        awaitOnTheChannel(carla, true);
    }

    private static void networkChanged() {
        Application.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Waits until the stand-in has (or no longer has) me on my presence channel. */
    private static void awaitOnTheChannel(final String user, final boolean present) {
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Fetched anew on each poll; the \A delimiter reads the whole response body as one
                // token.
                HttpURLConnection c = (HttpURLConnection) new URL(PUSHER + "/channels/presence-" + user + "/users").openConnection();
                try (InputStream in = c.getInputStream()) {
                    String users = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    // Looks for the id in quotes, so an id that only appears inside a longer
                    // string does not count. With present false, the poll ends once the quoted id
                    // is gone.
                    return users.contains("\"" + user + "\"") == present;
                }
            }
        });
    }

    /** Publishes on the stand-in, as the backend does when a message is sent to me. */
    private void publishNewMessage() throws Exception {
        // data is a JSON string inside the event, not a nested object, so it is built and then
        // turned into text.
        JSONObject event = new JSONObject().put("name", "notification").put("channel", "presence-" + me)
                .put("data", new JSONObject().put("type", "newMessage").put("messageId", message).toString());
        HttpURLConnection c = (HttpURLConnection) new URL(PUSHER + "/events").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(event.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test at once, before it waits for a banner that would never
        // come.
        assertEquals(200, c.getResponseCode());
    }

    private void awaitBanner(final String text) {
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shows(screen.get().getWindow().getDecorView(), text); }
        });
    }

    private static boolean shows(View view, String text) {
        // A matching TextView counts only if isShown, meaning it and all of its ancestors are
        // visible. A hidden match returns false for that branch, and the search goes on among its
        // siblings.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** One test process holds these statics for every test; a real process starts without them. */
    private static void forgetTheRealtimeStateOfEarlierTests() throws Exception {
        // The connection is closed first, then the receiver is nulled and the listener list
        // emptied, so the next screen has to register again.
        PusherManager.disconnect();
        set(NetworkChangeReceiver.class, "receiver", null);
        ((List<?>) get(NetworkChangeReceiver.class, "listeners")).clear();
    }

    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because only static fields are read, whatever their access.
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
