package com.me.mdm.server.datausage;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.mdm.server.datausage.async.DataUsageRecomputationHandler;
import com.me.mdm.server.datausage.data.DataPeriod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Time and billing-cycle arithmetic of the data usage tracking. A billing cycle is the day of the
 * month on which a cycle starts; a cycle runs from that day at 00:00 up to the millisecond before
 * the same day of the next month (the day is clamped to the month's last day).
 */
public class DataUsageUtil {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Epoch milliseconds of a time the agent reports. Plain digits are taken as epoch
     * milliseconds; otherwise the text is read as "yyyy-MM-dd HH:mm:ss" or as a date "yyyy-MM-dd".
     * A date without a time stands for the start of that day, or for its last millisecond when
     * endOfDay is true.
     */
    public Long getEpochTimeFromDate(String date, boolean endOfDay) throws ParseException {
        String value = date.trim();
        if (value.matches("\\d+")) {
            return Long.valueOf(value);
        }
        if (value.length() > DATE_FORMAT.length()) {
            return new SimpleDateFormat(DATE_TIME_FORMAT).parse(value).getTime();
        }
        Date day = new SimpleDateFormat(DATE_FORMAT).parse(value);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        makeCalendarCompatible(calendar, !endOfDay);
        return calendar.getTimeInMillis();
    }

    /**
     * Moves the calendar to the start of its day (00:00:00.000) when startOfDay is true, else to
     * the last millisecond of its day.
     */
    public void makeCalendarCompatible(Calendar calendar, boolean startOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        calendar.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        calendar.set(Calendar.SECOND, startOfDay ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, startOfDay ? 0 : 999);
    }

    /**
     * The billing period that holds the given time: from the latest start of the cycle on or
     * before it, to the millisecond before the next start.
     */
    public DataPeriod getBucketFromCycleAndDate(Calendar calendar, Integer billingCycle) {
        Calendar start = (Calendar) calendar.clone();
        setCycleDay(start, billingCycle);
        if (start.after(calendar)) {
            start.add(Calendar.MONTH, -1);
            setCycleDay(start, billingCycle);
        }
        Calendar next = (Calendar) start.clone();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        setCycleDay(next, billingCycle);

        DataPeriod dataPeriod = new DataPeriod();
        dataPeriod.startTime = start.getTimeInMillis();
        dataPeriod.endTime = next.getTimeInMillis() - 1;
        return dataPeriod;
    }

    private void setCycleDay(Calendar calendar, Integer billingCycle) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int day = Math.min(billingCycle, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, Math.max(day, 1));
        makeCalendarCompatible(calendar, true);
    }

    /**
     * The billing cycle as shown to a user, e.g. "5th of every month".
     */
    public String getBillingCycleData(Integer billingCycle) throws Exception {
        return new SchedulerInfo().getDateString(String.valueOf(billingCycle)) + " " + I18N.getMsg("dc.common.OF", new Object[0]) + " " + I18N.getMsg("mdm.common.every_month", new Object[0]);
    }

    /**
     * Recomputes the current-cycle usage summaries of the given devices under the data tracking
     * policy of the collection.
     */
    public void reComputeDataUsage(Long collectionId, List<Long> resourceIds) {
        new DataUsageRecomputationHandler().recompute(collectionId, resourceIds);
    }
}
