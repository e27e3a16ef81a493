/*
 * Checks the main screen's app bar against backend data. It seeds three notifications for a new
 * user, two of them unseen, and two chats with another user whose unread counts for this user are
 * 4 and 0. It then expects the badges to read 2 and 1. Those numbers show that the notification
 * badge counts unseen notifications and the chat badge counts chats with unread messages, not
 * messages. Finally it clicks each bar button and reads the activity that click started from the
 * shadow's queue.
 */
package com.welriren.imagenesconfrasestiernas.views.toolbar;

import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.discovery.DiscoveryActivity;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.notification.NotificationsListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppBarControllerTest {

    @Test
    public void badgesShowTheBackendsCountsAndTheButtonsOpenTheirScreens() throws Exception {
        Backend.seedConfig(new JSONObject());
        AppUser user = Backend.logInNewUser("Lectora", new JSONObject().put("ageRangeMin", 18));
        JSONObject me = Backend.pointer("_User", user.getObjectId());
        for (boolean seen : new boolean[]{false, false, true}) {
            Backend.create("Notification", new JSONObject().put("target", me).put("seen", seen));
        }
        // This second user exists only so that each chat has two members.
        JSONObject other = Backend.pointer("_User", Backend.request("POST", "/users", new JSONObject()
                .put("username", "otra" + System.nanoTime()).put("password", "secret")).getString("objectId"));
        // unreadMessagesCount is keyed by the reader's objectId. Counts of 4 and 0 yield a chat
        // badge of 1, so only chats with a nonzero count add to it.
        for (int unread : new int[]{4, 0}) {
            Backend.create("Chat", new JSONObject().put("users", new JSONArray().put(me).put(other))
                    .put("unreadMessagesCount", new JSONObject().put(user.getObjectId(), unread)));
        }

        MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        final TextView notifications = (TextView) activity.findViewById(R.id.app_bar_item_notifications_total_notifications_text_view);
        final TextView chats = (TextView) activity.findViewById(R.id.app_bar_item_notifications_total_unread_messages_text_view);
        // The counts load from the backend after setup, so this waits until both badges hold the
        // expected text.
        Backend.idleUntil(() -> "2".contentEquals(notifications.getText()) && "1".contentEquals(chats.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_item_notifications_total_notifications_relative_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_item_notifications_total_unread_messages_relative_layout).getVisibility());

        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) ;
        activity.findViewById(R.id.app_bar_item_notifications_relative_layout).performClick();
        assertEquals(NotificationsListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Opening the notifications list hides their badge straight away.
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_item_notifications_total_notifications_relative_layout).getVisibility());
        activity.findViewById(R.id.app_bar_item_messages_relative_layout).performClick();
        assertEquals(ChatsListTabsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.app_bar_item_discovery_relative_layout).performClick();
        assertEquals(DiscoveryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
