/*
 * Exercises the photo editor under native graphics, so bitmaps really render. Each test opens the
 * editor, answers the image picker with a 400x300 blue PNG, and then works the dialogs by clicking
 * views and reading the latest Robolectric dialog or toast. Tests that need a font call
 * installFont, which copies a host font into /system/fonts and records every path it creates so
 * removeFont can delete them afterwards. Text views are dragged with hand-built touch events and
 * checked by position, and a save is checked by decoding the written file and counting red and
 * blue pixels. Open descriptors are counted through /proc/self/fd.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.ViewTouchListener;
import com.welriren.imagenesconfrasestiernas.views.ReportingMediaScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReportingMediaScanner.class)
public class PhotoEditorTest {
    /** On a device FontLoader finds the system's fonts in /system/fonts; here it gets a copy of a font this machine has. */
    private static final File FONT = new File("/system/fonts/DejaVuSans.ttf");
    /**
     * Paths installFont created: the font file first, then each missing parent, deepest first, so
     * deleting in this order empties a directory before removing it.
     */
    private final List<File> created = new ArrayList<>();

    private void installFont() throws Exception {
        // Walks up from the font to the first existing ancestor; if /system exists but
        // /system/fonts does not, this records the font file and /system/fonts. If the font is
        // already there nothing is recorded, so it is overwritten but not deleted later.
        for (File f = FONT; !f.exists(); f = f.getParentFile()) created.add(f);
        FONT.getParentFile().mkdirs();
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), FONT.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void removeFont() {
        // File.delete fails on a non-empty directory, which the list's order avoids; with an empty
        // list, as in tests without a font, nothing is deleted.
        for (File f : created) f.delete();
    }

    /** Opens the editor, which asks the image picker for a photo, and picks a 400x300 blue photo. */
    private static PhotoEditorActivity openEditorOnAPhoto() throws Exception {
        // Mounted storage and granted storage permissions are set before setup, so the activity
        // goes on to start the picker read below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PhotoEditorActivity activity = Robolectric.buildActivity(PhotoEditorActivity.class).setup().get();

        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(activity.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker is the activity the editor started during setup; answering it with RESULT_OK
        // and a one-path select_result list hands over the saved PNG.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(file.getPath()))));
        // Runs the main looper's pending work so the picked photo is handled before the caller
        // acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog openTextDialog(Activity activity) {
        activity.findViewById(R.id.photo_editor_add_text_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static ListView openFontPicker(Dialog textDialog) {
        textDialog.findViewById(R.id.selectFontButton).performClick();
        // The font picker is a second dialog, and the first child of its content is the list of
        // fonts.
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (ListView) content.getChildAt(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 and no meta state is set; x and y are what the
        // caller computed, screen coordinates in these tests.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** How many of this process's open files are the font. */
    private static int openFontFiles() {
        int open = 0;
        // Each entry is a symlink to the opened path; a descriptor closed between listing and
        // reading throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (FONT.getPath().equals(Files.readSymbolicLink(fd.toPath()).toString())) open++;
            } catch (IOException | UnsupportedOperationException e) {
                // closed meanwhile
            }
        }
        return open;
    }

    @Test
    public void addAStyledTextMoveAndRotateItAndSaveTheEditedPhoto() throws Exception {
        installFont();
        PhotoEditorActivity activity = openEditorOnAPhoto();

        Dialog textDialog = openTextDialog(activity);
        ((EditText) textDialog.findViewById(R.id.contentEditText)).setText("Hola");
        ListView fonts = openFontPicker(textDialog);
        // Only the installed font is found, so the picker has exactly one entry.
        assertEquals(1, fonts.getCount());
        fonts.performItemClick(fonts.getAdapter().getView(0, null, fonts), 0, 0);
        assertEquals("DejaVu Sans", ((TextView) textDialog.findViewById(R.id.selectFontButton)).getText().toString());
        // Colour swatches are found by their tag, which holds the colour int.
        textDialog.findViewById(R.id.colorPicker).findViewWithTag(Color.RED).performClick();
        ((SeekBar) textDialog.findViewById(R.id.fontSizeSeekBar)).setProgress(60);
        textDialog.findViewById(R.id.photoEditorTextEditorOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RelativeLayout canvas = (RelativeLayout) activity.findViewById(R.id.photo_editor_canvas_relative_layout);
        // One child more than the editor starts with (the cancel test sees 1), and the new text is
        // the last child.
        assertEquals(2, canvas.getChildCount());
        TextView text = (TextView) canvas.getChildAt(1);
        assertEquals("Hola", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertTrue(text.getTypeface() != null);

        // Dragged with one finger 50 px left and 40 px up.
        float x = text.getX(), y = text.getY();
        int[] at = new int[2];
        text.getLocationOnScreen(at);
        // The finger starts at the text's centre in screen coordinates and moves 50 px left and 40
        // px up; the view's x and y must shift by the same amounts within 1 px.
        float fingerX = at[0] + text.getWidth() / 2, fingerY = at[1] + text.getHeight() / 2;
        touch(text, MotionEvent.ACTION_DOWN, fingerX, fingerY);
        touch(text, MotionEvent.ACTION_MOVE, fingerX - 50, fingerY - 40);
        touch(text, MotionEvent.ACTION_UP, fingerX - 50, fingerY - 40);
        assertEquals(x - 50, text.getX(), 1);
        assertEquals(y - 40, text.getY(), 1);

        activity.findViewById(R.id.photo_editor_rotate_button).performClick();
        Dialog rotate = ShadowDialog.getLatestDialog();
        ((SeekBar) rotate.findViewById(R.id.rotateSeekBar)).setProgress(30);
        rotate.findViewById(R.id.okButton).performClick();
        // The seek bar's progress is taken as degrees: 30 gives a rotation of exactly 30.
        assertEquals(30f, text.getRotation(), 0);

        // Dragged again once rotated, 30 px right and 20 px down: it still follows the finger.
        x = text.getX();
        y = text.getY();
        ((View) text.getParent()).getLocationOnScreen(at);
        // Built from the parent's location plus the text's x and y, not from the text's own screen
        // location, which would include the rotation; the finger lands on the text's centre.
        fingerX = at[0] + x + text.getWidth() / 2;
        fingerY = at[1] + y + text.getHeight() / 2;
        touch(text, MotionEvent.ACTION_DOWN, fingerX, fingerY);
        touch(text, MotionEvent.ACTION_MOVE, fingerX + 30, fingerY + 20);
        touch(text, MotionEvent.ACTION_UP, fingerX + 30, fingerY + 20);
        assertEquals(x + 30, text.getX(), 1);
        assertEquals(y + 20, text.getY(), 1);

        activity.findViewById(R.id.photo_editor_save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The toast is checked first; the Downloads folder must then hold exactly one file.
        assertEquals(activity.getString(R.string.photo_editor_saved), ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // The photo's area (4:3) with the red text drawn over the blue photo.
        assertEquals(image.getWidth() * 3 / 4f, image.getHeight(), 2);
        int red = 0, blue = 0;
        for (int px = 0; px < image.getWidth(); px++) {
            for (int py = 0; py < image.getHeight(); py++) {
                int c = image.getPixel(px, py);
                // The thresholds count only strongly red and strongly blue pixels and ignore
                // anti-aliased edges between them.
                if (Color.red(c) > 200 && Color.blue(c) < 60) red++;
                if (Color.blue(c) > 200 && Color.red(c) < 60) blue++;
            }
        }
        assertTrue("text drawn", red > 50);
        // More than half the image must be blue: for 400x300 that is over 60000 of 120000 pixels,
        // while more than 50 red pixels show the text was drawn.
        assertTrue("photo drawn", blue > image.getWidth() * image.getHeight() / 2);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void editingATextKeepsItsSizeAndFontAndLeavesNoFontFileOpen() throws Exception {
        installFont();
        PhotoEditorActivity activity = openEditorOnAPhoto();
        Dialog textDialog = openTextDialog(activity);
        ((EditText) textDialog.findViewById(R.id.contentEditText)).setText("Hola");
        ListView fonts = openFontPicker(textDialog);
        fonts.performItemClick(fonts.getAdapter().getView(0, null, fonts), 0, 0);
        ((SeekBar) textDialog.findViewById(R.id.fontSizeSeekBar)).setProgress(60);
        textDialog.findViewById(R.id.photoEditorTextEditorOkButton).performClick();
        TextView text = (TextView) ((ViewGroup) activity.findViewById(R.id.photo_editor_canvas_relative_layout)).getChildAt(1);
        float size = text.getTextSize();
        Typeface font = text.getTypeface();
        // No descriptor of this process points at the font once it has been loaded and applied.
        assertEquals(0, openFontFiles());

        // Opened again and confirmed without changing anything.
        activity.findViewById(R.id.photo_editor_edit_button).performClick();
        // Confirming the reopened dialog unchanged must leave the text, the size and the very same
        // Typeface instance.
        ShadowDialog.getLatestDialog().findViewById(R.id.photoEditorTextEditorOkButton).performClick();

        assertEquals("Hola", text.getText().toString());
        assertEquals(size, text.getTextSize(), 0);
        assertSame(font, text.getTypeface());
    }

    @Test
    public void anEmptyTextIsRefusedAndCancellingAddsNothing() throws Exception {
        PhotoEditorActivity activity = openEditorOnAPhoto();

        Dialog textDialog = openTextDialog(activity);
        textDialog.findViewById(R.id.photoEditorTextEditorOkButton).performClick();
        assertEquals(activity.getString(R.string.photo_editor_text_cant_be_empty), ShadowToast.getTextOfLatestToast());
        // Pressing OK with no text only shows the toast; the dialog stays open.
        assertTrue(textDialog.isShowing());
        textDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(textDialog.isShowing());
        // Only the child the editor starts with remains, and no view is selected.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.photo_editor_canvas_relative_layout)).getChildCount());
        assertNull(ViewTouchListener.getSelectedView());
    }

    @Test
    public void withNoFontFoundThePickerListsNone() throws Exception {
        // This machine has no /system/fonts, so FontLoader finds no font.
        Dialog textDialog = openTextDialog(openEditorOnAPhoto());

        // Without installFont the picker has nothing to list.
        assertEquals(0, openFontPicker(textDialog).getCount());
    }
}
