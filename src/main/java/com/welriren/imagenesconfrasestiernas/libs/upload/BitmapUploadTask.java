/*
 * Scales an image on a background thread and uploads it to Parse as a JPEG, sending progress and
 * the outcome to an optional listener. The constructor fixes the file name and an optional
 * in-memory bitmap. doInBackground scales that bitmap, or else a file given by path, and
 * onPostExecute copies the encoded bytes into a ParseFile and saves it. Success and failure both
 * arrive through onUploadFinished; failures come as an UploadResult of type "exception".
 */
package com.welriren.imagenesconfrasestiernas.libs.upload;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.libs.BitmapUtils;
import com.welriren.imagenesconfrasestiernas.libs.image.EncodedImage;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;

public class BitmapUploadTask extends AsyncTask<String, Integer, EncodedImage> {

  private Bitmap bitmap;
  private String name;

  private BitmapUploadListener listener;

  @Override
  protected EncodedImage doInBackground(String... params) {

    // Parameters are width, height and, only when no bitmap was given, a file path; for example
    // {"250", "250"} passes 250 and 250 to the scaler.
    String widthString = params[0];
    String heightString = params[1];

    int width = Integer.valueOf(widthString);
    int height = Integer.valueOf(heightString);

    EncodedImage image = null;

    if (bitmap != null) {
      image = BitmapUtils.scaleBitmap(bitmap, width, height);
    } else {
      String path = params[2];
      image = BitmapUtils.scaleFile(new File(path), width, height);
    }

    return image;
  }

  protected void onPostExecute(EncodedImage encodedImage) {

    Application.logDebug("ON POST EXECUTE LAUNCHED");

    try {
      // On a ByteArrayInputStream, available() is the count of unread bytes, so the array holds
      // the whole encoded image.
      byte[] bytes = new byte[encodedImage.getStream().available()];
      encodedImage.getStream().read(bytes);

      final ParseFile file = new ParseFile(name + ".jpg", bytes, "image/jpg");

      file.saveInBackground(new SaveCallback() {
        public void done(ParseException e) {

          if (e == null) {
            // The result type is the task's name, so a task built with "thumbnail" reports type
            // "thumbnail".
            UploadResult result = new UploadResult(name, file, encodedImage.getWidth(), encodedImage.getHeight());
            if (listener != null) listener.onUploadFinished(result);
          } else {
            UploadResult result = new UploadResult("exception", e);
            if (listener != null) listener.onUploadFinished(result);
          }

        }
      }, new ProgressCallback() {
        @Override
        public void done(Integer percentDone) {
          if (listener != null) listener.onProgress(percentDone.intValue());
        }
      });

    } catch (IOException e) {
      // Read failures are wrapped in a ParseException with code 0, so listeners handle them like
      // save errors.
      ParseException pe = new ParseException(0, e.getMessage());
      UploadResult result = new UploadResult("exception", pe);
      if (listener != null) listener.onUploadFinished(result);
    }

  }

  public BitmapUploadTask(String name, Bitmap bitmap) {
    this.name = name;
    this.bitmap = bitmap;
  }

  public void setListener(BitmapUploadListener listener) {
    this.listener = listener;
  }

  public interface BitmapUploadListener {
    public void onUploadFinished(UploadResult upload);
    public void onProgress(int progress);
  }

}
