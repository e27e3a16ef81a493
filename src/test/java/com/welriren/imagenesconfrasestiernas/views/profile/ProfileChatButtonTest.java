/*
 * Checks that the profile's message button opens a chat with the profile's user and, pressed
 * again, reopens the same chat instead of creating another. chatOpenedByButton clicks the button,
 * waits for a ChatActivity start and returns its chatId extra; the test then reads the chat's
 * users from the backend through ChatSeed.
 */
package com.welriren.imagenesconfrasestiernas.views.profile;

import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatSeed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileChatButtonTest {

    @Test
    public void theProfilesMessageButtonStartsAChatWithThatUserAndLaterReopensIt() throws Exception {
        ChatSeed seed = new ChatSeed();
        String ana = ChatSeed.user("Ana");
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userId", ana)).setup().get();
        Backend.idleUntil(() -> "Ana".equals(String.valueOf(activity.getTitle())));

        String chat = chatOpenedByButton(activity);
        JSONArray users = ChatSeed.chat(chat).getJSONArray("users");
        assertEquals(2, users.length());
        // Users are listed in order: the seed's logged-in user first, then Ana.
        assertEquals(seed.me.getObjectId(), users.getJSONObject(0).getString("objectId"));
        assertEquals(ana, users.getJSONObject(1).getString("objectId"));

        assertEquals(chat, chatOpenedByButton(activity));
        // Only one Chat row matches Ana in its users, so the second press created none.
        assertEquals(1, Backend.find("Chat", new JSONObject().put("users", Backend.pointer("_User", ana))).length());
    }

    private static String chatOpenedByButton(ProfileActivity activity) {
        activity.findViewById(R.id.content_profile_send_message_relative_layout).performClick();
        final Intent[] started = new Intent[1];
        // The array lets the lambda hand the intent out; each call takes the next started
        // activity, so starts of other screens are skipped until a ChatActivity appears.
        Backend.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(ChatActivity.class.getName()));
        return started[0].getStringExtra("chatId");
    }
}
