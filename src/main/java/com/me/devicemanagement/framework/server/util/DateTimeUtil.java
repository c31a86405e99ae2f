package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dates between text and milliseconds since the epoch, in the server's time zone unless a method says otherwise.
 * Text that does not match the format gives null.
 */
public class DateTimeUtil {

    private static final Logger LOGGER = Logger.getLogger(DateTimeUtil.class.getName());

    public static final String DEFAULT_FORMAT = "MM/dd/yyyy HH:mm:ss";

    private static Date parse(String text, String format, TimeZone timeZone) {
        if (text == null || format == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        dateFormat.setTimeZone(timeZone);
        try {
            return dateFormat.parse(text.trim());
        } catch (ParseException ex) {
            LOGGER.log(Level.WARNING, "{0} is not a date of the form {1}", new Object[]{text, format});
            return null;
        }
    }

    public static Date getDateFromString(String text, String format) {
        return parse(text, format, TimeZone.getDefault());
    }

    public static Long dateInLong(String text, String format) {
        Date date = getDateFromString(text, format);
        return date == null ? null : date.getTime();
    }

    /**
     * The instant the text stands for when read in the signed-in user's time zone; -1 without a date (no text, or
     * text that does not match the format), the value the callers test for "no bound".
     */
    public static Long dateInLonginUserTimeZone(String text, String format) {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        TimeZone timeZone = authUtil == null ? null : authUtil.getUserTimeZone();
        Date date = parse(text, format, timeZone == null ? TimeZone.getDefault() : timeZone);
        return date == null ? -1L : date.getTime();
    }

    /**
     * The instant (milliseconds since the epoch, UTC) the text stands for when read in the given time zone.
     */
    public static Long getUTCTimestampFromTextTime(String text, String format, TimeZone timeZone) {
        Date date = parse(text, format, timeZone);
        return date == null ? null : date.getTime();
    }

    /**
     * The instant (milliseconds since the epoch, UTC) as text in the format, read in the given time zone.
     */
    public static String getTextTimeFromUTCTimestamp(long timeInMillis, String format, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(new Date(timeInMillis));
    }

    public static String longdateToString(long timeInMillis, String format) {
        return new SimpleDateFormat(format).format(new Date(timeInMillis));
    }

    public static String longdateToString(long timeInMillis) {
        return longdateToString(timeInMillis, DEFAULT_FORMAT);
    }

    /** Today as yyyy-MM-dd. */
    public static String dateString() {
        return dateString("yyyy-MM-dd");
    }

    public static String dateString(String format) {
        return longdateToString(System.currentTimeMillis(), format);
    }

    /**
     * The period as a Hashtable of "date1" (its start) and "date2" (the start of the day after it), in milliseconds:
     * "today", "yesterday", or a number of days N for the last N days with today; null for any other period.
     */
    public static Hashtable determine_From_To_Times(String period) {
        if (period == null) {
            return null;
        }
        LocalDate today = LocalDate.now();
        LocalDate from;
        LocalDate to = today.plusDays(1);
        String name = period.trim();
        if (name.equalsIgnoreCase("today")) {
            from = today;
        } else if (name.equalsIgnoreCase("yesterday")) {
            from = today.minusDays(1);
            to = today;
        } else if (name.matches("\\d+") && Integer.parseInt(name) > 0) {
            from = today.minusDays(Integer.parseInt(name) - 1L);
        } else {
            return null;
        }
        ZoneId zone = ZoneId.systemDefault();
        Hashtable times = new Hashtable();
        times.put("date1", from.atStartOfDay(zone).toInstant().toEpochMilli());
        times.put("date2", to.atStartOfDay(zone).toInstant().toEpochMilli());
        return times;
    }

    /** -1 when the time (ms) is before now, 0 when it is now, 1 when it is still to come. */
    public static int compareTimeWithCurrentTime(long timeInMillis) {
        return Long.signum(Long.compare(timeInMillis, System.currentTimeMillis()));
    }

    /**
     * The start of the day (local time zone, ms) of a date written as year, month and day separated by the
     * token, e.g. "2025 12 31" with " ", as licence expiry dates are.
     */
    public static long convertDateToLong(String date, String token) {
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(date, token);
        if (tokens.countTokens() != 3) {
            throw new IllegalArgumentException("Not a date of year, month and day: " + date);
        }
        int year = Integer.parseInt(tokens.nextToken().trim());
        int month = Integer.parseInt(tokens.nextToken().trim());
        int day = Integer.parseInt(tokens.nextToken().trim());
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }
}
