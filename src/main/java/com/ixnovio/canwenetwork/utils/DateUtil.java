package com.ixnovio.canwenetwork.utils;

import android.content.Context;

import com.ixnovio.canwenetwork.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the dates of the CWS API, and words dates relative to now.
 */
public class DateUtil {

    // the CWS API's dates are in UTC
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long HOUR = 60 * 60 * 1000;

    /**
     * A new format is made on each call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the text stable whatever the device language.
     */
    private static SimpleDateFormat getServerFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @param date
     * @return The date as the server writes it, or null when it cannot be read
     */
    public static Date parseServerDate(String date) {
        Date result = null;
        try {
            // A null or malformed date throws here, and the caller gets null.
            result = getServerFormat().parse(date);
        } catch (Exception e) {
            Logger.error("parseServerDate", e);
        }
        return result;
    }

    public static String formatServerDate(Date date) {
        return getServerFormat().format(date);
    }

    /**
     * The heading of a match in the history: the hour for today's matches, the day for older
     * ones.
     */
    public static String getRelativeMatchDate(Date date, Context context) {
        return getRelativeDate(date, context, "EEEE, MMMM d");
    }

    /**
     * When a message was sent, relative to now.
     */
    public static String getRelativeMessageDate(Date date, Context context) {
        return getRelativeDate(date, context, "MMM d, h:mm a");
    }

    private static String getRelativeDate(Date date, Context context, String olderFormat) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Rounds down to whole hours, so a date 89 minutes ago gives 1.
        int hours = (int) ((now.getTimeInMillis() - then.getTimeInMillis()) / HOUR);

        // A date later today than now gives zero or negative hours and reads as within the last
        // hour.
        if (isSameDay(now, then)) {
            if (hours < 1) {
                return context.getString(R.string.within_last_hour);
            } else if (hours == 1) {
                return context.getString(R.string.one_hour_ago);
            }
            return context.getString(R.string.hours_ago, hours);
        }

        // Stepping back one calendar day makes "yesterday" go by date, not elapsed time. For
        // example, 23:50 read at 00:10 the next day is "yesterday", not an hour count.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(now, then)) {
            return context.getString(R.string.yesterday);
        }
        return new SimpleDateFormat(olderFormat, Locale.getDefault()).format(date);
    }

    /**
     * Both calendars use the default time zone, so days split at local midnight.
     */
    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
