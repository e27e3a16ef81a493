/*
 * Checks three things: the app's start scheduled a repeating daily alarm for
 * AlarmBroadcastReceiver at 6 o'clock local time, AppOfTheDayAlarm reports it as not enabled, and
 * firing it leaves a newly built MainTabsActivity showing an unread count of 1 on its
 * notifications badge.
 */
package com.welriren.imagenesconfrasestiernas.alarms;

import android.app.AlarmManager;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.notification.NotifyFixtures;
import com.welriren.imagenesconfrasestiernas.views.main.MainTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AppOfTheDayAlarmTest {

    @Test
    public void theDailyAlarmOfTheStartFiresItsReceiverAndTheLauncherBadgeShowsTheAppOfTheDay() {
        ShadowAlarmManager.ScheduledAlarm alarm = NotifyFixtures.alarmFor(AlarmBroadcastReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Calendar.getInstance uses the default time zone, so the 6 is the local hour of the
        // trigger time.
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertFalse(AppOfTheDayAlarm.isAlarmEnabled());

        // The activity is built only after the alarm fires, so the badge it shows reflects what
        // the receiver did.
        NotifyFixtures.fire(alarm);

        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.app_bar_item_notifications_total_unread_messages_relative_layout).getVisibility());
        assertEquals("1", ((TextView) main.findViewById(R.id.app_bar_item_notifications_total_unread_messages_text_view)).getText().toString());
    }
}
