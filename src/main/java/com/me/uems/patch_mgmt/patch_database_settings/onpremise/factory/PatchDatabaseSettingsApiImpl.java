/*
 * Applies the database update scheduler settings and manages the Linux helper schedulers.
 * updatePatchSchedulerSettings first syncs the force-sync flag when CustomerInfoUtil.isSAS() is
 * false, then sets the scheduler state. On disable it removes the push notification users;
 * otherwise it updates push users and email settings and rebuilds the schedule from the details
 * serialized to JSON. When rebuilding, list fields are joined back into comma-separated strings,
 * the reverse of the split done in PatchDatabaseSettingsService. The two Linux methods toggle or
 * create fixed, named schedulers and only log their failures, while updatePatchSchedulerSettings
 * turns every failure into a DCAPIException.
 */
package com.me.uems.patch_mgmt.patch_database_settings.onpremise.factory;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.adventnet.sym.server.patch.util.PatchAPIUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;
import com.me.dc.patch.api.v1.service.PatchSettingsService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabaseSchedulerDetails;
import com.me.uems.patch_mgmt.patch_database_settings.constants.ForceSyncConstants;
import com.me.uems.patch_mgmt.patch_database_settings.factory.PatchDatabaseSettingsApi;
import com.me.uems.patch_mgmt.patch_database_settings.onpremise.util.ForceSyncUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The <code>PatchDatabaseSettingsApiImpl</code> is a concrete implementation of patch database settings api.
 */
public class PatchDatabaseSettingsApiImpl implements PatchDatabaseSettingsApi {

    private Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Handles saving or disabling the email settings for the workflow.
     */
    private PatchSettingsService patchSettingsService = new PatchSettingsService();

    /**
     * @param   userId
     *          ID of the user who is updating the scheduler.
     *
     * @param   isAdmin
     *          whether the requesting user is an administrator; decides how push notification users are updated.
     *
     * @param   databaseSchedulerDetails
     *          Scheduler details object containing settings for the scheduler.
     *
     * @see PatchDatabaseSchedulerDetails
     */

    @Override
    public void updatePatchSchedulerSettings(final Long userId, final boolean isAdmin, final PatchDatabaseSchedulerDetails databaseSchedulerDetails) throws DCAPIException{

        logger.log(Level.FINE, "scheduler settings process started");
        try {
            String workflowName = "AutoUpdateDBTask";
            String schedulerName = "AutoUpdateDBScheduler";
            String workEngineId = "PatchManagement";
            String email = "";
            // The owner is the login name of the session user, not the userId parameter. userId is
            // used only for the non-admin push notification update.
            String owner = DMUserHandler.getUserName(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            Boolean schedulerStatus = databaseSchedulerDetails.getSchedulerDisabled()? SchedulerConstants.DISABLE : SchedulerConstants.ENABLE;

            // The force-sync flag is only written when isSAS() is false. Otherwise only the
            // scheduler state and the rest below are changed.
            if (!CustomerInfoUtil.isSAS()) {
                if (schedulerStatus) {
                    // The request's flag is stored as text, which the service later reads back by
                    // comparing it with "true".
                    ForceSyncUtil.updateFrcSyncDetailsParam(ForceSyncConstants.ENABLE_FORCE_SYNC, databaseSchedulerDetails.getForceSyncEnabled().toString());
                    // console_state is read with SYNC_NORMAL as its default. Only when it equals
                    // SYNC_INITIATED is it reset to SYNC_NORMAL and the console message hidden;
                    // other states stay as they are.
                    if (PatchAPIFactoryProvider.getPatchDBSyncApi().getForceSyncParams("console_state", ForceSyncConstants.SYNC_NORMAL).equalsIgnoreCase(ForceSyncConstants.SYNC_INITIATED)) {
                        PatchAPIFactoryProvider.getPatchDBSyncApi().addForceSyncParams("console_state", ForceSyncConstants.SYNC_NORMAL);
                        MessageProvider.getInstance().hideMessage(ForceSyncConstants.CONSOLE_MSG);
                    }
                } else {
                    // On this branch, force sync is switched off whatever the request asked for.
                    ForceSyncUtil.updateFrcSyncDetailsParam(ForceSyncConstants.ENABLE_FORCE_SYNC, "false");
                }
            }
            // The state is applied before the notification, email and schedule steps. If a later
            // step throws, the new state stays in place while the caller still gets the
            // internal-error exception.
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(schedulerStatus,schedulerName);
            logger.log(Level.FINE, "scheduler settings state has been set to: "+ schedulerStatus);

            /**
             * Deleting the previously configured push notification members and updating it with new members of the push notification.
             * Adding the user in the tech user's list for remediation tech notification.
             * Updating the push notification members.
             */
            if(schedulerStatus == SchedulerConstants.DISABLE){
                // Disabling removes every push notification user for the workflow. Email settings
                // and the stored schedule are not touched on this path.
                DCPushNotificationUtil.getInstance().deletePushNotifyUsersByModuleName(workflowName);
            }else {
                // Once the scheduler is enabled, the console message about the database not being
                // scheduled is hidden.
                MessageProvider.getInstance().hideMessage("VUL_DB_NOT_SCHEDULE");
                PushNotificationSettings notifyDetailsDto = null;
                if (databaseSchedulerDetails.getPushNotificationSettings() != null) {
                    notifyDetailsDto = databaseSchedulerDetails.getPushNotificationSettings();
                }
                String module = "AutoUpdateDBTask";
                // The push notification ID is looked up by module name. It is needed only when a
                // non-admin user is being removed.
                Long pushId = (Long) DBUtil.getValueFromDB("PushNotificationDetails", "MODULE_NAME", module, "PUSH_NOTIFICATION_ID");
                if(notifyDetailsDto != null){
                    // A non-admin changes only their own entry: their user ID is added when
                    // notifications are enabled and removed otherwise. An admin replaces the whole
                    // list with the given users. If no push settings were sent, the users are left
                    // unchanged.
                    if (!isAdmin) {
                        String remediationUsers = String.valueOf(userId);
                        if (notifyDetailsDto.isEnabled()) {
                            DCPushNotificationUtil.getInstance().updateTechPushNotifyUsers(remediationUsers, module);
                        } else {
                            DCPushNotificationUtil.getInstance().removeTechPushNotifyUsers(remediationUsers, pushId);
                        }
                    } else {
                        // User IDs are joined with commas, so a list of 3 and 7 becomes "3,7".
                        String userList = StringUtils.join(notifyDetailsDto.getUserList().toArray(), ",");
                        DCPushNotificationUtil.getInstance().updatePushNotifyUsersByModuleName(userList, module);
                    }
                }
                String scheduler_type = Integer.toString(5);
                PatchAPIUtil patchAPIUtil = new PatchAPIUtil();
                if(databaseSchedulerDetails.getEmail() != null && !databaseSchedulerDetails.getEmail().isEmpty()) {
                    List<String> emailsList = databaseSchedulerDetails.getEmail();
                    // Blank entries are removed from the request's own list. For example, ["a",""]
                    // becomes ["a"], and a list of only blanks disables email instead of saving
                    // it.
                    emailsList.removeIf(String::isEmpty);
                    if(!emailsList.isEmpty()){
                        patchSettingsService.processEmailSettings(emailsList);
                    }else{
                        patchSettingsService.disableEmailSettings(workflowName);
                    }
                }else{
                    patchSettingsService.disableEmailSettings(workflowName);
                }

                /**
                 * Serializing the scheduler details to JSON.
                 */
                String databaseSchedulerDetailsStr = new ObjectMapper().writeValueAsString(databaseSchedulerDetails);
                // The list fields are then overwritten as comma-separated strings, the form the
                // read path splits apart again.
                JSONObject schedulerDetails = new JSONObject(databaseSchedulerDetailsStr);

                /**
                 * Converting string list to comma separated string.
                 */
                if(databaseSchedulerDetails.getDaysOfWeek() != null){
                    // For example, ["1","3"] becomes "1,3".
                    schedulerDetails.put("daysOfWeek",StringUtils.join(databaseSchedulerDetails.getDaysOfWeek().iterator(),","));
                }

                /**
                 * Converting string list to comma separated string.
                 */
                if(databaseSchedulerDetails.getMonthsList() != null){
                    schedulerDetails.put("monthsList",StringUtils.join(databaseSchedulerDetails.getMonthsList().iterator(),","));
                }

                /**
                 * Converting string list to comma separated string.
                 */
                if(databaseSchedulerDetails.getMonthlyWeekNum() != null){
                    schedulerDetails.put("monthlyWeekNum",StringUtils.join(databaseSchedulerDetails.getMonthlyWeekNum().iterator(),","));
                }


                // This (re)creates the schedule under the fixed scheduler, workflow and task-class
                // names. The task ID it returns is only logged.
                Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerDetails,scheduler_type,"UpdateDB",schedulerName,workEngineId,workflowName,"com.me.uems.patch_mgmt.task.PatchDeployScheduleTask",null,email,owner,null,null,true);
                logger.log(Level.INFO, "The TaskId passed for Scheduled : " + taskId);
            }
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while creating a scheduler", e);
            // The API error carries a fixed message key. The original exception appears only in
            // the log.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
	}

    /**
     * @param   status
     *          Is used to enable or disable existing linux schedulers.
     */

    @Override
    public void updateLinuxSchedulers(Boolean status) {
        try {
            Properties linux_product_gen_task = new Properties();
            linux_product_gen_task.setProperty("workEngineId", "PatchManagement");
            linux_product_gen_task.setProperty("workflowName","LinuxProductXMLGeneration");
            linux_product_gen_task.setProperty("schedulerName","LinuxProductXMLGeneration");
            // The same status is applied to the three schedulers in turn. An exception stops the
            // remaining ones.
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(status, "LinuxProductXMLGeneration");

            Properties dependencydownloadtask = new Properties();
            dependencydownloadtask.setProperty("workEngineId", "PatchManagement");
            dependencydownloadtask.setProperty("workflowName","DependencyDownload");
            dependencydownloadtask.setProperty("schedulerName","DependencyDownload");
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(status, "DependencyDownload");

            Properties linux_offline_meta_task = new Properties();
            linux_offline_meta_task.setProperty("workEngineId", "PatchManagement");
            linux_offline_meta_task.setProperty("workflowName","LinuxOfflineMetaTask");
            linux_offline_meta_task.setProperty("schedulerName","LinuxOfflineMetaTask");
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(status, "LinuxOfflineMetaTask");

        } catch(Exception ex) {
            // Only the exception's text is logged, and the caller is not told that any scheduler
            // was left unchanged.
            logger.log(Level.SEVERE," Exception while updating Linux Schedulers : "+ex);
        }
    }

    /**
     * Creates or updates two ten-minute Linux schedulers, but only when direct download is off.
     * The first is always enabled after it is created; the second is enabled only if its current
     * state reads as disabled. When direct download is on, nothing is created or changed.
     */
    @Override
    public void addOrUpdateLinuxSchedulers() {
        try {
            HashMap taskInfo = new HashMap<>();
            boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();

            if(!isDirectDownloadEnabled) {
                // A fresh map is built for each scheduler, so the map already handed to
                // createScheduler is never changed afterwards.
                taskInfo = new HashMap<>();
                taskInfo.put("workEngineId", "PatchManagement");
                taskInfo.put("operationType", String.valueOf(5));
                taskInfo.put("workflowName","LinuxProductXMLGenerationTask");
                taskInfo.put("schedulerName","LinuxProductXMLGeneration");
                taskInfo.put("taskName", "LinuxProductXMLGeneration");
                taskInfo.put("className", "com.me.uems.patch_mgmt.task.onpremise.LinuxProductXMLGenerationTask");
                taskInfo.put("description", "scheduled to execute every 10 minutes");
                // An Hourly schedule type combined with a time period of 10 in minutes gives the
                // ten-minute interval named in the description.
                taskInfo.put("schType", "Hourly");
                taskInfo.put("timePeriod", "10");
                taskInfo.put("unitOfTime", "minutes");
                taskInfo.put("skip_missed_schedule", "true");
                ApiFactoryProvider.getSchedulerAPI().createScheduler(taskInfo);
                // The product XML generation scheduler is enabled by name whatever its state was
                // before.
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, "LinuxProductXMLGeneration");

                taskInfo = new HashMap<>();
                taskInfo.put("workEngineId", "PatchManagement");
                taskInfo.put("operationType", String.valueOf(5));
                taskInfo.put("workflowName","DependencyDownloadTask");
                taskInfo.put("schedulerName","DependencyDownload");
                taskInfo.put("taskName", "DependencyDownload");
                taskInfo.put("className", "com.me.uems.patch_mgmt.task.onpremise.DependencyDownloadTask");
                taskInfo.put("description", "scheduled to execute every 10 minutes");
                taskInfo.put("schType", "Hourly");
                taskInfo.put("timePeriod", "10");
                taskInfo.put("unitOfTime", "minutes");
                taskInfo.put("skip_missed_schedule", "true");
                Long task_id = ApiFactoryProvider.getSchedulerAPI().createScheduler(taskInfo);
                // The returned task ID is mapped to its scheduler ID so the current state can be
                // checked. If no scheduler ID is found, the state is left alone.
                Long schedulerID = ApiFactoryProvider.getSchedulerAPI().getSchedulerClassIDForTask(task_id);
                //Enabling the dependency download scheduler if it is currently disabled
                if (schedulerID != null) {
                    boolean scheduler_status = ApiFactoryProvider.getSchedulerAPI().getSchedulerState(schedulerID);
                    if (!scheduler_status) {
                        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, "DependencyDownload");
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged, not thrown. If the first scheduler fails, the second is not
            // attempted.
            logger.log(Level.SEVERE,"Exception occurred ",e);
        }
    }
}
