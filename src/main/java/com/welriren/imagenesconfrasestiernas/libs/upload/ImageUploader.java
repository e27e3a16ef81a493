/*
 * Uploads one image from a file path to Parse in two sizes, 800 by 800 and a 250 by 250 thumbnail,
 * behind a horizontal progress dialog, and hands both files to a listener. start() resets the
 * counters, shows the dialog and runs BitmapLoadTask, which decodes the file; on success it keeps
 * the bitmap and launches two ScaledUploadTasks. Each of those sends its success or failure to
 * onPartUploaded, which counts results and notifies the listener once both have arrived.
 * setListener must be called before start(), because the completion paths call the listener
 * without a null check.
 */
package com.welriren.imagenesconfrasestiernas.libs.upload;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.libs.BitmapUtils;
import com.welriren.imagenesconfrasestiernas.libs.ImageLoader;
import com.welriren.imagenesconfrasestiernas.libs.image.EncodedImage;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;

public class ImageUploader {

  /**
   * completedCount and expectedCount decide when both uploads have reported; start() resets them
   * and onPartUploaded advances them.
   */
  private int completedCount = 0;
  private int expectedCount = 0;
  /**
   * Set by any part that fails; null while no part has failed.
   */
  private ParseException exception;
  private ImageUploadListener listener;
  private UploadedFile image, thumbnail;
  private String path;
  private BaseActivity context;
  private ProgressDialog progressDialog;
  /**
   * Keeps the listener from being notified more than once.
   */
  private boolean finished = false;
  private Bitmap bitmap;
  /**
   * Set once the bitmap is loaded, so ScaledUploadTask scales the shared bitmap instead of the
   * path.
   */
  private boolean usingBitmap = false;
  private boolean progressVisible = true;
  private boolean keepDialog = false;

  public ImageUploader(BaseActivity context, String path) {
    this.context = context;
    this.progressDialog = new ProgressDialog(context);
    this.path = path;
  }

  public ImageUploader(BaseActivity context, String path, boolean keepDialog) {
    this.context = context;
    this.progressDialog = new ProgressDialog(context);
    this.keepDialog = keepDialog;
    this.path = path;
  }

  public void setListener(ImageUploadListener listener) {
    this.listener = listener;
  }

  public void start() {
    // Two parts are expected: the full image and the thumbnail.
    expectedCount = 2;
    completedCount = 0;
    progressDialog.setProgress(0);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(100);

    if (progressVisible) progressDialog.show();

    new BitmapLoadTask().execute();
  }

  private void startScaling() {
    // Arguments are path, width, height and part name; the name becomes both the file name, such
    // as image.jpg, and the result type onPartUploaded dispatches on. The saves may complete in
    // either order, so results are matched by name.
    new ScaledUploadTask().execute(path, "800", "800", "image");
    new ScaledUploadTask().execute(path, "250", "250", "thumbnail");
  }

  public synchronized void onPartUploaded(UploadResult result) {
    // Failures count too, so one failed part still ends the upload: if the image succeeds and the
    // thumbnail fails, completedCount reaches 2 and the listener gets the image, a null thumbnail
    // and the exception.
    completedCount++;

    if (result.getType().equals("thumbnail")) {
      thumbnail = new UploadedFile(result.getFile(), result.getWidth(), result.getHeight());
    } else if (result.getType().equals("image")) {
      image = new UploadedFile(result.getFile(), result.getWidth(), result.getHeight());
    } else if (result.getType().equals("exception")) {
      exception = result.getException();
    }

    if (completedCount >= expectedCount) {

      progressDialog.dismiss();

      if (!finished) {
        listener.onUploadsComplete(image, thumbnail, exception); finished = true;
      }

    }
  }

  public interface ImageUploadListener {
    public void onUploadsComplete(UploadedFile image, UploadedFile thumbnail, ParseException exception);
  }

  private class ScaledUploadTask extends AsyncTask<String, Integer, EncodedImage> {

    private String name;

    @Override
    protected EncodedImage doInBackground(String... params) {

      String widthString = params[1];
      String heightString = params[2];

      // Stored for onPostExecute, which names the file and the result after it.
      name = params[3];

      int width = Integer.valueOf(widthString);
      int height = Integer.valueOf(heightString);

      EncodedImage image = null;

      // After BitmapLoadTask the shared bitmap is used, so both sizes come from a single decode.
      if (!usingBitmap) {
        String path = params[0];
        image = BitmapUtils.scaleFile(new File(path), width, height);
      } else {
        image = BitmapUtils.scaleBitmap(bitmap, width, height);
      }

      return image;
    }

    protected void onPostExecute(EncodedImage image) {

      try {
        // available() gives the unread byte count of the in-memory stream, so the whole encoding
        // is copied.
        byte[] bytes = new byte[image.getStream().available()];
        image.getStream().read(bytes);

        final ParseFile file = new ParseFile(name + ".jpg", bytes, "image/jpg");

        file.saveInBackground(new SaveCallback() {
          public void done(ParseException e) {

            if (e == null) {
              UploadResult result = new UploadResult(name, file, image.getWidth(), image.getHeight());
              onPartUploaded(result);
            } else {
              UploadResult result = new UploadResult("exception", e);
              onPartUploaded(result);
            }

          }
        }, new ProgressCallback() {
          @Override
          public void done(Integer percentDone) {

            // Only the full image drives the bar, and values below 5 are raised to 5 so the bar
            // never falls under the 5 set after loading; for example, 2 shows as 5 and 40 shows as
            // 40.
            if (name.equals("image")) {
              if (percentDone < 5) percentDone = 5;
              progressDialog.setProgress(percentDone);
            }
          }
        });

      } catch (IOException e) {
        // Code 0 matches the load-failure report, and this failure still counts as one completed
        // part.
        ParseException pe = new ParseException(0, e.getMessage());
        UploadResult result = new UploadResult("exception", pe);
        onPartUploaded(result);
      }

    }

  }

  private class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... params) {
      // Stays null when loading throws, and onPostExecute treats null as failure.
      Bitmap img = null;

      try {
        img = ImageLoader.loadBitmap(new File(path));
      } catch (IOException e) {
      }

      return img;
    }

    protected void onPostExecute(Bitmap img) {

      // If the bitmap cannot be loaded, the dialog is closed and the listener gets the failure,
      // with code 0 like the read failures below; no upload follows.
      if (img == null) {
        progressDialog.dismiss();
        listener.onUploadsComplete(null, null, new ParseException(0, "Image could not be loaded: " + path));
      } else {
        // 5 marks loading as done before upload progress takes over the bar.
        progressDialog.setProgress(5);
        bitmap = img;
        usingBitmap = true;
        startScaling();
      }

    }

  }

}
