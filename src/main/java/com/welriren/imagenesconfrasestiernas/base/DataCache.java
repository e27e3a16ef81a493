package com.welriren.imagenesconfrasestiernas.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.parse.SaveCallback;
import com.parse.ParseException;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.UserLocation;

import java.util.Locale;

/**
 * The device's last known location, stored as the logged-in user's UserLocation row. Its callers
 * refresh it once the location permission is granted.
 */
public class DataCache {

    private final Context context;
    private UserLocation location;

    DataCache(Context context) {
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    public void refresh() {
        if (!AppUser.isLoggedIn()) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location candidate = manager.getLastKnownLocation(provider);
            if (candidate != null && (last == null || candidate.getTime() > last.getTime())) {
                last = candidate;
            }
        }
        if (last == null) {
            return;
        }
        final UserLocation userLocation = location != null ? location : new UserLocation();
        userLocation.setCoordinates(last.getLatitude(), last.getLongitude());
        userLocation.setLocaleCountry(Locale.getDefault().getCountry());
        userLocation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null && AppUser.isLoggedIn()) {
                    location = userLocation;
                    AppUser.getCurrent().setLocation(userLocation);
                    AppUser.getCurrent().saveInBackground();
                }
            }
        });
    }

    public void clear() {
        location = null;
    }
}
