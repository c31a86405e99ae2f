/*
 * Carries the sync schedule and notification fields for the patch database, bound by the
 * controller from the same payload map as PatchDatabasePlatformSettings. A schedule is described
 * by scheduleType plus separate daily, weekly and monthly groups of fields, and nothing here
 * decides which group applies. NON_NULL drops unset fields when an instance is written as JSON, so
 * a payload that sets only daily fields serializes without the weekly and monthly ones.
 */
package com.me.uems.patch_mgmt.patch_database_settings.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatchDatabaseSchedulerDetails {
    private String scheduleType;
    private String dailyTime;
    private String dailyIntervalType;
    private String weeklyTime;
    /**
     * Plain integers with no range or duplicate check in this class.
     */
    private List<Integer> daysOfWeek;
    private String monthlyTime;
    private List<Integer> monthsList;
    /**
     * monthlyDay, monthlyWeekNum and monthlyWeekDay are independent fields; nothing here checks
     * that they agree with monthlyPerform or with each other.
     */
    private String monthlyPerform;
    private Integer monthlyWeekDay;
    private List<Integer> monthlyWeekNum;
    private String monthlyDay;
    /**
     * Boxed Booleans stay null when the payload omits them, so an absent value and false remain
     * distinguishable.
     */
    private Boolean schedulerDisabled;
    private Boolean forceSyncEnabled;
    /**
     * Also present on PatchDatabasePlatformSettings, so the same payload values land in both
     * objects.
     */
    private List<String> email;
    private PushNotificationSettings pushNotificationSettings;
    /**
     * Times and the zone are plain Strings, and no format is enforced here.
     */
    private String taskTimeZone;
    private Boolean enableNotification;

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getDailyTime() {
        return dailyTime;
    }

    public void setDailyTime(String dailyTime) {
        this.dailyTime = dailyTime;
    }

    public String getDailyIntervalType() {
        return dailyIntervalType;
    }

    public void setDailyIntervalType(String dailyIntervalType) {
        this.dailyIntervalType = dailyIntervalType;
    }

    public String getWeeklyTime() {
        return weeklyTime;
    }

    public void setWeeklyTime(String weeklyTime) {
        this.weeklyTime = weeklyTime;
    }

    public String getMonthlyTime() {
        return monthlyTime;
    }

    public void setMonthlyTime(String monthlyTime) {
        this.monthlyTime = monthlyTime;
    }

    public String getMonthlyPerform() {
        return monthlyPerform;
    }

    public void setMonthlyPerform(String monthlyPerform) {
        this.monthlyPerform = monthlyPerform;
    }

    public String getMonthlyDay() {
        return monthlyDay;
    }

    public void setMonthlyDay(String monthlyDay) {
        this.monthlyDay = monthlyDay;
    }

    public List<Integer> getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(List<Integer> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public Integer getMonthlyWeekDay() {
        return monthlyWeekDay;
    }

    public void setMonthlyWeekDay(Integer monthlyWeekDay) {
        this.monthlyWeekDay = monthlyWeekDay;
    }

    public List<Integer> getMonthlyWeekNum() {
        return monthlyWeekNum;
    }

    public void setMonthlyWeekNum(List<Integer> monthlyWeekNum) {
        this.monthlyWeekNum = monthlyWeekNum;
    }

    public List<String> getEmail() {
        return email;
    }

    public void setEmail(List<String> email) {
        this.email = email;
    }

    public List<Integer> getMonthsList() {
        return monthsList;
    }

    /**
     * Jackson binds through the setter's name, so the JSON property is monthsList whatever the
     * parameter is called.
     */
    public void setMonthsList(List<Integer> monthlyList) {
        this.monthsList = monthlyList;
    }

    public Boolean getSchedulerDisabled() {
        return schedulerDisabled;
    }

    public void setSchedulerDisabled(Boolean schedulerDisabled) {
        this.schedulerDisabled = schedulerDisabled;
    }

    public PushNotificationSettings getPushNotificationSettings() {
        return pushNotificationSettings;
    }

    public void setPushNotificationSettings(PushNotificationSettings pushNotificationSettings) {
        this.pushNotificationSettings = pushNotificationSettings;
    }

    public String getTaskTimeZone() {
        return taskTimeZone;
    }

    public void setTaskTimeZone(String taskTimeZone) {
        this.taskTimeZone = taskTimeZone;
    }


    public Boolean getForceSyncEnabled() {
        return forceSyncEnabled;
    }

    public void setForceSyncEnabled(Boolean forceSyncEnabled) {
        this.forceSyncEnabled = forceSyncEnabled;
    }

    public Boolean getEnableNotification() {
        return enableNotification;
    }

    public void setEnableNotification(Boolean enableNotification) {
        this.enableNotification = enableNotification;
    }
}
