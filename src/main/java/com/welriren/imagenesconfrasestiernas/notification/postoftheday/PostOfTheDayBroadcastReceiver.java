/*
 * Handles both the device boot broadcast and the scheduler's alarm. After boot it re-registers the
 * alarm, since AlarmManager alarms do not survive a reboot. Any other intent posts the
 * post-of-the-day notification.
 */
package com.welriren.imagenesconfrasestiernas.notification.postoftheday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welriren.imagenesconfrasestiernas.notification.push.NotificationBuilder;

public class PostOfTheDayBroadcastReceiver extends BroadcastReceiver {

    private Context context;
    private PostOfTheDayScheduler scheduler;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        scheduler = new PostOfTheDayScheduler(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            scheduler.rescheduleIfEnabled();
        }else{
            showPostOfTheDay();
        }
    }

    public void showPostOfTheDay(){
        NotificationBuilder.notifyPostOfTheDay(context);
    }

}
