/*
 * Formats server-side dates relative to now, correcting for the difference between the device
 * clock and the server clock, measured once at construction. clockOffset is client time minus
 * server time: toServerTime subtracts it and toLocalTime adds it back. formatRelative picks a
 * localized phrase by elapsed seconds and fills its {d} placeholder. formatDate picks a time, a
 * weekday name or a full date.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeAgoFormatter {

    public long clockOffset;
    private Context context;

    public TimeAgoFormatter(Context context, Date serverTime) {
        this.context = context;

        Date clientNow = new Date();

        // Example: a device clock running 10 s ahead gives an offset of 10000 ms. The offset is
        // not measured again later, but the field is public and can be set.
        clockOffset = clientNow.getTime() - serverTime.getTime();
    }

    public String formatRelative(Date date) {

        long secondsSince = secondsSince(date);
        // Each count is clamped to at least 2, so the plural phrases never show 0 or 1: 100 s
        // gives 1 minute, which is shown as 2.
        long minutesSince = minutesSince(date) < 2 ? 2 : minutesSince(date);
        long hoursSince = hoursSince(date) < 2 ? 2 : hoursSince(date);
        long daysSince = daysSince(date) < 2 ? 2 : daysSince(date);
        // Months count as 31 days and years as 365 days, both truncated: 400 days gives 12 months
        // and 1 year.
        long monthsSince = (daysSince(date) / 31) < 2 ? 2 : (daysSince(date) / 31);
        long yearsSince = (daysSince(date) / 365) < 2 ? 2 : (daysSince(date) / 365);

        // The first threshold the elapsed seconds fall under picks the phrase. For 3600 s, 3600 is
        // not under 2670 but is under 5370, giving "about one hour". A future date gives negative
        // seconds and the less-than-a-minute phrase.
        return
                secondsSince < 30 ? context.getString(R.string.time_ago_less_than_a_minute) :
                        secondsSince < 90 ? context.getString(R.string.time_ago_one_minute) :
                                secondsSince < 2670L ? context.getString(R.string.time_ago_x_minutes).replace("{d}", String.valueOf(minutesSince)) :
                                        secondsSince < 5370L ? context.getString(R.string.time_ago_about_one_hour) :
                                                secondsSince < 86370L ? context.getString(R.string.time_ago_about_x_hours).replace("{d}", String.valueOf(hoursSince)) :
                                                        secondsSince < 151170L ? context.getString(R.string.time_ago_one_day) :
                                                                secondsSince < 2591970L ? context.getString(R.string.time_ago_x_days).replace("{d}", String.valueOf(daysSince)) :
                                                                        secondsSince < 5183970L ? context.getString(R.string.time_ago_about_one_month) :
                                                                                secondsSince < 31536059L ? context.getString(R.string.time_ago_x_months).replace("{d}", String.valueOf(monthsSince)) :
                                                                                        secondsSince < 39312001L ? context.getString(R.string.time_ago_about_one_year) :
                                                                                                secondsSince < 54864001L ? context.getString(R.string.time_ago_over_a_year) :
                                                                                                        secondsSince < 63072001L ? context.getString(R.string.time_ago_almost_two_years) :
                                                                                                                context.getString(R.string.time_ago_x_years).replace("{d}", String.valueOf(yearsSince));
    }

    public String formatDate(Date date) {

        long secondsSince = secondsSince(date);

        // Under 24 hours gives HH:mm, under 7 days the weekday name, otherwise dd/MM/yyyy. Age is
        // measured in server time and shown in device-clock time.
        return
                secondsSince < 24 * 60 * 60 ? DateUtils.formatDate(toLocalTime(date), "HH:mm") :
                        secondsSince < 7 * 24 * 60 * 60 ? DateUtils.formatDate(toLocalTime(date), "EEEE") :
                                DateUtils.formatDate(toLocalTime(date), "dd/MM/yyyy");
    }

    /**
     * Each helper reads the clock again and truncates toward zero: 150999 ms gives 150 s, 2
     * minutes and 0 hours.
     */
    public long secondsSince(Date date) {

        Date serverNow = toServerTime( new Date() );

        return TimeUnit.MILLISECONDS.toSeconds(serverNow.getTime() - date.getTime());
    }

    public long minutesSince(Date date) {

        Date serverNow = toServerTime( new Date() );

        return TimeUnit.MILLISECONDS.toMinutes(serverNow.getTime() - date.getTime());
    }

    public long hoursSince(Date date) {

        Date serverNow = toServerTime( new Date() );

        return TimeUnit.MILLISECONDS.toHours(serverNow.getTime() - date.getTime());
    }

    public long daysSince(Date date) {

        Date serverNow = toServerTime( new Date() );

        return TimeUnit.MILLISECONDS.toDays(serverNow.getTime() - date.getTime());
    }

    /**
     * The inverse of toLocalTime, so converting a date one way and then back returns the same
     * millisecond value.
     */
    public Date toServerTime(Date clientDate) {

        long clientTime = clientDate.getTime();
        long serverTime = clientTime - clockOffset;

        return new Date( serverTime );
    }

    public Date toLocalTime(Date serverDate) {

        long serverTime = serverDate.getTime();
        long localTime = serverTime + clockOffset;

        return new Date( localTime );
    }
}
