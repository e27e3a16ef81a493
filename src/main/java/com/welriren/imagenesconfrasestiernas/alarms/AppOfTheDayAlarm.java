/*
 * Schedules a repeating wake-up broadcast to AlarmBroadcastReceiver at 06:00:15 local time, and
 * keeps a separate on/off flag in the private "alarmAppOfTheDay" preferences file. Every public
 * method first calls initSharedPreferences, which lazily fills the two static fields so they are
 * shared by all later calls. Scheduling and the isAlarmScheduled lookup build the same intent and
 * use request code 3001, so both must change together. The stored flag is independent of the
 * alarm: enabling or disabling it neither schedules nor cancels anything.
 */
package com.welriren.imagenesconfrasestiernas.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welriren.imagenesconfrasestiernas.base.Application;

import java.util.Calendar;

public class AppOfTheDayAlarm {

    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;

    /**
     * The settings field must be set before the editor, because the editor is taken from it; both
     * are created once and reused.
     */
    private static void initSharedPreferences() {
        if (settings == null) {
            settings = Application.getContext().getSharedPreferences("alarmAppOfTheDay",Context.MODE_PRIVATE);
        }
        if (editor == null) {
            editor =  settings.edit();
        }

    }

    private static Intent getIntent() {
        Intent i = new Intent(Application.getContext(), AlarmBroadcastReceiver.class);
        i.putExtra("type", "alarmAppOfTheDay");
        return i;
    }

    public static void scheduleDailyAlarm() {
        initSharedPreferences();
        AlarmManager am = (AlarmManager) Application.getContext().getSystemService(Context.ALARM_SERVICE);

        Intent i = getIntent();

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so calling
        // this again replaces the schedule instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(Application.getContext(), 3001, i, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(System.currentTimeMillis());
        nextDate.set(Calendar.HOUR_OF_DAY, 6);
        nextDate.set(Calendar.MINUTE, 0);
        nextDate.set(Calendar.SECOND, 15);

        // Example: called at 08:00, today's 06:00:15 is already past, so the first trigger moves
        // 24 hours ahead to 06:00:15 tomorrow.
        if(nextDate.getTimeInMillis() < System.currentTimeMillis()) { // today's time already passed, start tomorrow
            nextDate.setTimeInMillis(nextDate.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        }

        // INTERVAL_DAY is 24 hours; the alarm repeats daily from the first trigger.
        am.setRepeating(AlarmManager.RTC_WAKEUP, nextDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    public static boolean isAlarmScheduled() {
        initSharedPreferences();
        // With FLAG_NO_CREATE nothing is created and null comes back when no matching pending
        // intent exists, so this only checks for one.
        return PendingIntent.getBroadcast(Application.getContext(), 3001, getIntent(), PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static boolean isAlarmEnabled() {
        initSharedPreferences();
        // A missing key reads as 0, so the alarm counts as disabled until enableAlarm has been
        // called.
        return settings.getInt("alarmAppOfTheDay", 0) == 1;
    }

    public static void disableAlarm() {
        initSharedPreferences();
        editor.putInt("alarmAppOfTheDay", 0);
        // commit writes synchronously, so the new value is on disk before this method returns.
        editor.commit();
    }

    public static void enableAlarm() {
        initSharedPreferences();
        editor.putInt("alarmAppOfTheDay", 1);
        editor.commit();
    }

}
