/*
 * Empty Parse model for the server class "BlacklistedUser".
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("BlacklistedUser")
public class BlacklistedUser extends ParseObject{
}
