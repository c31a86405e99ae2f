package com.me.mdm.server.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Day bounds and date texts of times given in milliseconds, in the server's time zone.
 */
public class CalendarUtil {

    private static final CalendarUtil INSTANCE = new CalendarUtil();

    public static CalendarUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Midnight at the start of the day of the time.
     */
    public Date getStartTimeOfTheDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Midnight at the end of the day of the time, which is the start of the next day.
     */
    public Date getEndTimeOfTheDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartTimeOfTheDay(timeInMillis));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public String getDateAsString(long timeInMillis, SimpleDateFormat format) {
        return format.format(new Date(timeInMillis));
    }
}
