/*
 * Calendar-day comparison, and time and date strings in the locale's format for a chosen time
 * zone.
 */
package app.common.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Compares in the device's default zone: 23:30 and 00:30 on the next day count as different
     * days, even though they are an hour apart.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time of day in the context's locale format (12 or 24 hours), in the given zone.
     */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        // A new format is made for each call, so setting its zone affects no other caller.
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * The date in the context's locale format, in the given zone.
     */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        // Like formatTime, but with the locale's date format.
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
