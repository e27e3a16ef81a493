/*
 * Drives the chat screen against the live backend. Each test seeds a fresh logged-in user and a
 * chat with a new user through ChatSeed, opens ChatActivity on that chat's id, and waits until its
 * progress bar is gone. The tests then check what the list shows, with the newest message at
 * position 0, and what the backend stores after a text message or a picked photo is sent. They
 * also check that blank input sends nothing and that the media picker opens no camera or gallery
 * while permissions are missing, denied or interrupted. open reassigns activity and list for each
 * test.
 */
package com.welriren.imagenesconfrasestiernas.views.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static com.welriren.imagenesconfrasestiernas.views.chat.ChatSeed.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * text() returns "" for this view when it is hidden, so a row showing only an attachment reads
     * as "".
     */
    private static final int BODY = R.id.content_chat_item_body_text_view;

    private ChatSeed seed;
    private ChatActivity activity;
    private RecyclerView list;

    @Before
    public void logIn() {
        // Creates a new user for each test, so chats and unread counts from earlier tests don't
        // carry over; it also resets house ads to off.
        seed = new ChatSeed();
    }

    @Test
    public void openingAChatShowsItsMessagesAndMarksThemRead() throws Exception {
        final String chat = open("Ana", "hola", "¿qué tal?");

        assertEquals("Ana", ((TextView) activity.findViewById(R.id.toolbar_chat_display_name_text_view)).getText().toString());
        // The messages are seeded oldest first and listed newest first, so "¿qué tal?", seeded
        // second, sits at row 0.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("¿qué tal?", text(list, 0, BODY));
        assertEquals("hola", text(list, 1, BODY));

        // Marking messages read happens asynchronously on the server; unreadMessagesCount maps
        // user objectIds to counts, so the test waits until my entry reaches 0.
        Backend.idleUntil(() -> ChatSeed.chat(chat).getJSONObject("unreadMessagesCount").getInt(seed.me.getObjectId()) == 0);
        JSONArray messages = ChatSeed.messages(chat);
        for (int i = 0; i < messages.length(); i++) {
            // Only the first readBy entry is checked, and it must be me.
            assertEquals(seed.me.getObjectId(), messages.getJSONObject(i).getJSONArray("readBy").getJSONObject(0).getString("objectId"));
        }
    }

    @Test
    public void aTextMessageIsListedAtOnceAndStored() throws Exception {
        final String chat = open("Ana", "hola");

        // The spaces around the text are trimmed before sending, so the row and the stored body
        // hold the text without them.
        type("  ¿Cenamos mañana?  ");
        Backend.idleUntil(() -> text(list, 0, BODY).equals("¿Cenamos mañana?"));
        assertEquals("", ((EditText) activity.findViewById(R.id.content_chat_message_edit_text)).getText().toString());

        // The save finishes after the row appears, so the test waits for two stored messages: the
        // seeded one plus the sent one.
        Backend.idleUntil(() -> ChatSeed.messages(chat).length() == 2);
        JSONObject sent = Backend.find("Message", new JSONObject().put("chat", Backend.pointer("Chat", chat))
                .put("body", "¿Cenamos mañana?")).getJSONObject(0);
        assertEquals(seed.me.getObjectId(), sent.getJSONObject("user").getString("objectId"));
        // The chat's lastMessage must now point at the message just sent.
        assertEquals(sent.getString("objectId"), ChatSeed.chat(chat).getJSONObject("lastMessage").getString("objectId"));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        String chat = open("Ana", "hola");

        type("   ");
        // One idle lets any work posted by the send tap run before the counts are read; both stay
        // at 1, the seeded message.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, ChatSeed.messages(chat).length());
    }

    @Test
    public void aPhotoChosenInThePickerIsUploadedAndSent() throws Exception {
        final String chat = open("Ana", "hola");
        File photo = new File(activity.getCacheDir(), "foto.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        // The attach button opens the fragment tagged "mediaPicker"; the idle commits it so that
        // its view exists when it is looked up.
        activity.findViewById(R.id.content_chat_attach_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("mediaPicker").getView()
                .findViewById(R.id.gallery_button_linear_layout).performClick();
        // Storage was granted above, so the gallery button starts the selector itself rather than
        // a permission request.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // Fakes the selector's result, a list of file paths under "select_result", here the one
        // 400x300 PNG.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "select_result", new ArrayList<>(Collections.singletonList(photo.getPath()))));

        // Waits for both the stored message and the second list row, since each arrives
        // separately.
        Backend.idleUntil(() -> ChatSeed.messages(chat).length() == 2 && list.getAdapter().getItemCount() == 2);
        // The seeded message is from the other user, so filtering on my user finds only the sent
        // one.
        JSONObject sent = Backend.find("Message", new JSONObject().put("chat", Backend.pointer("Chat", chat))
                .put("user", Backend.pointer("_User", seed.me.getObjectId()))).getJSONObject(0);
        // include=photo expands the Photo pointer, so its widths come back in the same response.
        JSONObject attachment = Backend.request("GET", "/classes/Attachment/"
                + sent.getJSONObject("attachment").getString("objectId") + "?include=photo", null);
        assertEquals("photo", attachment.getString("type"));
        JSONObject uploaded = attachment.getJSONObject("photo");
        // The original keeps the picked file's 400-pixel width, while the stored thumbnail is 250
        // wide.
        assertEquals(400, uploaded.getInt("originalWidth"));
        assertEquals(250, uploaded.getInt("thumbnailWidth"));
        Backend.idleUntil(() -> list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.content_chat_item_photo_attachment_image_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aDeniedCameraOrAnInterruptedPermissionDialogOpensNothing() throws Exception {
        open("Ana", "hola");
        // Registering a camera activity for ACTION_IMAGE_CAPTURE makes the capture intent
        // resolvable, so no camera starting below comes from the permission handling and not from
        // a missing camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // Each dialog interrupted, which gives no results; then storage granted but camera denied.
        activity.onRequestPermissionsResult(tapInPicker(R.id.gallery_button_linear_layout), new String[0], new int[0]);
        // The empty arrays model a permission dialog that was interrupted, now for the camera
        // button.
        activity.onRequestPermissionsResult(tapInPicker(R.id.camera_button_linear_layout), new String[0], new int[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The arrays are parallel: both storage permissions are granted and CAMERA is denied, and
        // that denial alone must stop the camera.
        activity.onRequestPermissionsResult(tapInPicker(R.id.camera_button_linear_layout), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // Only the permission dialogs opened: no camera and no gallery.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Robolectric records each requestPermissions call as a started activity with this
            // action, so any other intent fails the test.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
    }

    /** Taps that button of the media picker; returns the code of the permission request it made. */
    private int tapInPicker(int button) {
        // Each tap reopens the picker, and the idles let the fragment appear and the permission
        // request be recorded before its code is read.
        activity.findViewById(R.id.content_chat_attach_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("mediaPicker").getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning the request code lets the caller send a result back under the same code the
        // activity used.
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    /** Opens my chat with a new user of that name holding those messages, once they are shown. */
    private String open(String name, String... bodies) {
        String chat = seed.chatWith(name, bodies);
        // The chatId extra tells the activity which chat to load; setup runs it through resume,
        // which starts the load.
        activity = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatId", chat)).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.content_chat_recycler_view);
        // A GONE progress bar means the messages have been loaded, so callers can read the list
        // right away.
        Backend.idleUntil(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return chat;
    }

    /**
     * Sets the text and taps send without waiting; callers idle or wait for the result themselves.
     */
    private void type(String message) {
        ((EditText) activity.findViewById(R.id.content_chat_message_edit_text)).setText(message);
        activity.findViewById(R.id.content_chat_send_image_view).performClick();
    }
}
