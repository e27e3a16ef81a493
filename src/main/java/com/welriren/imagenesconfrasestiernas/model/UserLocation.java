/*
 * Stores a user's position in the Location class. setCoordinates stages the current user, the
 * latitude, the longitude and an ACL limited to that user. The place-name setters are separate and
 * must be called on their own, and the getters read back the country, country code and city.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Location")
public class UserLocation extends ParseObject {
    public UserLocation(){
        super();
    }

    /**
     * Besides the coordinates, this sets the owner and the owner-only ACL; setLatitude and
     * setLongitude on their own stage only the coordinates.
     */
    public void setCoordinates(double latitude, double longitude){
        setUser(AppUser.getCurrent());
        setLatitude(latitude);
        setLongitude(longitude);
        setACL(createAcl());
    }

    private ParseACL createAcl(){
        ParseACL acl = new ParseACL();
        acl.setReadAccess(AppUser.getCurrent(), true);
        acl.setWriteAccess(AppUser.getCurrent(), true);

        return acl;
    }

    private void setUser(AppUser value){
        put("user", value);
    }
    public void setLatitude(double value){
        put("latitude", value);
    }
    public void setLongitude(double value){
        put("longitude", value);
    }
    public void setLocaleCountry(String value){
        put("localeCountry", value);
    }
    public void setLocaleCity(String value){
        put("localeCity", value);
    }
    public void setCountry(String value){
        put("country", value);
    }
    public void setCountryCode(String value){
        put("countryCode", value);
    }
    public void setCity(String value){
        put("city", value);
    }

    public String getCountryCode(){
        return getString("countryCode");
    }

    public String getCountry(){
        return getString("country");
    }

    public String getCity(){
        return getString("city");
    }
}
