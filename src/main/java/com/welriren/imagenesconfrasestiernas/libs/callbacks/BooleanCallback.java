/*
 * Callback contract that reports only whether an operation succeeded.
 */
package com.welriren.imagenesconfrasestiernas.libs.callbacks;

public interface BooleanCallback {

  public void onResult(boolean successful);

}
