/*
 * Tests the comments screen for a post in Robolectric, with PostsSeed making the post and its
 * author and restore run after each test. Each test logs in a new reader and opens
 * CommentsListActivity with the post id in the intent. It waits for the progress bar to be GONE,
 * then types into the body field and presses send. The first test checks that blank text is
 * refused and that a trimmed comment is listed, saved, counted on the post and reported in the
 * result intent. The second ends the session on the server first and checks that the text returns
 * to the field with a snackbar.
 */
package com.welriren.imagenesconfrasestiernas.views.comments;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.posts.PostsSeed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentsListActivityTest {
    /**
     * Each test must assign this before anything can fail, since restoreFeed calls restore on it
     * after every test.
     */
    private PostsSeed seed;

    @After
    public void restoreFeed() throws Exception {
        seed.restore();
    }

    @Test
    public void aCommentIsSavedAndListedAndAnEmptyOneIsRefused() throws Exception {
        seed = new PostsSeed(new JSONObject());
        String postId = seed.post();
        // A hidden comment, left out of the list and the count.
        Backend.create("Comment", new JSONObject().put("post", Backend.pointer("Post", postId))
                .put("user", Backend.pointer("_User", seed.authorId)).put("body", "Oculto").put("hidden", true));
        // The reader is a different user from the post's author, seed.authorId, and is the one who
        // comments.
        AppUser user = Backend.logInNewUser("Lectora", new JSONObject());
        // postIndex 3 is expected back in the result intent once a comment is saved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsListActivity.class)
                .putExtra("postId", postId).putExtra("postIndex", 3).putExtra("type", 101);
        final CommentsListActivity activity = Robolectric.buildActivity(CommentsListActivity.class, intent).setup().get();
        Backend.idleUntil(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The hidden comment is not counted, so the subtitle reads "0 comentarios".
        assertEquals("0 comentarios", activity.getSupportActionBar().getSubtitle().toString());
        EditText body = (EditText) activity.findViewById(R.id.content_comments_list_body_edit_text);
        View send = activity.findViewById(R.id.content_comment_send_relative_layout);

        body.setText("   ");
        send.performClick();
        // Whitespace-only text is not sent and stays in the field unchanged.
        assertEquals("   ", body.getText().toString());

        body.setText(" Qué bonita ");
        send.performClick();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_message_comments_recycler_view);
        // Waits for the single listed comment to show the reader's name, "Lectora".
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 1 && "Lectora".contentEquals(((TextView)
                list.findViewById(R.id.content_comments_list_item_user_display_name_text_view)).getText()));
        // The shown body is trimmed: " Qué bonita " becomes "Qué bonita", and the field is cleared
        // afterwards.
        assertEquals("Qué bonita", ((TextView) list.findViewById(R.id.content_comments_list_item_body_text_view)).getText().toString());
        assertEquals("", body.getText().toString());

        JSONArray saved = Backend.find("Comment", new JSONObject().put("post", Backend.pointer("Post", postId))
                .put("user", Backend.pointer("_User", user.getObjectId())));
        assertEquals(1, saved.length());
        assertEquals("Qué bonita", saved.getJSONObject(0).getString("body"));
        // The post's commentsCount counts only the visible comment: 1, not 2.
        assertEquals(1, Backend.request("GET", "/classes/Post/" + postId, null).getInt("commentsCount"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The -1 default of getIntExtra would show up here if postIndex were missing from the
        // result.
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("postIndex", -1));
    }

    @Test
    public void aCommentThatCannotBeSavedGoesBackIntoTheFieldWithAMessage() throws Exception {
        seed = new PostsSeed(new JSONObject());
        String postId = seed.post();
        AppUser user = Backend.logInNewUser("Lectora", new JSONObject());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsListActivity.class)
                .putExtra("postId", postId).putExtra("type", 101);
        final CommentsListActivity activity = Robolectric.buildActivity(CommentsListActivity.class, intent).setup().get();
        Backend.idleUntil(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The session ends on the server (signed out elsewhere), so the save is refused.
        JSONArray sessions = Backend.find("_Session", new JSONObject().put("sessionToken", user.getSessionToken()));
        // Deleting the session row found by its token makes this user's later saves fail.
        Backend.request("DELETE", "/classes/_Session/" + sessions.getJSONObject(0).getString("objectId"), null);

        EditText body = (EditText) activity.findViewById(R.id.content_comments_list_body_edit_text);
        body.setText("Qué bonita");
        activity.findViewById(R.id.content_comment_send_relative_layout).performClick();
        // Waits until a snackbar's text view exists in the activity.
        Backend.idleUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.message_not_sent),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // After the failed save the text is put back into the field.
        assertEquals("Qué bonita", body.getText().toString());
        // No Comment row exists for the post at all, not even for another user.
        assertEquals(0, Backend.find("Comment", new JSONObject().put("post", Backend.pointer("Post", postId))).length());
    }
}
