package com.me.dc.patch.api.v1.model.settings.cleanupSettings;

/**
 * When patches may be downloaded: the days of the week ("1,2,3,4,5,6,7", comma-separated) and the
 * start and end time of the window ("HH:mm").
 */
public class DownloadWindow {

    private String daysOfWeek;
    private String windowStartTime;
    private String windowEndTime;

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public String getWindowStartTime() {
        return windowStartTime;
    }

    public void setWindowStartTime(String windowStartTime) {
        this.windowStartTime = windowStartTime;
    }

    public String getWindowEndTime() {
        return windowEndTime;
    }

    public void setWindowEndTime(String windowEndTime) {
        this.windowEndTime = windowEndTime;
    }
}
