/*
 * Runs scheduled Active Directory user provisioning: it loads the sync settings and the security
 * group settings through the provisioning API, decides whether to run, and then either adds or
 * removes users for one domain or syncs the domain of every configured group. executeTask picks
 * the branch from the scheduler properties and a user-management parameter, skipExecution gates
 * it, and the other two methods do the work. Their shared state lives in user-management
 * parameters: "AdUserProvisionAddOrRemoveUserInProgress" guards against overlapping runs,
 * "AdUserProvisionAddOrRemoveUserAndUpdateSyncStatus" holds a request deferred during a run, and
 * "isAdUserSyncInProgress" is set when a domain sync starts and cleared after an add-or-remove
 * run. An exception marks the settings as ERROR, raises an alert and clears both add-or-remove
 * parameters.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.me.dc.uac.core.aduserprovision.util.ADUserSecGroupSettingsUtil;
import com.me.dc.uac.core.aduserprovision.util.ADUserSyncSettingsUtil;
import com.me.devicemanagement.framework.server.alerts.AlertConstants;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionAPI;
import com.me.ems.framework.uac.aduserprovision.ADUserProvisionFWConstant;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSecGroupSettings;
import com.me.ems.framework.uac.aduserprovision.model.ADUserSyncSettings;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.util.DirectoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUserSyncTask implements SchedulerExecutionInterface {
    public static final Logger LOGGER = Logger.getLogger("UserManagementLogger");
    public static final String CLASS_NAME = "ADUserSyncTask";

    @Override
    public void executeTask(Properties props) {
        LOGGER.log(Level.INFO, "{0}.Executed {1}", new Object[]{CLASS_NAME, props});
        ADUserProvisionAPI adUserProvisioningAPI = ApiFactoryProvider.getAdUserProvisioningAPI();
        // Declared outside the try so the catch block can tell whether settings were loaded before
        // the failure, and record the error on them only in that case.
        Optional<ADUserSyncSettings> adUserSyncSettingsOptional = Optional.empty();
        try {
            adUserSyncSettingsOptional = adUserProvisioningAPI.getAdUserSyncSettings();
            Optional<List<ADUserSecGroupSettings>> adUserSecGroupSettingsOptional = adUserProvisioningAPI.getAdUserSecGroupsSettings();
            if (skipExecution(adUserSyncSettingsOptional, adUserSecGroupSettingsOptional)) {
                LOGGER.log(Level.INFO, "{0} Scheduler skipped, DATA : {1} ", new Object[]{CLASS_NAME, adUserSyncSettingsOptional.isPresent() ? adUserSyncSettingsOptional.get().getMap(null, null) : null});
                return;
            }
            // When no security group settings exist the list is empty, so the add-or-remove call
            // gets an empty list and executeIdpsSync loops zero times.
            List<ADUserSecGroupSettings> adUserSecGroupSettingsList = adUserSecGroupSettingsOptional.orElse(new ArrayList());
            LOGGER.log(Level.INFO, "{0} Props:{1}", new Object[]{CLASS_NAME, props});
            // A request carrying initiateAddOrRemoveUsers takes precedence over the domain sync.
            // get() cannot fail here because skipExecution returns true whenever the settings are
            // absent.
            if (props.get("initiateAddOrRemoveUsers") != null) {
                validateAndExecuteAddOrRemoveUsers(adUserSyncSettingsOptional.get(), adUserSecGroupSettingsList, props);
                return;
            }
            // The domain sync runs when it is explicitly requested or when the
            // AdUserProvisionSyncTaskOptions parameter is absent; otherwise the run ends with only
            // a log line. The settings are stored as IN_PROGRESS before syncing, so a sync that
            // throws leaves that status for the catch block to overwrite with ERROR.
            if (props.get("initiateIdpsSync") != null || UserMgmtUtil.getUserMgmtParameter("AdUserProvisionSyncTaskOptions") == null) {
                ADUserSyncSettingsUtil.addOrUpdateAdUserSyncSettings(adUserSyncSettingsOptional.get()
                        .setCurrentSyncStatus(ADUserProvisionFWConstant.SyncSettings.SyncStatus.IN_PROGRESS)
                        .setMessage("dc.rest.api.som.policy_ad_domain_sync_in_progress"));
                executeIdpsSync(adUserSecGroupSettingsList);
                return;
            }
            LOGGER.log(Level.INFO, "{0} Scheduler skipped, DATA : {1} ", new Object[]{CLASS_NAME, adUserSyncSettingsOptional.get().getMap(null, null)});
        } catch (Exception ex) {
            if (adUserSyncSettingsOptional.isPresent()) {
                try {
                    String message = "dc.usermgmt.aduserprovison.syncsettings.error.adsync";
                    // Only a message starting with DOMAIN_UNREACHABLE_ERROR, as thrown by
                    // executeIdpsSync, gets the unreachable-domain message and alert; in SAS mode
                    // a different message key is used. Any other failure is reported as an
                    // internal error.
                    if(ex.getMessage() != null && ex.getMessage().startsWith("DOMAIN_UNREACHABLE_ERROR")){
                        message = CustomerInfoUtil.isSAS() ? "dc.db.agent.ds.not.reachable" : "dc.som.som_policy.sync_fail.msg";
                        AlertsUtil.getInstance().addAlert(AlertConstants.AD_USER_SYNC, "ems.user.uac.ad_schedule_sync_failed_alert", "domain controller not reachable");
                    }else{
                        AlertsUtil.getInstance().addAlert(AlertConstants.AD_USER_SYNC, "ems.user.uac.ad_schedule_sync_failed_alert", "internal error");
                    }
                    ADUserSyncSettingsUtil.addOrUpdateAdUserSyncSettings(adUserSyncSettingsOptional
                            .get()
                            .setCurrentSyncStatus(ADUserProvisionFWConstant.SyncSettings.SyncStatus.ERROR)
                            .setLastSyncTime(System.currentTimeMillis())
                            .setLastSyncStatus(ADUserProvisionFWConstant.SyncSettings.SyncStatus.ERROR)
                            .setMessage(message));
                    // deleting add or remove user info, because it will be with In_progress status, if the exception happens in addOrRemoveUsers method
                    UserMgmtUtil.deleteUserMgmtParameter(new String[]{"AdUserProvisionAddOrRemoveUserInProgress", "AdUserProvisionAddOrRemoveUserAndUpdateSyncStatus"});
                } catch (Exception exp) {
                    // A failure while recording the error is logged separately, so the original
                    // exception is still logged below.
                    LOGGER.log(Level.SEVERE, "Error in ADUserSyncTask 1: ", exp );
                }
            }
            LOGGER.log(Level.SEVERE, "Error in ADUserSyncTask 2: ", ex );
        }
    }

    /**
     * Returns true, so the task does nothing, when no sync settings exist, when both the addition
     * and deletion actions are 0 (this case also raises a skipped alert), or when the license
     * reports exactly "1" technician. Missing security group settings are only logged and do not
     * stop the run.
     */
    private boolean skipExecution(Optional<ADUserSyncSettings> adUserSyncSettingsOptional, Optional<List<ADUserSecGroupSettings>> adUserSecGroupSettingsOptional) {
        String functionName = "skipExecution";
        LOGGER.entering(CLASS_NAME, functionName);
        if (!adUserSyncSettingsOptional.isPresent()) {
            LOGGER.log(Level.INFO, "{0} : adUserSyncSettings is not configured, Done.", new Object[]{CLASS_NAME});
            return true;
        }
        if (adUserSyncSettingsOptional.get().getUserAdditionAction() == 0 && adUserSyncSettingsOptional.get().getUserDeletionAction() == 0) {
            AlertsUtil.getInstance().addAlert(AlertConstants.AD_USER_SYNC, "ems.user.uac.ad_schedule_sync_skipped_alert", "operations not configured");
            LOGGER.log(Level.INFO, "{0} : adUserSyncSettings is disabled, Done.", new Object[]{CLASS_NAME});
            return true;
        }
        if(!adUserSecGroupSettingsOptional.isPresent()){
            LOGGER.log(Level.INFO, "{0} : adUserSecGroupSettings is not configured, Done.", new Object[]{CLASS_NAME});
        }
        String noOfTechnicians = DCLicenseHandler.getInstance().getNoOfTechnicians();
        if(noOfTechnicians != null && noOfTechnicians.equals("1")){
            LOGGER.log(Level.INFO, "{0} : Single user license ; Skipping scheduler execution", new Object[]{CLASS_NAME});
            return true;
        }
        LOGGER.exiting(CLASS_NAME, functionName);
        return false;
    }

    /**
     * Runs the add or remove users step for the domain named in the scheduler props. If a run is already
     * in progress, the request is recorded and scheduled again asynchronously once the current run finishes.
     */
    public void validateAndExecuteAddOrRemoveUsers(ADUserSyncSettings adUserSyncSettings, List<ADUserSecGroupSettings> adUserSecGroupSettingsList, Properties schedulerProps) throws Exception {
        ADUserProvisionAPI adUserProvisioningAPI = ApiFactoryProvider.getAdUserProvisioningAPI();
        String functionName = "validateAndExecuteAddOrRemoveUsers";
        LOGGER.entering(CLASS_NAME, functionName);
        // This property decides whether the run also stores a COMPLETED status and raises the
        // success alert.
        boolean updateCompletionStatus = schedulerProps.get("updateAddOrRemoveCompletionStatus") != null;
        boolean executionInProgress = UserMgmtUtil.getUserMgmtParameter("AdUserProvisionAddOrRemoveUserInProgress") != null;
        if (executionInProgress) {
            LOGGER.log(Level.INFO, "{0}.{1} addOrRemoveUsers execution already in progress, skipping execution", new Object[]{CLASS_NAME, functionName});
            // Only a request that asks for a completion status is remembered for replay; a plain
            // request that arrives during a run is dropped.
            if (updateCompletionStatus) {
                UserMgmtUtil.updateUserMgmtParameter("AdUserProvisionAddOrRemoveUserAndUpdateSyncStatus", "true");
            }
            return;
        }
        // The guard is set before the work starts so that a concurrent call sees it. If
        // addOrRemoveUsers throws, the guard stays set until the catch block in executeTask
        // deletes it.
        UserMgmtUtil.updateUserMgmtParameter("AdUserProvisionAddOrRemoveUserInProgress", "true");
        String domainName = schedulerProps.getProperty("dmDomainName");
        Long dmDomainID = ADUserSecGroupSettingsUtil.getDMDomainID(domainName);
        adUserProvisioningAPI.addOrRemoveUsers(adUserSyncSettings, adUserSecGroupSettingsList, dmDomainID);
        if (updateCompletionStatus) {
            ADUserSyncSettingsUtil.addOrUpdateAdUserSyncSettings(adUserSyncSettings
                    .setCurrentSyncStatus(ADUserProvisionFWConstant.SyncSettings.SyncStatus.COMPLETED)
                    .setLastSuccessfullySyncTime(System.currentTimeMillis())
                    .setLastSyncTime(System.currentTimeMillis())
                    .setLastSyncStatus(ADUserProvisionFWConstant.SyncSettings.SyncStatus.COMPLETED)
                    .setMessage("dc.admin.ad_user_sync.message.sync_completed"));
            AlertsUtil.getInstance().addAlert(AlertConstants.AD_USER_SYNC, "ems.user.uac.ad_schedule_sync_success_alert");
        }
        // Clears the run guard together with the isAdUserSyncInProgress flag that executeIdpsSync
        // sets.
        UserMgmtUtil.deleteUserMgmtParameter(new String[]{"AdUserProvisionAddOrRemoveUserInProgress", "isAdUserSyncInProgress"});
        // Checked after the guard is cleared, so a request recorded during this run is replayed
        // once. The parameter is deleted and the task is rescheduled on "adminPool" with both
        // add-or-remove properties set, so the replay takes the add-or-remove branch and stores
        // completion.
        boolean needToExecutionAddOrRemoveUserWithUpdateCompletionStatus = UserMgmtUtil.getUserMgmtParameter("AdUserProvisionAddOrRemoveUserAndUpdateSyncStatus") != null;
        if (needToExecutionAddOrRemoveUserWithUpdateCompletionStatus) {
            UserMgmtUtil.deleteUserMgmtParameter(new String[]{"AdUserProvisionAddOrRemoveUserAndUpdateSyncStatus"});
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "ADUserSyncTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            Properties properties = new Properties();
            properties.put("initiateAddOrRemoveUsers", true);
            properties.put("updateAddOrRemoveCompletionStatus", true);
            // The replay resolves the domain ID again from dmDomainName; this property travels
            // along but is not read by the add-or-remove branch.
            properties.put("dmDomainID", dmDomainID);
            properties.put("dmDomainName", domainName);
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.admin.task.ADUserSyncTask", taskInfoMap, properties, "adminPool");
        }
        LOGGER.exiting(CLASS_NAME, functionName);
    }

    /**
     * Sets isAdUserSyncInProgress, then for each group settings entry resolves the domain by name,
     * checks that it is reachable and syncs it with DirectoryUtil.syncDomain. The first
     * unreachable domain, or any exception from the check, throws DOMAIN_UNREACHABLE_ERROR and
     * ends the loop, so later domains are not synced. A domain named by several entries is synced
     * once per entry.
     */
    public void executeIdpsSync(List<ADUserSecGroupSettings> adUserSecGroupSettingsList) throws Exception {
        String functionName = "executeIdpsSync";
        LOGGER.entering(CLASS_NAME, functionName);
        Map<String, Object> data = new HashMap<>();
        data.put("isAdUserSyncInProgress", true);
        LOGGER.log(Level.INFO, "************* SYNC SPECIFIC GROUPS ALONE *******************");
        UserMgmtUtil.addOrUpdateUserMgmtParameters(data);
        for (ADUserSecGroupSettings adUserSecGroupSettings : adUserSecGroupSettingsList) {
            String domainName = adUserSecGroupSettings.getDomainName();
            long dmDomainId = ADUserSecGroupSettingsUtil.getDMDomainID(domainName);
            DomainModel domainModel = DMDomainDataHandler.getDmDomainById(dmDomainId);
            try{
                if(!IdpsFactoryProvider.getIdpsAccessAPI(2).isADDomainReachable(domainModel)){
                    LOGGER.log(Level.INFO, "Domain : {0} not reachable", domainName);
                    // This exception is caught by the catch below and rethrown with the same
                    // message, so both failure paths reach executeTask alike.
                    throw new Exception("DOMAIN_UNREACHABLE_ERROR");
                }
            }catch (Exception e){
                LOGGER.log(Level.INFO, "isADDomainReachable : Exception ", e);
                throw new Exception("DOMAIN_UNREACHABLE_ERROR");
            }
            DirectoryUtil.syncDomain(domainModel, true);
        }
        LOGGER.exiting(CLASS_NAME, functionName);
    }
}
