package com.welriren.imagenesconfrasestiernas.views.chat;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsTabsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Chats seeded through the backend's REST API for the chat tests: a logged-in user, other users,
 * their chats and messages (the cloud code's triggers keep each chat's last message and counts),
 * and what the chat screens show.
 */
public final class ChatSeed {
    /**
     * The logged-in user; every chat made by chatWith includes this user, and favourite and
     * signedOutElsewhere act on them.
     */
    public final AppUser me;

    /** A new user logged in on the app, with this package's config row in place (no house ads). */
    public ChatSeed() {
        try {
            // House native ads are turned off in this package's config row before any user logs in
            // or any screen reads the config.
            Backend.seedConfig(new JSONObject().put("appHouseAdNativeEnable", false));
            me = Backend.logInNewUser("Yo", new JSONObject());
        } catch (Exception e) {
            // Checked exceptions from the backend calls become AssertionError, so a failed seed
            // fails the test where it happens.
            throw new AssertionError(e);
        }
    }

    /** A new user (not logged in) with the given display name; returns its objectId. */
    public static String user(String name) {
        try {
            // Only the lowercased letters of the name are kept, and nanoTime is appended, so
            // repeated names still get unique usernames: "Amiga 0" becomes "amiga" followed by the
            // nanoTime digits.
            String username = name.toLowerCase().replaceAll("[^a-z]", "") + System.nanoTime();
            return Backend.request("POST", "/users", new JSONObject().put("username", username)
                    .put("password", "secret").put("displayName", name)).getString("objectId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A chat of mine with a new user of that name (as Chat.initNormalChat makes it), holding the
     * given messages from that user, oldest first.
     */
    public String chatWith(String name, String... bodies) {
        try {
            String other = user(name);
            // Both users get read and write in the ACL, and no public entry is set, so only these
            // two users have access to the chat.
            JSONObject both = new JSONObject().put("read", true).put("write", true);
            String chat = Backend.create("Chat", new JSONObject().put("type", "normal")
                    .put("users", new JSONArray().put(Backend.pointer("_User", me.getObjectId()))
                            .put(Backend.pointer("_User", other)))
                    .put("ACL", new JSONObject().put(me.getObjectId(), both).put(other, both)));
            for (String body : bodies) {
                // Messages are created one at a time in argument order, so their createdAt order
                // matches bodies. All of them come from the other user, so each counts as unread
                // for me.
                Backend.create("Message", new JSONObject().put("chat", Backend.pointer("Chat", chat))
                        .put("user", Backend.pointer("_User", other)).put("body", body));
            }
            return chat;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the chat one of my favourites, as the cloud function createFavoriteChat does. */
    public void favourite(String chat) {
        try {
            // Both the Favorite row and the chat's favoriteFor map are written. The tests read
            // each of them (the Favorite rows by chatId and user, favoriteFor by my id).
            Backend.create("Favorite", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))
                    .put("type", "chat").put("chatId", chat));
            Backend.request("PUT", "/classes/Chat/" + chat, new JSONObject()
                    .put("favoriteFor", new JSONObject().put(me.getObjectId(), true)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ends my sessions on the backend (as a log-out elsewhere does), so the app's queries fail. */
    public void signedOutElsewhere() {
        try {
            // The where clause is JSON, URL-encoded as a query parameter. With no sessions in the
            // results, nothing is deleted.
            JSONArray sessions = Backend.request("GET", "/sessions?where=" + java.net.URLEncoder.encode(
                    new JSONObject().put("user", Backend.pointer("_User", me.getObjectId())).toString(), "UTF-8"), null)
                    .getJSONArray("results");
            for (int i = 0; i < sessions.length(); i++) {
                Backend.request("DELETE", "/sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the snackbar the screen shows, "" without one. */
    public static String snackbar(Activity activity) {
        TextView text = (TextView) activity.findViewById(R.id.snackbar_text);
        // Without a snackbar on screen the view is absent, so this returns "".
        return text == null ? "" : text.getText().toString();
    }

    public static JSONObject chat(String id) {
        return Backend.request("GET", "/classes/Chat/" + id, null);
    }

    public static JSONArray messages(String chat) {
        try {
            return Backend.find("Message", new JSONObject().put("chat", Backend.pointer("Chat", chat)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The activity laid out before it resumes: on a phone its first frame (which creates the tabs'
     * fragments) comes long before the backend answers the queries that onResume starts.
     */
    public static <T extends Activity> T laidOut(Class<T> activityClass) {
        // The lifecycle is driven step by step instead of by setup(), so the tabs' fragments have
        // views before the backend replies to the onResume queries.
        return Robolectric.buildActivity(activityClass).create().start().postCreate(null).visible().resume().get();
    }

    /** The list of the chats list's tab (0 all, 1 favourites). */
    public static RecyclerView tab(ChatsListTabsActivity activity, int tab) {
        ChatsTabsAdapter tabs = (ChatsTabsAdapter) ((ViewPager) activity.findViewById(R.id.content_chats_list_tabs_pager_view)).getAdapter();
        // The tab's fragment must already have its view, so this needs an activity laid out as in
        // laidOut.
        return (RecyclerView) tabs.getItem(tab).getView().findViewById(R.id.fragment_chats_list_recycler_view);
    }

    /** The text of a view in the list's row at that position, "" unless the view is shown. */
    public static String text(RecyclerView list, int position, int id) {
        // A position that is not laid out (for example, scrolled off) has no holder, and then this
        // returns "".
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        TextView view = row == null ? null : (TextView) row.itemView.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
