/*
 * Creates, disables and cleans up a recurring support-type detection schedule, and mirrors
 * detection results into the server info properties. createSupportTypeDetectionScheduler registers
 * the schedule once while the feature is enabled; otherwise it falls through to
 * disableSupportTypeDetection. Disabling turns the schedule off, removes stored details from the
 * database and the properties file, then notifies listeners. The update methods write only their
 * own keys with the flag true, while deletion reads the full property set, strips the support-type
 * keys and writes it back with the flag false. Every method catches and logs its exceptions
 * instead of propagating them.
 */
package com.me.galderel.server.customersupport;

import com.me.devicemanagement.framework.server.customersupport.SupportTypeConstants;
import com.me.devicemanagement.framework.server.customersupport.bean.SupportTypeDetails;
import com.me.devicemanagement.framework.server.customersupport.listener.SupportTypeListenerHandler;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class SupportTypeDetectorImpl extends com.adventnet.sym.server.customersupport.SupportTypeDetectorImpl{

    /**
     * Shared helper instance, used here only to delete the stored support-type details when the
     * feature is disabled.
     */
    private static final SupportTypeDetectionHelper helper = SupportTypeDetectionHelper.getInstance();

    @Override
    public void createSupportTypeDetectionScheduler() {
        try {
            boolean isFeatureEnabled = SupportTypeDetectionHelper.isSupportTypeDetectionEnabled();
            if (isFeatureEnabled) {
                // The name check keeps repeated calls from registering a second schedule: only the
                // first call while enabled creates it.
                boolean isCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SupportTypeDetectionScheduler");
                if(!isCreated) {
                    // The first run is set one minute after the call, for example a call at
                    // 10:00:30 gives a start time of 10:01:30.
                    Calendar calendar = Calendar.getInstance();
                    long currentTime = System.currentTimeMillis();
                    calendar.setTimeInMillis(currentTime);
                    calendar.add(Calendar.MINUTE, 1);
                    Timestamp t = new Timestamp(calendar.getTime().getTime());
                    HashMap schedulerProps = new HashMap();
                    schedulerProps.put("workflowName", "SupportTypeDetectionTask");
                    schedulerProps.put("operationType", String.valueOf(1101));
                    schedulerProps.put("schedulerName", "SupportTypeDetectionScheduler");
                    schedulerProps.put("taskName", "SupportTypeDetectionTask");
                    schedulerProps.put("className", SupportTypeConstants.STD_CLASS_NAME);
                    schedulerProps.put("description", "scheduler to detect support type based on setup");
                    // With schType Hourly, timePeriod 72 and unitOfTime hours, the schedule
                    // describes a period of 72 hours.
                    schedulerProps.put("schType", "Hourly");
                    schedulerProps.put("timePeriod", "72");
                    schedulerProps.put("unitOfTime", "hours");
                    schedulerProps.put("skip_missed_schedule", "false");
                    schedulerProps.put("startDate", t); 

                    ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
                    supportDetailsLogger.log(Level.INFO, "New scheduler created : {0}", "SupportTypeDetectionScheduler");
                }else{
                    supportDetailsLogger.log(Level.INFO, "scheduler already exist : {0}", "SupportTypeDetectionScheduler");
                }
            }
            else {
                // A disabled feature also turns off any schedule created earlier and clears its
                // results.
                disableSupportTypeDetection();
            }
        }
        catch (Exception ex) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in creating SupportTypeDetectionTask...: ", ex);
        }
    }

    @Override
    public void disableSupportTypeDetection(){
        try{
            Long taskId = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("SupportTypeDetectionScheduler");
            Long schedulerClassId = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(taskId);
            boolean schedulerEnabled = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerClassId);
            // The early return means cleanup and listener notification run only when the schedule
            // goes from enabled to disabled, so repeated calls do nothing further.
            if(!schedulerEnabled){
                supportDetailsLogger.log(Level.INFO, "Scheduler already disabled : {0}", "SupportTypeDetectionScheduler");
                return;
            }

            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SupportTypeDetectionScheduler");
            supportDetailsLogger.log(Level.INFO, "Disabling scheduler : {0}", "SupportTypeDetectionScheduler");

            // Database details are removed before the property keys, and both happen before
            // listeners run, so listeners see the cleared state.
            helper.deleteSupportTypeDetailsFromDB();
            deleteSupportTypeDetailInLogFile();
            supportDetailsLogger.log(Level.INFO, "Support type details deleted, as feature disabled");
            ScalabilityUtil.getScalabilityAuditLogger().log(Level.INFO, "Support type details deleted, as feature disabled");

            SupportTypeListenerHandler.getInstance().invokeListeners();

        } catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, " Exception in disabling SupportTypeDetectionTask...: ", e);
        }
    }

    @Override
    public void updateSupportTypeInLogFile(SupportTypeDetails supportTypeDetails){
        supportDetailsLogger.log(Level.INFO, "Inside updateSupportTypeInLogFile");
        try{
            Properties properties = new Properties();
            // Properties rejects null keys and values, so a null entry in the params map throws
            // here and is logged by the catch below.
            properties.putAll(supportTypeDetails.constructAsParamsMap());
            boolean logFileUpdated = SyMUtil.updateServerInfoProps(properties, true);
            supportDetailsLogger.log(Level.INFO, "Properties updated in server_info.props log file : {0}", logFileUpdated);
        }catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception while updateSupportTypeInLogFile..:", e);
        }
    }

    @Override
    public void deleteSupportTypeDetailInLogFile(){
        try{
            List<String> paramNameList = SupportTypeDetails.getSupportTypeDetailsParamList();
            Properties properties = SyMUtil.getServerInfoProps();
            // Each support-type key is removed from the full set; keys that are absent are
            // ignored.
            for (String key : paramNameList) {
                properties.remove(key);
            }
            // The whole remaining property set is written back, so only the support-type keys
            // disappear.
            SyMUtil.updateServerInfoProps(properties, false);
        }catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception while deleteSupportTypeDetailInLogFile..:", e);
        }
    }

    @Override
    public void updateSupportTypeDetectionTimeInLogFile(Long detectionTime)  {
        try{
            Properties properties = new Properties();
            // The time is stored as its decimal string; a null detectionTime is written as the
            // text "null".
            properties.put("st_lastRunTime", String.valueOf(detectionTime));
            boolean logFileUpdated = SyMUtil.updateServerInfoProps(properties, true);
            supportDetailsLogger.log(Level.INFO, "Properties updated in server_info.props log file : {0}", logFileUpdated);
        }catch (Exception e) {
            supportDetailsLogger.log(Level.SEVERE, "Exception while updateSupportTypeDetectionTimeInLogFile..:", e);
        }
    }
}
