/*
 * Checks end to end that the post-of-the-day alarm repeats every day and next fires at nine
 * o'clock within the coming day. It then fires the alarm and checks that the receiver posts
 * notification 1002. Tapping that notification opens the main tabs screen, which must start the
 * post viewer with type "postOfTheDay". The alarm is found and fired through the shared
 * notification fixtures, so the receiver runs as the system would run it.
 */
package com.welriren.imagenesconfrasestiernas.notification.postoftheday;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.notification.NotifyFixtures;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;
import com.welriren.imagenesconfrasestiernas.views.viewer.post.PostViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostOfTheDaySchedulerTest {

    @Test
    public void thePostOfTheDayIsScheduledDailyAndItsAlarmPostsTheNotificationThatOpensIt() {
        ShadowAlarmManager.ScheduledAlarm alarm = NotifyFixtures.alarmFor(PostOfTheDayBroadcastReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The trigger must be strictly after now and at most one day ahead, so it is the next nine
        // o'clock rather than a past one or one a day late. For example, at 10:00 the trigger is
        // 9:00 tomorrow, 23 hours ahead.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Calendar.getInstance uses the JVM's default time zone, so the hour is checked in local
        // time.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));

        NotifyFixtures.fire(alarm);

        Notification shown = NotifyFixtures.awaitNotification(1002);
        assertEquals("La imagen del día ya está aquí. ¡Tócala para verla!", shadowOf(shown).getContentText().toString());
        // The saved intent is what the notification's PendingIntent would launch when tapped.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // setup runs the activity through create, start and resume, so it has already handled the
        // tap intent when the next line looks for the screen it started.
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class, tap).setup().get();
        Intent screen = NotifyFixtures.startedScreen(main, PostViewerActivity.class);
        assertEquals("postOfTheDay", screen.getStringExtra("type"));
    }
}
