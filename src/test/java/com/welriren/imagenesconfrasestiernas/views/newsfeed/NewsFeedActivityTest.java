/*
 * Robolectric tests that drive NewsFeedActivity, and the composer, photo picker and comments
 * screens it opens, against the backend reached through Backend, then check both the widgets and
 * the rows the server holds. Each test starts with logIn, which seeds an app config and logs in a
 * new user in that config's language. Tests that call ownAppFeed repoint the config at a fresh
 * language, and restoreFeedLanguage puts the old one back afterwards. Post bodies carry the
 * instance's tag, so shownBodies and card ignore posts that other tests left on the same server.
 * Helpers scroll the list and idle the main looper so that off-screen cards are bound before they
 * are read.
 */
package com.welriren.imagenesconfrasestiernas.views.newsfeed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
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
    /**
     * Object id of the seeded AndroidApp row; ownAppFeed and restoreFeedLanguage both write its
     * language through this id.
     */
    private String config;
    /**
     * Stays null unless ownAppFeed ran in this test; only then does restoreFeedLanguage write it
     * back.
     */
    private JSONObject formerFeedLanguage;
    /**
     * JUnit makes a new instance for each test, so each test gets its own prefix, such as
     * "t123456789 "; the trailing space separates it from the body text that shownBodies strips
     * back out.
     */
    private final String tag = "t" + System.nanoTime() + " ";

    @Before
    public void logIn() throws Exception {
        config = Backend.seedConfig(new JSONObject());
        language = Backend.request("GET", "/classes/AndroidApp/" + config, null).getJSONObject("language");
        // The new user shares the config's language; otherUser reads the same field, so the users
        // it creates share that language too unless a test reassigns it.
        me = Backend.logInNewUser("Ana", new JSONObject().put("language", language));
    }

    @After
    public void restoreFeedLanguage() throws Exception {
        // Skipped when the test never called ownAppFeed, so the config keeps whatever language it
        // had.
        if (formerFeedLanguage != null) {
            Backend.request("PUT", "/classes/AndroidApp/" + config, new JSONObject().put("language", formerFeedLanguage));
        }
    }

    /**
     * Points the app at a language of this test's own, so that the app's posts in the feed are only
     * this test's; returns the "app" and "language" such a post carries.
     */
    private JSONObject ownAppFeed() throws Exception {
        JSONObject app = row("AndroidApp", config);
        // Saved before the overwrite below, because the @After step needs the original value.
        formerFeedLanguage = app.getJSONObject("language");
        // A new Language row has no posts yet, which is why the feed under it starts with none
        // from the app.
        JSONObject own = Backend.pointer("Language", Backend.create("Language", new JSONObject().put("code", "es")));
        Backend.request("PUT", "/classes/AndroidApp/" + config, new JSONObject().put("language", own));
        return new JSONObject().put("app", app.getJSONObject("app")).put("language", own);
    }

    private String follow(String userId) throws Exception {
        return Backend.create("Follower", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))
                .put("target", Backend.pointer("_User", userId)));
    }

    /**
     * What a pull to refresh ends in: the spinner shows and the feed's refresh listener runs (the
     * spinner's animation, which calls it on a device, does not run here).
     */
    private static void pull(NewsFeedActivity feed) throws Exception {
        // The listener is read by reflection from SwipeRefreshLayout's private field, because the
        // layout offers no getter for it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on first, so a test can then wait for isRefreshing to turn false
        // once the reload ends.
        feed.swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.swipeRefresh)).onRefresh();
    }

    /** A text post of the given user; its body starts with this test's tag. */
    private String post(String userId, String body) throws Exception {
        // Returns the new row's objectId; the body is stored with the tag in front, for example
        // "t42 hola".
        return Backend.create("FeedPost", new JSONObject().put("type", "text").put("body", tag + body)
                .put("user", Backend.pointer("_User", userId)));
    }

    private String otherUser(String name) throws Exception {
        // The nanoTime suffix keeps usernames unique across runs, while the display name stays
        // plain so card titles can be matched by it. Returns the new user's objectId.
        return Backend.request("POST", "/users", new JSONObject().put("username", name + System.nanoTime())
                .put("password", "secret").put("displayName", name).put("language", language)).getString("objectId");
    }

    private static NewsFeedActivity openFeed() {
        final NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        // The progress bar going to GONE is taken as the sign that the first page has loaded;
        // callers read the list right after.
        Backend.idleUntil(() -> feed.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return feed;
    }

    private static RecyclerView list(Activity feed) {
        return (RecyclerView) feed.findViewById(R.id.content_news_feed_items_recycler_view);
    }

    private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        // RecyclerView binds only holders near the visible area, so scrolling and then idling the
        // looper lets the layout pass run; without this, a far position returns null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The bodies of this test's posts, in the order the feed shows them. */
    private List<String> shownBodies(RecyclerView list) {
        List<String> bodies = new ArrayList<>();
        // The item count is read again on each pass, and holderAt scrolls as it goes, so each
        // position gets bound in turn.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holderAt(list, i);
            // Holders of other kinds, such as the composer at position 0, carry no body and are
            // skipped.
            if (holder instanceof PhotoPostViewHolder) {
                String body = ((PhotoPostViewHolder) holder).body.getText().toString();
                // Posts without this test's tag belong to other tests and are dropped; "t42 p3" is
                // kept as "p3".
                if (body.startsWith(tag)) bodies.add(body.substring(tag.length()));
            }
        }
        return bodies;
    }

    /** The card showing the body, after the feed has bound it. */
    private PhotoPostViewHolder card(final RecyclerView list, final String body) {
        // A one-element array lets the lambda below hand its match back, since a lambda cannot
        // assign a local variable.
        final PhotoPostViewHolder[] found = new PhotoPostViewHolder[1];
        Backend.idleUntil(() -> {
            // The whole list is scanned again on each retry; if the same body appears twice, the
            // last position wins.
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
        // Position 1 is used because position 0 holds the composer; the check lets the caller wait
        // for the reloaded card rather than an older one still bound there.
        Backend.idleUntil(() -> holderAt(list, 1) instanceof PhotoPostViewHolder && check.test((PhotoPostViewHolder) holderAt(list, 1)));
        return (PhotoPostViewHolder) holderAt(list, 1);
    }

    /** Picks the item of the popup menu the app just showed. */
    private static void choose(int itemId) {
        // Only the most recently shown popup is searched, so this must follow the click that
        // opened the menu.
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by menu id rather than by title, so the menu's wording does not
            // affect the match.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The looper is idled after the click so that whatever the item's handler posts
                // runs before the caller goes on.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the popup has no item with this id, which fails the test at this point.
        throw new AssertionError("no such menu item");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        // Searches depth-first through the children; a view that is not a ViewGroup ends the loop
        // at once and yields null unless it was itself a ListView.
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
            // Each retry moves the main looper's clock forward 100 ms, so runnables the app posted
            // with a delay come due; a plain idle would not run them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return check.call();
        });
    }

    @Test
    public void feedListsPostsNewestFirstAndLoadsTheNextPageOnScroll() throws Exception {
        List<String> expected = new ArrayList<>();
        // 26 posts is one more than a page; inserting at 0 orders expected newest first, p25 down
        // to p0, so the first page should end at p1.
        for (int i = 0; i < 26; i++) {
            post(me.getObjectId(), "p" + i);
            expected.add(0, "p" + i);
        }

        NewsFeedActivity feed = openFeed();
        final RecyclerView list = list(feed);
        // A page holds 25 posts: the oldest one waits for the next page.
        assertEquals(expected.subList(0, 25), shownBodies(list));

        // The count before paging is kept so that the wait below ends only once the extra post has
        // been appended.
        final int shown = list.getAdapter().getItemCount();
        holderAt(list, 0);
        // A scroll far past the end reaches the last item, which is where the next page is
        // expected to load.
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

        // The composer's result is handed to the feed by hand; the feed then reloads, and the new
        // card is expected to appear.
        shadowOf(feed).receiveResult(compose.intent, Activity.RESULT_OK, null);
        card(list(feed), "Hola a todos");
    }

    @Test
    public void anEmptyTextPostIsNotSent() throws Exception {
        WhatAreYouThinkingActivity composer = Robolectric.buildActivity(WhatAreYouThinkingActivity.class).setup().get();
        ((EditText) composer.findViewById(R.id.content_what_are_you_thinking_body_edit_text)).setText("   ");
        composer.findViewById(R.id.content_what_are_you_thinking_send_relative_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A refused send leaves the composer open and writes no row.
        assertFalse(composer.isFinishing());
        assertEquals(0, Backend.find("FeedPost", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))).length());
    }

    /** Opens the picker from the composer's photo button and picks the named file of Pictures. */
    private static void pickPhoto(NewsFeedActivity feed, String name) {
        // Storage permissions are granted first, so the photo button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ((StatusViewHolder) holderAt(list(feed), 0)).photoUploadContainer.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feed).getNextStartedActivityForResult();
        MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        ListView images = findList(selector.getWindow().getDecorView());
        // Entries are compared with the bare file name; the assertion below expects the picker to
        // have finished, with its result set, after the click.
        for (int i = 0; i < images.getCount(); i++) {
            if (images.getItemAtPosition(i).equals(name)) images.performItemClick(null, i, i);
        }
        assertTrue(selector.isFinishing());
        // The picker's result code and intent are passed on to the feed, which is expected to
        // start the upload.
        shadowOf(feed).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private static File picture(String name) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the Pictures folder in Robolectric's external storage before a file is written
        // there; mkdirs returns false when the folder already exists, and that result is ignored.
        pictures.mkdirs();
        return new File(pictures, name);
    }

    @Test
    public void aPickedPhotoIsUploadedAndShownAsAPhotoPost() throws Exception {
        // A blank 1200x900 PNG, wider than it is tall, so the width reaches the 800 limit first.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", picture("playa.png"));
        NewsFeedActivity feed = openFeed();
        pickPhoto(feed, "playa.png");

        JSONObject mine = new JSONObject().put("user", Backend.pointer("_User", me.getObjectId())).put("type", "photo");
        waitFor(() -> Backend.find("FeedPost", mine).length() == 1);
        JSONObject saved = row("Photo", Backend.find("FeedPost", mine).getJSONObject(0).getJSONObject("photo").getString("objectId"));
        // The 1200x900 photo is sent fitted into 800x800.
        assertEquals(800, saved.getInt("originalWidth"));
        // 800/1200 gives a factor of 2/3, and 900 × 2/3 = 600, so the aspect ratio is kept.
        assertEquals(600, saved.getInt("originalHeight"));
        // The stored original must be downloadable: a 200 response with a content length other
        // than zero.
        HttpURLConnection file = (HttpURLConnection) new URL(saved.getJSONObject("original").getString("url")).openConnection();
        assertEquals(200, file.getResponseCode());
        assertTrue(file.getContentLength() != 0);

        // The feed reloads with the photo post on top, under the composer.
        topCard(list(feed), card -> card.photoContainer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPickedFileThatIsNoImageIsNotPublishedAndSaysSo() throws Exception {
        Files.write(picture("rota.png").toPath(), "no es una imagen".getBytes("UTF-8"));
        // As a device's decoder does, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        final NewsFeedActivity feed = openFeed();
        pickPhoto(feed, "rota.png");

        // The snackbar's text view exists only while a snackbar is shown, so finding it marks the
        // failure message.
        Backend.idleUntil(() -> feed.findViewById(R.id.snackbar_text) != null);
        assertEquals("No se pudo publicar. Inténtalo de nuevo.",
                ((TextView) feed.findViewById(R.id.snackbar_text)).getText().toString());
        // The failed upload must leave no FeedPost for this user.
        assertEquals(0, Backend.find("FeedPost", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))).length());
    }

    @Test
    public void likeAndUnlikeAPost() throws Exception {
        final String id = post(me.getObjectId(), "me gusta");
        NewsFeedActivity feed = openFeed();
        final PhotoPostViewHolder card = card(list(feed), "me gusta");
        JSONObject likes = new JSONObject().put("feedPost", Backend.pointer("FeedPost", id));

        card.likesContainer.performClick();
        // The count row is shown only once the post has a like; after the second click it is
        // hidden again.
        waitFor(() -> card.likesCountContainer.getVisibility() == View.VISIBLE);
        assertEquals("1", card.likesCount.getText().toString());
        assertEquals(1, Backend.find("Like", likes).length());

        // A second click on the same card takes the like back.
        card.likesContainer.performClick();
        waitFor(() -> card.likesCountContainer.getVisibility() == View.GONE);
        assertEquals(0, Backend.find("Like", likes).length());
        // The post's likesCount on the server goes back to 0 along with the removal of the Like
        // row.
        assertEquals(0, row("FeedPost", id).getInt("likesCount"));
    }

    @Test
    public void commentOnAPost() throws Exception {
        String id = post(me.getObjectId(), "comentad");
        NewsFeedActivity feed = openFeed();
        card(list(feed), "comentad").commentsContainer.performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        // The comments screen receives the post id in the "postFeedId" extra.
        assertEquals(id, open.getStringExtra("postFeedId"));

        final CommentsListActivity comments = Robolectric.buildActivity(CommentsListActivity.class, open).setup().get();
        final RecyclerView commentList = (RecyclerView) comments.findViewById(R.id.content_message_comments_recycler_view);
        Backend.idleUntil(() -> comments.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The subtitle gives the comment count in words, "0 comentarios" before any comment is
        // sent.
        assertEquals("0 comentarios", comments.getSupportActionBar().getSubtitle().toString());
        ((EditText) comments.findViewById(R.id.content_comments_list_body_edit_text)).setText("¡Qué bonito!");
        comments.findViewById(R.id.content_comment_send_relative_layout).performClick();

        Backend.idleUntil(() -> commentList.getAdapter().getItemCount() == 1);
        JSONArray saved = Backend.find("Comment", new JSONObject().put("feedPost", Backend.pointer("FeedPost", id)));
        assertEquals("¡Qué bonito!", saved.getJSONObject(0).getString("body"));
        // Sending also raises the post's commentsCount on the server from 0 to 1.
        assertEquals(1, row("FeedPost", id).getInt("commentsCount"));

        // The feed opened again counts the comment on the card.
        assertEquals("1 comentario", card(list(openFeed()), "comentad").commentsCount.getText().toString());
    }

    @Test
    public void shareAPostToTheFeedAndRemoveTheShare() throws Exception {
        // The test relies on following Bea so that her post appears in the feed.
        String bea = otherUser("Bea");
        Backend.create("Follower", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))
                .put("target", Backend.pointer("_User", bea)));
        String id = post(bea, "compartidme");
        NewsFeedActivity feed = openFeed();

        card(list(feed), "compartidme").shareContainer.performClick();
        // The share menu's item that publishes the post again in the user's own feed.
        choose(R.id.option_share_on_my_profile);
        JSONObject share = new JSONObject().put("feedPostParent", Backend.pointer("FeedPost", id))
                .put("user", Backend.pointer("_User", me.getObjectId())).put("action", "share");
        // optInt tolerates sharesCount being absent until the first share is saved.
        waitFor(() -> row("FeedPost", id).optInt("sharesCount") == 1);
        assertEquals(1, Backend.find("FeedPost", share).length());

        // The feed offers the fresh posts; the share comes on top, headed by who shared it.
        final View fresh = feed.findViewById(R.id.content_news_feed_fresh_posts_relative_layout);
        Backend.idleUntil(() -> fresh.getVisibility() == View.VISIBLE);
        fresh.performClick();
        PhotoPostViewHolder shared = topCard(list(feed),
                card -> card.actionTitle.getText().toString().equals("Ana compartió una publicación de Bea"));
        assertEquals(tag + "compartidme", shared.body.getText().toString());

        // The share card has its own settings button, separate from the post's own settings.
        shared.actionSettings.performClick();
        choose(R.id.option_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the share deletes the share row and brings sharesCount back to 0.
        waitFor(() -> row("FeedPost", id).getInt("sharesCount") == 0);
        assertEquals(0, Backend.find("FeedPost", share).length());
    }

    @Test
    public void deleteOwnPostAfterConfirming() throws Exception {
        String id = post(me.getObjectId(), "borradme");
        NewsFeedActivity feed = openFeed();
        final RecyclerView list = list(feed);
        // Recorded so that the wait below ends once exactly one item has gone.
        final int before = list.getAdapter().getItemCount();

        card(list, "borradme").settings.performClick();
        choose(R.id.option_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Estás seguro?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Backend.idleUntil(() -> list.getAdapter().getItemCount() == before - 1);
        // Deleting keeps the row on the server, with both hidden and deleted set.
        assertTrue(row("FeedPost", id).getBoolean("hidden"));
        assertTrue(row("FeedPost", id).getBoolean("deleted"));
        assertFalse(shownBodies(list).contains("borradme"));
    }

    @Test
    public void onlineUsersBarShowsTheCountOfUsersOnlineInMyLanguage() throws Exception {
        // A new "pt" Language means only users made in this test share it, so users from other
        // tests who are online do not change the expected count.
        language = new JSONObject(Backend.pointer("Language",
                Backend.create("Language", new JSONObject().put("code", "pt").put("name", "Português"))).toString());
        me = Backend.logInNewUser("Ana", new JSONObject().put("language", language));
        // Bea and Carla are set online, while Dora, made after them, stays offline, so the
        // expected count is 2.
        for (String name : new String[]{"Bea", "Carla"}) {
            Backend.request("PUT", "/users/" + otherUser(name), new JSONObject().put("online", true));
        }
        otherUser("Dora");

        NewsFeedActivity feed = openFeed();
        final TextView count = (TextView) feed.findViewById(R.id.users_online_count_text_view);
        Backend.idleUntil(() -> count.getText().length() > 0);
        assertEquals("2 miembros conectados ahora", count.getText().toString());
    }
    @Test
    public void freshPostsAreOfferedOverAFeedThatHadNone() throws Exception {
        // With the app's language swapped for a new one, the app contributes no posts, and the
        // feed starts with only the composer.
        ownAppFeed();
        String bea = otherUser("Bea");
        follow(bea);
        ActivityController<NewsFeedActivity> screen = Robolectric.buildActivity(NewsFeedActivity.class).setup();
        final NewsFeedActivity feed = screen.get();
        Backend.idleUntil(() -> feed.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // One item: the composer alone, with nothing yet from followed users.
        assertEquals(1, list(feed).getAdapter().getItemCount());

        post(bea, "la primera");
        // Pausing and resuming is what this test relies on to make the feed check for posts newer
        // than the ones it holds.
        screen.pause().resume();
        final View fresh = feed.findViewById(R.id.content_news_feed_fresh_posts_relative_layout);
        Backend.idleUntil(() -> fresh.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPullToRefreshEndsWhenTheAppCannotLoad() throws Exception {
        // The session was ended on the server (a log-out elsewhere), so every request fails.
        JSONObject session = Backend.request("GET", "/sessions?where=" + URLEncoder.encode(
                new JSONObject().put("sessionToken", me.getSessionToken()).toString(), "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0);
        // With the session row deleted, the stored token no longer works, so the pull's reload
        // fails.
        Backend.request("DELETE", "/sessions/" + session.getString("objectId"), null);
        final NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();

        pull(feed);
        // The test passes only if the spinner is switched off when the reload fails as well.
        Backend.idleUntil(() -> !feed.swipeRefresh.isRefreshing());
    }

    @Test
    public void likeASystemPost() throws Exception {
        JSONObject app = ownAppFeed();
        // The app and language fields are copied into a fresh object, so the put calls leave app
        // unchanged for the next create.
        String post = Backend.create("Post", new JSONObject(app.toString()).put("likesCount", 0).put("commentsCount", 0));
        Backend.create("FeedPost", new JSONObject(app.toString()).put("type", "systemPost").put("body", tag + "del sistema")
                .put("post", Backend.pointer("Post", post)).put("user", Backend.pointer("_User", otherUser("Bea"))));
        final PhotoPostViewHolder card = card(list(openFeed()), "del sistema");
        // Waits until a click listener is attached, since the card can be bound before its like
        // button is wired up.
        waitFor(() -> card.likesContainer.hasOnClickListeners());

        card.likesContainer.performClick();
        waitFor(() -> card.likesCountContainer.getVisibility() == View.VISIBLE);
        assertEquals("1", card.likesCount.getText().toString());
        assertEquals(1, Backend.find("Like", new JSONObject().put("post", Backend.pointer("Post", post))).length());
    }

    @Test
    public void aCardShowsItsOwnPostsMenuAfterScrolling() throws Exception {
        String bea = otherUser("Bea");
        follow(bea);
        // Bea's profile photo posts under newer ones of mine.
        for (String user : new String[]{bea, bea, bea, bea, me.getObjectId(), me.getObjectId(), me.getObjectId(),
                me.getObjectId(), me.getObjectId(), me.getObjectId()}) {
            // Because of the array's order, Bea's four posts are created first and the six of mine
            // after, so mine are newer and come first.
            Backend.create("FeedPost", new JSONObject().put("type", "profilePhoto").put("body", tag + (user.equals(bea) ? "de Bea" : "mía"))
                    .put("user", Backend.pointer("_User", user)));
        }
        RecyclerView list = list(openFeed());
        // Counts Bea's cards to prove that all four were reached, not only that the ones seen
        // passed the checks.
        int beas = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holderAt(list, i);
            if (!(holder instanceof PhotoPostViewHolder)) continue;
            PhotoPostViewHolder card = (PhotoPostViewHolder) holder;
            if (card.body.getText().toString().equals(tag + "de Bea")) {
                beas++;
                assertEquals(View.VISIBLE, card.settings.getVisibility());
            } else if (card.body.getText().toString().startsWith(tag)) {
                // Cards of the user's own posts hide the settings button, while Bea's show it.
                assertEquals(View.GONE, card.settings.getVisibility());
            }
        }
        assertEquals(4, beas);
    }

    @Test
    public void aPullRightAfterALikeKeepsTheFeedWhole() throws Exception {
        ownAppFeed();
        String liked = post(me.getObjectId(), "me gusta");
        // This post is hidden on the server below, so the pull returns one post fewer.
        String gone = post(me.getObjectId(), "se va");
        final NewsFeedActivity feed = openFeed();
        final RecyclerView list = list(feed);
        card(list, "me gusta").likesContainer.performClick();
        Backend.idleUntil(() -> row("FeedPost", liked).optInt("likesCount") == 1);

        // Within the second the card waits to reload its count, the feed is pulled one post shorter.
        Backend.request("PUT", "/classes/FeedPost/" + gone, new JSONObject().put("hidden", true));
        // Counted before the pull so that the wait below ends once the shorter feed is bound.
        final int before = list.getAdapter().getItemCount();
        pull(feed);
        Backend.idleUntil(() -> list.getAdapter().getItemCount() < before);
        // One second of looper time lets the like's delayed count reload run against the new list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two more seconds of wall-clock time give late backend callbacks a chance to arrive
        // before the checks.
        final long settled = System.currentTimeMillis() + 2000;
        Backend.idleUntil(() -> System.currentTimeMillis() > settled);

        assertEquals(java.util.Arrays.asList("me gusta"), shownBodies(list));
        assertEquals("1", card(list, "me gusta").likesCount.getText().toString());
    }

    @Test
    public void aShareWithoutItsSharerStillShowsTheSharedPost() throws Exception {
        JSONObject app = ownAppFeed();
        String parent = post(otherUser("Bea"), "compartida");
        // The share of a user whose account is gone.
        String sharer = otherUser("Carla");
        // A share row of type "action" that points at Bea's post, made by Carla.
        Backend.create("FeedPost", new JSONObject(app.toString()).put("type", "action").put("action", "share")
                .put("feedPostParent", Backend.pointer("FeedPost", parent)).put("user", Backend.pointer("_User", sharer)));
        // Deleting Carla's user leaves the share's user pointer pointing at no row.
        Backend.request("DELETE", "/users/" + sharer, null);
        // The shared post's card is still shown, with its share button visible.
        assertEquals(View.VISIBLE, card(list(openFeed()), "compartida").shareContainer.getVisibility());
    }
}
