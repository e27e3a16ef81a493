/*
 * Runs one Robolectric test that chooses an activity class by name or by querying the launcher,
 * builds it with extras, and idles the main looper for five seconds so queued callbacks can run.
 * It then draws the decor view to a PNG and walks the view tree for visible texts. Native graphics
 * and the fixed w360dp-h640dp-xhdpi device give a real bitmap of a fixed size: 720 by 1280 pixels
 * at xhdpi's 2x density.
 */
package com.welriren.imagenesconfrasestiernas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host part (./run-app): starts an activity of the app under Robolectric, the
 * launcher unless -Dapp.activity names one, with -Dapp.extras (key=value lines) as string extras,
 * lets the backend's answers arrive, then writes target/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("app.activity", "");
        Intent intent = new Intent();
        // With no name given, the first activity that answers MAIN/LAUNCHER for this package is
        // used. The launcher intent itself is kept, so the activity sees that action and category.
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            if (found.isEmpty()) {
                System.out.println("No launcher activity is declared yet.");
                return;
            }
            name = found.get(0).activityInfo.name;
            intent = launcher;
        } else if (!name.contains(".") || name.startsWith("views.")) {
            name = "com.welriren.imagenesconfrasestiernas." + name;
        }
        // Each line is split at its first '=', so text=a=b gives key text and value a=b. Lines
        // with no '=' or starting with one (eq of -1 or 0) are skipped, and so is the empty
        // default.
        for (String pair : System.getProperty("app.extras", "").split("\n")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // asSubclass throws when the class is not an Activity, so the run fails before anything
        // starts.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();

        // This is a fixed five-second wait, not a wait on a condition: the main looper is idled
        // every 20 ms so results posted from other threads get run.
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + "; screen written to target/screen.png. Texts shown:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children, since the recursion
        // stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
