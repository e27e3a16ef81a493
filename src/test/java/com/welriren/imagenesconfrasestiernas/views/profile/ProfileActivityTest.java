/*
 * Tests the profile screen against the backend. Each test logs in a new user, seeds another with
 * Profiles.user, opens ProfileActivity with a userId extra, and waits for views or backend rows to
 * reach an expected state. The checks cover the title, the photo grid and its counts, the stored
 * visit, and follow and unfollow with their Follower rows and followersCount. They also check that
 * each opened profile acts on its own user, that a feed post can be reported through its menu and
 * dialog, and that a photo opens in ViewerActivity. rows queries rows from a user to a target;
 * shows builds a wait condition on a view's text.
 */
package com.welriren.imagenesconfrasestiernas.views.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.viewer.ViewerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static ProfileActivity open(String userId) {
        // Each call builds and sets up a fresh activity, so a test can hold several profiles open
        // at once.
        Intent intent = new Intent(Application.getContext(), ProfileActivity.class).putExtra("userId", userId);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static JSONArray rows(String className, AppUser user, String target) throws Exception {
        // Matches rows whose user points to the given user and whose target points to the target
        // id.
        return Backend.find(className, new JSONObject().put("user", Backend.pointer("_User", user.getObjectId()))
                .put("target", Backend.pointer("_User", target)));
    }

    private static Callable<Boolean> shows(final TextView view, final String text) {
        return new Callable<Boolean>() {
            // contentEquals compares against whatever CharSequence the view holds, styled or not.
            public Boolean call() { return text.contentEquals(view.getText()); }
        };
    }

    @Test
    public void profileShowsNameThreePhotosAndCountsAndStoresTheVisit() throws Exception {
        final AppUser me = Backend.logInNewUser("Visitante", new JSONObject());
        final String other = Profiles.user("Lucia", 4, new JSONObject());

        ProfileActivity activity = open(other);
        final RecyclerView photos = (RecyclerView) activity.findViewById(R.id.content_profile_photos_recycler_view);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The grid and the visit row load separately, so the wait covers both: three
                // photos shown and exactly one ProfileVisited row from me to Lucia.
                return photos.getAdapter().getItemCount() == 3 && rows("ProfileVisited", me, other).length() == 1;
            }
        });

        assertEquals("Lucia", activity.getTitle().toString());
        // The count reads 4 while the grid holds 3.
        assertEquals("4", ((TextView) activity.findViewById(R.id.content_profile_photos_count_text_view)).getText().toString());
        assertEquals("0 seguidores", ((TextView) activity.findViewById(R.id.content_profile_followers_count_text_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_profile_photos_container_card_view).getVisibility());
    }

    @Test
    public void followAndUnfollowChangeTheFollowerRowAndCount() throws Exception {
        final AppUser me = Backend.logInNewUser("Seguidor", new JSONObject());
        final String other = Profiles.user("Marta", 0, new JSONObject());
        ProfileActivity activity = open(other);
        final View follow = activity.findViewById(R.id.content_profile_follow_relative_layout);
        final TextView followText = (TextView) activity.findViewById(R.id.content_profile_follow_text_view);
        Backend.idleUntil(shows((TextView) activity.findViewById(R.id.content_profile_followers_count_text_view), "0 seguidores"));
        // The button shows once the follow state is known.
        Backend.idleUntil(() -> follow.getVisibility() == View.VISIBLE);
        // Waiting for visibility first means the label read here is the one for the known state.
        assertEquals("Seguir", followText.getText().toString());

        follow.performClick();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the Follower row and the user's followersCount are awaited; optInt gives 0
                // when the field is absent.
                return rows("Follower", me, other).length() == 1
                        && Backend.request("GET", "/users/" + other, null).optInt("followersCount") == 1;
            }
        });
        Backend.idleUntil(shows(followText, "Dejar de seguir"));
        // Opened again, the profile counts the new follower.
        Backend.idleUntil(shows((TextView) open(other).findViewById(R.id.content_profile_followers_count_text_view), "1 seguidores"));

        // The same button now unfollows: the row goes away and the count returns to 0.
        follow.performClick();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows("Follower", me, other).length() == 0
                        && Backend.request("GET", "/users/" + other, null).optInt("followersCount") == 0;
            }
        });
        Backend.idleUntil(shows(followText, "Seguir"));
    }

    @Test
    public void eachProfileOpenedByIdShowsAndActsOnItsOwnUser() throws Exception {
        final AppUser me = Backend.logInNewUser("Lectora", new JSONObject());
        final String followed = Profiles.user("Seguida", 0, new JSONObject());
        final String other = Profiles.user("Otro", 0, new JSONObject());
        // A Follower row from me to Seguida is stored before opening, so the first profile must
        // start as followed.
        Backend.create("Follower", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))
                .put("target", Backend.pointer("_User", followed)));

        ProfileActivity first = open(followed);
        final TextView followText = (TextView) first.findViewById(R.id.content_profile_follow_text_view);
        // The state is the loaded user's: already followed.
        Backend.idleUntil(shows(followText, "Dejar de seguir"));

        // A second profile opened from the first leaves the first acting on its own user.
        final ProfileActivity second = open(other);
        Backend.idleUntil(() -> "Otro".equals(second.getTitle().toString()));
        // The click comes after the second profile has opened, and the wait below checks Seguida's
        // row, so it only passes if the first activity still acts on Seguida and not on Otro.
        first.findViewById(R.id.content_profile_follow_relative_layout).performClick();
        Backend.idleUntil(() -> rows("Follower", me, followed).length() == 0);
        Backend.idleUntil(shows(followText, "Seguir"));

        // One's own profile hides the follow and message actions.
        final ProfileActivity own = open(me.getObjectId());
        Backend.idleUntil(() -> "Lectora".equals(own.getTitle().toString()));
        // On one's own profile the whole action container is gone.
        assertEquals(View.GONE, own.findViewById(R.id.profile_action_container_relative_layout).getVisibility());
    }

    @Test
    public void aFeedPostIsReportedFromTheProfileAndABlankReportSendsNothing() throws Exception {
        AppUser me = Backend.logInNewUser("Denunciante", new JSONObject());
        String other = Profiles.user("Pablo", 0, new JSONObject());
        final String post = Backend.create("FeedPost", new JSONObject().put("type", "text").put("body", "Hola a todos")
                .put("user", Backend.pointer("_User", other)));
        // Query for Report rows pointing at this feed post, reused by the wait and the check.
        final JSONObject reports = new JSONObject().put("feedPost", Backend.pointer("FeedPost", post));

        ProfileActivity activity = open(other);
        final RecyclerView feed = (RecyclerView) activity.findViewById(R.id.content_profile_feed_posts_recycler_view);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return feed.findViewHolderForAdapterPosition(0) != null; }
        });
        // The settings view of the first feed item opens its menu.
        View settings = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_profile_feed_photo_item_settings);

        // The whitespace-only report goes first, then one with text; only one row may come of
        // both.
        report(settings, "   ");
        report(settings, "Contenido ofensivo");
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return Backend.find("Report", reports).length() > 0; }
        });
        // Only the report with text was sent.
        JSONArray sent = Backend.find("Report", reports);
        // Exactly one row, carrying the typed body, the type feedPost and the reporting user.
        assertEquals(1, sent.length());
        JSONObject row = sent.getJSONObject(0);
        assertEquals("Contenido ofensivo", row.getString("body"));
        assertEquals("feedPost", row.getString("type"));
        assertEquals(me.getObjectId(), row.getJSONObject("user").getString("objectId"));
    }

    /** Picks "report" in the post's menu, types the text and presses send. */
    private static void report(View settings, String text) {
        settings.performClick();
        // The popup's content may wrap the list, so the loop descends through first children until
        // it reaches the ListView.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(menu instanceof ListView)) menu = ((ViewGroup) menu).getChildAt(0);
        ((ListView) menu).performItemClick(null, 0, 0);
        // Clicking item 0 of the menu opened this report dialog, now the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_report_body_edit_text)).setText(text);
        // The positive button sends; idling the looper lets its handling run before the next
        // report or the wait.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhotoOfTheProfileOpensInTheViewer() throws Exception {
        Backend.logInNewUser("Mirón", new JSONObject());
        String other = Profiles.user("Ana", 1, new JSONObject());
        // The user's only Photo row, whose id the viewer intent must carry.
        String photoId = Backend.find("Photo", new JSONObject().put("user", Backend.pointer("_User", other)))
                .getJSONObject(0).getString("objectId");

        ProfileActivity activity = open(other);
        final RecyclerView photos = (RecyclerView) activity.findViewById(R.id.content_profile_photos_recycler_view);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return photos.findViewHolderForAdapterPosition(0) != null; }
        });
        photos.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.content_profile_photo_item_image_view).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Clicking the image starts ViewerActivity with the photo's id in the id extra.
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(photoId, started.getStringExtra("id"));
        // Built by hand from the recorded intent, since a start in Robolectric is only recorded.
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, started).setup().get();
        final ProgressBar progress = (ProgressBar) viewer.findViewById(R.id.content_viewer_progress_bar);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return progress.getVisibility() == View.GONE; }
        });
        // Once the progress bar is gone the image is loaded, and its source must be 4 px wide.
        assertEquals(4, ((SubsamplingScaleImageView) viewer.findViewById(R.id.content_viewer_preview_image_view)).getSWidth());
    }
}
