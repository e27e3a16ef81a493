/*
 * Delivers Parse push payloads as broadcasts and checks what the app posts and records. Each
 * notification push needs a Notification row on the server, made by notificationPush, which the
 * app reads to build the text. Standard pushes with a pushId leave a PushReport row; received and
 * opened times are asserted. Cases where nothing may be posted are checked by
 * assertOnlyTheNextPushIsPosted, which sends a valid push after them and requires it to be the
 * only one shown. Tap tests send the notification's content intent, which starts MainTabsActivity,
 * and read the screen it routes to.
 */
package com.welriren.imagenesconfrasestiernas.notification;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostViewerActivity;

import com.parse.ParseInstallation;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Parse pushes arriving while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

    @Test
    public void eachTypeOfPushPostsItsNotificationAndAStandardOneReportsItsReceipt() throws Exception {
        String me = Backend.logInNewUser("Ana", new JSONObject()).getObjectId();
        String sender = NotifyFixtures.newUser("Berta");
        String chat = Backend.create("Chat", new JSONObject().put("type", "normal"));
        String message = Backend.create("Message", new JSONObject().put("user", NotifyFixtures.user(sender))
                .put("body", "¿Quedamos?").put("chat", Backend.pointer("Chat", chat)));
        String pushId = "push" + System.nanoTime();

        // Each row holds the payload, the notification id expected, the content title and the
        // content text. The id 1006 belongs to three types, so a notification left over from an
        // earlier row could satisfy the wait; cancelAll after each row prevents this.
        Object[][] cases = {
                {new JSONObject().put("type", "standard").put("title", "Frase del día").put("body", "Buenos días")
                        .put("imageUrl", NotifyFixtures.uploadPng()).put("pushId", pushId),
                        1005, "Frase del día", "Buenos días"},
                {new JSONObject().put("type", "newMessage").put("messageId", message), 1000, "Berta", "¿Quedamos?"},
                {notificationPush(me, sender, "profileVisited"), 1001, "Nueva notificación", "Berta ha visitado tu perfil"},
                {notificationPush(me, sender, "postLike"), 1004, "Nueva notificación", "A Berta le gusta tu publicación"},
                {notificationPush(me, sender, "postComment"), 1003, "Nueva notificación", "Berta ha comentado tu publicación"},
                {notificationPush(me, sender, "newFollower"), 1006, "Nueva notificación", "Berta ha empezado a seguirte"},
                {notificationPush(me, sender, "followerNewFeedPost"), 1008, "Nueva notificación", "Berta ha publicado algo nuevo"},
                {notificationPush(me, sender, "feedPostComment"), 1006, "Nueva notificación", "Berta ha comentado tu publicación"},
                {notificationPush(me, sender, "feedPostLike"), 1007, "Nueva notificación", "A Berta le gusta tu publicación"},
                {notificationPush(me, sender, "feedPostShare"), 1006, "Nueva notificación", "Berta ha compartido tu publicación"},
                {new JSONObject().put("type", "newFeedPost").put("userDisplayName", "Berta")
                        .put("userProfilePhotoUrl", NotifyFixtures.uploadPng()), 1010,
                        "Nueva publicación", "Berta ha hecho una nueva publicación"},
        };
        for (Object[] c : cases) {
            NotifyFixtures.push((JSONObject) c[0]);
            Notification shown = NotifyFixtures.awaitNotification((Integer) c[1]);
            // The payload is the failure message, so a failing row names its push type.
            assertEquals(c[0].toString(), c[2], shadowOf(shown).getContentTitle().toString());
            assertEquals(c[3], shadowOf(shown).getContentText().toString());
            NotifyFixtures.notifications().cancelAll();
        }

        // The standard row's unique pushId picks out its own PushReport, which must carry
        // receivedAt.
        JSONObject report = Backend.find("PushReport", new JSONObject().put("pushId", pushId)).getJSONObject(0);
        assertTrue(report.has("receivedAt"));
    }

    /**
     * The app reads the Notification row named by notificationId, so the row is made first with
     * Ana as target and the sender as user, unseen.
     */
    private static JSONObject notificationPush(String me, String sender, String type) throws Exception {
        String id = Backend.create("Notification", new JSONObject().put("type", type)
                .put("target", NotifyFixtures.user(me)).put("user", NotifyFixtures.user(sender)).put("seen", false));
        return new JSONObject().put("type", type).put("notificationId", id);
    }

    @Test
    public void aTypeTurnedOffInTheUsersSettingsPostsNothingAndReportsNothing() throws Exception {
        // feedPostNotification is off in the settings the user signs in with.
        String settings = Backend.create("UserSettings", new JSONObject().put("vibrate", false)
                .put("feedPostNotification", false));
        String me = Backend.logInNewUser("Ana", new JSONObject()
                .put("settings", Backend.pointer("UserSettings", settings))).getObjectId();
        // The settings as the app holds them once it has read them.
        com.welriren.imagenesconfrasestiernas.model.AppUser.getCurrent().getSettings().fetch();
        String pushId = "push" + System.nanoTime();

        // The test expects neither the standard push nor the newFeedPost push to post anything
        // while this setting is off.
        NotifyFixtures.push(new JSONObject().put("type", "standard").put("title", "Frase").put("body", "Hola")
                .put("imageUrl", NotifyFixtures.uploadPng()).put("pushId", pushId));
        NotifyFixtures.push(new JSONObject().put("type", "newFeedPost").put("userDisplayName", "Berta")
                .put("userProfilePhotoUrl", NotifyFixtures.uploadPng()));

        // An absent notification gives nothing to wait for, so a later valid push stands as the
        // point by which these two would have been handled.
        assertOnlyTheNextPushIsPosted(me);
        assertEquals(0, Backend.find("PushReport", new JSONObject().put("pushId", pushId)).length());
    }

    @Test
    public void aPushMissingARequiredKeyPostsNothing() throws Exception {
        String me = Backend.logInNewUser("Ana", new JSONObject()).getObjectId();
        String pushId = "push" + System.nanoTime();

        // Each payload lacks one key that a valid push of its kind carries: the standard one has
        // no imageUrl, profileVisited no notificationId, newFeedPost no userProfilePhotoUrl, and
        // the last has no type.
        NotifyFixtures.push(new JSONObject().put("type", "standard").put("title", "Frase").put("body", "Hola")
                .put("pushId", pushId));
        NotifyFixtures.push(new JSONObject().put("type", "profileVisited"));
        NotifyFixtures.push(new JSONObject().put("type", "newFeedPost").put("userDisplayName", "Berta"));
        NotifyFixtures.push(new JSONObject().put("notificationId", "x"));

        assertOnlyTheNextPushIsPosted(me);
        assertEquals(0, Backend.find("PushReport", new JSONObject().put("pushId", pushId)).length());
    }

    @Test
    public void tappingAStandardPushOpensTheScreenOfItsControllerAndReportsTheOpen() throws Exception {
        // Signed in as the app does it: this device's installation saved for the user.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        Backend.logInNewUser("Ana", new JSONObject()).saveInstallation();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return ParseInstallation.getCurrentInstallation().getObjectId() != null; }
        });
        String post = Backend.create("Post", new JSONObject().put("hidden", false));
        final String pushId = "push" + System.nanoTime();
        NotifyFixtures.push(new JSONObject().put("type", "standard").put("title", "Frase").put("body", "Hola")
                .put("imageUrl", NotifyFixtures.uploadPng()).put("pushId", pushId)
                .put("controller", "PostViewer").put("id", post));

        // The standard push's controller "PostViewer" and id must reach PostViewerActivity as its
        // "postId" extra.
        assertEquals(post, tapAndOpen(1005, PostViewerActivity.class).getStringExtra("postId"));

        // The same PushReport row must hold both receivedAt and openedAt once the tap has been
        // handled.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                org.json.JSONArray rows = Backend.find("PushReport", new JSONObject().put("pushId", pushId));
                return rows.length() == 1 && rows.getJSONObject(0).has("receivedAt") && rows.getJSONObject(0).has("openedAt");
            }
        });
    }

    @Test
    public void tappingACommentPushOpensItsPostAndMarksTheNotificationRead() throws Exception {
        String me = Backend.logInNewUser("Ana", new JSONObject()).getObjectId();
        String post = Backend.create("Post", new JSONObject().put("hidden", false));
        JSONObject push = notificationPush(me, NotifyFixtures.newUser("Berta"), "postComment");
        final String notification = push.getString("notificationId");
        // The post pointer is added to the Notification row, which the comment push's tap then
        // opens.
        Backend.request("PUT", "/classes/Notification/" + notification, new JSONObject().put("post", Backend.pointer("Post", post)));
        NotifyFixtures.push(push);

        assertEquals(post, tapAndOpen(1003, PostViewerActivity.class).getStringExtra("postId"));
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The tap must set the Notification row's seen flag on the server.
                return Backend.request("GET", "/classes/Notification/" + notification, null).getBoolean("seen");
            }
        });
    }

    /** Taps the posted notification; the launcher it opens routes to the screen, whose start is returned. */
    private static Intent tapAndOpen(int notificationId, Class<?> screen) throws Exception {
        // Sending the content intent starts an activity on the application; that start must be
        // MainTabsActivity, which is then built from the same intent so that its routing starts
        // the target screen.
        NotifyFixtures.awaitNotification(notificationId).contentIntent.send();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; }
        });
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainTabsActivity.class.getName(), opened.getComponent().getClassName());

        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class, opened).setup().get();
        return NotifyFixtures.startedScreen(main, screen);
    }

    /** Sends a valid push after the ones under test; once it is posted, it must be the only one. */
    private static void assertOnlyTheNextPushIsPosted(String me) throws Exception {
        // A profileVisited push posts under 1001; once that is shown, exactly one notification may
        // exist.
        NotifyFixtures.push(notificationPush(me, NotifyFixtures.newUser("Berta"), "profileVisited"));
        NotifyFixtures.awaitNotification(1001);
        assertEquals(1, shadowOf(NotifyFixtures.notifications()).getAllNotifications().size());
    }
}
