/*
 * Tests what the app does at start. It checks the launch records in the localPreferences file,
 * that fetchConfig returns the backend row seeded for this package, and that DateUtils measures
 * the device clock against the server. Both tests block on a CountDownLatch through
 * Backend.idleUntil, because the callbacks arrive asynchronously.
 */
package com.welriren.imagenesconfrasestiernas.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.model.AndroidApp;
import com.welriren.imagenesconfrasestiernas.testing.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRecordsTheLaunchAndFetchConfigGivesThisPackagesRow() throws Exception {
        // The launch count is already 1 although nothing here launches the app: the Application
        // ran its start when Robolectric created it for this test.
        String id = Backend.seedConfig(new JSONObject().put("rateNumberOfAccess", 4));

        SharedPreferences preferences = Application.getContext()
                .getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        assertEquals(1, preferences.getLong("timesLaunchedCount", 0));
        assertTrue(preferences.getLong("firstTimeLaunchedDate", 0) > 0);
        assertTrue(PreferencesHelper.isFirstLaunch());

        // A one-element array lets the anonymous callback pass its result out, since any local it
        // captures must be final.
        final AndroidApp[] config = new AndroidApp[1];
        final CountDownLatch done = new CountDownLatch(1);
        Application.fetchConfig(new GetCallback<AndroidApp>() {
            @Override
            public void done(AndroidApp app, ParseException e) {
                assertNull(e);
                config[0] = app;
                done.countDown();
            }
        });
        // The assertions below run only after the latch is released, that is, once the callback
        // has stored the config.
        Backend.idleUntil(done);

        assertEquals(id, config[0].getObjectId());
        assertEquals(4, config[0].getRateNumberOfAccess());
        assertEquals("es", config[0].getLanguage().getCode());
    }

    @Test
    public void timeAgoFormatterMeasuresTheClockAgainstTheServer() {
        final TimeAgoFormatter[] formatter = new TimeAgoFormatter[1];
        final CountDownLatch done = new CountDownLatch(1);
        DateUtils.getTimeAgoFormatter(new DateUtils.Callback() {
            @Override
            public void onResult(TimeAgoFormatter result, ParseException ex) {
                assertNull(ex);
                formatter[0] = result;
                done.countDown();
            }
        });
        Backend.idleUntil(done);

        // The server runs on this machine, so the measured offset is near zero.
        assertTrue(Math.abs(formatter[0].clockOffset) < 60_000);
    }
}
