package com.me.devicemanagement.framework.server.core;

import com.me.devicemanagement.framework.server.model.DCTimezone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time zones the console offers, and checks of times given in a time zone.
 */
public class TimezoneUtil {

    /** The format of a one-time schedule's date and time (for example 12/31/2026, 18:30). */
    public static final String SCHEDULE_TIME_FORMAT = "MM/dd/yyyy, HH:mm";

    /** The offset of the zone from GMT now, as GMT+05:30 or GMT-04:00. */
    public static String getOffset(TimeZone timeZone) {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.ROOT, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** The zone of that id; a zone the JVM does not know is given as GMT, as TimeZone does. */
    public static DCTimezone getTimeZone(String timeZoneID) {
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneID);
        String offset = getOffset(timeZone);
        return new DCTimezone(timeZone.getID(), offset, "(" + offset + ") " + timeZone.getID());
    }

    /** Every zone the JVM knows, ordered by offset and then by id. */
    public static List<DCTimezone> getTimeZones() {
        List<DCTimezone> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            zones.add(getTimeZone(id));
        }
        zones.sort(Comparator.comparingInt((DCTimezone zone) -> TimeZone.getTimeZone(zone.getTimezoneID()).getOffset(System.currentTimeMillis()))
                .thenComparing(DCTimezone::getTimezoneID));
        return zones;
    }

    /**
     * Whether the time (MM/dd/yyyy, HH:mm) in the zone is still to come.
     * @throws java.text.ParseException when the time is not in that form
     */
    public static boolean ValidateTime(String scheduleTime, String timeZoneID) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat(SCHEDULE_TIME_FORMAT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        Date time = format.parse(scheduleTime);
        return time.getTime() > System.currentTimeMillis();
    }
}
