/*
 * Tests the exit dialog of the launcher screen. After seeding the config, the test uses reflection
 * on MainTabsActivity's private exitDialog field and ExitDialog's private hasAds method to wait
 * until the dialog has its apps. It then presses back and checks the titles of the listed apps. It
 * presses the negative button and checks that the activity stays. A second back press and the
 * positive button finish the activity.
 */
package com.welriren.imagenesconfrasestiernas.views.exit;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    @Test
    public void backOnTheLauncherShowsTheRecommendedAppsExitFinishesStayKeeps() throws Exception {
        // Seeded before the activity is built, so the activity finds the config when it starts.
        Backend.seedConfig(new JSONObject());
        final MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        // Back is pressed only after this wait, so the dialog opens with its list ready.
        Backend.idleUntil(() -> appsLoaded(activity));

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView apps = (RecyclerView) dialog.findViewById(R.id.exit_dialog_recycler_view);
        // The dialog's rows are bound after it shows, so the test waits for all three children
        // before reading titles.
        Backend.idleUntil(() -> apps.getChildCount() == 3);
        assertEquals("Fondos de flores", title(apps, 0));
        assertEquals("Stickers de amor", title(apps, 2));

        // Negative button: the dialog closes but the activity must not finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.idleUntil(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A new back press opens the dialog again, fetched anew as the latest dialog; its positive
        // button finishes the activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(activity::isFinishing);
    }

    private static String title(RecyclerView list, int row) {
        // Uses the child index as the row, which matches the adapter position only while all rows
        // are laid out unscrolled from the top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_text_view)).getText().toString();
    }

    /** Whether the launcher's exit dialog has its apps with their logos (ExitDialog.hasAds). */
    private static boolean appsLoaded(MainTabsActivity activity) throws Exception {
        Field field = MainTabsActivity.class.getDeclaredField("exitDialog");
        field.setAccessible(true);
        Method hasAds = ExitDialog.class.getDeclaredMethod("hasAds");
        hasAds.setAccessible(true);
        return (Boolean) hasAds.invoke(field.get(activity));
    }
}
