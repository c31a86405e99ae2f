package com.me.devicemanagement.framework.server.model;

/**
 * A time zone as the console lists it: its id (for example Asia/Kolkata), its offset from GMT in the form
 * GMT+05:30 and its display name, which starts with the offset.
 */
public class DCTimezone {

    private String timezoneID;
    private String offset;
    private String displayName;

    public DCTimezone() {
    }

    public DCTimezone(String timezoneID, String offset, String displayName) {
        this.timezoneID = timezoneID;
        this.offset = offset;
        this.displayName = displayName;
    }

    public String getTimezoneID() {
        return timezoneID;
    }

    public void setTimezoneID(String timezoneID) {
        this.timezoneID = timezoneID;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
