/*
 * Empty Parse model for the server class "Favorite".
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Favorite")
public class Favorite extends ParseObject{
}
