/*
 * Decides whether a given user should see a maintenance-window banner, and what it should say,
 * from the state of the "MaintenanceWorkSchedule" schedule. showWarningMessage first checks that
 * the schedule exists and is enabled, then works out the minutes until its next run. Inside the
 * last 15 minutes it returns a banner with no close option on every call. Between 15 and 120
 * minutes it shows a closable banner at most once per roughly 115 minutes per user. That limit
 * relies on the last-shown time kept in MaintenanceWindowPromotionMapping rows, which are keyed by
 * user id and TYPE and read and written by the two parameter helpers.
 */
package com.me.devicemanagement.onpremise.server.maintenance.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.scheduler.SchedulerProviderImpl;
import com.me.ems.onpremise.server.util.FailoverServerUtil;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class MaintenanceUtil {
    /**
     * Value written to and matched against the TYPE column, so warning-banner timestamps are kept
     * apart from rows of other types for the same user.
     */
    public static int warningMsg = 2;
    public static Logger logger = Logger.getLogger(MaintenanceUtil.class
            .getName());

    /**
     * Returns JSON with isAlertMsgRequired and isMaintenanceMessage, plus removeCloseOption and
     * alertMsgContent when a banner is due; returns null if any step throws.
     */
    @SuppressWarnings({ "unchecked" })
    public static JSONObject showWarningMessage(Long userID) {
        try {
            JSONObject outputJson = new JSONObject();
            // The short-circuit means maintenanceScheduleState is queried only when the schedule
            // exists.
            if (!isMaintenanceScheduled()
                    || !maintenanceScheduleState()) {
                // Schedule is not created or not enabled, so no maintenance is due.
                logger.info("Maintenance is not scheduled.");
                outputJson.put("isAlertMsgRequired", false);
                outputJson.put("isMaintenanceMessage", false);
                return outputJson;
            }
            // Whole minutes, truncated, so 14.9 minutes left counts as 14 and falls in the
            // final-warning branch.
            long minsToNextMaintenance = timeToNextMaintenanceTime();

            logger.info("Time to next maintenance = "
                    + minsToNextMaintenance + " Mins");
            if (minsToNextMaintenance < 120) {
                // Read before the split so both branches can use it; it is 0 when the user has no
                // row, so the first check inside the window always passes the throttle.
                long lastPromotionMessageTime = getMaintenancePromotionParameter(userID, warningMsg);
                // Final warning: it is sent on every call and does not update the last-shown time,
                // so the throttle never suppresses it.
                if(minsToNextMaintenance < 15){
                    outputJson.put("isAlertMsgRequired", true);
                    outputJson.put("isMaintenanceMessage", true);
                    outputJson.put("removeCloseOption", true);
                    SchedulerProviderImpl scheduler = new SchedulerProviderImpl();
                    HashMap scheduleValues = scheduler.getScheduledValues("MaintenanceWorkSchedule");

                    // Both casts assume the scheduler map holds Integer values; a missing key
                    // fails on unboxing and ends in the catch, so the method returns null.
                    int hrs = (int) scheduleValues.get("exeHours");
                    int min = (int) scheduleValues.get("exeMinutes");

                    String minutes = "00";
                    String hours = "00";

                    // Zero-pads each part, so 9 hours and 5 minutes become "09:05".
                    if (hrs < 10) {
                        hours = "0" + Integer.toString(hrs);
                    } else {
                        hours = Integer.toString(hrs);
                    }

                    if (min < 10) {
                        minutes = "0" + Integer.toString(min);
                    } else {
                        minutes = Integer.toString(min);
                    }

                    String Message;
                    // A configured failover server selects a different message key; both keys take
                    // the formatted time as their only argument.
                    if(FailoverServerUtil.isFosConfigured()){
                        Message = I18N.getMsg("desktopcentral.admin.mw.fosalertBanner", new Object[]{hours + ":" + minutes});
                    }
                    else{
                        Message = I18N.getMsg("desktopcentral.admin.mw.alertBanner", new Object[]{hours + ":" + minutes});
                    }
                    logger.info("alertMsgContent = " + Message);
                    outputJson.put("alertMsgContent", Message);
                    return outputJson;
                }
                else if(TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastPromotionMessageTime) > 115){
                    // The timestamp is saved before the message is built, so a failure later in
                    // this branch still holds back the next banner for 115 minutes.
                    updateMaintenancePromotionMappingParameter(userID, System.currentTimeMillis(), warningMsg);
                    outputJson.put("isAlertMsgRequired", true);
                    outputJson.put("isMaintenanceMessage", true);
                    outputJson.put("removeCloseOption", false);
                    SchedulerProviderImpl scheduler = new SchedulerProviderImpl();
                    HashMap scheduleValues = scheduler.getScheduledValues("MaintenanceWorkSchedule");

                    int hrs = (int) scheduleValues.get("exeHours");
                    int min = (int) scheduleValues.get("exeMinutes");

                    String minutes = "00";
                    String hours = "00";

                    if (hrs < 10) {
                        hours = "0" + Integer.toString(hrs);
                    } else {
                        hours = Integer.toString(hrs);
                    }

                    if (min < 10) {
                        minutes = "0" + Integer.toString(min);
                    } else {
                        minutes = Integer.toString(min);
                    }

                    String Message;
                    if(FailoverServerUtil.isFosConfigured()){
                        Message = I18N.getMsg("desktopcentral.admin.mw.fosalertBanner", new Object[]{hours + ":" + minutes});
                    }
                    else{
                        Message = I18N.getMsg("desktopcentral.admin.mw.alertBanner", new Object[]{hours + ":" + minutes});
                    }
                    logger.info("alertMsgContent = " + Message);
                    outputJson.put("alertMsgContent", Message);
                    return outputJson;
                }
            }
            // Reached when 120 or more minutes remain, or when the closable banner is throttled.
            outputJson.put("isAlertMsgRequired", false);
            outputJson.put("isMaintenanceMessage", false);
            return outputJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in startMaintenanceTask", e);
        }
        return null;
    }

    public static Boolean isMaintenanceScheduled() {
        return ApiFactoryProvider.getSchedulerAPI()
                .isScheduleCreated("MaintenanceWorkSchedule");
    }

    /**
     * Resolves the schedule name to its task id, then to the scheduler class id, and returns that
     * class's enabled state.
     */
    public static boolean maintenanceScheduleState() {

        long id = ApiFactoryProvider.getSchedulerAPI()
                .getTaskIDForSchedule("MaintenanceWorkSchedule");
        id = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(id);
        return ApiFactoryProvider.getSchedulerAPI().getSchedulerState(id);
    }

    public static long timeToNextMaintenanceTime() {
        long nextTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("MaintenanceWorkSchedule");
        long currentTime = System.currentTimeMillis();
        // A next run time already in the past gives a negative result, which the caller treats as
        // under 15 minutes.
        return TimeUnit.MILLISECONDS.toMinutes(nextTime - currentTime);
    }
    
    /**
     * Loads every MaintenanceWindowPromotionMapping row and filters in memory on user id and type;
     * returns LAST_SHOWN_TIME in epoch milliseconds, or 0 when there is no row or the read fails.
     */
    public static long getMaintenancePromotionParameter(long paramKey, int type) {
        try {
            DataObject maintParamsDO = DataAccess.get("MaintenanceWindowPromotionMapping", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("MaintenanceWindowPromotionMapping", "USER_ID"), paramKey, QueryConstants.EQUAL, false);
            Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceWindowPromotionMapping", "TYPE"), type, QueryConstants.EQUAL, false);
            Criteria criteria2 = criteria.and(criteria1);
            Row serverParamRow = maintParamsDO.getRow("MaintenanceWindowPromotionMapping", criteria2);
            if (serverParamRow == null) {
                return 0l;
            }
            // The cast assumes the column value is a Long; any other type throws and ends in the
            // catch, which returns 0.
            return (long) serverParamRow.get("LAST_SHOWN_TIME");
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving Server Parameter:" + paramKey + " from DB.", ex);
            return 0l;
        }
    }
    
    /**
     * Upserts the last-shown time for a user and type: a new row is added when none matches,
     * otherwise only LAST_SHOWN_TIME changes.
     */
    public static void updateMaintenancePromotionMappingParameter(long paramName, long paramValue, int type){
        try{
        DataObject maintParamsDO = DataAccess.get("MaintenanceWindowPromotionMapping", (Criteria)null);
        Criteria criteria = new Criteria(Column.getColumn("MaintenanceWindowPromotionMapping", "USER_ID"), paramName, QueryConstants.EQUAL, false);
        Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceWindowPromotionMapping", "TYPE"), type, QueryConstants.EQUAL, false);
        Criteria criteria2 = criteria.and(criteria1);
        Row serverParamRow = maintParamsDO.getRow("MaintenanceWindowPromotionMapping", criteria2);
        if (serverParamRow == null) {
            serverParamRow = new Row("MaintenanceWindowPromotionMapping");
            serverParamRow.set("USER_ID", paramName);
            serverParamRow.set("LAST_SHOWN_TIME", paramValue);
            serverParamRow.set("TYPE", type);
            maintParamsDO.addRow(serverParamRow);
            logger.log(Level.FINER, "Parameter added in DB:- param name: "+paramName+"  param value: "+paramValue);
        }else{
            serverParamRow.set("LAST_SHOWN_TIME", paramValue);
            maintParamsDO.updateRow(serverParamRow);
            logger.log(Level.FINER, "Parameter updated in DB:- param name: "+paramName+"  param value: "+paramValue);
        }
        // Commits the added or changed row; failures are only logged, so the caller goes on and
        // shows the banner even if nothing was saved.
        SyMUtil.getPersistence().update(maintParamsDO);
        }catch(Exception ex){
            logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
        }
        
    }
    
}
