package com.adventnet.sym.server.report;

import java.util.Calendar;

/**
 * The moment of a power event (a computer started, shut down, ...) in its parts, in the server's
 * time zone: completeEventTime the moment in milliseconds, eventDate the start of its day and
 * eventTime the milliseconds since then. The *Long fields hold the same values boxed.
 */
public class PowerTimeObject {

    public long completeEventTime;
    public long eventDate;
    public long eventTime;

    public Long completeEventTimeLong;
    public Long eventDateLong;
    public Long eventTimeLong;

    /** The moment given as milliseconds in decimal text, as agents send it. */
    public PowerTimeObject(String completeEventTime) {
        this(Long.decode(completeEventTime.trim()));
    }

    public PowerTimeObject(Long completeEventTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(completeEventTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.completeEventTime = completeEventTime;
        this.eventDate = calendar.getTimeInMillis();
        this.eventTime = completeEventTime - eventDate;
        this.completeEventTimeLong = this.completeEventTime;
        this.eventDateLong = this.eventDate;
        this.eventTimeLong = this.eventTime;
    }
}
