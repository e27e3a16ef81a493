/*
 * Holder pairing encoded image bytes, kept as an in-memory stream, with a width and height; the
 * upload tasks drain the stream into a byte array before saving it.
 */
package com.welriren.imagenesconfrasestiernas.libs.image;

import java.io.ByteArrayInputStream;

public class EncodedImage {

  private ByteArrayInputStream stream;
  private int width, height;

  public EncodedImage(ByteArrayInputStream stream, int width, int height) {
    this.stream = stream;
    this.width = width;
    this.height = height;
  }

  public ByteArrayInputStream getStream() {
    return stream;
  }

  public int getWidth() { return width; }

  public int getHeight() { return height; }

}
