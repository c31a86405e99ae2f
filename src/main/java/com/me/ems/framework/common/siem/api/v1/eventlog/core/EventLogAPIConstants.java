/*
 * String constants that name the fields of an event-log record, each pairing a field with its key
 * text. The time fields come in plain and ISO forms: eventTime/eventTimeISO,
 * startTime/startTimeISO and endTIme/endTImeISO. The class is package-private, so only code in the
 * same core package can use them.
 */
package com.me.ems.framework.common.siem.api.v1.eventlog.core;

class EventLogAPIConstants {
    public static final String EVENTTIME = "eventTime";
    public static final String EVENTTIMEISO = "eventTimeISO";
    public static final String TIMEDURATION = "timeDuration";
    public static final String USERIP = "userIP";
    public static final String STARTTIME = "startTime";
    public static final String STARTTIMEISO = "startTimeISO";
    public static final String TYPE = "type";
    public static final String REMARKS = "remarks";
    public static final String USERNAME = "userName";
    public static final String COMPUTERNAME = "computerName";
    public static final String MODULE = "module";
    public static final String VIEWERIP = "viewerIP";
    public static final String ENDTIME = "endTIme";
    public static final String ENDTIMEISO = "endTImeISO";
    public static final String DOMAINNAME = "domainName";
    public static final String APPLICATION = "application";
    public static final String PRIORITY = "priority";
    public static final String HOSTNAME = "hostName";
    public static final String EVENTID = "eventId";
    public static final String EVENTLOGID = "eventLogId";
}
