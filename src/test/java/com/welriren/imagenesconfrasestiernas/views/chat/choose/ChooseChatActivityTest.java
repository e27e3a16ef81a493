/*
 * Drives the chat chooser screen in Robolectric against a backend seeded by ChatSeed. The first
 * test starts from the tabs screen's star on its favourites page and follows the started intent
 * into ChooseChatActivity. It then picks a row and feeds the result intent back to the tabs
 * screen, checking the favourites list and the stored favoriteFor map. The other tests open the
 * chooser directly. One checks that a chat whose other user was deleted shows a blank name after
 * scrolling, and one checks that a failed load ends the progress bar and shows a snackbar.
 */
package com.welriren.imagenesconfrasestiernas.views.chat.choose;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatSeed;
import com.welriren.imagenesconfrasestiernas.views.chat.tabs.ChatsListTabsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.welriren.imagenesconfrasestiernas.views.chat.ChatSeed.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseChatActivityTest {
    private static final int NAME = R.id.content_choose_chat_item_display_name_text_view;

    @Test
    public void theStarOfTheFavouritesTabChoosesOneOfMyOtherChatsAndMakesItAFavourite() throws Exception {
        ChatSeed seed = new ChatSeed();
        String ana = seed.chatWith("Ana", "hola");
        String beto = seed.chatWith("Beto", "buenas");
        seed.favourite(beto);
        ChatsListTabsActivity tabs = ChatSeed.laidOut(ChatsListTabsActivity.class);

        ((ViewPager) tabs.findViewById(R.id.content_chats_list_tabs_pager_view)).setCurrentItem(1, false);
        tabs.findViewById(R.id.fab).performClick();
        // receiveResult further down matches this recorded intent to its request code, so the same
        // started.intent must be passed back there.
        ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(ChooseChatActivity.class.getName(), started.intent.getComponent().getClassName());

        // Only the chats that are not favourites yet are offered.
        ChooseChatActivity choose = Robolectric.buildActivity(ChooseChatActivity.class, started.intent).setup().get();
        final RecyclerView list = (RecyclerView) choose.findViewById(R.id.content_choose_chat_recycler_view);
        // Beto is already a favourite, so Ana is the only row offered, and the wait ends once her
        // name is bound at row 0.
        Backend.idleUntil(() -> text(list, 0, NAME).equals("Ana"));
        assertEquals(1, list.getAdapter().getItemCount());

        // The click goes to the row's inner container view, not to itemView itself.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_choose_chat_item_container_linear_layout).performClick();
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        Intent chosen = shadowOf(choose).getResultIntent();
        assertEquals(ana, chosen.getStringExtra("chatId"));

        // Returning Ana's id with RESULT_OK makes the tabs screen favourite her. Afterwards Beto
        // stays at row 0 and Ana joins at row 1.
        shadowOf(tabs).receiveResult(started.intent, Activity.RESULT_OK, chosen);
        final RecyclerView favourites = ChatSeed.tab(tabs, 1);
        Backend.idleUntil(() -> text(favourites, 1, R.id.content_chat_list_item_display_name_text_view).equals("Ana"));
        assertEquals("Beto", text(favourites, 0, R.id.content_chat_list_item_display_name_text_view));
        assertTrue(ChatSeed.chat(ana).getJSONObject("favoriteFor").getBoolean(seed.me.getObjectId()));
    }

    @Test
    public void aChatWhoseOtherUserIsGoneShowsNoNameEvenInARowScrolledIntoView() throws Exception {
        ChatSeed seed = new ChatSeed();
        JSONArray users = ChatSeed.chat(seed.chatWith("Zoe", "hola")).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            String user = users.getJSONObject(i).getString("objectId");
            // Deletes every user of the chat other than me, so the chat points at a user that no
            // longer exists.
            if (!user.equals(seed.me.getObjectId())) Backend.request("DELETE", "/users/" + user, null);
        }
        // Eleven more chats make twelve rows in all, so some rows are bound only after scrolling.
        for (int i = 0; i < 11; i++) seed.chatWith("Amiga " + i, "hola");

        ChooseChatActivity choose = Robolectric.buildActivity(ChooseChatActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) choose.findViewById(R.id.content_choose_chat_recycler_view);
        // Waits until all twelve chats are counted and the last attached child has a name, so the
        // first screenful is bound before the scroll.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 12 && text(list, list.getChildCount() - 1, NAME).length() > 0);
        list.scrollBy(0, 100000);
        // Rows run newest first: Amiga 10 down to Amiga 0 fill rows 0 to 10, and Zoe's chat, made
        // first, is row 11.
        Backend.idleUntil(() -> text(list, 10, NAME).equals("Amiga 0"));
        // Row 11 is bound after scrolling and may reuse a view that held another chat's name, yet
        // it must still read empty.
        assertEquals("", text(list, 11, NAME));
    }

    @Test
    public void whenMyChatsCannotBeLoadedTheScreenStopsLoadingAndSaysSo() throws Exception {
        ChatSeed seed = new ChatSeed();
        seed.chatWith("Ana", "hola");
        seed.signedOutElsewhere();

        final ChooseChatActivity choose = Robolectric.buildActivity(ChooseChatActivity.class).setup().get();
        // The wait ends when the progress bar is no longer VISIBLE, whether it is hidden or gone.
        Backend.idleUntil(() -> choose.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertEquals("No se pudieron cargar las conversaciones", ChatSeed.snackbar(choose));
    }
}
