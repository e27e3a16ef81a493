/*
 * Tests the video player screen against the backend. playAttachedVideo seeds a user whose settings
 * hold the auto-download choice and uploads a fake clip. It wraps the clip in a Video, an
 * Attachment and a Message, grants storage permissions, and opens the player with the video's id.
 * It then waits until the shadow video view has a URI. The tests check playback from the remote
 * URL and the controller timeout, the saved copy when auto-download is on, and the error snackbar
 * for a video that no longer exists.
 */
package com.welriren.imagenesconfrasestiernas.views.videoplayer;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.MediaSeed;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * The bytes need not be real video because Robolectric's video view plays nothing. The
     * auto-download test compares the saved file against these bytes.
     */
    private static final byte[] CLIP = "not really an mp4, the player here does not decode".getBytes();
    /**
     * Holds the activity opened by the most recent setup in each test.
     */
    private VideoPlayerActivity player;

    /**
     * A chat message of a new logged-in user (with the given video auto-download setting) whose
     * attachment is a video; returns the video's file, with the player opened on it as the chat's
     * video item does.
     */
    private JSONObject playAttachedVideo(boolean autoDownload) throws Exception {
        String settings = Backend.create("UserSettings", new JSONObject().put("chatVideoAutoDownload", autoDownload));
        AppUser user = Backend.logInNewUser("Leo", new JSONObject().put("settings", Backend.pointer("UserSettings", settings)));
        JSONObject file = MediaSeed.upload("clip.mp4", CLIP, "video/mp4");
        String video = Backend.create("Video", new JSONObject().put("video", file)
                .put("user", Backend.pointer("_User", user.getObjectId())));
        String attachment = Backend.create("Attachment", new JSONObject().put("type", "video")
                .put("video", Backend.pointer("Video", video)).put("photo", Backend.pointer("Photo", MediaSeed.photo())));
        Backend.create("Message", new JSONObject().put("body", "").put("attachment", Backend.pointer("Attachment", attachment)));
        // Reads the video id back through the Attachment, the same path the chat item follows to
        // reach it.
        String attached = Backend.request("GET", "/classes/Attachment/" + attachment, null).getJSONObject("video").getString("objectId");

        // Granted before the player starts, since the auto-download path writes to external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Application.getContext(), VideoPlayerActivity.class).putExtra("videoId", attached)).setup().get();
        final ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.video_view));
        // Setup only starts loading; the URI is set once the backend answers.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return videoView.getVideoURIString() != null; }
        });
        return file;
    }

    @Test
    public void playsTheAttachedVideoWithItsController() throws Exception {
        JSONObject file = playAttachedVideo(false);
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        View closeBar = player.findViewById(R.id.content_video_player_close_relative_layout);

        assertEquals(file.getString("url"), shadowOf(video).getVideoURIString());
        // The START state shows that playback was requested on that URI.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The media player reports the video ready. On a device the video view has then joined its
        // controls to the player and shows them; Robolectric's video view has no player, so that is done here.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The prepared callback hides the progress bar.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.progress_bar).getVisibility());
        // The controller is read from VideoView's private field mMediaController, so this line
        // depends on that framework field name.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.setMediaPlayer(video);
        controller.show();
        assertTrue(controller.isShowing());
        assertEquals(View.VISIBLE, closeBar.getVisibility());
        // The controls fade out after their timeout, and the close bar with them.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertFalse(controller.isShowing());
        assertEquals(View.INVISIBLE, closeBar.getVisibility());
    }

    @Test
    public void withAutoDownloadTheVideoIsSavedAndPlayedFromTheFile() throws Exception {
        JSONObject file = playAttachedVideo(true);

        // With auto-download on, the file is saved under the Lanuin folder of external storage
        // with the uploaded name. The view plays that path instead of the URL.
        File saved = new File(Environment.getExternalStorageDirectory(), "Lanuin/" + file.getString("name"));
        assertEquals(saved.getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
        assertArrayEquals(CLIP, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aVideoDeletedSinceItWasSentSaysItCannotBeLoaded() throws Exception {
        // Deleted right after it is created, so the id in the intent names an object the backend
        // no longer has.
        String video = Backend.create("Video", new JSONObject().put("video", MediaSeed.upload("clip.mp4", CLIP, "video/mp4")));
        Backend.request("DELETE", "/classes/Video/" + video, null);

        player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Application.getContext(), VideoPlayerActivity.class).putExtra("videoId", video)).setup().get();
        // The failure appears as a snackbar, and its text view exists only once the snackbar is
        // shown.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return player.findViewById(R.id.snackbar_text) != null; }
        });
        assertEquals(player.getString(R.string.video_player_load_failed),
                ((TextView) player.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.progress_bar).getVisibility());
    }
}
