/*
 * Tests the discovery screen in Robolectric, with the device geocoder replaced by CordobaGeocoder
 * and users, settings and locations written to the backend. Helpers make candidate users who store
 * a country and city, sign up the searching user through the e-mail profile cloud function, and
 * read the display names of the list's laid-out rows. The tests cover three cases: listing nearby
 * users and storing the device location when permission is granted, asking for permission and
 * storing nothing when it is refused, and starting the discovery tutorial only on the first open.
 */
package com.welriren.imagenesconfrasestiernas.views.discovery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.welriren.imagenesconfrasestiernas.testing.Backend;
import com.welriren.imagenesconfrasestiernas.views.profile.Profiles;
import com.welriren.imagenesconfrasestiernas.views.tutorials.discovery.DiscoveryTutorial;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Config registers CordobaGeocoder as the shadow of Geocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiscoveryActivityTest.CordobaGeocoder.class)
public class DiscoveryActivityTest {

    /** The device's geocoder: every location the tests set is in Córdoba, Argentina. */
    @Implements(Geocoder.class)
    public static class CordobaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(new Locale("es", "AR"));
            address.setCountryCode("AR");
            address.setCountryName("Argentina");
            address.setLocality("Córdoba");
            return Collections.singletonList(address);
        }
    }

    /** A user signed up by e-mail (the sign-up's cloud function gives the language and settings row). */
    private static AppUser signUp(String name) throws Exception {
        String languageId = language();
        AppUser user = Backend.logInNewUser(name, new JSONObject());
        // The latch lets the test wait on the asynchronous callback; idleUntil(done) keeps going
        // until the count reaches zero.
        final CountDownLatch done = new CountDownLatch(1);
        CloudFunctions.createEmailProfile(languageId, new FunctionCallback<HashMap<String, String>>() {
            public void done(HashMap<String, String> result, ParseException e) {
                // The cloud function must finish without a ParseException before the latch is
                // released.
                assertNull(e);
                done.countDown();
            }
        });
        Backend.idleUntil(done);
        return user;
    }

    private static String language() throws Exception {
        // Seeds the config with an empty object, then reads the AndroidApp row for
        // Backend.APP_PACKAGE; its language pointer gives the id.
        Backend.seedConfig(new JSONObject());
        return Backend.find("AndroidApp", new JSONObject().put("package", Backend.APP_PACKAGE))
                .getJSONObject(0).getJSONObject("language").getString("objectId");
    }

    /** A user open to discovery whose app stored the given place; returns the name shown. */
    private static String candidate(String name, String countryCode, String city) throws Exception {
        // Appends System.nanoTime() % 100000, a value from 0 to 99999, so names from different
        // calls are unlikely to clash; for example "Cerca" becomes "Cerca4217".
        name = name + System.nanoTime() % 100000;
        // The candidate is open to discovery, female, has a minimum age range of 18 and shares the
        // language read from the app's row, the same one the searcher signs up with.
        String id = Profiles.user(name, 1, new JSONObject().put("discoveryEnable", true).put("gender", "female")
                .put("ageRangeMin", 18).put("language", Backend.pointer("Language", language())));
        // The Location row holds only a country code and a city, with no coordinates.
        Backend.create("Location", new JSONObject().put("user", Backend.pointer("_User", id))
                .put("countryCode", countryCode).put("city", city));
        return name;
    }

    private static DiscoveryActivity open() {
        return Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
    }

    /**
     * Reads only attached children, so names in rows that are not laid out are missed.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.content_discovery_item_display_name_text_view)).getText().toString());
        }
        return names;
    }

    @Test
    public void withPermissionDiscoveryListsUsersNearTheDevicesLocation() throws Exception {
        // The near candidate's AR matches the geocoder's answer, while the far one is in UY.
        final String near = candidate("Cerca", "AR", "Córdoba");
        final String far = candidate("Lejos", "UY", "Montevideo");
        AppUser me = signUp("Buscadora");
        // Both location permissions are granted before the activity opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Sets the device's last GPS fix at -31.42, -64.19, which the geocoder turns into Córdoba,
        // AR.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-31.42);
        here.setLongitude(-64.19);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        final RecyclerView list = (RecyclerView) open().findViewById(R.id.content_discovery_recycler_view);
        // Waits until the near candidate is listed and the far one is not.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return names(list).contains(near) && !names(list).contains(far); }
        });
        // Then waits for the near row's preview image to become visible.
        Backend.idleUntil(() -> list.getChildAt(names(list).indexOf(near)).findViewById(R.id.content_discovery_item_preview_image_view).getVisibility() == android.view.View.VISIBLE);

        // The searcher's own Location row is stored with the geocoded country and with the fix's
        // latitude, matched to within 1e-6.
        JSONObject stored = Backend.find("Location", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId())))
                .getJSONObject(0);
        assertEquals("AR", stored.getString("countryCode"));
        assertEquals(-31.42, stored.getDouble("latitude"), 1e-6);
    }

    @Test
    public void withoutPermissionDiscoveryAsksForItAndStoresNoLocation() throws Exception {
        final String somewhere = candidate("Donde", "UY", "Montevideo");
        AppUser me = signUp("Sinpermiso");

        DiscoveryActivity activity = open();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_discovery_recycler_view);
        // Without a location, a candidate in UY is still listed.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return names(list).contains(somewhere); }
        });

        // The first permission requested is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The dialog is interrupted, so no results come back: read as a refusal.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // Because the empty result is taken as a refusal, no Location row is stored for the
        // searcher.
        assertEquals(0, Backend.find("Location", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId()))).length());
    }

    @Test
    public void theDiscoveryTutorialShowsOnlyOnce() throws Exception {
        signUp("Novata");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Setting discoveryTutorialType to "tutorial" in the config turns the tutorial on.
        Backend.seedConfig(new JSONObject().put("discoveryTutorialType", "tutorial"));

        final DiscoveryActivity first = open();
        Backend.idleUntil(new Callable<Boolean>() {
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // can still take it.
            public Boolean call() { return shadowOf(first).peekNextStartedActivity() != null; }
        });
        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(DiscoveryTutorial.class.getName(), started.getComponent().getClassName());

        DiscoveryTutorial tutorial = Robolectric.buildActivity(DiscoveryTutorial.class, started).setup().get();
        // Two presses of next pass slides 1 and 2, idling the main looper after each, and done
        // then finishes the tutorial.
        for (int slide = 1; slide < 3; slide++) {
            tutorial.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(tutorial.isFinishing());

        DiscoveryActivity again = open();
        // Idles the main looper so that any start the second open would make is queued before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started the second time, so the tutorial shows only once.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
