/*
 * Reads and writes the patch database download settings for Windows, Linux and Mac using static
 * lookups on PatchDBHandler. getPatchDatabaseSettings builds one PatchDatabasePlatformSettings
 * from the per-platform settings, the superseded-patch months and the notification details.
 * updatePatchDatabaseSettings flattens an incoming model into a JSON of column keys through
 * getPatchDbJson and compares it with the stored settings. Only when something differs does it
 * persist the JSON, refresh the handler state and queue background tasks. Either public method
 * logs any exception and rethrows it as an internal-error DCAPIException.
 */
package com.me.uems.patch_mgmt.patch_database_settings.api.v1.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.api.v1.model.settings.PushNotificationSettings;
import com.me.dc.patch.api.v1.service.PatchSettingsService;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabasePlatformSettings;
import com.me.uems.patch_mgmt.patch_database_settings.api.v1.model.PatchDatabaseSettings;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PatchDatabaseSettingsService {

    /**
     * actionLogger receives only the read-path failure, while logger records update progress,
     * update failures and notification lookup failures.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Failures in the platform or superseded lookups become an INTERNAL_ERROR DCAPIException, so
     * the caller never gets a half-filled object from that part. setNotificationDetails swallows
     * its own exceptions, so a failed notification lookup only leaves those fields unset.
     */
    public PatchDatabasePlatformSettings getPatchDatabaseSettings () throws DCAPIException{
        PatchDatabasePlatformSettings patchDbSettings = new PatchDatabasePlatformSettings();
        try{
            patchDbSettings.setWindows(this.getWindowsSettings());
            patchDbSettings.setLinux(this.getLinuxSettings());
            patchDbSettings.setMac(this.getMacSettings());
            patchDbSettings.setEnableSupersededPatches(PatchDBHandler.isSupersededPatchesEnabled());
            // Months are sent as a string with three outcomes: "0" when superseded patches are
            // disabled, "3" when enabled but the extension is unsupported, or the stored value.
            // For example, enabled with extension support and 6 stored months gives "6".
            String supersededMonths = "0";
            if(PatchDBHandler.isSupersededPatchesEnabled()) {
            	supersededMonths = "3";
			    if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
					supersededMonths = String.valueOf(PatchDBHandler.getSupersededMonths());
				}
			}
			patchDbSettings.setSupersededMonths(supersededMonths);
            this.setNotificationDetails(patchDbSettings);
        } catch (Exception ex){
            actionLogger.log(Level.SEVERE,"Error in getting patch database settings",ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }
        logger.log(Level.FINE,"Requested for patch database settings");
        return patchDbSettings;
    }

    /**
     * The request is used only to resolve the customer ID for the queued tasks and the event log.
     * The superseded-related task, the domain cleanup and the event entry run even when nothing
     * changed.
     */
    public void updatePatchDatabaseSettings (PatchDatabasePlatformSettings patchDbSettings, HttpServletRequest request) throws DCAPIException{
        PatchDBHandler patchdbHandler=PatchDBHandler.getInstance();
        logger.log(Level.INFO, "patch database settings process started");
        try {
            // The JSON is built before the stored settings are read. getPatchDbJson may also write
            // default OS update lists back into the passed model's platform objects.
            JSONObject updatesJson = this.getPatchDbJson(patchDbSettings);
            logger.log(Level.FINE, "patch database settings json has been created"+updatesJson.toString());
            // This user name goes to the asynchronous settings task. The variable is later
            // reassigned to the login name for the event log.
            String owner = DMUserHandler.getUserName(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
            boolean isProfEdition = LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition();
            // On Professional edition the default update IDs are stripped before the diff, so they
            // are neither compared nor persisted.
            if(isProfEdition) {
            	PatchDBHandler.removeDefUpdateIdFromJson(updatesJson);
            }
            Long customerID = MSPWebClientUtil.getCustomerID(request);
            JSONObject existingUpdatesJson = patchdbHandler.getPatchDataBaseSetting();

            // An empty diff means the submitted settings match the stored ones, so persistence and
            // both summary tasks are skipped.
            JSONObject diffJson = patchdbHandler.getChangedUpdatesJson(existingUpdatesJson,updatesJson);
            //If Settings are modified only then update the patch settings..
            if (diffJson.length() > 0) {
                // Settings are persisted before anything is queued, and the returned DataObject is
                // handed to the asynchronous task so it works on the saved rows.
                DataObject patchDBDO = patchdbHandler.addOrUpdatePatchDataBaseSettings(updatesJson);
                patchdbHandler.updateStaticVariables(updatesJson);
                // check if the patches status is affected due to update operation
                patchdbHandler.checkAndCleanAffectedPatchStatus(null);

                patchdbHandler.checkTPExcluded();
                patchdbHandler.checkBIOSExcluded();
                Properties pro = new Properties();
                // Properties serves as a general map here. Only OPERATION_TYPE is a string
                // property, and the DataObject, owner and diff are added with put as plain
                // objects.
                pro.setProperty("OPERATION_TYPE", String.valueOf(2));
                pro.put("patchDBDO", patchDBDO);
                pro.put("owner", owner);
                pro.put("diffJson", diffJson);
                PatchUtil.getInstance().executeAsAsynTask(pro);

                // This second task regenerates resource and deployment summaries for all resources
                // of the request's customer, with isScan false and noUpdatePatchReport true. It is
                // scheduled on patchPool with the current time, so it is due immediately.
                Properties prop = new Properties();
                prop.put("METHOD_EXECUTOR", "initiateResourceAndDeploymentSummaryGenForAllResources");
                prop.put("isScan", Boolean.FALSE);
                prop.put("noUpdatePatchReport", Boolean.TRUE);
                prop.put("customerId", customerID);
                HashMap taskMapInfo = new HashMap();
                taskMapInfo.put("taskName", "PatchSummaryTrigger");
                taskMapInfo.put("poolName", "patchPool");
                taskMapInfo.put("schedulerTime", System.currentTimeMillis());
                Logger patchSummarylogger = Logger.getLogger("PatchSummaryLogger");
                patchSummarylogger.log(Level.INFO, "Initiating RDS for all resources :: TriggerPoint: Patch DB Settings Update");
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.patch.util.PatchResourceSummaryGenTask", taskMapInfo, prop, "patchPool");

            }
            // The flag stays false whenever the diff lacks ENABLE_SUPERSEDED. The pre-deployment
            // calculation is therefore queued on every call unless superseded patches were
            // switched on in this call. For example, an unchanged submission gives an empty diff,
            // so the task is still queued with isSuperSededDisabled true.
            Boolean enableSuperSeded = false;
            if(diffJson.has("ENABLE_SUPERSEDED"))
            {
                enableSuperSeded = (Boolean) diffJson.get("ENABLE_SUPERSEDED");
            }
            if(!enableSuperSeded)
            {
                Properties properties = new Properties();
                properties.put("isSuperSededDisabled", true);
                properties.put("customerId", customerID);
                HashMap taskMap = new HashMap();
                taskMap.put("schedulerTime", System.currentTimeMillis());
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.uems.patch_mgmt.deployment.troubleshooting.task.PreDeploymentTSCalculationTask", taskMap, properties, "patchPool");

            }
            // This cleanup runs after every successful update, whether or not the diff was empty.
            DCApiFactoryProvider.getDCUtilAccessAPI().removePatchDBSettingsNotSuppDomains();
            owner = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Event 123 is recorded on each call, even when no setting changed.
            DCEventLogUtil.getInstance().addEvent(123, owner, null, "dc.pm.vul_db_schedule", owner, true, customerID);

            logger.log(Level.INFO, "patch database settings has been successfully changed");
        } catch (Exception ex){
            // Any failure, including one after persistence or task queuing, is reported as an
            // internal error. Steps already completed before the failure are not undone here.
            logger.log(Level.INFO, "Exception while creating a scheduler", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }

    }

    /**
     * Only Windows carries BIOS and driver flags, and its settingsEnabled is left unset. Linux
     * takes settingsEnabled from isLinuxEnabled, while Mac always reports true.
     */
    private PatchDatabaseSettings getWindowsSettings(){
        PatchDatabaseSettings windowsSettings = new PatchDatabaseSettings();
        windowsSettings.setOsEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_WIN_OS_UPDATES"));
        windowsSettings.setTpEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_WIN_TP_UPDATES"));
        windowsSettings.setBiosUpdateEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES"));
        windowsSettings.setDriverUpdateEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_WIN_DRIVER_UPDATES"));
        windowsSettings.setOsUpdates(PatchDBHandler.getSelectedIDs("WINDOWS_OS_SELECTED_UPDATE_IDS"));
        return windowsSettings;
    }

    private PatchDatabaseSettings getLinuxSettings() throws Exception{
        PatchDatabaseSettings linuxSettings = new PatchDatabaseSettings();
        linuxSettings.setOsEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_OS_UPDATES"));
        linuxSettings.setTpEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_TP_UPDATES"));
        linuxSettings.setSettingsEnabled(PatchDBHandler.isLinuxEnabled());
        linuxSettings.setOsUpdates(PatchDBHandler.getSelectedIDs("LINUX_OS_SELECTED_UPDATE_IDS"));
        return linuxSettings;
    }

    private PatchDatabaseSettings getMacSettings() throws Exception{
        PatchDatabaseSettings macSettings = new PatchDatabaseSettings();
        macSettings.setOsEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_MAC_OS_UPDATES"));
        macSettings.setTpEnabled(PatchDBHandler.getPatchDBSettings("ENABLE_MAC_TP_UPDATES"));
        macSettings.setSettingsEnabled(true);
        macSettings.setOsUpdates(PatchDBHandler.getSelectedIDs("MAC_OS_SELECTED_UPDATE_IDS"));
        return macSettings;
    }

    /**
     * A platform missing from the request keeps every flag false and its ID string "--". "--" is
     * also written when all supported OS updates are selected, and IS_*_OS_ALL_SEL tells the two
     * cases apart. For Windows, a null list defaults to all supported IDs, but an empty list does
     * not. For Mac and Linux, both null and empty lists default to all supported IDs.
     */
    private JSONObject getPatchDbJson(PatchDatabasePlatformSettings patchDbSettings) throws Exception{
        JSONObject updatesJson = new JSONObject();

        boolean isWinOSUpdateEnabled = Boolean.FALSE;
        boolean isWinTPUpdateEnabled = Boolean.FALSE;
        boolean isMacOSUpdateEnabled = Boolean.FALSE;
        boolean isMacTPUpdateEnabled = Boolean.FALSE;
        boolean isLinuxOSUpdateEnabled = Boolean.FALSE;
        boolean isLinuxTPUpdateEnabled = Boolean.FALSE;
        boolean isWinOsAllSel = Boolean.FALSE;
        boolean isMacOsAllSel = Boolean.FALSE;
        boolean isLinuxOsAllSel = Boolean.FALSE;
        boolean isWinDriverUpdateEnabled = Boolean.FALSE;
        boolean isWinBIOSUpdateEnabled = Boolean.FALSE;

        String selectedWindowsUpdateIds="--";
        String selectedMacUpdateIds="--";
        String selectedLinuxUpdateIds="--";

        // platform ids: 1 = Windows, 2 = Mac, 3 = Linux
        if(patchDbSettings.getWindows()!=null) {
            PatchDatabaseSettings selectedWinUpdates = patchDbSettings.getWindows();
            isWinOSUpdateEnabled = selectedWinUpdates.getOsEnabled();
            isWinTPUpdateEnabled = selectedWinUpdates.getTpEnabled();
            isWinDriverUpdateEnabled = selectedWinUpdates.getDriverUpdateEnabled();
            isWinBIOSUpdateEnabled = selectedWinUpdates.getBiosUpdateEnabled();
            // Worked case: supported Windows IDs are [1,2,3]. A selection of [1,3] is not
            // all-selected and stores "1,3". A selection of [3,2,1,4] is all-selected and stores
            // "--" with IS_WIN_OS_ALL_SEL true.
            if(selectedWinUpdates.getOsUpdates()==null) selectedWinUpdates.setOsUpdates(PatchDBHandler.getInstance().getSupportedOSUpdateIds(1));
            isWinOsAllSel = isOsUpdatesAllSelected(selectedWinUpdates, 1);
            if(!isWinOsAllSel) selectedWindowsUpdateIds = StringUtils.join(selectedWinUpdates.getOsUpdates().toArray(), ",");
        }

        if(patchDbSettings.getMac()!=null) {
            PatchDatabaseSettings selectedMacUpdates = patchDbSettings.getMac();
            isMacOSUpdateEnabled = selectedMacUpdates.getOsEnabled();
            isMacTPUpdateEnabled = selectedMacUpdates.getTpEnabled();
            List<Integer> osUpdates = selectedMacUpdates.getOsUpdates();
            if(osUpdates==null || osUpdates.isEmpty()) selectedMacUpdates.setOsUpdates(PatchDBHandler.getInstance().getSupportedOSUpdateIds(2));
            isMacOsAllSel = isOsUpdatesAllSelected(selectedMacUpdates, 2);
            if(!isMacOsAllSel) selectedMacUpdateIds = StringUtils.join(selectedMacUpdates.getOsUpdates().toArray(), ",");
        }

        if(patchDbSettings.getLinux()!=null) {
            PatchDatabaseSettings selectedLinuxUpdates = patchDbSettings.getLinux();
            isLinuxOSUpdateEnabled = selectedLinuxUpdates.getOsEnabled();
            isLinuxTPUpdateEnabled = selectedLinuxUpdates.getTpEnabled();
            List<Integer> osUpdates = selectedLinuxUpdates.getOsUpdates();
            if(osUpdates==null || osUpdates.isEmpty()) selectedLinuxUpdates.setOsUpdates(PatchDBHandler.getInstance().getSupportedOSUpdateIds(3));
            isLinuxOsAllSel = isOsUpdatesAllSelected(selectedLinuxUpdates, 3);
            if(!isLinuxOsAllSel) selectedLinuxUpdateIds = StringUtils.join(selectedLinuxUpdates.getOsUpdates().toArray(), ",");
        }

        updatesJson.put("ENABLE_WIN_OS_UPDATES",isWinOSUpdateEnabled);
        updatesJson.put("ENABLE_WIN_TP_UPDATES",isWinTPUpdateEnabled);
        updatesJson.put("ENABLE_MAC_OS_UPDATES",isMacOSUpdateEnabled);
        updatesJson.put("ENABLE_MAC_TP_UPDATES",isMacTPUpdateEnabled);
        updatesJson.put("ENABLE_LINUX_OS_UPDATES",isLinuxOSUpdateEnabled);
        updatesJson.put("ENABLE_LINUX_TP_UPDATES",isLinuxTPUpdateEnabled);
        updatesJson.put("WINDOWS_OS_SELECTED_UPDATE_IDS",selectedWindowsUpdateIds);
        updatesJson.put("MAC_OS_SELECTED_UPDATE_IDS",selectedMacUpdateIds);
        updatesJson.put("IS_WIN_OS_ALL_SEL",isWinOsAllSel);
        updatesJson.put("IS_MAC_OS_ALL_SEL",isMacOsAllSel);
        updatesJson.put("IS_LINUX_OS_ALL_SEL",isLinuxOsAllSel);
        updatesJson.put("LINUX_OS_SELECTED_UPDATE_IDS",selectedLinuxUpdateIds);
        updatesJson.put("ENABLE_WIN_DRIVER_UPDATES",isWinDriverUpdateEnabled);
        updatesJson.put("ENABLE_WIN_BIOS_UPDATES",isWinBIOSUpdateEnabled);
        updatesJson.put("ENABLE_SUPERSEDED",patchDbSettings.getEnableSupersededPatches());

		// Months come from the stored value, not from the request. Enabled with 0 stored becomes
		// 3, enabled with 6 stored stays 6, and disabled writes 0. optBoolean treats a missing
		// ENABLE_SUPERSEDED as false.
		if(updatesJson.optBoolean("ENABLE_SUPERSEDED")) {
			if(PatchDBHandler.getSupersededMonths()==0) {
				updatesJson.put("SUPERSEDED_MONTHS", 3);
			} else {
				updatesJson.put("SUPERSEDED_MONTHS", PatchDBHandler.getSupersededMonths());
			}
		} else {
			updatesJson.put("SUPERSEDED_MONTHS", 0);
		}
        return updatesJson;
    }

    /**
     * Returns true when every supported ID for the platform appears in the selection. Extra
     * selected IDs are ignored, and an empty supported list gives true. The selection must be
     * non-null, which getPatchDbJson ensures before calling.
     */
    private boolean isOsUpdatesAllSelected( PatchDatabaseSettings selectedUpdates, int platform){
        List<Integer> selectedOsUpdates = selectedUpdates.getOsUpdates();
        List<Integer> osUpdateIds = PatchDBHandler.getInstance().getSupportedOSUpdateIds(platform);
        for (Integer updateId: osUpdateIds){
            if(!selectedOsUpdates.contains(updateId)){
                return false;
            }
        }
        return true;
    }

    /**
     * Push settings come from PatchSettingsService under the AutoUpdateDBTask key. Mail settings
     * come from the first EMailAddr row whose MODULE is AutoUpdateDBTask, and enableNotification
     * stays false when no such row exists. The address column is split on commas without trimming,
     * so a value with one comma yields two list entries. Exceptions are logged and swallowed, and
     * a failure before the last step leaves enableNotification unset.
     */
    private void setNotificationDetails(PatchDatabasePlatformSettings settings) {
        try{
            PatchSettingsService opPatchSettingsService = new PatchSettingsService();
            PushNotificationSettings pushNotificationSettings = opPatchSettingsService.getPushNotificationSettings("AutoUpdateDBTask");
            settings.setPushNotificationSettings(pushNotificationSettings);
            Boolean mailEnable = false;
            DataObject emailAddDO = DBUtil.getDataObjectFromDB("EMailAddr", "MODULE", "AutoUpdateDBTask");
            if (emailAddDO != null && !emailAddDO.isEmpty()) {
                Row row = emailAddDO.getFirstRow("EMailAddr");
                mailEnable = row.getBoolean("SEND_MAIL");
                String email = row.getString("EMAIL_ADDR");
                settings.setEmail(Arrays.asList(email.split(",")));
            }
            settings.setEnableNotification(mailEnable);
        }catch (Exception ex){
            logger.log(Level.INFO, "Exception while setting the notification details ",ex);
        }

    }
}
