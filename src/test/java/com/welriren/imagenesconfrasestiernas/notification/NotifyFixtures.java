/*
 * Shared helpers for the notification tests. They put rows and files straight onto the
 * parse-server, deliver Parse push payloads as the broadcast the app receives, and read back what
 * Robolectric's shadows recorded: posted notifications, scheduled alarms and started activities.
 * awaitNotification and fire idle the main looper, so callers can assert right after them.
 */
package com.welriren.imagenesconfrasestiernas.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Rows and broadcasts the notification tests share. */
public final class NotifyFixtures {
    /**
     * The Base64 text of the PNG that uploadPng posts, decoded with Android's Base64 before it is
     * sent.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGO4YJCAFTEMLQkAfsZYAY468MoAAAAASUVORK5CYII=";

    private NotifyFixtures() {}

    /** Uploads a small PNG to parse-server's files; returns its URL. */
    public static String uploadPng() {
        try {
            // POSTs the raw bytes to the files endpoint with the application id and master key
            // headers and the image/png content type.
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER + "/files/p.png").openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("X-Parse-Application-Id", "imagenesconfrasestiernas");
            c.setRequestProperty("X-Parse-Master-Key", "imagenesconfrasestiernasMasterKey");
            c.setRequestProperty("Content-Type", "image/png");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(Base64.decode(PNG, Base64.DEFAULT));
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] chunk = new byte[4096];
                // Copies the response until read returns no more bytes; the JSON body carries the
                // stored file's URL.
                for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            }
            return new JSONObject(buffer.toString("UTF-8")).getString("url");
        } catch (Exception e) {
            // Any failure, including a bad response code surfacing as an exception, becomes an
            // AssertionError, so callers need not declare the checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** A user with a display name and a profile photo; returns its objectId. */
    public static String newUser(String name) throws Exception {
        String url = uploadPng();
        // The Photo's thumbnail File takes its name from the last path segment of the uploaded
        // URL.
        String photo = Backend.create("Photo", new JSONObject().put("thumbnail", new JSONObject()
                .put("__type", "File").put("name", url.substring(url.lastIndexOf('/') + 1)).put("url", url)));
        // nanoTime keeps usernames unique when the same display name is used many times on one
        // server.
        String username = name.toLowerCase() + System.nanoTime();
        return Backend.request("POST", "/users", new JSONObject().put("username", username)
                .put("password", "secret").put("displayName", name)
                .put("profilePhoto", Backend.pointer("Photo", photo))).getString("objectId");
    }

    public static JSONObject user(String id) {
        return Backend.pointer("_User", id);
    }

    /** The broadcast Android delivers for a Parse push with this payload. */
    public static void push(JSONObject data) {
        // The payload goes in "com.parse.Data" as a JSON string, sent to the app's package only.
        Intent intent = new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(Backend.APP_PACKAGE).putExtra("com.parse.Data", data.toString());
        Application.getContext().sendBroadcast(intent);
    }

    public static NotificationManager notifications() {
        return (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits until a notification with this id is posted, and returns it. */
    public static Notification awaitNotification(final int id) {
        // Polls until the shadow NotificationManager holds a notification with this id, then reads
        // it again to return it.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(notifications()).getNotification(id) != null; }
        });
        return shadowOf(notifications()).getNotification(id);
    }

    /** The alarm scheduled to broadcast to this receiver. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) Application.getContext().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches by the class name of the saved intent's component; intents without a
            // component are skipped, and the first match is returned.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        // fail throws, so the null return is never reached.
        fail("no alarm for " + receiver.getName());
        return null;
    }

    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        AlarmManager alarms = (AlarmManager) Application.getContext().getSystemService(Context.ALARM_SERVICE);
        // Firing only delivers the broadcast; idling the main looper runs the receiver's posted
        // work before the caller asserts.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The last screen the activity started of this class (Robolectric keeps the starts, newest first). */
    public static Intent startedScreen(android.app.Activity from, Class<?> screen) {
        // getNextStartedActivity removes each start as it reads it, so starts of other screens
        // before the match are used up too.
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) return started;
        }
        fail("no start of " + screen.getName());
        return null;
    }
}
