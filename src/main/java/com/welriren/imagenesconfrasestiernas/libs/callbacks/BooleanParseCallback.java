/*
 * Callback reporting success along with the Parse exception from a failure.
 */
package com.welriren.imagenesconfrasestiernas.libs.callbacks;

import com.parse.ParseException;

public interface BooleanParseCallback {

  public void onResult(boolean successful, ParseException exception);

}
