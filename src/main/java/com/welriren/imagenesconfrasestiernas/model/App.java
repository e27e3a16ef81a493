/*
 * Empty Parse model for the server class "App", used as a pointer target.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("App")
public class App extends ParseObject{
}
