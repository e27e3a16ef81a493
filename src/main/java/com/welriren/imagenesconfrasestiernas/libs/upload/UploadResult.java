/*
 * Carries one finished upload back to the code that coordinates it. It holds either a saved
 * ParseFile with its type name and size, or the type "exception" with the ParseException that
 * ended the upload.
 */
package com.welriren.imagenesconfrasestiernas.libs.upload;

import com.parse.ParseException;
import com.parse.ParseFile;

public class UploadResult {

  private String type;
  private ParseFile file;
  private ParseException exception;
  private int width, height;

  public UploadResult(String type, ParseFile file, int width, int height) {
    this.file = file;
    this.type = type;
    this.width = width;
    this.height = height;
  }

  /**
   * Failure form: the file stays null and width and height stay 0.
   */
  public UploadResult(String type, ParseException exception) {
    this.exception = exception;
    this.type = type;
  }

  public ParseFile getFile() { return file; }

  public String getType() {
    return type;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public ParseException getException() {
    return exception;
  }

}
