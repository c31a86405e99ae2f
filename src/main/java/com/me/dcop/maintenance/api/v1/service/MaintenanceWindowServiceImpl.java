/*
 * Serves the maintenance-window API. It reads the scheduler entry MaintenanceWorkSchedule and its
 * reminder companion MaintenanceEmailWorkSchedule, builds the settings shown to the user, and
 * creates, disables, removes or immediately starts the maintenance run. It also checks other
 * scheduled work against the maintenance span. The three span checks follow one path: ask
 * MaintenanceUtil whether a schedule exists and is enabled, read the stored weekday, week numbers
 * and start time through getScheduledValues, then derive the end with addOrSubDate(start, 180).
 * Where a method catches failures, it rethrows them as DCAPIException with
 * MAINTENANCE_TASKS_FAILED.
 */
package com.me.dcop.maintenance.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.dcop.maintenance.factory.MaintenanceWindowService;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds no instance state besides the shared static logger. Every call builds its own result map
 * and its own SimpleDateFormat instances, which are not thread-safe, so none of them is shared
 * between calls here.
 */
public class MaintenanceWindowServiceImpl implements MaintenanceWindowService{

    public static Logger logger = Logger.getLogger(MaintenanceWindowServiceImpl.class.getName());

    /**
     * Builds the settings view for the maintenance page. When MaintenanceWorkSchedule exists, it
     * fills in the execution time, weekday, week numbers, time zone, last run and reminder flag
     * from the stored schedule. Otherwise it reports the schedule as unconfigured and disabled,
     * with the server's default zone. The active task list, push users and task label are added in
     * both cases. userID is used only to pick the user's TIMEFORMAT for the last-run display.
     */
    @Override
    public Map getMaintenanceDetails(final Long userID) throws DCAPIException {
        // ConcurrentHashMap rejects null values, so a null result from any helper put below throws
        // NullPointerException, which the outer catch turns into a DCAPIException.
        Map maintenanceDetails = new ConcurrentHashMap();
        // Checked before the try block, so a failure of this call reaches the caller unwrapped
        // instead of as a DCAPIException.
        boolean isMaintenanceScheduled = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("MaintenanceWorkSchedule");
        try {
            logger.info("Entering showMainPage");
            // The current server time uses a fixed pattern in the default locale, independent of
            // the user's TIMEFORMAT applied to the last run below.
            Format formatter = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss", Locale.getDefault());
            String dateString = formatter.format(new Date());
            maintenanceDetails.put("currentDateTime", dateString);
            String email = MaintenanceUtil.getMaintenanceEmailAddress();
            logger.info("email address = "+email);
            Boolean isFosConfigured = FOS.isEnabled();
            logger.info("FOS Configured = "+isFosConfigured);
            // The emailAddress key is left out when no address is stored, rather than holding an
            // empty string.
            if(email!=null && !email.isEmpty()){
                maintenanceDetails.put("emailAddress", email);
            }
            if (isMaintenanceScheduled) {
                // maintenanceDisabled is the inverse of the enabled state, and the block carries
                // on either way, so a created but disabled schedule still returns its stored
                // values below.
                if(MaintenanceUtil.maintenanceScheduleState()) {
                    maintenanceDetails.put("maintenanceDisabled",Boolean.FALSE);
                } else {
                    maintenanceDetails.put("maintenanceDisabled",Boolean.TRUE);
                }
                /* Getting details about the scheduled task */
                HashMap scheduleValues = ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceWorkSchedule");
                int hrs = ((Integer) scheduleValues.get("exeHours")).intValue();
                int min = ((Integer) scheduleValues.get("exeMinutes")).intValue();
                int sec = ((Integer) scheduleValues.get("exeSeconds")).intValue();

                String seconds  = "00";
                String minutes  = "00";
                String hours    = "00";
                // Zero-pads each part to two digits: hrs 7, min 5 and sec 0 give 07:05:00, while
                // 14 stays 14.
                if (hrs < 10) hours = "0"+Integer.toString(hrs);
                else hours = Integer.toString(hrs);
                if(min < 10) minutes = "0"+Integer.toString(min);
                else minutes = Integer.toString(min);
                if(sec < 10) seconds = "0"+Integer.toString(sec);
                else seconds = Integer.toString(sec);
                if(!scheduleValues.isEmpty()){
                    maintenanceDetails.put("executionTime", hours+":"+minutes+":"+seconds);
                    // The weekday is returned both as its raw number and as a label from
                    // intToDate. The week numbers come back as an int array, which is joined with
                    // commas and then split again into a String array.
                    int monthlyWeekDay = ((Integer) scheduleValues.get("monthlyWeekDay")).intValue();
                    String weeksStr = MaintenanceUtil.intArrToString((int[])scheduleValues.get("monthlyWeekNum"));
                    maintenanceDetails.put("daysOfWeek",monthlyWeekDay);
                    maintenanceDetails.put("configuredDaysOfWeekLabel", MaintenanceUtil.intToDate(monthlyWeekDay));
                    maintenanceDetails.put("weekNum", weeksStr.split(","));
                    maintenanceDetails.put("configuredWeeksLabel", MaintenanceUtil.weeksForUI(weeksStr));
                    // The presence of timeZoneDiff decides whether the zone stored with the task
                    // is reported. Without it, the requesting user's zone is used, both as a
                    // formatted label and as the raw zone ID.
                    if(scheduleValues.containsKey("timeZoneDiff")){
                        logger.log(Level.INFO, "time zone of the maintenance"+scheduleValues.get("taskTimeZone"));
                        maintenanceDetails.put("configuredTimeZone", SyMUtil.getFormattedTimeZone(scheduleValues.get("taskTimeZone").toString()));
                        maintenanceDetails.put("timezone",scheduleValues.get("taskTimeZone").toString());
                    }else{
                        maintenanceDetails.put("configuredTimeZone", SyMUtil.getFormattedTimeZone(ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID()));
                        maintenanceDetails.put("timezone",(String) ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());
                        logger.log(Level.INFO, "time zone of the maintenance"+SyMUtil.getFormattedTimeZone(TimeZone.getDefault().getID()));
                    }
                    // LastMaintenanceTime is stored as yy-MM-dd HH:mm:ss text; it is parsed with
                    // that pattern and reformatted in the user's own pattern. Nothing is added
                    // when the parameter is absent or empty.
                    String lastMaintTime    = SyMUtil.getServerParameter("LastMaintenanceTime");
                    if (lastMaintTime != null && !lastMaintTime.isEmpty()) {
                        Row userSettings = com.adventnet.sym.server.util.SyMUtil.getUserAccountSettings(userID);
                        String timeFormat = "MMM d, yyyy hh:mm a";
                        // A NullPointerException here, as from a null settings row, is logged, and
                        // the fallback pattern assigned above is kept.
                        try {
                            timeFormat = (String)userSettings.get("TIMEFORMAT");
                        }
                        catch (NullPointerException e) {
                            logger.log(Level.WARNING, "Timeformat is not set", e);
                        }
                        SimpleDateFormat sdf     = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                        logger.info("time format = "+timeFormat);
                        SimpleDateFormat usersdf = new SimpleDateFormat(timeFormat);
                        // Parsed in the server's default time zone and formatted in it again, so
                        // only the text pattern changes, not the clock value.
                        Date date                = sdf.parse(lastMaintTime);
                        String displayTimeString = usersdf.format(date);
                        String time              = MaintenanceUtil.timeTakenForLastMaintenance();
                        // The last-run entry is written only when a duration is known. It reads as
                        // the formatted time, then the localized duration label and the duration
                        // inside square brackets.
                        if(time != null && !time.isEmpty()){
                            maintenanceDetails.put("lastMaintTime",(displayTimeString+" [ "+I18N.getMsg("dc.admin.session_tracker.duration",new Object[0])+" : "+time+" ]"));
                        }
                    }
                    // reminderMailConfigured is set only when the reminder schedule exists;
                    // otherwise the key is absent rather than FALSE.
                    if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("MaintenanceEmailWorkSchedule"))
                    {
                        maintenanceDetails.put("reminderMailConfigured", Boolean.TRUE);;
                    }    
                }
                // maintenanceConfigured is TRUE only for an enabled schedule. A created but
                // disabled schedule leaves the key absent, while the branch below sets it FALSE
                // when no schedule exists.
                if(MaintenanceUtil.maintenanceScheduleState()){
                    maintenanceDetails.put("maintenanceConfigured",Boolean.TRUE);;
                }
            } else {
                // With no schedule, the form defaults to the server's default time zone ID rather
                // than the user's.
                maintenanceDetails.put("maintenanceConfigured",Boolean.FALSE);;
                maintenanceDetails.put("maintenanceDisabled",Boolean.TRUE);
                maintenanceDetails.put("timezone", TimeZone.getDefault().getID());
            }
            // activeTasks drives the task label: when DatabaseMaintenanceTask is in the list, the
            // database task name is added before the server task; otherwise only the server task
            // is named.
            ArrayList tasks=MaintenanceUtil.activeTasks();
            maintenanceDetails.put("activeTasks", tasks);
            // The stored push users come back as one comma-separated string and are returned as a
            // String array.
            maintenanceDetails.put("pushNotifyUsers",DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("MaintenanceWindow").split(","));
     
            if(tasks.contains("DatabaseMaintenanceTask"))
            {
                maintenanceDetails.put("databaseMaintenanceTask",Boolean.TRUE );
                maintenanceDetails.put("ConfiguredActiveTasksLabel", (I18N.getMsg("desktopcentral.admin.mw.databaseTask", new Object[0]) + ", " + I18N.getMsg("desktopcentral.admin.mw.serverTask", new Object[0])));
            }
            else
            {
                maintenanceDetails.put("databaseMaintenanceTask", Boolean.FALSE);
                maintenanceDetails.put("ConfiguredActiveTasksLabel", I18N.getMsg("desktopcentral.admin.mw.serverTask", new Object[0]));
            }
        } catch (Exception e) {
            // Any failure after the scheduled check, including a parse error on the stored
            // last-run text, ends here, and the partly filled map is discarded.
            logger.log(Level.SEVERE,"Caught exception while showMainPage",e);
            throw new DCAPIException(DCAPIErrorCodes.MAINTENANCE_TASKS_FAILED, "desktopcentral.admin.mw.request_failed", new String[0]);
        }
        return maintenanceDetails;
    }

    /**
     * Creates or replaces the maintenance run from the request map, then sets up or removes the
     * reminder run. The map is changed in place: the schedule keys are removed, and every
     * remaining key is written as a task enable flag. pushNotifyUsers and techCheckBoxStatus are
     * then still read from it. Returns 201 with a localized success message.
     */
    @Override
    public Response createMaintenanceScheduler(DCUser dcUser,Map scheduleDetails) throws DCAPIException {
        // Runs before the try, so the flag is reset to false even when the rest of the method
        // fails.
        SyMUtil.updateServerParameter("isMaintenanceTriggered", "false");
        Map maintenanceScheduker = new ConcurrentHashMap();
        try {
           
            // A schedule that exists but is disabled, as after disableMaintenanceSchedule, is
            // enabled again first; nothing is enabled here when none exists.
            if(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("MaintenanceWorkSchedule") && !MaintenanceUtil.maintenanceScheduleState()) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), "MaintenanceWorkSchedule");
            }
            logger.info("inside createScheduler");
            MessageProvider.getInstance().hideMessage("CONFIGURE_MAINTENANCE_WINDOW");
            MessageProvider.getInstance().hideMessage("CONFIGURE_MAINTENANCE_WINDOW_ADMIN");
            // taskProps is a Properties, which is a Hashtable, so a missing time, day or timezone
            // in the request makes put throw NullPointerException, caught below as a
            // DCAPIException.
            Properties taskProps = new Properties();
            String emailAdd = (String) scheduleDetails.get("email");
            // The address is stored only when non-empty; an empty or missing value leaves any
            // stored address untouched.
            if(emailAdd != null && !emailAdd.isEmpty()) {
               SyMUtil.addOrUpdateEmailAddr("MaintenanceWindow", true, emailAdd);
            }
            taskProps.put("time", scheduleDetails.get("time"));
            taskProps.put("day", scheduleDetails.get("day"));
            taskProps.put("timezone", scheduleDetails.get("timezone"));
            // Concatenating with an empty string turns null into the text null, which parses as
            // false, so a missing preference means no reminder.
            Boolean emailPreference = Boolean.parseBoolean(scheduleDetails.get("emailPreference") + "");
            taskProps.put("weeksOfMaintenance", MaintenanceUtil.arrayToString((ArrayList) scheduleDetails.get("weeksOfMaintenance")));
            // These removals must run before the loop below, or the schedule fields would also be
            // written as enable flags. Keys not removed here, such as emailPreference, pass
            // through the loop too.
            scheduleDetails.remove("time");
            scheduleDetails.remove("day");
            scheduleDetails.remove("email");
            scheduleDetails.remove("weeksOfMaintenance");
            scheduleDetails.remove("timezone");
            for(Object key : scheduleDetails.keySet()){
                String keyStr  = (String) key;
                // Each value is written as text: Boolean TRUE becomes true, and a null value
                // becomes null.
                String keyvalue = (scheduleDetails.get(keyStr))+"";
                MaintenanceUtil.setEnableFlagToXML(keyStr, keyvalue);
            }
            // Runs after the loop, so on a postgres database the database task is enabled whatever
            // the request set for it.
            if(DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
                MaintenanceUtil.setEnableFlagToXML("DatabaseMaintenanceTask","true");
            }
            MaintenanceUtil.isMultiThreadedTaskRequired();
            // The event is recorded before the task is created, so it is logged even if creation
            // then fails.
            DCEventLogUtil.getInstance().addEvent(1901, dcUser.getName(), null, "desktopcentral.admin.mw.eventLog.Scheduled", dcUser.getName(), false, null);
            // Must run before taskProps is edited below, because the same object is reused for the
            // reminder with its time and day shifted.
            MaintenanceUtil.createMaintenanceTask(taskProps);
            if(emailPreference)
            {
                String pushNotifyUsers = MaintenanceUtil.arrayToString((ArrayList) scheduleDetails.get("pushNotifyUsers"));
                Boolean techCheckBoxStatus = Boolean.FALSE;
                if(scheduleDetails.get("techCheckBoxStatus") != null){
                   techCheckBoxStatus = Boolean.parseBoolean(scheduleDetails.get("techCheckBoxStatus").toString());
                }
                // When techCheckBoxStatus is true, the client's list is replaced with the
                // requesting user's ID alone and stored through the technician update. Otherwise
                // the client's list is stored for the module.
                if(techCheckBoxStatus) {
                    pushNotifyUsers = String.valueOf(dcUser.getUserID());
                    DCPushNotificationUtil.getInstance().updateTechPushNotifyUsers(pushNotifyUsers, "MaintenanceWindow");
                }
                else {
                    DCPushNotificationUtil.getInstance().updatePushNotifyUsersByModuleName(pushNotifyUsers, "MaintenanceWindow");
                }
            }
            else {
                // Turning reminders off also clears the module's push-notification users.
                DCPushNotificationUtil.getInstance().deletePushNotifyUsersByModuleName("MaintenanceWindow");
            }
            // The request time must be HH:mm:ss text; a parse failure is caught below as a
            // DCAPIException.
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            Date date1 = df.parse(taskProps.getProperty("time"));
            // The reminder time is moved back by 120 through addOrSubDate, and only the clock part
            // is kept. A shift past midnight moves the day back one as well (Sunday 1 to Saturday 7).
            String emailTime = df.format(MaintenanceUtil.addOrSubDate(date1,-120));
            // If the shifted clock time compares later than the original, the subtraction crossed
            // midnight, so the day moves back one. For example, day 4 gives (4 + 5) % 7 + 1 = 3.
            if (df.parse(emailTime).after(date1)) {
                taskProps.setProperty("day", String.valueOf((Integer.parseInt(taskProps.getProperty("day")) + 5) % 7 + 1));
            }
            taskProps.setProperty("time", emailTime);
            // With reminders off, the reminder schedule is removed, even though taskProps was
            // still shifted above.
            if(emailPreference)
            {
                logger.info("creating email maintenance scheduler with values = "+taskProps);
                MaintenanceUtil.createMaintenanceEmailTask(taskProps);
            }
            else
            {
               ApiFactoryProvider.getSchedulerAPI().removeScheduler("MaintenanceEmailWorkSchedule");
            } 
            maintenanceScheduker.put("message", I18N.getMsg("desktopcentral.admin.mw.successMessage", new Object[0]));
        } catch (Exception e) {
             logger.log(Level.SEVERE,"Exception in createScheduler",e);
             throw new DCAPIException(DCAPIErrorCodes.MAINTENANCE_TASKS_FAILED, "desktopcentral.admin.mw.request_failed", new String[0]);
        }
        // Returns 201 Created with a one-entry map holding the localized success message.
        return Response.status(Response.Status.CREATED).entity(maintenanceScheduker).build();
    }

    /**
     * Disables the maintenance and reminder schedules without deleting them, so their stored
     * values remain; createMaintenanceScheduler re-enables the main one. The event log records the
     * user name looked up from userID.
     */
    @Override
    public Response disableMaintenanceSchedule(long userID) throws DCAPIException {
        // Deleted before the try, so the parameter is gone even if disabling then fails;
        // createMaintenanceScheduler writes it back as false.
        SyMUtil.deleteServerParameter("isMaintenanceTriggered");
        try
        {
            String userName = SYMClientUtil.getUserNameforUserID(userID);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), "MaintenanceWorkSchedule");
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), "MaintenanceEmailWorkSchedule");
            DCEventLogUtil.getInstance().addEvent(1902, userName, null, "desktopcentral.admin.mw.eventLog.disabled", userName, false, null);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in disableMaintenanceSchedule ",e);
            throw new DCAPIException(DCAPIErrorCodes.MAINTENANCE_TASKS_FAILED, "desktopcentral.admin.mw.request_failed", new String[0]);
        }
        return Response.ok().build();
    }

    /**
     * Starts maintenance now through shutDownServerStartMaintenanceTask. Any failure becomes a
     * DCAPIException with a fixed English message, and the cause is not logged here.
     */
    @Override
    public Response immediateStartMaintenance() throws DCAPIException {
        try {
            MaintenanceUtil.shutDownServerStartMaintenanceTask();
        } catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.MAINTENANCE_TASKS_FAILED, "Unable to start the maintenance task!", new String[0]);
        }
        return Response.ok().build();
    }

    /**
     * Deletes the trigger flag and both schedules outright. There is no catch, so no
     * DCAPIException is raised and runtime failures reach the caller as they are.
     */
    @Override
    public Response removeMaintenanceSchedule() {
       SyMUtil.deleteServerParameter("isMaintenanceTriggered");
       ApiFactoryProvider.getSchedulerAPI().removeScheduler("MaintenanceWorkSchedule");
       ApiFactoryProvider.getSchedulerAPI().removeScheduler("MaintenanceEmailWorkSchedule");
       return Response.ok().build();
    }

    /**
     * Reports whether a deployment window overlaps the maintenance span. deploymentConflict is
     * FALSE when no schedule exists, when it is disabled, when the window covers the whole day,
     * when more than one weekday is listed, or when the single weekday differs from the
     * maintenance day. Otherwise the clock times decide, and a conflict also carries the message
     * from generateOtherTaskErrMsg. The maintenance week numbers appear only in that message, not
     * in the test.
     */
    @Override
    public Map isDeploymentConflict(Map deploymentDetails) throws DCAPIException {
        Map<String, Object> deployConflict = new ConcurrentHashMap<String, Object>();
        try {
            if (MaintenanceUtil.isMaintenanceScheduled()) {
                if (MaintenanceUtil.maintenanceScheduleState()) {
                    HashMap maintDetails = ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceWorkSchedule");
                    // Week numbers come back as an int array; they are joined with commas, split,
                    // then joined again, giving text such as 1,3 for the message.
                    String[] weeksOfMaint = MaintenanceUtil.intArrToString((int[])maintDetails.get("monthlyWeekNum")).split(",");
                    int maintDay = ((Integer)maintDetails.get("monthlyWeekDay")).intValue();
                    String maintWeeks = StringUtils.join(weeksOfMaint, ",");
                     String taskName = (String)deploymentDetails.get("taskName");
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat ssdf = new SimpleDateFormat("HH:mm");
                    String startTime = (String)deploymentDetails.get("windowStartTime");
                    String endTime = (String)deploymentDetails.get("windowEndTime");
                    // The all-day test compares the exact texts 00:00:00 and 23:59:59, so a
                    // whole-day window written another way goes on to the checks below.
                    if (startTime.equalsIgnoreCase("00:00:00") && endTime.equalsIgnoreCase("23:59:59")) {
                        logger.info("ignoring as it is all day task.");
                        deployConflict.put("deploymentConflict", Boolean.FALSE);
                        return deployConflict;
                    }
                    String daysOfWeek = (String)deploymentDetails.get("daysOfWeek");
                    // A list of several days returns no conflict without comparing any of them.
                    // Only a single-day window is checked, comparing its text with the maintenance
                    // day number, such as 2.
                    String[] daysOfWeekArr = daysOfWeek.split(",");
                    if (daysOfWeekArr.length > 1) {
                        deployConflict.put("deploymentConflict", Boolean.FALSE);
                        return deployConflict;
                    }
                    if (daysOfWeekArr[0].equalsIgnoreCase(maintDay+"")) {
                        // The parts are joined without padding, as in 2:5:0; SimpleDateFormat
                        // still parses one-digit numeric fields, giving 02:05:00.
                        String maintTimeString = maintDetails.get("exeHours") + ":" + maintDetails.get("exeMinutes") + ":" + maintDetails.get("exeSeconds");
                        Date maintStartTime = sdf.parse(maintTimeString);
                        // The end is derived by addOrSubDate(start, 180); all three span checks in
                        // this class use the same end.
                        Date maintenanceend = MaintenanceUtil.addOrSubDate(maintStartTime,180);
                        // Parsed with HH:mm. DateFormat.parse(String) stops once the pattern is
                        // matched, so a trailing :ss in the text is accepted and ignored.
                        Date apdStartTime = ssdf.parse(startTime);
                        Date apdEndTime = ssdf.parse(endTime);
                        // && binds tighter than ||, so this reads as three cases. First, the
                        // window starts at or after the maintenance start and before its end.
                        // Second, the window ends strictly inside the span. Third, the window
                        // starts before the span and ends at or after its end. A window starting
                        // exactly at the maintenance start conflicts, but one ending exactly at the
                        // start does not. All values are clock times on a single day.
                        if ((apdStartTime.after(maintStartTime) || apdStartTime.equals(maintStartTime)) && apdStartTime.before(maintenanceend) || (apdEndTime.after(maintStartTime) && apdEndTime.before(maintenanceend)) || (apdStartTime.before(maintStartTime) && !apdEndTime.before(maintenanceend))) {
                            // The message is the same text that isSchedulerConflictWithMaintenance
                            // parses as a JSON object; here it is returned as one string under
                            // message.
                            String msg = MaintenanceUtil.generateOtherTaskErrMsg(maintDay, sdf.format(maintStartTime), maintWeeks, sdf.format(maintenanceend), taskName);
                            logger.info("o/p msg = " + msg);
                            deployConflict.put("deploymentConflict", Boolean.TRUE);
                            deployConflict.put("message", msg);
                        } else {
                            logger.info("is different time.");
                            deployConflict.put("deploymentConflict", Boolean.FALSE);
                        }
                    } else {
                        logger.info("is in different day.");
                        deployConflict.put("deploymentConflict", Boolean.FALSE);
                    }
                } else {
                    deployConflict.put("deploymentConflict", Boolean.FALSE);
                }
            } else {
                deployConflict.put("deploymentConflict", Boolean.FALSE);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking deployment conflict task.", ex);
            throw new DCAPIException(DCAPIErrorCodes.MAINTENANCE_TASKS_FAILED, "desktopcentral.admin.mw.request_failed", new String[0]);
        }
        return deployConflict;
    }

    /**
     * Applies the same rules as isDeploymentConflict to a replication window, answering under the
     * key replicationConflict; the two methods must be changed together to stay consistent.
     */
    @Override
    public Map isReplicationConflict(Map replicationDetails) throws DCAPIException {
        Map<String, Object> replicationConflict = new ConcurrentHashMap<String, Object>();
        try {
            if (MaintenanceUtil.isMaintenanceScheduled()) {
                if (MaintenanceUtil.maintenanceScheduleState()) {
                    HashMap maintDetails = ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceWorkSchedule");
                    String[] weeksOfMaint = MaintenanceUtil.intArrToString((int[]) maintDetails.get("monthlyWeekNum")).split(",");
                    int maintDay = ((Integer) maintDetails.get("monthlyWeekDay")).intValue();
                    String maintWeeks = StringUtils.join(weeksOfMaint, ",");
                     String taskName = (String)replicationDetails.get("taskName");
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat ssdf = new SimpleDateFormat("HH:mm");
                    String startTime = (String)replicationDetails.get("windowStartTime");
                    String endTime = (String)replicationDetails.get("windowEndTime");
                    if (startTime.equalsIgnoreCase("00:00:00") && endTime.equalsIgnoreCase("23:59:59")) {
                        logger.info("ignoring as it is all day task.");
                        replicationConflict.put("replicationConflict", Boolean.FALSE);
                        return replicationConflict;
                    }
                    String daysOfWeek = (String)replicationDetails.get("daysOfWeek");
                    String[] daysOfWeekArr = daysOfWeek.split(",");
                    if (daysOfWeekArr.length > 1) {
                        replicationConflict.put("replicationConflict", Boolean.FALSE);
                        return replicationConflict;
                    }
                    if (daysOfWeekArr[0].equalsIgnoreCase(maintDay+"")) {
                        String maintTimeString = maintDetails.get("exeHours") + ":" + maintDetails.get("exeMinutes") + ":" + maintDetails.get("exeSeconds");
                        Date maintStartTime = sdf.parse(maintTimeString);
                        Date maintenanceend = MaintenanceUtil.addOrSubDate(maintStartTime,180);
                        Date replicationStartTime = ssdf.parse(startTime);
                        Date replicationEndTime = ssdf.parse(endTime);
                        // For a span S to E, a window starting one minute before S and ending
                        // exactly at E matches the third case, and one starting before S and
                        // ending one minute before E matches the second.
                        if ((replicationStartTime.after(maintStartTime) || replicationStartTime.equals(maintStartTime)) && replicationStartTime.before(maintenanceend) || (replicationEndTime.after(maintStartTime) && replicationEndTime.before(maintenanceend)) || (replicationStartTime.before(maintStartTime) && !replicationEndTime.before(maintenanceend))) {
                            String msg = MaintenanceUtil.generateOtherTaskErrMsg(maintDay, sdf.format(maintStartTime), maintWeeks, sdf.format(maintenanceend), taskName);
                            logger.info("o/p msg = " + msg);
                            replicationConflict.put("replicationConflict", Boolean.TRUE);
                            replicationConflict.put("message", msg);
                        } else {
                            logger.info("is not in conflict");
                            replicationConflict.put("replicationConflict", Boolean.FALSE);
                        }
                    } else {
                        replicationConflict.put("replicationConflict", Boolean.FALSE);
                    }
                } else {
                    replicationConflict.put("replicationConflict", Boolean.FALSE);
                }
            } else {
                replicationConflict.put("replicationConflict", Boolean.FALSE);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking replication conflict task.", ex);
            throw new DCAPIException(DCAPIErrorCodes.MAINTENANCE_TASKS_FAILED, "desktopcentral.admin.mw.request_failed", new String[0]);
        }
        return replicationConflict;
    }
    /**
     * Collects the tasks MaintenanceUtil reports as active around the proposed time and day,
     * grouped under APD, Replication, schReports and remoteShutdown, with no enabled-state check.
     * Each helper result is copied into a new HashMap, and the replication lookup takes no week
     * numbers. There is no catch, so failures reach the caller unwrapped.
     */
    @Override
    public Map checkForConflictingTasks(Map schedulerDetails)
    {
        Map conflicts       = new ConcurrentHashMap();
        String startAtTime  = (String) schedulerDetails.get("time");
        String dayOfWeek    = (String) schedulerDetails.get("day");
        // weeksOfMaintenance arrives as a list and is flattened to text by arrayToString before
        // the lookups.
        String weeksOfMaintenance = MaintenanceUtil.arrayToString((ArrayList) schedulerDetails.get("weeksOfMaintenance"));
        Map apdValues = new HashMap(MaintenanceUtil.getCurrentlyActiveAPDTasks(startAtTime,dayOfWeek,weeksOfMaintenance));
        Map replicationValues = new HashMap(MaintenanceUtil.getCurrentlyActiveReplicationTasks(startAtTime,dayOfWeek));
        Map scheduledRepValues = new HashMap(MaintenanceUtil.getCurrentlyActiveScheduledReports(startAtTime,dayOfWeek,weeksOfMaintenance));
        Map remoteShutdownTaskVal = new HashMap(MaintenanceUtil.getCurrentlyActiveRemoteShutdownTasks(startAtTime,dayOfWeek,weeksOfMaintenance));
        conflicts.put("APD", apdValues);
        conflicts.put("Replication",replicationValues );
        conflicts.put("schReports",scheduledRepValues );
        conflicts.put("remoteShutdown",remoteShutdownTaskVal );
        return conflicts;
    }
    
    /**
     * Checks a general scheduler definition against the enabled maintenance span, by scheduleType
     * weekly, monthly, daily or once, matched ignoring case. Every returned map has isConflict.
     * When it is TRUE, the fields of the JSON message from generateOtherTaskErrMsg are merged in
     * as extra keys.
     */
    @Override
    public Map<String, Object> isSchedulerConflictWithMaintenance(Map<String, Object> schedulerDetails) throws DCAPIException
    {
        try {
            Map<String, Object> responseMap = new HashMap<>(3);
            if (MaintenanceUtil.isMaintenanceScheduled()) {
                if (MaintenanceUtil.maintenanceScheduleState()) {
                    String taskName = (String) schedulerDetails.get("taskName");
                    HashMap maintDetails = ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceWorkSchedule");
                    logger.info("Maint sch values = "+maintDetails);
                    // The week numbers are kept as a list of strings, such as 1 and 3, so the
                    // monthly and once branches can test membership with contains.
                    List<String> weeksOfMaintList = Arrays.asList (MaintenanceUtil.intArrToString((int[])maintDetails.get("monthlyWeekNum")).split(","));
                    int maintDay = ((Integer)maintDetails.get("monthlyWeekDay")).intValue();
                    String maintWeeks = String.join(",", weeksOfMaintList);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat ssdf = new SimpleDateFormat("HH:mm");
                    SimpleDateFormat fullTimestamp = new SimpleDateFormat("MM/dd/yyyy, HH:mm");
                    String maintTimeString = maintDetails.get("exeHours") + ":" + maintDetails.get("exeMinutes") + ":" + maintDetails.get("exeSeconds");
                    Date maintStartTime = sdf.parse(maintTimeString);
                    Date maintenanceend = MaintenanceUtil.addOrSubDate(maintStartTime,180);                      
                    logger.info("Input json = "+schedulerDetails.toString());
                    String schedulerType = (String)schedulerDetails.get("scheduleType");
                    // In the per-type checks below, a task conflicts when it starts at or after
                    // the maintenance start and before its end. Starting exactly at the
                    // maintenance start is a conflict, as in the window checks above.
                    if (schedulerType.equalsIgnoreCase("weekly")){
                        logger.info("is weekly task");
                        // Each listed weekday is compared with the maintenance day. The first
                        // match whose weeklyTime falls in the span marks a conflict and stops the
                        // loop. Week numbers are not consulted, and putIfAbsent below supplies
                        // FALSE when nothing matched.
                        String daysOfWeek = (String) schedulerDetails.get("daysOfWeek");
                        String[] weekArray = daysOfWeek.split(",");                     
                        String maintDayString = Integer.toString(maintDay);
                        for (String weekDay :weekArray)
                        {
                            if(weekDay.equals(maintDayString)){
                                String Time = (String)schedulerDetails.get("weeklyTime");
                                Date sTime = ssdf.parse(Time); 
                                if (!sTime.before(maintStartTime) && sTime.before(maintenanceend))
                                {
                                    logger.info("Is in conflict");
                                    responseMap.put("isConflict", Boolean.TRUE); 
                                    break;
                                }                       
                              }
                        }
                        responseMap.putIfAbsent ("isConflict", Boolean.FALSE);
                        if(!(Boolean)responseMap.get("isConflict"))
                        {
                            logger.info("Is not in conflict");
                        }
                    }
                    else if (schedulerType.equalsIgnoreCase("Monthly")){
                        logger.info("is Monthly task");
                        String Time = (String)schedulerDetails.get("monthlyTime");
                        Date sTime = ssdf.parse(Time);
                        String monthlyPerform = (String)schedulerDetails.get("monthlyPerform");
                        // A monthly task that runs on a day of the month rather than a weekday,
                        // with monthlyPerform set to Day, is always reported as no conflict.
                        if(!monthlyPerform.equalsIgnoreCase("Day")) {
                            logger.info("is not Day case");
                            String daysOfWeek = (String)schedulerDetails.get("monthlyWeekDay");
                            if(daysOfWeek.equalsIgnoreCase(maintDay+"")){
                                String monthlyWeekNums = (String)schedulerDetails.get("monthlyWeekNum");               
                                String[] monthlyWeekNumArray = monthlyWeekNums.split(",");                          
                                // All listed weeks share one time, so the first week that is also
                                // a maintenance week decides. If the time is inside the span, that
                                // week sets TRUE and breaks; otherwise FALSE is put, and later
                                // matches give the same answer.
                                for (String apdTaskExecWeek : monthlyWeekNumArray){
                                    if (weeksOfMaintList.contains(apdTaskExecWeek)){
                                        if (!sTime.before(maintStartTime) && sTime.before(maintenanceend)){
                                            logger.info("Is in conflict");
                                            responseMap.put("isConflict", Boolean.TRUE);
                                            break;
                                        }
                                        logger.info("Is not in conflict");
                                        responseMap.put("isConflict", Boolean.FALSE);         
                                    }
                                }
                                // Supplies FALSE when none of the task's weeks is a maintenance
                                // week.
                                responseMap.putIfAbsent ("isConflict", Boolean.FALSE);
                            }
                            else {
                                logger.info("Is not on same day as maintenance.");
                                responseMap.put("isConflict", Boolean.FALSE); 
                            } 
                        }
                        else {
                            logger.info("Is day case.");
                            responseMap.put("isConflict", Boolean.FALSE);
                        }
                    }
                    else if (schedulerType.equalsIgnoreCase("Daily")){
                        logger.info("is Daily task");
                        String FullDateTime = (String)schedulerDetails.get("dailyTime");
                        // dailyTime holds a date, a comma and the clock time; only the text after
                        // the first comma is parsed.
                        String Time = FullDateTime.split(",")[1];
                        Date sTime = ssdf.parse(Time); 
                        // A time earlier than the maintenance start is pushed forward by 1440
                        // through addOrSubDate and then tested against the same span.
                        if(sTime.before(maintStartTime))
                        {
                            sTime = MaintenanceUtil.addOrSubDate(sTime, 1440);
                        }
                        String dailyIntervalType = (String) schedulerDetails.get("dailyIntervalType");
                        if(dailyIntervalType.equalsIgnoreCase("weekDays"))
                        {
                            // For daily tasks limited to weekdays, a maintenance day of 1 or 7
                            // (Sunday or Saturday) ends the check as no conflict.
                            if(maintDay==1||maintDay==7)
                            {
                                logger.info("Maintenance does not fall on weekend");
                                responseMap.put("isConflict", Boolean.FALSE); 
                                return responseMap;
                            }
                        }
                        // Apart from the weekday limit above, a daily task is tested against the
                        // span without comparing any day.
                        if(!sTime.before(maintStartTime) && sTime.before(maintenanceend)){
                            logger.info("Is in conflict");
                            responseMap.put("isConflict", Boolean.TRUE);
                            
                        }
                        else{
                            logger.info("Is not in conflict");
                            responseMap.put("isConflict", Boolean.FALSE);
                        }
                    }
                    else if (schedulerType.equalsIgnoreCase("once")){
                        logger.info("is once task");
                        String fullDateTime = (String)schedulerDetails.get("onceTime");
                        String Time = fullDateTime.split(",")[1];
                        // The full onceTime text gives the calendar date for the weekday and week
                        // checks. The clock part after the comma is parsed separately so it
                        // compares on the same basis as the maintenance start.
                        Date fullTimeStamp = fullTimestamp.parse(fullDateTime);
                        Date execTime = ssdf.parse(Time);
                        Calendar c = Calendar.getInstance(); 
                        c.setTime(fullTimeStamp);
                        // Calendar numbers the days Sunday 1 to Saturday 7, which is the numbering
                        // this comparison expects of maintDay.
                        int execDay = c.get(Calendar.DAY_OF_WEEK);
                        // DAY_OF_WEEK_IN_MONTH numbers the weekday's occurrence in the month, as
                        // the maintenance weeks do.
                        int weekOfMonth = c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                        String weekOfMonthString =Integer.toString(weekOfMonth);
                        // A once task conflicts only when its week occurrence is a maintenance
                        // week, its weekday is the maintenance day and its time is in the span;
                        // the checks run in that order.
                        if (weeksOfMaintList.contains(weekOfMonthString)){
                            logger.info("execday= "+execDay+" , maintDay ="+maintDay);
                            if(execDay ==maintDay){
                                if (!execTime.before(maintStartTime) && execTime.before(maintenanceend)){
                                    logger.info("Is in conflict");
                                    responseMap.put("isConflict", Boolean.TRUE);           
                                }
                                else{
                                    logger.info("Is not in conflict");
                                    responseMap.put("isConflict", Boolean.FALSE);
                                }
                            }
                            else{                        
                                logger.info("Is not in conflict, execDay");
                                responseMap.put("isConflict", Boolean.FALSE);
                            }
                        }
                        else{                        
                            logger.info("Is not in conflict, weekOfMonth");
                            responseMap.put("isConflict", Boolean.FALSE);
                        }
                    }
                    // On a conflict, every top-level key of the JSON message is copied into
                    // responseMap beside isConflict.
                    if ((Boolean) responseMap.get("isConflict"))
                    {
                        JSONObject tempObj = new JSONObject(MaintenanceUtil.generateOtherTaskErrMsg(maintDay, sdf.format(maintStartTime), maintWeeks, sdf.format(maintenanceend), taskName));
                        tempObj.keys().forEachRemaining(key -> responseMap.put(key, tempObj.opt(key)));
                    }
                } 
                else 
                {
                    responseMap.put("isConflict", Boolean.FALSE);
                }
            } else {
                responseMap.put("isConflict", Boolean.FALSE);
            }
            logger.info("End of class");
            // Adds FALSE only if no branch above set the key.
            responseMap.putIfAbsent ("isConflict", Boolean.FALSE);
            return responseMap;
        } catch (Exception ex) {
            // Any failure, including a malformed time or date text or a missing field, is logged
            // and rethrown as a DCAPIException.
            logger.log(Level.SEVERE, "Exception while checking conflicts present with maintenance", ex);
            throw new DCAPIException(DCAPIErrorCodes.MAINTENANCE_TASKS_FAILED, "desktopcentral.admin.mw.request_failed", new String[0]);
        }
    }
}
