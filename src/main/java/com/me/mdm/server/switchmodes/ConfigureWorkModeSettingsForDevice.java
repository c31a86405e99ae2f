/*
 * Keeps each device's work-mode set and current mode, stored as ResourceToModeRel rows, in step
 * with the device's work-mode groups and the state of its agent. It then queues a configure
 * command and a notification for the devices whose rows changed. The public entry points collect
 * device ids: the customer's eligible devices, a list from the caller, or one device after an
 * agent change. They split these ids with a chunk size of 500 and hand each chunk to
 * addOrUpdateResourceToModeRel, which edits one prefetched DataObject in memory and persists it in
 * a single update. The removal paths delete rows with a bulk delete query and write one removal
 * event per device. Each public method logs its exceptions instead of rethrowing them.
 */
package com.me.mdm.server.switchmodes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.adventnet.sym.server.mdm.apps.ios.IOSAppUtils;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.mdm.server.apps.IOSAppVersionChecker;
import com.me.mdm.server.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ConfigureWorkModeSettingsForDevice {

    /**
     * Uses the logger named "InventoryLog", the same name SwitchWorkModeCommandHandler uses, so
     * both classes write to one log.
     */
    private Logger logger = Logger.getLogger("InventoryLog");

    /*
     * This method is used to map the modeSetDetails with already enrolled devices. Based on the group association for work mode details, group details from resource to mode mapping table will be updated.
     * modeSettings has been associated with the groups set priority for each individual group.
     * */
    public void mapExistingResourceWithNewModeSettings(Long customerId, Long userId, List alreadyConfiguredSetIds, List modifiedModeIds) {
        try {
            logger.log(Level.INFO, "MapExistingResourceWithNewModeSettings Task has been started");
            // The mode details are loaded once and reused for every batch, so all batches read
            // groups, sets and modes from the same snapshot.
            DataObject modeDetailsDO = SwitchWorkModeSettingsUtil.getWorkModeDetailsDO(customerId);
            // This list is passed down as workModeEnabledGroupIds and is the list
            // pickGroupIdWithPriority receives when a device belongs to several work-mode groups.
            List workModeAssociatedGroups = SwitchWorkModeSettingsUtil.getAssociatedGroupIdsForWorkModeWithPriority(modeDetailsDO);
            List workModeSettingsEligibleDevices = SwitchWorkModeSettingsUtil.getWorkModeEligibleDevices(customerId, workModeAssociatedGroups, alreadyConfiguredSetIds);
            // The chunk size of 500 bounds the number of devices fetched into one DataObject and
            // written in one update.
            List<List> deviceList = MDMUtil.getInstance().splitListIntoSubLists(workModeSettingsEligibleDevices, 500);
            Iterator deviceListIterator = deviceList.iterator();
            // The agent's app group id is resolved once per run and given to every batch, so the
            // batch fetch can include install and version details for that app.
            String nativeAgentIdentifier = IOSAppUtils.getDefaultMeMDMAppBundleIdentifier(customerId);
            Long nativeAgentAppGroupId = AppsUtil.getInstance().getAppGroupIDFromIdentifier(nativeAgentIdentifier, 1, customerId);
            while (deviceListIterator.hasNext()) {
                List eligibleDeviceList = (List) deviceListIterator.next();
                addOrUpdateResourceToModeRel(eligibleDeviceList, modeDetailsDO, nativeAgentAppGroupId, workModeAssociatedGroups, customerId, userId);
            }
            // Runs once after all batches and receives the full eligible list rather than a single
            // batch, so the removal query sees every device considered in this run.
            removeWorkModeSettingsFromDevice(customerId, modifiedModeIds, workModeSettingsEligibleDevices, workModeAssociatedGroups, userId);
            logger.log(Level.INFO, "MapExistingResourceWithNewModeSettings have been completed Successfully");
        } catch (Exception ex) {
            // Failures inside a batch are caught in addOrUpdateResourceToModeRel, so an exception
            // reaching this point comes from the setup queries or from the removal step.
            logger.log(Level.SEVERE, "Exception while mapExistingResourceWithNewModeSettings - {0}", ex);
        }
    }

    public void reMapWorkModeWithCurrentGroups(List resourceIds, Long customerId, Long userId) {
        try {
            // A null or empty list returns before any query is made, and nothing is logged.
            if (resourceIds == null || resourceIds.isEmpty()) {
                return;
            }
            logger.log(Level.INFO, "reMapWorkModeWithCurrentGroups has been started for the resourceIds- {0}", resourceIds.toArray());
            DataObject modeDetailsDO = SwitchWorkModeSettingsUtil.getWorkModeDetailsDO(customerId);

            // An empty mode-details DataObject means the customer has set up no work modes, so no
            // mapping is added, changed or removed.
            if (!modeDetailsDO.isEmpty()) {
                String nativeAgentIdentifier = IOSAppUtils.getDefaultMeMDMAppBundleIdentifier(customerId);
                Long nativeAgentAppGroupId = AppsUtil.getInstance().getAppGroupIDFromIdentifier(nativeAgentIdentifier, 1, customerId);
                List<List> deviceList = MDMUtil.getInstance().splitListIntoSubLists(resourceIds, 500);
                Iterator deviceListIterator = deviceList.iterator();
                // Unlike mapExistingResourceWithNewModeSettings, the group list here comes from
                // getAssociatedGroupIdsForWorkMode with a null set id. This same list is the one
                // pickGroupIdWithPriority receives below.
                List workModeEnabledGroupIds = SwitchWorkModeSettingsUtil.getAssociatedGroupIdsForWorkMode(modeDetailsDO, null);
                while (deviceListIterator.hasNext()) {
                    List eligibleDeviceList = (List) deviceListIterator.next();
                    addOrUpdateResourceToModeRel(eligibleDeviceList, modeDetailsDO, nativeAgentAppGroupId, workModeEnabledGroupIds, customerId, userId);
                }
                logger.log(Level.INFO, "reMapWorkModeWithCurrentGroups have been completed Successfully");
            } else {
                logger.log(Level.INFO, "Mode Details is not yet configured by customer. so skipping reMapWorkModeWithCurrentGroups - {0}", customerId);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reMapWorkModeWithCurrentGroups - {0}", ex);
        }
    }

    /**
     * For one batch, decides each device's outcome: delete its mapping when it is in no work-mode
     * group, create a mapping, refresh the mode and status within the same set, or move it to
     * another set. Every change goes into resourceToModeRelDO and is written once at the end. The
     * command and notification then go only to changed devices that passed the agent check.
     */
    private void addOrUpdateResourceToModeRel(List resourceList, DataObject modeDetailsDO, Long nativeAgentBundleId, List workModeEnabledGroupIds, Long customerId, Long userId) {
        try {
            // A single fetch supplies the ResourceToModeRel, MdAppCatalogToResource, MdAppDetails
            // and ManagedDevice rows for the whole batch. The loop only filters this DataObject by
            // resource id and makes no query per device for these tables.
            DataObject resourceToModeRelDO = SwitchWorkModeSettingsUtil.getResourceToModeAndAppDetailsDO(resourceList, nativeAgentBundleId);
            List<Long> modeDetailsModifiedResourceIds = new ArrayList<>();
            // Devices that fail the agent check still have their rows written with status 7 and an
            // agent remark. Their ids are removed from the command list at the end.
            List<Long> notSupportedDueToNativeAgentResourceIds = new ArrayList<>();
            for (int i = 0; i < resourceList.size(); i++) {
                Long resourceId = (Long) resourceList.get(i);
                List associatedGroupIdsForDevice = SwitchWorkModeSettingsUtil.currentlyDeviceAssociatedGroupIds(resourceId, workModeEnabledGroupIds, resourceToModeRelDO);
                Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                Row resourceToModeRelRow = resourceToModeRelDO.getRow("ResourceToModeRel", resourceCriteria);
                // The default is status 3 with the deployment-in-progress remark. The agent check
                // below replaces it with status 7 and an agent remark when the device does not
                // qualify.
                int currentStatus = 3;
                String remarks = "mdm.device.switch_work_mode.deployment_in_progress";
                Row resourceToAppCatalogRow = resourceToModeRelDO.getRow("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                //First Step - Check if the device has a compatible agent installed. If not, mark the status as not supported and don't send any commands.
                int platformType = (int) SwitchWorkModeSettingsUtil.getColumnDetailsFromDO(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL), resourceToModeRelDO, "ManagedDevice", "PLATFORM_TYPE");
                // When there is no catalog row, or the row has no installed app id, platform type
                // 1 goes to the agent_not_installed branch.
                Long installedAppId = resourceToAppCatalogRow != null ? (Long) resourceToAppCatalogRow.get("INSTALLED_APP_ID") : null;
                if (platformType == 1 && installedAppId != null) {
                    Row mdAppDetailsRow = resourceToModeRelDO.getRow("MdAppDetails", new Criteria(Column.getColumn("MdAppDetails", "APP_ID"), installedAppId, QueryConstants.EQUAL));
                    String installedAppVersion = mdAppDetailsRow != null ? (String) mdAppDetailsRow.get("APP_VERSION") : null;
                    // The device is marked incompatible when it reports no version, or when the
                    // checker reports 23.09.01 as greater than the installed version.
                    if (MDMStringUtils.isEmpty(installedAppVersion) || new IOSAppVersionChecker().isVersionNumberGreater("23.09.01", installedAppVersion)) {
                        currentStatus = 7;
                        remarks = "mdm.device.switch_work_mode.agent_incompatible";
                        notSupportedDueToNativeAgentResourceIds.add(resourceId);
                    }
                } else if (platformType == 1) {
                    currentStatus = 7;
                    remarks = "mdm.device.switch_work_mode.agent_not_installed";
                    notSupportedDueToNativeAgentResourceIds.add(resourceId);
                } else if (platformType == 2) {
                    // For platform type 2 the version comes from the AGENT_VERSION_CODE column of
                    // ManagedDevice, not from the app catalog rows.
                    String currentAgentVersionCode = (String) SwitchWorkModeSettingsUtil.getColumnDetailsFromDO(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL), resourceToModeRelDO, "ManagedDevice", "AGENT_VERSION_CODE");
                    if (MDMStringUtils.isEmpty(currentAgentVersionCode) || new IOSAppVersionChecker().isVersionNumberGreater("--", currentAgentVersionCode)) {
                        currentStatus = 7;
                        remarks = "mdm.device.switch_work_mode.agent_incompatible";
                        notSupportedDueToNativeAgentResourceIds.add(resourceId);
                    }
                }
                // When the device is in no work-mode group, an existing mapping is deleted and the
                // device is marked as modified, so it is sent the configure command. A device with
                // no mapping is skipped, with no command and no event. If the agent check failed,
                // the row is still deleted, but the id is then removed from the command list.
                if (associatedGroupIdsForDevice.isEmpty()) {
                    if (resourceToModeRelRow != null) {
                        resourceToModeRelDO.deleteRow(resourceToModeRelRow);
                        modeDetailsModifiedResourceIds.add(resourceId);
                        String deviceName = ManagedDeviceHandler.getInstance().getDeviceName(resourceId);
                        // The user name is null when the caller passes no user id, as
                        // updateWorkModeForNativeAgentChanges does. The event is then logged
                        // without a user.
                        String userName = userId != null ? DMUserHandler.getUserNameFromUserID(userId) : null;
                        MDMEventLogHandler.getInstance().MDMEventLogEntry(72652, resourceId, userName, "mdm.device.switch_work_mode_settings.removed", deviceName, customerId);
                    }
                } else {
                    if (resourceToModeRelRow == null) {
                        //case 2: if the resource doesn't have a mapping and got a new group, map it with the group's set and mode
                        Long associatedGroupId = SwitchWorkModeSettingsUtil.pickGroupIdWithPriority(associatedGroupIdsForDevice, workModeEnabledGroupIds);
                        Row ModeToGroupRelRow = modeDetailsDO.getRow("ModeToGroupRel", new Criteria(Column.getColumn("ModeToGroupRel", "GROUP_ID"), associatedGroupId, QueryConstants.EQUAL));
                        resourceToModeRelRow = new Row("ResourceToModeRel");
                        resourceToModeRelRow.set("RESOURCE_ID", resourceId);
                        resourceToModeRelRow.set("SET_ID", ModeToGroupRelRow.get("SET_ID"));
                        resourceToModeRelRow.set("ADDED_TIME", MDMUtil.getCurrentTimeInMillis());
                        resourceToModeRelRow.set("CURRENT_MODE_ID", ModeToGroupRelRow.get("MODE_ID"));
                        resourceToModeRelRow.set("CURRENT_STATUS", currentStatus);
                        resourceToModeRelRow.set("REMARKS", remarks);
                        resourceToModeRelRow.set("LAST_MODIFIED_TIME", MDMUtil.getCurrentTimeInMillis());
                        resourceToModeRelDO.addRow(resourceToModeRelRow);
                        modeDetailsModifiedResourceIds.add(resourceId);
                        String deviceName = ManagedDeviceHandler.getInstance().getDeviceName(resourceId);
                        String departmentName = (String) SwitchWorkModeSettingsUtil.getColumnDetailsFromDO(new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), ModeToGroupRelRow.get("SET_ID"), QueryConstants.EQUAL), modeDetailsDO, "WorkModeSetDetails", "SET_NAME");
                        // The event message argument joins the device name and the set name with
                        // "@@@" between them.
                        String remarkArg = deviceName + "@@@" + departmentName;
                        String userName = userId != null ? DMUserHandler.getUserNameFromUserID(userId) : null;
                        MDMEventLogHandler.getInstance().MDMEventLogEntry(72651, resourceId, userName, "mdm.device.switch_work_mode_settings.added", remarkArg, customerId);
                    } else {
                        Long existingSetIdForDevice = (Long) resourceToModeRelRow.get("SET_ID");
                        Long currentModeId = (Long) resourceToModeRelRow.get("CURRENT_MODE_ID");
                        if (!SwitchWorkModeSettingsUtil.checkIsNecessaryToUpdateSetDetails(modeDetailsDO, existingSetIdForDevice, associatedGroupIdsForDevice)) {
                            //case 4: if it has a mapping and the set stays the same, only the current mode, status and remarks are refreshed
                            Long associatedGroupIdForCurrentMode = SwitchWorkModeSettingsUtil.getAssociatedGroupIdForMode(currentModeId, modeDetailsDO);
                            // The current mode is kept while its group is still one of the
                            // device's groups. Otherwise the mode is taken from the first of the
                            // device's groups that belongs to the current set. For example, a
                            // device in G1 and G2 whose mode came from G3, which it has left, gets
                            // G2's mode if only G2 is in its set.
                            if (!associatedGroupIdsForDevice.contains(associatedGroupIdForCurrentMode)) {
                                List associatedGroupIdsForCurrentSet = SwitchWorkModeSettingsUtil.getAssociatedGroupIdsForWorkMode(modeDetailsDO, existingSetIdForDevice);
                                // filter and distinct keep the order of
                                // associatedGroupIdsForDevice, so get(0) is the earliest matching
                                // group in that order, not the one with the highest priority.
                                List deviceAssociatedWithGroupsAndCurrentSet = (List) associatedGroupIdsForDevice.stream().filter(associatedGroupIdsForCurrentSet::contains).distinct().collect(Collectors.toList());
                                Long associatedGroupId = (Long) deviceAssociatedWithGroupsAndCurrentSet.get(0);
                                Row ModeToGroupRelRow = modeDetailsDO.getRow("ModeToGroupRel", new Criteria(Column.getColumn("ModeToGroupRel", "GROUP_ID"), associatedGroupId, QueryConstants.EQUAL));
                                resourceToModeRelRow.set("CURRENT_MODE_ID", ModeToGroupRelRow.get("MODE_ID"));
                                resourceToModeRelRow.set("LAST_MODIFIED_TIME", MDMUtil.getCurrentTimeInMillis());
                            }
                            // Status and remarks are rewritten even when the mode is kept, so a
                            // device whose agent now qualifies moves back to status 3.
                            // LAST_MODIFIED_TIME changes only when the mode changes.
                            resourceToModeRelRow.set("CURRENT_STATUS", currentStatus);
                            resourceToModeRelRow.set("REMARKS", remarks);
                            resourceToModeRelDO.updateRow(resourceToModeRelRow);
                            modeDetailsModifiedResourceIds.add(resourceId);
                        } else {
                            // When the set changes, the device is reassigned to the set and mode
                            // of the group chosen by priority. ADDED_TIME is reset and an "added"
                            // event is logged, just as for a new mapping.
                            Long associatedGroupId = SwitchWorkModeSettingsUtil.pickGroupIdWithPriority(associatedGroupIdsForDevice, workModeEnabledGroupIds);
                            Row ModeToGroupRelRow = modeDetailsDO.getRow("ModeToGroupRel", new Criteria(Column.getColumn("ModeToGroupRel", "GROUP_ID"), associatedGroupId, QueryConstants.EQUAL));
                            resourceToModeRelRow.set("SET_ID", ModeToGroupRelRow.get("SET_ID"));
                            resourceToModeRelRow.set("ADDED_TIME", MDMUtil.getCurrentTimeInMillis());
                            resourceToModeRelRow.set("CURRENT_MODE_ID", ModeToGroupRelRow.get("MODE_ID"));
                            resourceToModeRelRow.set("LAST_MODIFIED_TIME", MDMUtil.getCurrentTimeInMillis());
                            resourceToModeRelRow.set("CURRENT_STATUS", currentStatus);
                            resourceToModeRelRow.set("REMARKS", remarks);
                            resourceToModeRelDO.updateRow(resourceToModeRelRow);
                            modeDetailsModifiedResourceIds.add(resourceId);
                            String deviceName = ManagedDeviceHandler.getInstance().getDeviceName(resourceId);
                            String departmentName = (String) SwitchWorkModeSettingsUtil.getColumnDetailsFromDO(new Criteria(Column.getColumn("WorkModeSetDetails", "SET_ID"), ModeToGroupRelRow.get("SET_ID"), QueryConstants.EQUAL), modeDetailsDO, "WorkModeSetDetails", "SET_NAME");
                            String remarkArg = deviceName + "@@@" + departmentName;
                            String userName = userId != null ? DMUserHandler.getUserNameFromUserID(userId) : null;
                            MDMEventLogHandler.getInstance().MDMEventLogEntry(72651, resourceId, userName, "mdm.device.switch_work_mode_settings.added", remarkArg, customerId);
                        }
                    }
                }
            }
            // Only the command list is filtered. The rows of devices that failed the agent check
            // are still persisted below with their status 7 remarks.
            modeDetailsModifiedResourceIds.removeAll(notSupportedDueToNativeAgentResourceIds);
            // All row changes for the batch are written in this one call. If it throws, the
            // command and notification steps are skipped for the whole batch.
            MDMUtil.getPersistence().update(resourceToModeRelDO);
            // The command is queued first and the notification is then sent to the same filtered
            // list. An empty list reaches both calls when nothing in the batch changed.
            DeviceCommandRepository.getInstance().addConfigureWorkModeSettings(modeDetailsModifiedResourceIds);
            NotificationHandler.getInstance().SendNotification(modeDetailsModifiedResourceIds, 1);
            logger.log(Level.INFO, "MapExistingResourceWithNewModeSettings - addOrUpdateResourceToModeRel for the resource - {0} have been completed Successfully", Arrays.toString(resourceList.toArray()));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while addOrUpdateResourceToModeRel for the resourceList - {0} - {1}", ex);
        }
    }

    /**
     * Handles an agent install, uninstall or version report for one device. Only the three cases
     * below act. For example, a device with no mapping whose agent is not installed is left as it
     * is.
     */
    public void updateWorkModeForNativeAgentChanges(Long resourceId,Long customerId,String appVersion,Boolean isNativeAgentInstalled){
        try{
            DataObject resourceToModeDetailsDO = SwitchWorkModeSettingsUtil.getModeDetailsResourceDO(resourceId);
            Row resourceToModeRelRow = resourceToModeDetailsDO.getRow("ResourceToModeRel");
            //Case 1: If the resourceToModeRelRow is not available and the native agent is installed, redo the mapping for the device with its current groups.
            if(resourceToModeRelRow == null && isNativeAgentInstalled){
                // Passing a null user id means the events written during the remap carry no user
                // name.
                reMapWorkModeWithCurrentGroups(Arrays.asList(resourceId),customerId,null);
            }
            //Case 2: If the resourceToModeRelRow is already available and the native agent is not installed, mark the mapping as agent not installed.
            else if(resourceToModeRelRow != null && !isNativeAgentInstalled){
                // An uninstall only changes the status to 7 with the agent_not_installed remark,
                // and no command is sent. checkIsNativeAgentNewlyInstalledOrUpdatedCase later
                // looks for this status and remark pair to decide whether to redeploy.
                resourceToModeRelRow.set("CURRENT_STATUS",7);
                resourceToModeRelRow.set("REMARKS","mdm.device.switch_work_mode.agent_not_installed");
                resourceToModeDetailsDO.updateRow(resourceToModeRelRow);
                MDMUtil.getPersistence().update(resourceToModeDetailsDO);
                logger.log(Level.INFO,"IOS Native Agent is uninstalled for the device. So that status will be changed for the device. - {0}",resourceId);
            }
            //Case 3: If the existing mapping is marked "Not Supported" due to the agent and the app version is now supported, redeploy the settings.
            else if(checkIsNativeAgentNewlyInstalledOrUpdatedCase(resourceToModeRelRow,appVersion)){
                resourceToModeRelRow.set("CURRENT_STATUS",3);
                resourceToModeRelRow.set("REMARKS","mdm.device.switch_work_mode.deployment_in_progress");
                resourceToModeDetailsDO.updateRow(resourceToModeRelRow);
                MDMUtil.getPersistence().update(resourceToModeDetailsDO);
                // Here the single device is queued and notified directly, without the batch path
                // or the agent check in addOrUpdateResourceToModeRel.
                DeviceCommandRepository.getInstance().addConfigureWorkModeSettings(Collections.singletonList(resourceId));
                NotificationHandler.getInstance().SendNotification(Collections.singletonList(resourceId),1);
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception while checkIsDeviceEligibleForSwitchWorkMode - {0}",ex);
        }

    }

    /**
     * Returns true only when the row exists, a version is given that the checker does not rank
     * below 23.09.01, and the row is at status 7 with one of the two agent remarks. A null version
     * or any other status, such as 3, returns false, so a device already deploying is not queued
     * again.
     */
    private Boolean checkIsNativeAgentNewlyInstalledOrUpdatedCase(Row resourceToModeRelRow,String appVersion){
        if(resourceToModeRelRow == null){
            return false;
        } else if(appVersion != null && !new IOSAppVersionChecker().isVersionNumberGreater("23.09.01", appVersion)){
            String remarks =  (String) resourceToModeRelRow.get("REMARKS");
            int status = (int)  resourceToModeRelRow.get("CURRENT_STATUS");
            if(status == 7 && (remarks.equalsIgnoreCase("mdm.device.switch_work_mode.agent_not_installed") || remarks.equalsIgnoreCase("mdm.device.switch_work_mode.agent_incompatible"))){
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every work-mode mapping for the customer. For each batch of 500 ids it deletes the
     * rows, queues the configure command and sends a notification. After all batches it writes one
     * removal event per device.
     */
    public void removeWorkModeSettingsFromDevice(Long customerId, Long userId) {
        try {
            List resourceIds = SwitchWorkModeSettingsUtil.getWorkModeAssociatedResourceIds(customerId);
            List<List> deviceList = MDMUtil.getInstance().splitListIntoSubLists(resourceIds, 500);
            Iterator deviceListIterator = deviceList.iterator();
            while (deviceListIterator.hasNext()) {
                List subResourceIdList = (List) deviceListIterator.next();
                // The rows are deleted before the command is queued, so the batch's devices have
                // no mapping at the moment the command is added. A failed delete is only logged,
                // and the command is still queued.
                deleteAssociatedResourceEntry(subResourceIdList);
                DeviceCommandRepository.getInstance().addConfigureWorkModeSettings(subResourceIdList);
                NotificationHandler.getInstance().SendNotification(subResourceIdList, 1);
            }
            // Events are written once for the whole id list, after all batches, using a single
            // lookup of device names.
            addProfileSwitchSettingsRemoveEventLog(resourceIds, userId, customerId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while removeWorkModeSettingsFromDevice - {0}", ex);
        }
    }

    /**
     * Removes the mappings of the devices that getAlreadyConfiguredWorkModeDevices selects from
     * the modified modes, the work-mode groups and the eligible devices. It uses the same delete,
     * command and event steps as the two-argument overload.
     */
    public void removeWorkModeSettingsFromDevice(Long customerId, List modifiedModeIds, List eligibleWorkModeDevices, List workModeAssociatedGroups, Long userId) {
        try {
            List resourceIds = SwitchWorkModeSettingsUtil.getAlreadyConfiguredWorkModeDevices(customerId, modifiedModeIds, workModeAssociatedGroups, eligibleWorkModeDevices);
            List<List> deviceList = MDMUtil.getInstance().splitListIntoSubLists(resourceIds, 500);
            Iterator deviceListIterator = deviceList.iterator();
            while (deviceListIterator.hasNext()) {
                List subResourceIdList = (List) deviceListIterator.next();
                deleteAssociatedResourceEntry(subResourceIdList);
                DeviceCommandRepository.getInstance().addConfigureWorkModeSettings(subResourceIdList);
                NotificationHandler.getInstance().SendNotification(subResourceIdList, 1);
            }
            addProfileSwitchSettingsRemoveEventLog(resourceIds, userId, customerId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while removeWorkModeSettingsFromDevice - {0}", ex);
        }
        removeWorkModeSettingsFromDevice(customerId, userId);
    }


    /**
     * An empty list returns before a delete query with an empty IN list is built. A failure is
     * logged and swallowed, so callers still queue commands and events for the batch.
     */
    private void deleteAssociatedResourceEntry(List resourceIds) {
        if (resourceIds.isEmpty()) {
            return;
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ResourceToModeRel");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("ResourceToModeRel", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
            MDMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleteAssociatedResourceEntry - {0}", ex);
        }
    }

    /**
     * Device names are fetched in one call for all ids. A device missing from that map gets a null
     * name in its event. Exceptions propagate to the caller's try block.
     */
    private void addProfileSwitchSettingsRemoveEventLog(List resourceIds, Long userId, Long customerId) throws Exception {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        HashMap deviceDetails = ManagedDeviceHandler.getInstance().getDeviceNames(resourceIds);
        for (int i = 0; i < resourceIds.size(); i++) {
            Long resourceId = (Long) resourceIds.get(i);
            String deviceName = (String) deviceDetails.get(resourceId);
            // The same user name is looked up again for each device in the loop, because the
            // lookup sits inside it.
            String userName = userId != null ? DMUserHandler.getUserNameFromUserID(userId) : null;
            MDMEventLogHandler.getInstance().MDMEventLogEntry(72652, resourceId, userName, "mdm.device.switch_work_mode_settings.removed", deviceName, customerId);
        }
    }
}
