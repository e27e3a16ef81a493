package com.welriren.imagenesconfrasestiernas.views.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.comments.CommentsListActivity;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.PhotoPostViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.viewholders.StatusViewHolder;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.whatareyouthinking.WhatAreYouThinkingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news feed as a logged-in user sees it: its posts, writing, uploads and the card actions. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedActivityTest {
    private AppUser me;
    private JSONObject language;
    private final String tag = "t" + System.nanoTime() + " ";

    @Before
    public void logIn() throws Exception {
        String config = Backend.seedConfig(new JSONObject());
        language = Backend.request("GET", "/classes/AndroidApp/" + config, null).getJSONObject("language");
        me = Backend.logInNewUser("Ana", new JSONObject().put("language", language));
    }

    /** A text post of the given user; its body starts with this test's tag. */
    private String post(String userId, String body) throws Exception {
        return Backend.create("FeedPost", new JSONObject().put("type", "text").put("body", tag + body)
                .put("user", Backend.pointer("_User", userId)));
    }

    private String otherUser(String name) throws Exception {
        return Backend.request("POST", "/users", new JSONObject().put("username", name + System.nanoTime())
                .put("password", "secret").put("displayName", name).put("language", language)).getString("objectId");
    }

    private static NewsFeedActivity openFeed() {
        final NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        Backend.idleUntil(() -> feed.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return feed;
    }

    private static RecyclerView list(Activity feed) {
        return (RecyclerView) feed.findViewById(R.id.content_news_feed_items_recycler_view);
    }

    private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The bodies of this test's posts, in the order the feed shows them. */
    private List<String> shownBodies(RecyclerView list) {
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holderAt(list, i);
            if (holder instanceof PhotoPostViewHolder) {
                String body = ((PhotoPostViewHolder) holder).body.getText().toString();
                if (body.startsWith(tag)) bodies.add(body.substring(tag.length()));
            }
        }
        return bodies;
    }

    /** The card showing the body, after the feed has bound it. */
    private PhotoPostViewHolder card(final RecyclerView list, final String body) {
        final PhotoPostViewHolder[] found = new PhotoPostViewHolder[1];
        Backend.idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = holderAt(list, i);
                if (holder instanceof PhotoPostViewHolder && ((PhotoPostViewHolder) holder).body.getText().toString().equals(tag + body)) {
                    found[0] = (PhotoPostViewHolder) holder;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The post shown first, under the composer, once it passes the check. */
    private static PhotoPostViewHolder topCard(RecyclerView list, Predicate<PhotoPostViewHolder> check) {
        Backend.idleUntil(() -> holderAt(list, 1) instanceof PhotoPostViewHolder && check.test((PhotoPostViewHolder) holderAt(list, 1)));
        return (PhotoPostViewHolder) holderAt(list, 1);
    }

    /** Picks the item of the popup menu the app just showed. */
    private static void choose(int itemId) {
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static JSONObject row(String className, String id) {
        return Backend.request("GET", "/classes/" + className + "/" + id, null);
    }

    /** Lets the app's callbacks and delayed refreshes run until the check holds. */
    private static void waitFor(Callable<Boolean> check) {
        Backend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return check.call();
        });
    }

    @Test
    public void feedListsPostsNewestFirstAndLoadsTheNextPageOnScroll() throws Exception {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 26; i++) {
            post(me.getObjectId(), "p" + i);
            expected.add(0, "p" + i);
        }

        NewsFeedActivity feed = openFeed();
        final RecyclerView list = list(feed);
        // A page holds 25 posts: the oldest one waits for the next page.
        assertEquals(expected.subList(0, 25), shownBodies(list));

        final int shown = list.getAdapter().getItemCount();
        holderAt(list, 0);
        list.scrollBy(0, 100000);
        Backend.idleUntil(() -> list.getAdapter().getItemCount() > shown);
        assertEquals(expected, shownBodies(list));
    }

    @Test
    public void aWrittenTextPostIsSavedAndShownInTheFeed() throws Exception {
        NewsFeedActivity feed = openFeed();
        ((StatusViewHolder) holderAt(list(feed), 0)).statusText.performClick();
        ShadowActivity.IntentForResult compose = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(WhatAreYouThinkingActivity.class.getName(), compose.intent.getComponent().getClassName());

        final WhatAreYouThinkingActivity composer = Robolectric.buildActivity(WhatAreYouThinkingActivity.class, compose.intent).setup().get();
        ((EditText) composer.findViewById(R.id.content_what_are_you_thinking_body_edit_text)).setText(tag + "Hola a todos  ");
        composer.findViewById(R.id.content_what_are_you_thinking_send_relative_layout).performClick();
        Backend.idleUntil(() -> composer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        JSONArray saved = Backend.find("FeedPost", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId())));
        assertEquals(1, saved.length());
        assertEquals("text", saved.getJSONObject(0).getString("type"));
        assertEquals(tag + "Hola a todos", saved.getJSONObject(0).getString("body"));

        shadowOf(feed).receiveResult(compose.intent, Activity.RESULT_OK, null);
        card(list(feed), "Hola a todos");
    }

    @Test
    public void anEmptyTextPostIsNotSent() throws Exception {
        WhatAreYouThinkingActivity composer = Robolectric.buildActivity(WhatAreYouThinkingActivity.class).setup().get();
        ((EditText) composer.findViewById(R.id.content_what_are_you_thinking_body_edit_text)).setText("   ");
        composer.findViewById(R.id.content_what_are_you_thinking_send_relative_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(composer.isFinishing());
        assertEquals(0, Backend.find("FeedPost", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))).length());
    }

    @Test
    public void aPickedPhotoIsUploadedAndShownAsAPhotoPost() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File photo = new File(pictures, "playa.png");
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        NewsFeedActivity feed = openFeed();
        ((StatusViewHolder) holderAt(list(feed), 0)).photoUploadContainer.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feed).getNextStartedActivityForResult();
        MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        ListView images = findList(selector.getWindow().getDecorView());
        for (int i = 0; i < images.getCount(); i++) {
            if (images.getItemAtPosition(i).equals("playa.png")) images.performItemClick(null, i, i);
        }
        assertTrue(selector.isFinishing());
        shadowOf(feed).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        JSONObject mine = new JSONObject().put("user", Backend.pointer("_User", me.getObjectId())).put("type", "photo");
        waitFor(() -> Backend.find("FeedPost", mine).length() == 1);
        JSONObject saved = row("Photo", Backend.find("FeedPost", mine).getJSONObject(0).getJSONObject("photo").getString("objectId"));
        // The 1200x900 photo is sent fitted into 800x800.
        assertEquals(800, saved.getInt("originalWidth"));
        assertEquals(600, saved.getInt("originalHeight"));
        HttpURLConnection file = (HttpURLConnection) new URL(saved.getJSONObject("original").getString("url")).openConnection();
        assertEquals(200, file.getResponseCode());
        assertTrue(file.getContentLength() != 0);

        // The feed reloads with the photo post on top, under the composer.
        topCard(list(feed), card -> card.photoContainer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        final String id = post(me.getObjectId(), "me gusta");
        NewsFeedActivity feed = openFeed();
        final PhotoPostViewHolder card = card(list(feed), "me gusta");
        JSONObject likes = new JSONObject().put("feedPost", Backend.pointer("FeedPost", id));

        card.likesContainer.performClick();
        waitFor(() -> card.likesCountContainer.getVisibility() == View.VISIBLE);
        assertEquals("1", card.likesCount.getText().toString());
        assertEquals(1, Backend.find("Like", likes).length());

        card.likesContainer.performClick();
        waitFor(() -> card.likesCountContainer.getVisibility() == View.GONE);
        assertEquals(0, Backend.find("Like", likes).length());
        assertEquals(0, row("FeedPost", id).getInt("likesCount"));
    }

    @Test
    public void commentOnAPost() throws Exception {
        String id = post(me.getObjectId(), "comentad");
        NewsFeedActivity feed = openFeed();
        card(list(feed), "comentad").commentsContainer.performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("postFeedId"));

        final CommentsListActivity comments = Robolectric.buildActivity(CommentsListActivity.class, open).setup().get();
        final RecyclerView commentList = (RecyclerView) comments.findViewById(R.id.content_message_comments_recycler_view);
        Backend.idleUntil(() -> comments.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("0 comentarios", comments.getSupportActionBar().getSubtitle().toString());
        ((EditText) comments.findViewById(R.id.content_comments_list_body_edit_text)).setText("¡Qué bonito!");
        comments.findViewById(R.id.content_comment_send_relative_layout).performClick();

        Backend.idleUntil(() -> commentList.getAdapter().getItemCount() == 1);
        JSONArray saved = Backend.find("Comment", new JSONObject().put("feedPost", Backend.pointer("FeedPost", id)));
        assertEquals("¡Qué bonito!", saved.getJSONObject(0).getString("body"));
        assertEquals(1, row("FeedPost", id).getInt("commentsCount"));

        // The feed opened again counts the comment on the card.
        assertEquals("1 comentario", card(list(openFeed()), "comentad").commentsCount.getText().toString());
    }

    @Test
    public void shareAPostToTheFeedAndRemoveTheShare() throws Exception {
        String bea = otherUser("Bea");
        Backend.create("Follower", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))
                .put("target", Backend.pointer("_User", bea)));
        String id = post(bea, "compartidme");
        NewsFeedActivity feed = openFeed();

        card(list(feed), "compartidme").shareContainer.performClick();
        choose(R.id.option_share_on_my_profile);
        JSONObject share = new JSONObject().put("feedPostParent", Backend.pointer("FeedPost", id))
                .put("user", Backend.pointer("_User", me.getObjectId())).put("action", "share");
        waitFor(() -> row("FeedPost", id).optInt("sharesCount") == 1);
        assertEquals(1, Backend.find("FeedPost", share).length());

        // The feed offers the fresh posts; the share comes on top, headed by who shared it.
        final View fresh = feed.findViewById(R.id.content_news_feed_fresh_posts_relative_layout);
        Backend.idleUntil(() -> fresh.getVisibility() == View.VISIBLE);
        fresh.performClick();
        PhotoPostViewHolder shared = topCard(list(feed),
                card -> card.actionTitle.getText().toString().equals("Ana compartió una publicación de Bea"));
        assertEquals(tag + "compartidme", shared.body.getText().toString());

        shared.actionSettings.performClick();
        choose(R.id.option_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row("FeedPost", id).getInt("sharesCount") == 0);
        assertEquals(0, Backend.find("FeedPost", share).length());
    }

    @Test
    public void deleteOwnPostAfterConfirming() throws Exception {
        String id = post(me.getObjectId(), "borradme");
        NewsFeedActivity feed = openFeed();
        final RecyclerView list = list(feed);
        final int before = list.getAdapter().getItemCount();

        card(list, "borradme").settings.performClick();
        choose(R.id.option_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Estás seguro?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Backend.idleUntil(() -> list.getAdapter().getItemCount() == before - 1);
        assertTrue(row("FeedPost", id).getBoolean("hidden"));
        assertTrue(row("FeedPost", id).getBoolean("deleted"));
        assertFalse(shownBodies(list).contains("borradme"));
    }

    @Test
    public void onlineUsersBarShowsTheCountOfUsersOnlineInMyLanguage() throws Exception {
        language = new JSONObject(Backend.pointer("Language",
                Backend.create("Language", new JSONObject().put("code", "pt").put("name", "Português"))).toString());
        me = Backend.logInNewUser("Ana", new JSONObject().put("language", language));
        for (String name : new String[]{"Bea", "Carla"}) {
            Backend.request("PUT", "/users/" + otherUser(name), new JSONObject().put("online", true));
        }
        otherUser("Dora");

        NewsFeedActivity feed = openFeed();
        final TextView count = (TextView) feed.findViewById(R.id.users_online_count_text_view);
        Backend.idleUntil(() -> count.getText().length() > 0);
        assertEquals("2 miembros conectados ahora", count.getText().toString());
    }
}
