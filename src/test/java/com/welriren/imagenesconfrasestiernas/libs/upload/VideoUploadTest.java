/*
 * Records a video in a chat through the media picker and checks what reaches the server: a Message
 * in that chat, an Attachment of type "video", a Video row whose file can be downloaded whole, and
 * a Photo thumbnail cut from a decoded frame. sendVideo builds all of this: two users, a chat both
 * can read and write, a file with decoder metadata and frames registered on its path, the picker
 * clicks, and the camera result.
 */
package com.welriren.imagenesconfrasestiernas.libs.upload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialcamera.CaptureActivity;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.chat.ChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * No news-feed screen posts videos: the video uploaders serve the chat's video messages, recorded
 * through the media picker's video camera.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {

    @Test
    public void aRecordedVideoIsUploadedWithItsThumbnailAndSentAsAMessage() throws Exception {
        // Frame times are microseconds, as getFrameAtTime takes them, so for this 2 ms clip 1 is
        // just after the start and 1000 is its midpoint.
        sendVideo(1, 1000);
    }

    /** The decoder gives no frame at the start of this one, only the middle one of its thumbnail. */
    @Test
    public void aVideoWhoseFirstFrameDoesNotDecodeIsStillSent() throws Exception {
        sendVideo(1000);
    }

    /** Records a video whose decoder gives frames at the given times and sends it in a chat. */
    private static void sendVideo(long... frameTimes) throws Exception {
        // Ana is the signed-in user; Bea is created directly through the REST /users endpoint and
        // only needs her objectId.
        Backend.seedConfig(new JSONObject());
        AppUser me = Backend.logInNewUser("Ana", new JSONObject());
        String bea = Backend.request("POST", "/users", new JSONObject().put("username", "bea" + System.nanoTime())
                .put("password", "secret").put("displayName", "Bea")).getString("objectId");
        JSONObject rw = new JSONObject().put("read", true).put("write", true);
        // Both users are in the chat and each gets read and write in the ACL, so Ana can load the
        // chat and save messages to it.
        String chatId = Backend.create("Chat", new JSONObject().put("type", "normal")
                .put("users", new JSONArray().put(Backend.pointer("_User", me.getObjectId())).put(Backend.pointer("_User", bea)))
                .put("ACL", new JSONObject().put(me.getObjectId(), rw).put(bea, rw)));

        // A 64x64 recording of 2 ms: the device's decoder gives its frames.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The file holds 4096 zero bytes; the downloaded length asserted at the end has to match
        // this.
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[4096]);
        out.close();
        String path = video.getAbsolutePath();
        // The retriever's shadow answers per path, so the metadata and frames must be registered
        // on the same absolute path that the camera result then points to.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
        for (long time : frameTimes) {
            ShadowMediaMetadataRetriever.addFrame(path, time, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }

        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("chatId", chatId)).setup().get();
        // The chat has loaded once its progress bar is GONE; clicking attach earlier would act on
        // a screen that has not loaded yet.
        Backend.idleUntil(() -> chat.findViewById(R.id.progress_bar).getVisibility() == android.view.View.GONE);
        chat.findViewById(R.id.content_chat_attach_image_view).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The attach button opens a dialog fragment tagged "mediaPicker"; its video button has to
        // start the camera.
        DialogFragment picker = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("mediaPicker");
        picker.getDialog().findViewById(R.id.video_button_linear_layout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The next start for a result must target CaptureActivity; the result handed back carries
        // the video file's URI as its data.
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), camera.intent.getComponent().getClassName());
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        final JSONObject inChat = new JSONObject().put("chat", Backend.pointer("Chat", chatId));
        // Waits first for the server's Message in this chat, then for the chat list to show it.
        Backend.idleUntil(() -> Backend.find("Message", inChat).length() == 1);
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.content_chat_recycler_view);
        Backend.idleUntil(() -> messages.getAdapter().getItemCount() == 1);
        // Follows the pointers Message.attachment, then Attachment.video and Attachment.photo,
        // reading each row over REST.
        String attachmentId = Backend.find("Message", inChat).getJSONObject(0).getJSONObject("attachment").getString("objectId");
        JSONObject attachment = Backend.request("GET", "/classes/Attachment/" + attachmentId, null);
        assertEquals("video", attachment.getString("type"));
        JSONObject uploaded = Backend.request("GET", "/classes/Video/" + attachment.getJSONObject("video").getString("objectId"), null);
        HttpURLConnection file = (HttpURLConnection) new URL(uploaded.getJSONObject("video").getString("url")).openConnection();
        assertEquals(200, file.getResponseCode());
        assertEquals(4096, file.getContentLength());
        JSONObject thumbnail = Backend.request("GET", "/classes/Photo/" + attachment.getJSONObject("photo").getString("objectId"), null);
        // The thumbnail width is the 64 of the registered bitmaps.
        assertEquals(64, thumbnail.getInt("thumbnailWidth"));
    }
}
