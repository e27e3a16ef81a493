/*
 * Extends the SDK installation record with country, city and location fields. getCurrent returns
 * the device's current installation cast to this type. Each setter stages one field, which is sent
 * to the server when the installation is saved.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;

@ParseClassName("_Installation")
public class Installation extends ParseInstallation {
    public Installation(){
        super();
    }

    /**
     * The cast holds only if the SDK creates its current installation as this subclass.
     */
    public static Installation getCurrent(){
        return (Installation)ParseInstallation.getCurrentInstallation();
    }

    public void setCountry(String value){
        put("country", value);
    }
    public void setCountryCode(String value){
        put("countryCode", value);
    }
    public void setLocationPoint(ParseGeoPoint value){
        put("locationPoint", value);
    }
    public void setCity(String value){
        put("city", value);
    }
    public void setLocaleCity(String value){
        put("localeCity", value);
    }
    public void setLocaleCountry(String value){
        put("localeCountry", value);
    }
}
