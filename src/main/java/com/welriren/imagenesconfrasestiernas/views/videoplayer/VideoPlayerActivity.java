/*
 * Plays one video, fetched by id, in a full-screen VideoView. onCreate fetches the Video record,
 * onVideoFetched stores it and asks for storage permission, and the permission listener chooses
 * between streaming the file's URL and playing a copy on external storage. A missing copy is
 * downloaded first. It streams instead when the listener gets false, the user's settings cannot be
 * fetched, auto-download is off, the folder cannot be made or the download fails. Permission
 * results must go through onRequestPermissionsResult to the helper for this chain to continue. The
 * media controller's visibility drives the close button.
 */
package com.welriren.imagenesconfrasestiernas.views.videoplayer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.ExternalStorage;
import com.welriren.imagenesconfrasestiernas.libs.StoragePermissionHelper;
import com.welriren.imagenesconfrasestiernas.libs.callbacks.BooleanCallback;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.UserSettings;
import com.welriren.imagenesconfrasestiernas.model.Video;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayerActivity extends BaseActivity
{
    private VideoView videoView;
    private RelativeLayout closeLayout;
    private ProgressBar progressBar;
    /**
     * The custom controller reports its hide and show calls, which keeps the close button in step
     * with it.
     */
    private VideoPlayerController mediaController;

    private StoragePermissionHelper storagePermissions;
    /**
     * A percentage bar that only downloadVideo shows. It cannot be cancelled, so it stays up until
     * the download callback dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only when the fetch succeeds. Every play and download path reads its file, so those
     * paths must run only after onVideoFetched has stored it.
     */
    private Video videoItem;

    public static void start(BaseActivity callerActivity, String videoId)
    {
        Intent intent =  new Intent(callerActivity, VideoPlayerActivity.class);

        // onCreate reads this same key back.
        intent.putExtra("videoId", videoId);

        callerActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, as window features require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_player);

        progressDialog = new ProgressDialog(VideoPlayerActivity.this);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);

        storagePermissions = new StoragePermissionHelper(VideoPlayerActivity.this);
        // The listener is attached now, and ensurePermission is called later, once the video
        // record is known.
        storagePermissions.setListener(downloadListener);

        this.videoView = (VideoView) findViewById(R.id.video_view);
        this.closeLayout = (RelativeLayout) findViewById(R.id.content_video_player_close_relative_layout);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.mediaController = new VideoPlayerController(this);

        closeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        mediaController.setVisibilityListener(new VideoPlayerController.VisibilityListener()
        {
            @Override
            public void onHide()
            {
                closeLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onShow()
            {
                closeLayout.setVisibility(View.VISIBLE);
            }
        });

        // When playback is ready, the spinner goes and the close button hides until the controller
        // shows again.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                progressBar.setVisibility(View.INVISIBLE);
                closeLayout.setVisibility(View.INVISIBLE);
            }
        });

        // The extras must be present, so the screen is meant to be opened through start.
        String videoItemId = getIntent().getExtras().getString("videoId");

        Video.fetchVideo(videoItemId, new GetCallback<ParseObject>()
        {
            @Override
            public void done(ParseObject object, ParseException e)
            {
                // The fetch is asynchronous; both success and failure end in onVideoFetched.
                onVideoFetched((Video) object, e);
            }
        });
    }

    /**
     * Receives the permission helper's boolean result. true tries the cache path using the user's
     * auto-download setting, and false streams at once.
     */
    private StoragePermissionHelper.StoragePermissionListener downloadListener = new StoragePermissionHelper.StoragePermissionListener()
    {
        @Override
        public void onResult(boolean result)
        {
            if(result)
            {
                AppUser user = AppUser.getCurrent();

                UserSettings settings = user.getSettings();

                // Settings are fetched again in the background before the choice, so the current
                // auto-download value is used.
                settings.fetchInBackground(new GetCallback<ParseObject>()
                {
                    public void done(ParseObject object, ParseException e)
                    {
                        onSettingsFetched((UserSettings) object, e);
                    }

                    public void onSettingsFetched(UserSettings settings, ParseException e)
                    {
                        if(e == null)
                        {
                            boolean autodownload = settings.isChatVideoAutoDownload();

                            if(!autodownload)
                            {
                                playRemoteVideo();
                            }
                            else
                            {
                                // Cached videos are kept on external storage and reused when present
                                File folder = new File(Environment.getExternalStorageDirectory(), "Lanuin");
                                // The cached copy is named after the remote file, so a later
                                // viewing of the same video finds it in the same folder.
                                String fileName = videoItem.getVideoFile().getName();

                                final File file = new File(folder + "/" + fileName);

                                // The check short-circuits, so mkdirs only runs when the folder is
                                // missing, and it yields false if creation fails.
                                boolean isFolderCreated = folder.exists() || folder.mkdirs();

                                if(isFolderCreated)
                                {
                                    // Any existing file with that name is treated as a complete
                                    // cached copy and played without downloading.
                                    if(file.exists())
                                    {
                                        playLocalVideo(file);
                                    }
                                    else
                                    {
                                        downloadVideo(file, new BooleanCallback()
                                        {
                                            @Override
                                            public void onResult(boolean result)
                                            {
                                                if(result)
                                                {
                                                    ExternalStorage.scanFile(file);

                                                    // Playback uses the file only after the download
                                                    // reports success; on failure it falls back to the
                                                    // remote URL.
                                                    playLocalVideo(file);
                                                }
                                                else
                                                {
                                                    playRemoteVideo();
                                                }
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    playRemoteVideo();
                                }
                            }
                        }
                        else
                        {
                            playRemoteVideo();
                        }
                    }
                });
            }
            else
            {
                playRemoteVideo();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Without this forwarding, the helper never learns the outcome and downloadListener is
        // never called, so nothing plays.
        storagePermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Downloads the whole video into memory while the dialog shows percent progress, then writes
     * the bytes to file and reports true or false through callback.
     */
    private void downloadVideo(final File file, final BooleanCallback callback)
    {
        progressDialog.show();

        videoItem.getVideoFile().getDataInBackground(new GetDataCallback()
        {
            @Override
            public void done(byte[] bytes, ParseException e)
            {
                // Dismissed before any branch runs, so the dialog closes on success and on error
                // alike.
                progressDialog.dismiss();

                if(e == null)
                {
                    try
                    {
                        // createNewFile returns false when the file already exists, which leads to
                        // false and so to streaming.
                        boolean isFileCreated = file.createNewFile();

                        if(isFileCreated)
                        {
                            FileOutputStream out = new FileOutputStream(file);

                            out.write(bytes);

                            out.close();

                            if(callback != null)
                            {
                                callback.onResult(true);
                            }
                        }
                        else
                        {
                            callback.onResult(false);
                        }
                    }
                    catch (IOException ex)
                    {
                        // A partly written file would be played as cached on the next viewing.
                        file.delete();

                        if(callback != null)
                        {
                            callback.onResult(false);
                        }
                    }
                }
                else
                {
                    callback.onResult(false);
                }
            }
        }, new ProgressCallback()
        {
            @Override
            public void done(Integer percentDone)
            {
                // Progress arrives as 0 to 100, which matches the dialog maximum set in onCreate.
                progressDialog.setProgress(percentDone);
            }
        });
    }

    private void playRemoteVideo()
    {
        // Streams straight from the remote file's URL.
        videoView.setVideoURI(Uri.parse(videoItem.getVideoFile().getUrl()));
        videoView.start();
    }

    private void playLocalVideo(File file)
    {
        // Plays the cached copy from its absolute path.
        videoView.setVideoURI(Uri.parse(file.getAbsolutePath()));
        videoView.start();
    }

    /**
     * On a fetch error the spinner goes and a message says the video could not be loaded;
     * otherwise the storage permission check decides between cache and stream.
     */
    private void onVideoFetched(Video videoItem, ParseException e)
    {
        if(e == null)
        {
            // Stored before asking for permission, because the listener and every play path read
            // videoItem.
            this.videoItem = videoItem;

            storagePermissions.ensurePermission();
        }
        else
        {
            progressBar.setVisibility(View.INVISIBLE);
            showSnackbar(null, R.string.video_player_load_failed, true);
        }
    }
}
