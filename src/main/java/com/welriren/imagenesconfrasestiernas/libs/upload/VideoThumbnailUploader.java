/*
 * Uploads a thumbnail taken from a video and then the video itself, one after the other, behind a
 * single horizontal progress dialog. start() grabs a micro thumbnail frame and uploads it through
 * BitmapUploadTask; only when that succeeds does uploadVideo run a VideoUploader. The thumbnail
 * fills the bar up to 10 and the video fills it from 11 upwards. A failure at either stage reports
 * the exception to the listener with null results.
 */
package com.welriren.imagenesconfrasestiernas.libs.upload;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.parse.ParseException;

import java.io.File;

public class VideoThumbnailUploader {

  private File videoFile;
  private ThumbnailListener listener;
  private Context context;
  private ProgressDialog progressDialog;
  private boolean showProgress = true;
  /**
   * When true, the dialog stays open after success and video progress stops at 90, leaving the
   * caller to finish the bar and call dismissDialog().
   */
  private boolean keepDialog = false;

  private int stageTotal, stageDone;

  public VideoThumbnailUploader(Context context, File videoFile, boolean keepDialog) {
    this.context = context;
    this.videoFile = videoFile;
    progressDialog = new ProgressDialog(context);
    this.keepDialog = keepDialog;
  }

  public void setListener(ThumbnailListener listener) {
    this.listener = listener;
  }

  public void onProgress(int progress) {
    if (progressDialog != null) progressDialog.setProgress(progress);
  }

  public void dismissDialog() {
    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
  }

  public void start() {
    stageTotal = 2;
    stageDone = 0;
    progressDialog.setProgress(0);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(100);

    if (showProgress) progressDialog.show();

    Bitmap thumbnailImage = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
    // Named "thumbnail", so the stored file is thumbnail.jpg and the result type is "thumbnail".
    final BitmapUploadTask task = new BitmapUploadTask("thumbnail", thumbnailImage);
    task.setListener(new BitmapUploadTask.BitmapUploadListener() {
      @Override
      public void onUploadFinished(UploadResult upload) {

        if (upload.getException() != null) {
          progressDialog.dismiss();
          if (listener != null) listener.onComplete(null, null, upload.getException());
        } else {
          uploadVideo(upload);
        }

        }

        @Override
        public void onProgress(int progress) {

          // the thumbnail upload fills only the first tenth of the bar
          int toSet = ((Double) (progress * 0.1)).intValue();
          progressDialog.setProgress(toSet);

        }
      }
    );

    // Only width and height are passed, because a bitmap was supplied.
    task.execute(new String[]{"250", "250"});
  }

  private void uploadVideo(final UploadResult thumbnail) {
    VideoUploader videoUploader = new VideoUploader(videoFile);
    videoUploader.setListener(new VideoUploader.VideoUploadListener() {
      @Override
      public void onUploadFinished(UploadResult video) {

        if (video.getException() != null) {
          if (listener != null) {
            progressDialog.dismiss();
            listener.onComplete(null, null, video.getException());
          }
        } else {
          // The listener receives both results, each holding its ParseFile and size.
          if (listener != null) listener.onComplete(thumbnail, video, null);
          if (!keepDialog) progressDialog.dismiss();
        }

        }

        @Override
        public void onProgress(int progress) {

          // Raised to at least 11 so the bar never drops back into the thumbnail's range; for
          // example, 3 shows as 11.
          if (progress <= 11)
            progress = 11;

          // For example, 96 shows as 90 while keepDialog holds the dialog open.
          if (keepDialog && progress >= 90) {
            progress = 90;
          }

          progressDialog.setProgress(progress);
        }
      }
    );

    videoUploader.start();
  }

  public interface ThumbnailListener {
    public void onComplete(UploadResult thumbnail, UploadResult video, ParseException exception);
  }

}
