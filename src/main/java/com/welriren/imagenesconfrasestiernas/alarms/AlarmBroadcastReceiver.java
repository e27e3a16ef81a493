package com.welriren.imagenesconfrasestiernas.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily app-of-the-day alarm and marks the app of the day as waiting to be seen.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other alarm types are ignored. Calling equals on the constant also handles a missing
        // extra.
        if ("alarmAppOfTheDay".equals(intent.getStringExtra("type"))) {
            AppOfTheDayAlarm.enableAlarm();
        }
    }
}
