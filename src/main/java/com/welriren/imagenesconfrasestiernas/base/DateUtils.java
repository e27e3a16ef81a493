/*
 * Provides date helpers and a shared relative-time formatter anchored to the server's clock. The
 * formatter is built from a server time fetched through a cloud function, either eagerly by
 * initTimeAgoFormatter or lazily by getTimeAgoFormatter. It is kept in a static field shared by
 * all callers.
 */
package com.welriren.imagenesconfrasestiernas.base;

import com.welriren.imagenesconfrasestiernas.libs.TimeAgoFormatter;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Stays null until a server-time fetch succeeds; once set, it is reused and never refreshed
     * here.
     */
    private static TimeAgoFormatter timeAgoFormatter;

    public static void initTimeAgoFormatter() {
        CloudFunctions.fetchServerTime(new CloudFunctions.ServerTimeCallback(){
            @Override
            public void onServerTime(Long serverTime, ParseException ex) {
                if (ex == null) {
                    // A failed fetch leaves it null, and the next getTimeAgoFormatter call retries.
                    DateUtils.timeAgoFormatter = new TimeAgoFormatter(Application.getContext(),new Date(serverTime));
                }
            }
        });
    }

    /**
     * Passes the cached formatter to the callback at once, or fetches the server time first. On a
     * failed fetch the callback gets the ParseException and whatever formatter is cached, which is
     * null unless another fetch finished in the meantime.
     */
    public static void getTimeAgoFormatter(final Callback callback) {
        if (DateUtils.timeAgoFormatter == null) {
            CloudFunctions.fetchServerTime(new CloudFunctions.ServerTimeCallback(){
                @Override
                public void onServerTime(Long serverTime, ParseException ex) {
                    if (ex == null) {
                        DateUtils.timeAgoFormatter = new TimeAgoFormatter(Application.getContext(),new Date(serverTime));
                        callback.onResult(DateUtils.timeAgoFormatter, ex);
                    } else {
                        callback.onResult(DateUtils.timeAgoFormatter, ex);
                    }

                }
            });
        } else {
            callback.onResult(DateUtils.timeAgoFormatter, null);
        }
    }

    public static long elapsedTime(Date startDate, Date endDate, TimeUnit unit) {
        // The result is negative when endDate comes before startDate; convert truncates toward
        // zero, e.g. 90000 ms in MINUTES gives 1.
        long diffInMilliS = endDate.getTime() - startDate.getTime();
        return unit.convert(diffInMilliS, TimeUnit.MILLISECONDS);
    }

    public static String formatDate(Date date, String dateFormat) {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe to share; it uses the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
    }

    public interface Callback {
        void onResult(TimeAgoFormatter formatter, ParseException ex);
    }
}
