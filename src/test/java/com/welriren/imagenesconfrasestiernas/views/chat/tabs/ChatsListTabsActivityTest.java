/*
 * Tests the chats screens in Robolectric against a backend seeded per test by ChatSeed in logIn:
 * the two-tab list of all chats and favourites, and the single ChatsListActivity. Each test writes
 * backend rows first and lays out the activity. It then waits with Backend.idleUntil until the
 * rows it checks are bound and reads them through ChatSeed.text. Row options are reached through
 * chooseOption, which long-presses a row, checks the option's label and clicks it. openedChat
 * reads the next started ChatActivity intent, while mine and favourites build and query the
 * backend data the assertions compare against.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.tabs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatSeed;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatsListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.welriren.imagenesconfrasestiernas.views.chat.ChatSeed.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatsListTabsActivityTest {
    /**
     * View ids of the display name, last message and unread count inside a chat list row, read
     * through ChatSeed.text.
     */
    private static final int NAME = R.id.content_chat_list_item_display_name_text_view;
    private static final int LAST = R.id.content_chat_list_item_last_message_text_view;
    private static final int UNREAD = R.id.content_chat_list_item_unread_count_text_view;

    private ChatSeed seed;

    @Before
    public void logIn() {
        // A fresh seed for each test; seed.me's object id keys the hidden, read and favourite data
        // checked below.
        seed = new ChatSeed();
    }

    @Test
    public void theTabsListMyChatsWithTheirLastMessageAndUnreadCountAndMyFavourites() throws Exception {
        seed.chatWith("Ana", "hola", "¿qué tal?");
        String beto = seed.chatWith("Beto", "buenas");
        seed.favourite(beto);

        ChatsListTabsActivity activity = ChatSeed.laidOut(ChatsListTabsActivity.class);
        final RecyclerView all = ChatSeed.tab(activity, 0), favourites = ChatSeed.tab(activity, 1);
        // Waits on the last row of each tab, so both lists are filled before any assertion.
        Backend.idleUntil(() -> !text(all, 2, UNREAD).isEmpty() && !text(favourites, 0, NAME).isEmpty());

        // Row 0 is the app of the day; the chats follow, newest message first.
        assertEquals(3, all.getAdapter().getItemCount());
        // Beto's chat, made after Ana's, is newest and so takes row 1; its one message gives an
        // unread count of 1.
        assertEquals("Beto|buenas|1", text(all, 1, NAME) + "|" + text(all, 1, LAST) + "|" + text(all, 1, UNREAD));
        // Ana's two messages give an unread count of 2, with the later one, "¿qué tal?", as the
        // last message.
        assertEquals("Ana|¿qué tal?|2", text(all, 2, NAME) + "|" + text(all, 2, LAST) + "|" + text(all, 2, UNREAD));
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Beto", text(favourites, 0, NAME));
    }

    @Test
    public void clearingAChatFromItsOptionsHidesItsMessagesForMe() throws Exception {
        String ana = seed.chatWith("Ana", "hola");
        ChatsListTabsActivity activity = ChatSeed.laidOut(ChatsListTabsActivity.class);
        final RecyclerView all = ChatSeed.tab(activity, 0);
        Backend.idleUntil(() -> text(all, 1, LAST).equals("hola"));

        // Option 0 of a chat row's menu clears the chat, and a confirmation dialog naming the
        // other user follows.
        chooseOption(all, 1, 0, "Vaciar conversación");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Eliminar todos los mensajes con Ana?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The chat row stays in the list, but its last message turns empty once its messages are
        // hidden for me.
        Backend.idleUntil(() -> text(all, 1, LAST).isEmpty());
        assertEquals("Ana", text(all, 1, NAME));
        // The first message's hiddenFor array now holds an entry whose objectId is mine.
        JSONArray hiddenFor = ChatSeed.messages(ana).getJSONObject(0).getJSONArray("hiddenFor");
        assertEquals(seed.me.getObjectId(), hiddenFor.getJSONObject(0).getString("objectId"));
    }

    @Test
    public void aFavouritedChatJoinsTheFavouritesTabAndLeavesItWhenUnfavourited() throws Exception {
        String ana = seed.chatWith("Ana", "hola");
        ChatsListTabsActivity activity = ChatSeed.laidOut(ChatsListTabsActivity.class);
        final RecyclerView all = ChatSeed.tab(activity, 0), favourites = ChatSeed.tab(activity, 1);
        final TextView welcome = (TextView) ((View) favourites.getParent())
                .findViewById(R.id.fragment_chats_list_welcome_text_view);
        // The favourites tab starts empty and shows its welcome text.
        Backend.idleUntil(() -> text(all, 1, NAME).equals("Ana") && welcome.getVisibility() == View.VISIBLE);

        // Option 1 toggles the favourite; on a chat that is not yet a favourite it reads "Añadir a
        // favoritos".
        chooseOption(all, 1, 1, "Añadir a favoritos");
        Backend.idleUntil(() -> text(favourites, 0, NAME).equals("Ana"));
        // Exactly one Favorite row is stored for me and Ana's chat.
        assertEquals(1, favourites(ana).length());

        // On the favourites tab the same option 1 reads "Quitar de favoritos".
        chooseOption(favourites, 0, 1, "Quitar de favoritos");
        Backend.idleUntil(() -> favourites.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals("No tienes chats favoritos. Pulsa la estrella para elegir uno.", welcome.getText().toString());
        assertEquals("Ana", text(all, 1, NAME));
        // Removing the favourite deletes the Favorite row, while the chat stays in the all tab.
        assertEquals(0, favourites(ana).length());
    }

    @Test
    public void withNoCountKeptForMeOnlyTheMessagesAfterBothMyReadingAndMyClearingAreUnread() throws Exception {
        String ana = seed.chatWith("Ana", "hola", "¿qué tal?", "¿sigues ahí?");
        // Fetches the chat's messages ordered by createdAt, so index 0 is "hola" and index 1 is
        // "¿qué tal?".
        JSONArray sent = Backend.request("GET", "/classes/Message?order=createdAt&where=" + java.net.URLEncoder.encode(
                new JSONObject().put("chat", Backend.pointer("Chat", ana)).toString(), "UTF-8"), null).getJSONArray("results");
        // I read the chat after its first message and cleared it after its second.
        Backend.request("PUT", "/classes/Chat/" + ana, new JSONObject().put("unreadMessagesCount", new JSONObject())
                .put("lastMessageReadAt", mine(sent.getJSONObject(0))).put("lastMessageHiddenAt", mine(sent.getJSONObject(1))));

        // With unreadMessagesCount emptied, no count is kept for me. Reading stopped at "hola" and
        // clearing at "¿qué tal?", so only "¿sigues ahí?" comes after both, which gives "1".
        ChatsListTabsActivity activity = ChatSeed.laidOut(ChatsListTabsActivity.class);
        final RecyclerView all = ChatSeed.tab(activity, 0);
        Backend.idleUntil(() -> !text(all, 1, UNREAD).isEmpty());
        assertEquals("1", text(all, 1, UNREAD));
    }

    @Test
    public void aChatNamedInTheIntentOpensOnceAndARecreatedListNeitherOpensItAgainNorLosesItsTabs() throws Exception {
        String ana = seed.chatWith("Ana", "hola");
        seed.favourite(seed.chatWith("Beto", "buenas"));
        Intent withChat = new Intent().putExtra("chatId", ana);

        // ChatsListActivity given a chatId extra opens that chat during setup.
        ActivityController<ChatsListActivity> list = Robolectric.buildActivity(ChatsListActivity.class, withChat).setup();
        // openedChat takes the started intent off the queue, so the next getNextStartedActivity
        // call sees only starts made later.
        assertEquals(ana, openedChat());
        list.recreate();
        // After recreate no new start is queued, so the chat opens just once per intent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ActivityController<ChatsListTabsActivity> tabs = Robolectric.buildActivity(ChatsListTabsActivity.class, withChat)
                .create().start().postCreate(null).visible().resume();
        assertEquals(ana, openedChat());
        tabs.recreate();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        final RecyclerView all = ChatSeed.tab(tabs.get(), 0), favourites = ChatSeed.tab(tabs.get(), 1);
        // Reads the lists from tabs.get(), which returns the recreated activity rather than the
        // replaced one.
        Backend.idleUntil(() -> !text(all, 2, NAME).isEmpty() && !text(favourites, 0, NAME).isEmpty());
        // Beto, the newer chat, sits above Ana, and Beto alone fills the favourites tab, so the
        // recreated tabs lose nothing.
        assertEquals("Beto|Ana", text(all, 1, NAME) + "|" + text(all, 2, NAME));
        assertEquals("Beto", text(favourites, 0, NAME));
    }

    @Test
    public void whenMyChatsCannotBeLoadedTheListsStopLoadingAndSaySo() throws Exception {
        seed.chatWith("Ana", "hola");
        seed.signedOutElsewhere();

        final ChatsListTabsActivity tabs = ChatSeed.laidOut(ChatsListTabsActivity.class);
        final View allLoading = ((View) ChatSeed.tab(tabs, 0).getParent()).findViewById(R.id.progress_bar);
        final View favouritesLoading = ((View) ChatSeed.tab(tabs, 1).getParent()).findViewById(R.id.progress_bar);
        // Both tabs must leave their loading state, and then a single snackbar reports the
        // failure.
        Backend.idleUntil(() -> allLoading.getVisibility() != View.VISIBLE && favouritesLoading.getVisibility() != View.VISIBLE);
        assertEquals("No se pudieron cargar las conversaciones", ChatSeed.snackbar(tabs));

        // ChatsListActivity has its own progress bar id, content_chat_progress_bar, and shows the
        // same message.
        final ChatsListActivity list = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        Backend.idleUntil(() -> list.findViewById(R.id.content_chat_progress_bar).getVisibility() != View.VISIBLE);
        assertEquals("No se pudieron cargar las conversaciones", ChatSeed.snackbar(list));
    }

    /** Long-presses the chat row and picks the option, checking its label. */
    private static void chooseOption(RecyclerView list, int row, int option, String label) {
        // The long press opens the row's options as an AlertDialog, which is fetched as the latest
        // dialog.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, options.getListView().getAdapter().getItem(option).toString());
        // performItemClick returns true only when an item click listener handled the click.
        assertTrue(options.getListView().performItemClick(null, option, option));
        // Runs the tasks the click posted to the main looper, so the option's effect starts before
        // the caller's wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ChatActivity the list started, by the chat id it was given. */
    private static String openedChat() {
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails unless the started activity is a ChatActivity.
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("chatId");
    }

    /** A date map with my entry at the message's creation. */
    private JSONObject mine(JSONObject message) throws Exception {
        // Builds {myId: {"__type": "Date", "iso": createdAt}}, the shape written into
        // lastMessageReadAt and lastMessageHiddenAt above.
        return new JSONObject().put(seed.me.getObjectId(), new JSONObject().put("__type", "Date").put("iso", message.getString("createdAt")));
    }

    private JSONArray favourites(String chat) throws Exception {
        // Queries Favorite rows for this chat id and a pointer to me; the tests expect one row or
        // none.
        return Backend.find("Favorite", new JSONObject().put("chatId", chat)
                .put("user", Backend.pointer("_User", seed.me.getObjectId())));
    }
}
