/*
 * Tests the rating prompt under Robolectric. Dialogs are found through ShadowDialog's record of
 * shown dialogs, and each button click is followed by idling the main looper so its listener runs.
 * Steps that touch the backend wait with Backend.idleUntil. One test checks that the news feed
 * shows the prompt only on the access the seeded config names. The others build the prompt or
 * feedback dialog directly on a bare activity and check how a rating, Later, No thanks and sent
 * feedback are handled. State between prompts lives in the activity's shared preferences, which
 * one test clears to start over.
 */
package com.welriren.imagenesconfrasestiernas.views.rating;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.newsfeed.NewsFeedActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    /**
     * The cast is unchecked, so this throws if the most recent dialog is not a support
     * AlertDialog.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Scans every dialog shown so far rather than only the latest, so a dialog opened afterwards
     * cannot hide the prompt. A match must be a showing AlertDialog with the prompt's exact title.
     */
    private static boolean promptShowing() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && "¿Te gusta esta aplicación?".equals(title((AlertDialog) dialog))) {
                return true;
            }
        }
        return false;
    }

    /** A dialog button's click reaches its listener through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the prompt as the news feed does, with the given number of accesses. */
    private static AlertDialog prompt(Activity activity, int accesses) {
        // Comparing the latest dialog before and after show() tells whether this call opened one.
        // Null means no new dialog, or one that is not showing, and that is how the tests see that
        // the prompt was withheld.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        new AnnouncementDialog(activity, accesses).show();
        android.app.Dialog after = ShadowDialog.getLatestDialog();
        return after != before && after != null && after.isShowing() ? (AlertDialog) after : null;
    }

    private static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theNewsFeedPromptsAfterTheAccessesTheConfigGives() throws Exception {
        // With rateNumberOfAccess 2, the first news feed launch (stored access count 1) must not
        // prompt and the second must.
        Backend.seedConfig(new JSONObject().put("rateShowIn", new JSONArray().put("newsFeed"))
                .put("rateNumberOfAccess", 2));
        Backend.logInNewUser("Rater", new JSONObject());

        final Activity first = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        // Waits until the feed has stored its first access, so the missing prompt is not checked
        // before the feed could have shown it.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return first.getSharedPreferences(first.getPackageName(), 0).getInt("numOfAccess", 0) == 1;
            }
        });
        assertFalse(promptShowing());

        Robolectric.buildActivity(NewsFeedActivity.class).setup();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return promptShowing(); }
        });
    }

    @Test
    public void fiveStarsOpenTheStoreAndFewerAskForFeedback() {
        Activity activity = screen();
        // With empty preferences, one access shows the prompt at once. Setting the rating alone is
        // enough for the choice to take effect, as the store intent below shows.
        AlertDialog dialog = prompt(activity, 1);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.welriren.imagenesconfrasestiernas", store.getDataString());
        // A rating settles the prompt for good.
        assertEquals(null, prompt(activity, 1));

        // Clearing the preferences forgets the earlier rating so the prompt shows again. Three
        // stars then start no activity and open the feedback dialog instead.
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().clear().commit();
        dialog = prompt(activity, 1);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.send_feedback), title(latest()));
    }

    @Test
    public void laterAsksAgainAfterAsManyAccessesAndNoThanksNeverAgain() {
        Activity activity = screen();
        // With 2 accesses, each call counts as one more access: the first call of a pair returns
        // null and the second shows the prompt.
        assertEquals(null, prompt(activity, 2));
        AlertDialog dialog = prompt(activity, 2);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // After Later (negative button) the cycle restarts: one withheld call, then the prompt
        // again.
        assertEquals(null, prompt(activity, 2));
        dialog = prompt(activity, 2);
        click(dialog, AlertDialog.BUTTON_NEUTRAL);

        // After No thanks (neutral button) neither of two further calls shows it, and the static
        // flag reports rating as disabled.
        assertEquals(null, prompt(activity, 2));
        assertEquals(null, prompt(activity, 2));
        assertTrue(AnnouncementDialog.isRatingDisabled());
    }

    @Test
    public void feedbackIsSavedAsAReportAndABlankOneIsNot() throws Exception {
        Activity activity = screen();
        // The nanoTime suffix makes the body unique, so the query finds only this run's report.
        String body = "Más frases de amistad " + System.nanoTime();
        // A whitespace-only body goes first; the last asserts show that neither it nor an empty
        // body was stored.
        sendFeedback(activity, "   ");
        sendFeedback(activity, body);

        final JSONObject where = new JSONObject().put("body", body);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return Backend.find("Report", where).length() == 1; }
        });
        assertEquals(0, Backend.find("Report", new JSONObject().put("body", "   ")).length());
        assertEquals(0, Backend.find("Report", new JSONObject().put("body", "")).length());
    }

    /**
     * The feedback dialog first asks, and its positive button opens a second dialog with the text
     * field. assertNotSame checks that the newest dialog really is new before typing into it.
     */
    private static void sendFeedback(Activity activity, String text) {
        new FeedbackDialog(activity).show();
        AlertDialog ask = latest();
        click(ask, AlertDialog.BUTTON_POSITIVE);
        AlertDialog send = latest();
        assertNotSame(ask, send);
        ((EditText) send.findViewById(R.id.dialog_five_stars_send_feedback_body_edit_text)).setText(text);
        click(send, AlertDialog.BUTTON_POSITIVE);
    }
}
