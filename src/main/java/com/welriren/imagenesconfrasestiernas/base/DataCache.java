package com.welriren.imagenesconfrasestiernas.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.parse.SaveCallback;
import com.parse.ParseException;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.UserLocation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's last known location, stored as the logged-in user's UserLocation row. Its callers
 * refresh it once the location permission is granted.
 */
public class DataCache {

    private final Context context;
    /**
     * Kept after the first successful save, so later refreshes update that row instead of creating
     * another. clear() forgets it.
     */
    private UserLocation location;

    DataCache(Context context) {
        this.context = context;
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * As refresh(); the callback hears when the user's row points at the new location. The
     * geocoder's country and city go on the row too, the places discovery filters on.
     */
    @SuppressLint("MissingPermission")
    public void refresh(final SaveCallback callback) {
        // The callback is not called on this or the other early return, nor when a save fails.
        if (!AppUser.isLoggedIn()) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // Only enabled providers are asked, and the newest fix among them by time wins.
        for (String provider : manager.getProviders(true)) {
            Location candidate = manager.getLastKnownLocation(provider);
            if (candidate != null && (last == null || candidate.getTime() > last.getTime())) {
                last = candidate;
            }
        }
        // With no fix yet, the row is left as it was.
        if (last == null) {
            return;
        }
        final UserLocation userLocation = location != null ? location : new UserLocation();
        userLocation.setCoordinates(last.getLatitude(), last.getLongitude());
        // Comes from the device settings, not from the position.
        userLocation.setLocaleCountry(Locale.getDefault().getCountry());
        try {
            // Geocoder lookups may do network I/O and block the calling thread.
            List<Address> addresses = new Geocoder(context).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                userLocation.setCountry(addresses.get(0).getCountryName());
                userLocation.setCountryCode(addresses.get(0).getCountryCode());
                userLocation.setCity(addresses.get(0).getLocality());
            }
        } catch (IOException e) {
            // Without the geocoder's answer the row keeps the coordinates only
        }
        userLocation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The login is checked again because the user may have logged out during the save.
                if (e == null && AppUser.isLoggedIn()) {
                    location = userLocation;
                    AppUser.getCurrent().setLocation(userLocation);
                    // The callback hears the outcome of this user save, not of the location save.
                    AppUser.getCurrent().saveInBackground(callback);
                }
            }
        });
    }

    public void clear() {
        location = null;
    }
}
