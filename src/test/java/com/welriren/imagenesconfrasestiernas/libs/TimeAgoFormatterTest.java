/*
 * Checks TimeAgoFormatter's Spanish relative texts at each threshold, and that dates from the
 * server are moved by the offset measured between the server's "now" given to the constructor and
 * the device clock.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeAgoFormatterTest {

    /**
     * Builds a moment the given number of seconds before the device clock.
     */
    private static Date ago(long seconds) {
        return new Date(System.currentTimeMillis() - seconds * 1000);
    }

    @Test
    public void relativeTextsFollowTheThresholds() {
        // Server now equals device now, so the offset is about zero and the ages below are read as
        // they are.
        TimeAgoFormatter f = new TimeAgoFormatter(Application.getContext(), new Date());

        assertEquals("hace menos de un minuto", f.formatRelative(ago(10)));
        assertEquals("hace un minuto", f.formatRelative(ago(60)));
        // Counts below two are shown as two.
        assertEquals("hace 2 minutos", f.formatRelative(ago(100)));
        assertEquals("hace 5 horas", f.formatRelative(ago(5 * 3600)));
        assertEquals("hace 10 días", f.formatRelative(ago(10 * 86400)));
        // 500 days is about 1.37 years, so more than one year; 700 days is about 1.92, "almost
        // two"; 1100 days is just over 3.
        assertEquals("hace más de un año", f.formatRelative(ago(500L * 86400)));
        assertEquals("hace casi dos años", f.formatRelative(ago(700L * 86400)));
        assertEquals("hace 3 años", f.formatRelative(ago(1100L * 86400)));
    }

    @Test
    public void serverDatesAreReadAgainstTheMeasuredOffset() {
        // The client clock runs an hour ahead of the server.
        Date serverNow = new Date(System.currentTimeMillis() - 3600_000);
        TimeAgoFormatter f = new TimeAgoFormatter(Application.getContext(), serverNow);

        assertEquals("hace menos de un minuto", f.formatRelative(serverNow));
        // toLocalTime adds clockOffset to a server time.
        assertEquals(serverNow.getTime() + f.clockOffset, f.toLocalTime(serverNow).getTime());
        // An end one second before the start gives -1, so elapsedTime keeps the sign.
        assertEquals(-1, DateUtils.elapsedTime(new Date(2000), new Date(1000), TimeUnit.SECONDS));
    }
}
