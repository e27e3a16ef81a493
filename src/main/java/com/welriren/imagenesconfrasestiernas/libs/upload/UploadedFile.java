/*
 * Immutable pairing of an uploaded Parse file with its pixel width and height, given to
 * ImageUploader's listener for each size.
 */
package com.welriren.imagenesconfrasestiernas.libs.upload;

import com.parse.ParseFile;

public class UploadedFile {

  private ParseFile file;
  private int width, height;

  public UploadedFile(ParseFile file, int width, int height) {
    this.file = file;
    this.width = width;
    this.height = height;
  }

  public ParseFile getFile() {
    return file;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

}
