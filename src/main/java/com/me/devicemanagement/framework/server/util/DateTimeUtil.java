package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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
     * The instant the text stands for when read in the signed-in user's time zone.
     */
    public static Long dateInLonginUserTimeZone(String text, String format) {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        TimeZone timeZone = authUtil == null ? null : authUtil.getUserTimeZone();
        Date date = parse(text, format, timeZone == null ? TimeZone.getDefault() : timeZone);
        return date == null ? null : date.getTime();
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
}
