/*
 * Stores the post-of-the-day frequency in private preferences and keeps one repeating AlarmManager
 * alarm, aimed at PostOfTheDayBroadcastReceiver, in step with it. enable and disable write the
 * value, then call scheduleAlarm. scheduleAlarm replaces any existing alarm and either cancels it
 * (frequency 0) or sets it daily, weekly on Sunday, or hourly at a fixed minute.
 * rescheduleIfEnabled does the same after boot unless the frequency is 0.
 */
package com.welriren.imagenesconfrasestiernas.notification.postoftheday;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welriren.imagenesconfrasestiernas.libs.RandomHelper;

import java.util.Calendar;

public class PostOfTheDayScheduler {

    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    
    /**
     * Picked once when the class loads, so it holds for the life of the process but can differ
     * after a restart, which moves the alarm minute on the next reschedule.
     */
    private static final int randomMinute = RandomHelper.randomBetween(0, 59);

    public PostOfTheDayScheduler(Context context){
        this.preferences = context.getSharedPreferences("notificationPostOfTheDay", Context.MODE_PRIVATE);
        this.context = context;
        editor = preferences.edit();

        editor.commit();
    }

    public void rescheduleIfEnabled(){
        // getFrequency defaults to 1, so with nothing stored this counts as enabled and schedules
        // daily.
        if(getFrequency() != 0){
            scheduleAlarm();
        }
    }

    public void enable(){
        editor.putInt("notificationPostOfTheDay", 1);
        editor.commit();

        scheduleAlarm();
    }

    /**
     * Writes 0 first, so scheduleAlarm takes its cancel branch.
     */
    public void disable(){
        editor.putInt("notificationPostOfTheDay", 0);
        editor.commit();

        scheduleAlarm();
    }

    // 0 = never, 1 = daily, 2 = weekly, 3 = hourly
    public int getFrequency(){
        return preferences.getInt("notificationPostOfTheDay", 1);
    }

    public boolean isScheduled(){
        Intent intent = new Intent(context, PostOfTheDayBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
        // exists, so this reports whether the alarm intent (request code 0, same receiver) is
        // still registered.
        PendingIntent notificationAlarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

        return notificationAlarm!=null;
    }

    private void scheduleAlarm(){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PostOfTheDayBroadcastReceiver.class);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same intent and request code
        // 0. AlarmManager matches alarms by intent, so this new object still replaces or cancels
        // the old alarm.
        PendingIntent notificationAlarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        switch(getFrequency()){
            case 0:
                alarmManager.cancel(notificationAlarm);
                break;
            case 1:
                now.set(Calendar.HOUR_OF_DAY, 9);
                now.set(Calendar.MINUTE, randomMinute);
                now.set(Calendar.SECOND, 15);
                // Example with randomMinute 7: at 10:20 today's 09:07:15 has passed, so the first
                // trigger moves to 09:07:15 tomorrow; at 08:00 it stays today.
                if (now.getTimeInMillis() < System.currentTimeMillis()){
                    now.setTimeInMillis(now.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
                }
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, notificationAlarm);
                break;
            case 2:
                now.set(Calendar.HOUR_OF_DAY, 9);
                now.set(Calendar.MINUTE, randomMinute);
                now.set(Calendar.SECOND, 15);
                // Moves to Sunday of the current calendar week at the same time; if that moment is
                // already past, one week is added.
                now.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                if (now.getTimeInMillis() < System.currentTimeMillis()){
                    now.setTimeInMillis(now.getTimeInMillis() + (AlarmManager.INTERVAL_DAY*7));
                }
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, notificationAlarm);
                break;
            case 3:
                // Keeps the current hour. At 14:40 with minute 7, 14:07:15 has passed, so the
                // first alarm is 15:07:15 and then every hour.
                now.set(Calendar.MINUTE, randomMinute);
                now.set(Calendar.SECOND, 15);
                if (now.getTimeInMillis() < System.currentTimeMillis()){
                    now.setTimeInMillis(now.getTimeInMillis() + AlarmManager.INTERVAL_HOUR);
                }
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, notificationAlarm);
                break;
            default:
                break;
        }
    }
}
