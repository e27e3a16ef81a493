/*
 * Drives the notifications flow end to end against the backend. It seeds two unseen notifications
 * for the logged-in user and one for another user, then checks the app bar badge on
 * MainTabsActivity. It opens the list from the notifications item and checks the order and texts
 * of its rows. It then waits until the backend holds no unseen notification for the user and
 * brings MainTabsActivity back to the foreground so the badge recounts. The helpers only create
 * rows and read row texts; all state lives in the backend and the two activities.
 */
package com.welriren.imagenesconfrasestiernas.views.notification;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.notification.NotifyFixtures;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListActivityTest {

    @Test
    public void theListShowsMyNotificationsNewestFirstAndMarksThemSeenSoTheBadgeDropsToZero() throws Exception {
        final String me = Backend.logInNewUser("Ana", new JSONObject()).getObjectId();
        String berta = NotifyFixtures.newUser("Berta");
        String carla = NotifyFixtures.newUser("Carla");
        notification(me, berta, "profileVisited");
        notification(me, carla, "newFollower");
        // Targets Berta, not the logged-in user, so it must stay out of both the badge count of 2
        // and the list's 2 rows.
        notification(berta, carla, "newFollower");

        ActivityController<MainTabsActivity> main = Robolectric.buildActivity(MainTabsActivity.class).setup();
        final View badge = main.get().findViewById(R.id.app_bar_item_notifications_total_notifications_relative_layout);
        final TextView count = (TextView) main.get().findViewById(R.id.app_bar_item_notifications_total_notifications_text_view);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return badge.getVisibility() == View.VISIBLE; }
        });
        assertEquals("2", count.getText().toString());

        main.get().findViewById(R.id.app_bar_item_notifications_relative_layout).performClick();
        // The click only records an intent; the list activity is built by hand from it, after
        // MainTabsActivity is paused and stopped as leaving it would do.
        Intent started = NotifyFixtures.startedScreen(main.get(), NotificationsListActivity.class);
        main.pause().stop();
        NotificationsListActivity list = Robolectric.buildActivity(NotificationsListActivity.class, started).setup().get();

        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.notifications_list_recycler_view);
        Backend.idleUntil(new Callable<Boolean>() {
            // Waiting on the second row's text as well keeps the assertions below from reading a
            // row that is not yet bound.
            public Boolean call() { return rows.getChildCount() == 2 && bodyOf(rows, 1).length() > 0; }
        });
        // Carla's notification was created after Berta's, so newest first puts it at position 0.
        assertEquals("Carla ha empezado a seguirte", bodyOf(rows, 0));
        assertEquals("Berta ha visitado tu perfil", bodyOf(rows, 1));
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Backend.find("Notification", new JSONObject().put("target", NotifyFixtures.user(me))
                        .put("seen", false)).length() == 0;
            }
        });

        // Restarting and resuming MainTabsActivity is what must refresh the badge, now expected to
        // read 0 and be hidden.
        main.restart().resume();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return count.getText().toString().equals("0"); }
        });
        assertEquals(View.GONE, badge.getVisibility());
    }

    private static void notification(String target, String user, String type) throws Exception {
        Backend.create("Notification", new JSONObject().put("type", type).put("seen", false)
                .put("target", NotifyFixtures.user(target)).put("user", NotifyFixtures.user(user)));
    }

    /**
     * Reads the laid-out child at that index, which matches the adapter position while the list
     * sits at its top.
     */
    private static String bodyOf(RecyclerView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.content_notifications_list_item_body_text_view))
                .getText().toString();
    }
}
