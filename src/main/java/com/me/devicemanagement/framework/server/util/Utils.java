package com.me.devicemanagement.framework.server.util;

import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times as the console shows them: in the signed-in user's locale and time zone.
 */
public class Utils {

    public static final String EVENT_TIME_FORMAT = "MMM d, yyyy hh:mm aaa";

    public static final String DATE_FORMAT = "MMM d, yyyy";

    private static Locale userLocale() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        Locale locale = authUtil == null ? null : authUtil.getUserLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    private static TimeZone userTimeZone() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        TimeZone timeZone = authUtil == null ? null : authUtil.getUserTimeZone();
        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    /**
     * The instant in the given format, locale and time zone; "--" for a missing or negative time.
     */
    public static String getTime(Long timeInMillis, String format, Locale locale, TimeZone timeZone) {
        if (timeInMillis == null || timeInMillis < 0) {
            return "--";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale == null ? Locale.getDefault() : locale);
        dateFormat.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return dateFormat.format(new Date(timeInMillis));
    }

    public static String getTime(Long timeInMillis, String format) {
        return getTime(timeInMillis, format, userLocale(), userTimeZone());
    }

    public static String getTime(Long timeInMillis) {
        return getTime(timeInMillis, EVENT_TIME_FORMAT);
    }

    /**
     * The instant of a date written yyyy-MM-dd (as the date filters write it) or MM/dd/yyyy (as the date pickers
     * do), at the start of that day in the user's time zone; null when the text is not such a date.
     */
    public static Long getTime(String date) {
        if (date == null) {
            return null;
        }
        String text = date.trim();
        SimpleDateFormat dateFormat = new SimpleDateFormat(text.matches("\\d{4}-\\d{1,2}-\\d{1,2}") ? "yyyy-MM-dd" : "MM/dd/yyyy");
        dateFormat.setTimeZone(userTimeZone());
        try {
            return dateFormat.parse(text).getTime();
        } catch (ParseException ex) {
            return null;
        }
    }

    /** The hour of a time of day written as HH:mm:ss (or HH:mm). */
    public static int getHourOfTime(String time) {
        return getPartOfTime(time, 0);
    }

    /** The minute of a time of day written as HH:mm:ss (or HH:mm). */
    public static int getMinuteOfTime(String time) {
        return getPartOfTime(time, 1);
    }

    /** The second of a time of day written as HH:mm:ss; 0 for HH:mm. */
    public static int getSecondOfTime(String time) {
        return getPartOfTime(time, 2);
    }

    private static int getPartOfTime(String time, int index) {
        String[] parts = time.trim().split(":");
        return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
    }

    public static String getEventTime(Long timeInMillis) {
        return getTime(timeInMillis, EVENT_TIME_FORMAT);
    }

    public static String getEventDate(Long timeInMillis) {
        return getTime(timeInMillis, DATE_FORMAT);
    }

    public static String getDate(Long timeInMillis) {
        return getTime(timeInMillis, DATE_FORMAT);
    }

    public static String getDate(Long timeInMillis, TimeZone timeZone) {
        return getTime(timeInMillis, DATE_FORMAT, userLocale(), timeZone);
    }

    /**
     * The date for a view: in the locale and time zone of the user the view is shown to.
     */
    public static String getDate(Long timeInMillis, ViewContext viewContext) {
        return getDate(timeInMillis);
    }

    public static String getEventTime(Date date) {
        return date == null ? "--" : getEventTime(date.getTime());
    }

    public static String getDate(Long timeInMillis, String format) {
        return getTime(timeInMillis, format);
    }

    public static String longdateToString(Long timeInMillis, String format) {
        return getTime(timeInMillis, format);
    }

    public static String longdateToString(Long timeInMillis, String format, Locale locale) {
        return getTime(timeInMillis, format, locale, userTimeZone());
    }

    /**
     * The period's first and last instants (keys startDate and endDate): today, yesterday, this_week, last_week,
     * this_month or last_month, in the user's time zone. With toEndOfDay the end is the period's last millisecond,
     * else the start of its last day. Null for any other period.
     */
    public static Hashtable getStartAndEndDates(String period, Boolean toEndOfDay) {
        Calendar start = Calendar.getInstance(userTimeZone());
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        if ("today".equalsIgnoreCase(period)) {
            // start and end are today
        } else if ("yesterday".equalsIgnoreCase(period)) {
            start.add(Calendar.DAY_OF_MONTH, -1);
            end.add(Calendar.DAY_OF_MONTH, -1);
        } else if ("this_week".equalsIgnoreCase(period)) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        } else if ("last_week".equalsIgnoreCase(period)) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
            start.add(Calendar.WEEK_OF_YEAR, -1);
            end = (Calendar) start.clone();
            end.add(Calendar.DAY_OF_MONTH, 6);
        } else if ("this_month".equalsIgnoreCase(period)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        } else if ("last_month".equalsIgnoreCase(period)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            start.add(Calendar.MONTH, -1);
            end = (Calendar) start.clone();
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            return null;
        }
        long endTime = end.getTimeInMillis();
        if (Boolean.TRUE.equals(toEndOfDay)) {
            endTime += 24L * 60 * 60 * 1000 - 1;
        }
        Hashtable dates = new Hashtable();
        dates.put("startDate", start.getTimeInMillis());
        dates.put("endDate", endTime);
        return dates;
    }

    /**
     * The numbers in the text, split at the separator (a plain string, not a pattern), blanks
     * around them and empty parts ignored; empty for null or empty text.
     *
     * @throws NumberFormatException when a part is not a whole number
     */
    public static java.util.ArrayList<Long> convertAsLongList(String values, String separator) {
        java.util.ArrayList<Long> list = new java.util.ArrayList<>();
        if (values == null || values.trim().isEmpty()) {
            return list;
        }
        for (String part : values.split(java.util.regex.Pattern.quote(separator == null ? "," : separator))) {
            if (!part.trim().isEmpty()) {
                list.add(Long.valueOf(part.trim()));
            }
        }
        return list;
    }

    /**
     * The date, given as text in inputFormat (or as milliseconds since the epoch), written in the
     * logged-in user's date format (UserSettings.DATEFORMAT), else in DATE_FORMAT. Text that cannot
     * be read is returned as it is; null gives null.
     */
    public static String getDateInUserFormat(String date, String inputFormat) {
        if (date == null || date.trim().isEmpty()) {
            return date;
        }
        Date parsed;
        String text = date.trim();
        try {
            if (text.matches("\\d{10,}")) {
                parsed = new Date(Long.parseLong(text));
            } else {
                SimpleDateFormat in = new SimpleDateFormat(inputFormat);
                in.setLenient(false);
                try {
                    parsed = in.parse(text);
                } catch (ParseException pe) {
                    parsed = in.parse(text.length() > inputFormat.length() ? text.substring(0, inputFormat.length()) : text);
                }
            }
        } catch (Exception ex) {
            return date;
        }
        String format = null;
        try {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI() == null ? null : ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            format = userID == null ? null : SyMUtil.getUserDateTimeFormat(userID, "DATEFORMAT");
        } catch (Exception ex) {
            format = null;
        }
        try {
            return new SimpleDateFormat(format == null || format.trim().isEmpty() ? DATE_FORMAT : format.trim()).format(parsed);
        } catch (IllegalArgumentException ex) {
            return new SimpleDateFormat(DATE_FORMAT).format(parsed);
        }
    }
}
