package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Schedules of the inventory's periodic handlers, read back in the form they are given in: scheduleType, and per
 * type onceTime or dailyTime ("MM/dd/yyyy, HH:mm") with dailyIntervalType, weeklyTime ("HH:mm") with daysOfWeek,
 * or monthlyTime with monthsList, monthlyPerform and monthlyWeekDay/monthlyWeekNum or monthlyDay.
 */
public class InvCustomerSegmentationHandlerTask {

    /** The schedule's settings; empty when there is no such schedule. */
    public JSONObject getSchedulerJSON(String schedulerName) throws Exception {
        JSONObject schedule = new JSONObject();
        HashMap values = ApiFactoryProvider.getSchedulerAPI().getScheduledValues(schedulerName);
        if (values == null) {
            return schedule;
        }
        String type = String.valueOf(values.get("schType"));
        String time = hoursAndMinutes(values.get("time"));
        schedule.put("scheduleType", type);
        if (type.equals("Once")) {
            schedule.put("onceTime", values.get("date") + ", " + time);
        } else if (type.equals("Daily")) {
            schedule.put("dailyTime", values.get("date") + ", " + time);
            schedule.put("dailyIntervalType", values.get("dailyIntervalType"));
        } else if (type.equals("Weekly")) {
            schedule.put("weeklyTime", time);
            schedule.put("daysOfWeek", values.get("daysOfWeek"));
        } else if (type.equals("Monthly")) {
            schedule.put("monthlyTime", time);
            schedule.put("monthsList", values.get("months"));
            schedule.put("monthlyPerform", values.get("monthlyPerform"));
            if ("WeekDay".equals(values.get("monthlyPerform"))) {
                schedule.put("monthlyWeekDay", values.get("dayOfWeek"));
                schedule.put("monthlyWeekNum", values.get("numOfWeek"));
            } else if ("Day".equals(values.get("monthlyPerform"))) {
                schedule.put("monthlyDay", values.get("dayOfMonth"));
            }
        }
        schedule.put("skip_missed_schedule", values.get("skip_missed_schedule"));
        return schedule;
    }

    /** "HH:mm:ss" as "HH:mm". */
    private static String hoursAndMinutes(Object time) {
        String text = String.valueOf(time);
        return text.length() == 8 && text.charAt(5) == ':' ? text.substring(0, 5) : text;
    }
}
