/*
 * Reads a whole video file into memory on a background thread, then saves it to Parse, passing
 * progress and the final result to an optional listener. start() runs VideoUploadTask. Its
 * doInBackground first reads the frame size into the shared videoWidth and videoHeight fields and
 * then reads the file bytes. onPostExecute starts the save, and the save callback packages those
 * fields into an UploadResult of type "video".
 */
package com.welriren.imagenesconfrasestiernas.libs.upload;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uploads a video file as "video.mp4" and reports it with the width and height of a frame read
 * from it, or 0 and 0 when no frame decodes.
 */
public class VideoUploader {

  private File file;
  private VideoUploadListener listener;
  /**
   * Written on the background thread before the bytes are read; the save callback reads them
   * afterwards.
   */
  private int videoWidth, videoHeight;

  public VideoUploader(File file) {
    this.file = file;
  }

  public void setListener(VideoUploadListener listener) {
    this.listener = listener;
  }

  public void start() {
    new VideoUploadTask().execute();
  }

  private void readVideoSize() {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    retriever.setDataSource(file.getAbsolutePath());
    Bitmap bmp = retriever.getFrameAtTime();
    if (bmp == null) return;

    videoWidth = bmp.getWidth();
    videoHeight = bmp.getHeight();
  }

  private class VideoUploadTask extends AsyncTask<String, Void, byte[]> {

    @Override
    protected byte[] doInBackground(String... params) {
      return readFileBytes(params);
    }

    protected void onPostExecute(byte[] result) {
      uploadVideo(result);
    }

    protected byte[] readFileBytes(String... params) {

      // Runs before the byte read, so the size is set by the time the save finishes.
      readVideoSize();

      ByteArrayOutputStream ous = new ByteArrayOutputStream();

      BufferedInputStream bis = null;

      try {
        bis = new BufferedInputStream(new FileInputStream(file));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }

      byte[] buffer = new byte[1024];
      try {
        // Copies in 1 KB chunks until read returns -1 at end of file.
        for (int readNum; (readNum = bis.read(buffer)) > 0; ) {
          ous.write(buffer, 0, readNum);
        }
      } catch (IOException ex) {
        // A read error is printed, and the bytes gathered so far are still returned and uploaded.
        ex.printStackTrace();
      }

      try {
        ous.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return ous.toByteArray();
    }

    protected void uploadVideo(byte[] result) {
      // Every upload uses this name and MIME type, whatever the source file's format.
      final ParseFile video = new ParseFile("video.mp4", result, "video/mp4");

      video.saveInBackground(new SaveCallback() {
        @Override
        public void done(ParseException e) {

          if (e == null) {
            UploadResult result = new UploadResult("video", video, videoWidth, videoHeight);
            if (listener != null) listener.onUploadFinished(result);
          } else {
            UploadResult result = new UploadResult("exception", e);
            if (listener != null) listener.onUploadFinished(result);
          }

        }
      }, new ProgressCallback() {
        @Override
        public void done(Integer progress) {
          // Progress is forwarded unscaled; VideoThumbnailUploader maps it onto its own bar.
          if (listener != null) listener.onProgress(progress.intValue());
        }
      });

    }

  }

  public interface VideoUploadListener {
    public void onUploadFinished(UploadResult result);
    public void onProgress(int progress);
  }

}
