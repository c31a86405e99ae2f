/*
 * Queues Android native-agent device commands for collection operations: installing and removing
 * profiles, apps, app blocklists, data-usage profiles, app configurations, announcements and
 * schedule configurations. Most overrides read the resource list, collection list,
 * profile-to-collection map and per-collection applicable devices from the task data. They then
 * clear conflicting commands still queued for the same profile, record a collection-to-resource
 * status, assign the collection's commands and notify the devices last, so the notification
 * follows the queued work. The blocklist overrides split profile-owner devices from the rest and
 * issue separate container and in-device commands. A private query helper finds devices that have
 * container-scoped installs of blocklisted apps.
 */
package com.adventnet.sym.server.mdm.config.task.android;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.apps.android.AndroidAppLicenseMgmtHandler;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.task.AndroidCollectionCommandTask;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandHandler;
import com.adventnet.sym.server.mdm.config.task.CollectionCommandTaskData;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.announcement.handler.AndroidAnnouncementCommandTaskHandler;
import com.me.mdm.server.apps.blacklist.DeviceBlacklistHandler;
import com.me.mdm.server.apps.blocklist.service.BlocklistDBHandler;
import com.me.mdm.server.config.MDMConfigUtil;
import com.me.mdm.server.datausage.DataUsageUtil;
import com.me.mdm.server.notification.NotificationHandler;
import com.me.mdm.server.profiles.MDMCollectionNotApplicableHandler;
import com.me.mdm.server.profiles.MDMConfigNotApplicableHandler;
import com.me.mdm.server.profiles.android.AndroidConfigToDevicePolicyHandler;
import com.me.mdm.server.seqcommands.SeqCmdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Every override receives the whole task in one CollectionCommandTaskData and keeps no state
 * between calls; the numeric status codes, remark keys and notification type 2 are passed through
 * to the called handlers unchanged.
 */
public class NativeAgentCollectionCommandTask extends AndroidCollectionCommandTask
{

    /**
     * Only collections grouped under scope key 0 are installed; collections under key 0x3 are just
     * marked with status 8 and a not-supported remark, for every resource in the task.
     */
    @Override
    public void installProfile(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** Install Profile sub task initiated in AndroidNativeAgentCollectionCommandTask: {0}", collectionCommandTaskData);

        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        List collectionList = collectionCommandTaskData.getCollectionList();
        Long customerId = collectionCommandTaskData.getCustomerId();
        // This task property must be present, because getOrDefault is called on the cast map with
        // no null check.
        Map<Integer, List<Long>> collectionIdsBasedOnScope = (Map<Integer, List<Long>>)collectionCommandTaskData.getTaskProperties().get("collectionIdsBasedOnScope");
        // A missing 0x3 key yields an empty list, so the not-supported status update is skipped
        // rather than called with nothing.
        List notApplicableCollnIds = collectionIdsBasedOnScope.getOrDefault(0x3, new ArrayList());
        if(!notApplicableCollnIds.isEmpty())
        {
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(collectionCommandTaskData.getResourceList(), notApplicableCollnIds, 8, "dc.mdm.devicemgmt.not_supported_profile_platform");
        }
        // The list read from getCollectionList earlier is replaced here, so only key-0 collections
        // reach the loop; if that key is absent the loop does nothing, but restriction association
        // and the notification below still run for the whole resource list.
        collectionList = collectionIdsBasedOnScope.getOrDefault(0, new ArrayList());
        // Every installed collection gets the same status code and waiting-for-device-info remark.
        int collResConstant = 18;
        String remark="mdm.profile.distribution.waitingfordeviceinfo";
        // Both removals are skipped when the profile map is null or empty; when they run, they
        // clear queued commands before new ones are assigned, so a device does not hold both the
        // old and new commands.
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()))
        {
            /* This is used to remove inprogress install profile cmds pending to device */
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(resourceList, profileCollectionMap, true, "InstallProfile");

            // Removes queued sequential commands for earlier versions of the same profiles, using
            // the same resource list and profile map.
            SeqCmdUtils.removeEarlierVersionSeqProfileCommand(resourceList, profileCollectionMap);
        }

        // Insertion order keeps collections in loop order for associateRestrictionConfig; a
        // collection whose getConfigIds returns null still gets an entry, with a null value.
        Map<Long, List> collnToConfigIds = new LinkedHashMap<Long, List>();

        for (int j = 0; j < collectionList.size(); j++)
        {
            Long collectionID = (Long)collectionList.get(j);

            Long profileId = collectionCommandTaskData.getProfileIdForCollection(collectionID);
            List configIds = MDMConfigUtil.getConfigIds(collectionID);
            collnToConfigIds.put(collectionID, configIds);
            // A fresh copy per collection, so devices found not applicable for one collection are
            // still candidates for the next.
            List collectionResourceList = new ArrayList(resourceList);
            if (configIds != null)
            {
                // Config-level listeners get a copy of the full resource list, and
                // collection-level listeners below get the list itself; both start from all
                // devices, not the already reduced list. Example: resources [1,2,3], config pass
                // returns [2], collection pass returns [3], leaving [1] for status and commands.
                List naList = MDMConfigNotApplicableHandler.getInstance(profileId, collectionID).invokeConfigNotApplicationListeners(configIds, new ArrayList(resourceList), collectionCommandTaskData.getCustomerId());
                collectionResourceList.removeAll(naList);
                profileDistributionLog.log(Level.INFO, "Marked following devices {0} for collection {1} as not applicable", new Object[]{naList, collectionList.get(j)});

                List collectionNAList = new MDMCollectionNotApplicableHandler(collectionID).invokeCollectionNotApplicableListener(configIds, resourceList, collectionCommandTaskData.getCustomerId());
                collectionResourceList.removeAll(collectionNAList);
                profileDistributionLog.log(Level.INFO, "Marked following devices {0} for collection List{1} as not applicable", new Object[]{collectionNAList, collectionList.get(j)});
            }
            // Status and commands go only to the devices left after both not-applicable passes,
            // and only this collection's commands with the task's command name are fetched.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(collectionResourceList, collectionID, collResConstant, remark);
            List commandList = DeviceCommandRepository.getInstance().
                    getCollectionIdsCommandList(Arrays.asList(new Long[]{collectionID}), collectionCommandTaskData.getCommandName());
            DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, collectionResourceList);
        }

        // Runs once after the loop over the full resource list, with the per-collection config IDs
        // gathered above.
        new AndroidConfigToDevicePolicyHandler(186, customerId).associateRestrictionConfig(resourceList, collnToConfigIds, customerId);
        // The notification goes to every resource in the task, including devices marked not
        // applicable above.
        NotificationHandler.getInstance().SendNotification(resourceList, 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "****** Install Profile sub task completed in AndroidNativeAgentCollectionCommandTask ******");
    }

    /**
     * Works from each collection's applicable devices instead of the flat resource list, and
     * dissociates restriction configs after all commands are queued.
     */
    @Override
    public void uninstallProfile(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {

        profileDistributionLog.log(Level.INFO, "****** Uninstall Profile sub task initiated in AndroidNativeAgentCollectionCommandTask: {0}", collectionCommandTaskData);

        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        List collectionList = collectionCommandTaskData.getCollectionList();
        Long customerId = collectionCommandTaskData.getCustomerId();
        /* Removes any install or remove profile command in queue for this device*/
        HashMap<Long, List> collectionToApplicableRes = collectionCommandTaskData.getCollectionToApplicableResource();
        // Requires both maps to be non-empty; this overload takes the per-collection applicable
        // map rather than the resource list used during install.
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()) && (collectionToApplicableRes != null) && (!collectionToApplicableRes.isEmpty()))
        {
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collectionToApplicableRes, profileCollectionMap, false, "InstallProfile");
        }

        // Uses the same status code and remark that installProfile uses.
        int collResConstant = 18;
        String remark="mdm.profile.distribution.waitingfordeviceinfo";
        Set finalResourceSetToSendNotification = new HashSet();

        // A plain HashMap, so collection order is not kept here, unlike the install path.
        Map<Long, List> collnToConfigIds = new HashMap<Long, List>();

        for (int j = 0; j < collectionList.size(); j++)
        {
            Long collectionId = (Long)collectionList.get(j);
            List configIds = MDMConfigUtil.getConfigIds(collectionId);
            collnToConfigIds.put(collectionId, configIds);
            // The applicable map must hold a non-null list for every collection in the task, or
            // the copy constructor throws; the copy keeps the map's list untouched.
            List clonedResourceList = new ArrayList(collectionToApplicableRes.get(collectionId));
            /*If there's any profile available for the collection that has not been sent to the device, remove it from the queue*/
            new CollectionCommandHandler().removeInstallProfileCommandFromDevice(clonedResourceList, Arrays.asList(new Long[]{collectionId}), "InstallProfile");

            /*Update status as sent command*/
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(clonedResourceList, collectionId, collResConstant, remark);

            /*Assign the collection's commands to the devices */
            List commandList = DeviceCommandRepository.getInstance().getCollectionIdsCommandList(Arrays.asList(new Long[]{collectionId}), collectionCommandTaskData.getCommandName());
            DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, clonedResourceList);

            // The set removes devices shared by several collections, so each is notified once; it
            // is turned into a list just before sending.
            finalResourceSetToSendNotification.addAll(clonedResourceList);
        }

        /*Dissociate all restriction configuration from devices*/
        new AndroidConfigToDevicePolicyHandler(186, customerId).dissociateRestrictionConfig(collnToConfigIds, customerId, collectionToApplicableRes);

        List finalResourceListToSendNotification = new ArrayList(finalResourceSetToSendNotification);
        NotificationHandler.getInstance().SendNotification(finalResourceListToSendNotification, 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "************** Uninstall profile sub task completed in AndroidNativeAgentCollectionCommandTask *************");
    }

    /**
     * App assignment is delegated as a whole to the license handler with the raw task properties;
     * no per-collection status or command loop runs here.
     */
    @Override
    public void installApp(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {

        profileDistributionLog.log(Level.INFO, "****** Install App sub task initiated in AndroidNativeAgentCollectionCommandTask: {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        Map<Long, List> collectionToApplicableRes = collectionCommandTaskData.getCollectionToApplicableResource();


        // This removal of queued RemoveApplication commands runs without the null and empty guard
        // that the next call has, and it uses the flat resource list.
        ProfileAssociateHandler.removeCollectionCommandsForSameProfile(resourceList, profileCollectionMap, false, "RemoveApplication");
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()) && (collectionToApplicableRes != null) && (!collectionToApplicableRes.isEmpty()))
        {
            // Clears queued InstallApplication commands for the same profiles, per collection's
            // applicable devices, before the new assignment.
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collectionToApplicableRes, profileCollectionMap, true, "InstallApplication");
        }

        Properties properties = collectionCommandTaskData.getTaskProperties();
        profileDistributionLog.log(Level.INFO, "[Android Native Agent] Initiating Assign app for devices for {0}", properties);
        // The whole properties object is handed over, so the handler reads whatever keys it needs
        // from the task.
        new AndroidAppLicenseMgmtHandler().assignAppForDevices(properties);

        profileDistributionLog.log(Level.INFO, "[Android Native Agent] Assign app for devices completed");

        DeviceCommandRepository cmdRepo = DeviceCommandRepository.getInstance();
        /*Sync app catalog, app configuration and app permission policy on the devices*/
        cmdRepo.addAndroidSyncAppCatalogCmd(resourceList);
        // Configuration and permission-policy commands are added for every device in the task,
        // after the catalog sync and before the notification.
        cmdRepo.addApplicationConfigurationCommand(resourceList);
        cmdRepo.addAppPermissionPolicyCommand(resourceList);

        // Every device in the task is notified, whether or not the assignment step gave it
        // anything.
        NotificationHandler.getInstance().SendNotification(resourceList, 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "****** Install App sub task completed in AndroidNativeAgentCollectionCommandTask **********");
    }

    /**
     * Uninstalls through the license handler first, clears queued install commands, then sends
     * removal commands only to devices not handled by direct removal.
     */
    @Override
    public void uninstallApp(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** Uninstall App sub task initiated in AndroidNativeAgentCollectionCommandTask :{0}", collectionCommandTaskData);
        Long customerId = collectionCommandTaskData.getCustomerId();
        List collectionList = collectionCommandTaskData.getCollectionList();
        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        HashMap<Long, List> collectionToApplicableRes = collectionCommandTaskData.getCollectionToApplicableResource();
        AndroidAppLicenseMgmtHandler androidAppLicenseMgmtHandler = new AndroidAppLicenseMgmtHandler();
        // Runs before queued InstallApplication commands are cleared, with the full task data.
        androidAppLicenseMgmtHandler.uninstallApps(collectionCommandTaskData);
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()) && (collectionToApplicableRes != null) && (!collectionToApplicableRes.isEmpty()))
        {
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collectionToApplicableRes, profileCollectionMap, false, "InstallApplication");
        }

        // Keyed by collection ID; the devices listed for a collection are handled by direct
        // removal and get no queued command below.
        HashMap<Long, List> directRemovalList = androidAppLicenseMgmtHandler.handleDirectAppRemoval(collectionCommandTaskData);
        int collResConstant = 18;
        Set finalResourceSetToSendNotification = new HashSet();
        for (int j = 0; j < collectionList.size(); j++)
        {
            // The applicable map must hold a list for each collection in the task; the copy lets
            // direct-removal devices be dropped without changing the map.
            List clonedResourceList = new ArrayList(collectionToApplicableRes.get((Long)collectionList.get(j)));
            if (directRemovalList.containsKey((Long)collectionList.get(j)))
            {
                // Example: applicable [1,2,3] and direct removal [2] leave [1,3] for the status
                // update and the removal command.
                clonedResourceList.removeAll(directRemovalList.get((Long)collectionList.get(j)));
            }
            // This overload takes no remark, unlike the profile paths.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(clonedResourceList, (Long)collectionList.get(j), collResConstant);
            List commandList = DeviceCommandRepository.getInstance().
                    getCollectionIdsCommandList(Arrays.asList(collectionList.get(j)), collectionCommandTaskData.getCommandName());
            // Devices left after direct removal receive this collection's commands under the
            // task's command name.
            DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, clonedResourceList);

            finalResourceSetToSendNotification.addAll(clonedResourceList);
        }

        List finalResourceListToSendNotification = new ArrayList(finalResourceSetToSendNotification);
        // The catalog sync goes to every device in the task, including direct-removal devices,
        // while the notification below goes only to devices that got a removal command.
        DeviceCommandRepository.getInstance().addAndroidSyncAppCatalogCmd(resourceList);
        NotificationHandler.getInstance().SendNotification(finalResourceListToSendNotification, 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "****** Uninstall App sub task completed in AndroidNativeAgentCollectionCommandTask");
    }

    /**
     * Profile-owner devices get only the container command; other devices get the in-device
     * command, and those among them with container-scoped blocklisted apps also get the container
     * command.
     */
    @Override
    public void blackListApp(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** Blacklist App sub task initiated in AndroidNativeAgentCollectionCommandTask: {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        List collectionList = collectionCommandTaskData.getCollectionList();

        int collResConstant = 18;
        // Status is written for every resource and collection before the profile-owner split, with
        // remark "--" and a FALSE flag.
        MDMCollectionStatusUpdate.updateStatusForCollntoResDO(resourceList, collectionList, collResConstant, "--",Boolean.FALSE);

        /*Marking DirectBlacklist as true if the device is in scope of Direct Install*/
        BlocklistDBHandler.updateCollnToResDirectBlocklist(resourceList, collectionList);
        // A null or empty result skips the container-only branch, leaving all devices for the
        // in-device branch.
        List profileOwnerList = ManagedDeviceHandler.getInstance().getProfileOwnerList(resourceList);
        if((profileOwnerList != null) && (!profileOwnerList.isEmpty())) {
            // A command row is created by name first, and its ID is what the chunked assignment
            // uses.
            Long commandID = DeviceCommandRepository.getInstance().addCommand("BlacklistAppInContainer");
            // The two status updates run in this order, with the argument pairs (8,0) then (1,1),
            // before the command is assigned.
            new DeviceBlacklistHandler().updateResourcetoBlacklistAppStatus(profileOwnerList, collectionList, 8, 0);
            new DeviceBlacklistHandler().updateResourcetoBlacklistAppStatus(profileOwnerList, collectionList, 1, 1);
            DeviceCommandRepository.getInstance().assignCommandToDevicesInChunck(profileOwnerList, commandID);
            NotificationHandler.getInstance().SendNotification(profileOwnerList, 2, NotificationHandler.BAL_PRIORITY);

            // Changes the resource list in place, so the next branch, its container lookup and its
            // notification cover only non-profile-owner devices.
            resourceList.removeAll(profileOwnerList);
        }

        if((resourceList != null) && (!resourceList.isEmpty())) {
            // Every remaining device gets the in-device command, whether or not it has a work
            // container.
            Long commandID = DeviceCommandRepository.getInstance().addCommand("BlacklistAppInDevice");
            DeviceCommandRepository.getInstance().assignCommandToDevicesInChunck(resourceList, commandID);

            // Only devices whose matching installs meet the helper's scope criterion come back; an
            // empty result, including after a query failure, skips the container command.
            List containerResList = getResourceListWithWorkContainerForBlacklist(resourceList, collectionList);
            if(containerResList.size() != 0) {
                commandID = DeviceCommandRepository.getInstance().addCommand("BlacklistAppInContainer");
                new DeviceBlacklistHandler().updateResourcetoBlacklistAppStatus(containerResList, collectionList, 1, 1);
                // This non-chunked overload takes the command ID first and the device list second.
                DeviceCommandRepository.getInstance().assignCommandToDevices(commandID, containerResList);
            }

            // Non-profile-owner devices are notified once, even when they received both commands.
            NotificationHandler.getInstance().SendNotification(resourceList, 2, NotificationHandler.BAL_PRIORITY);
        }
    }

    /**
     * Mirrors blackListApp, but the merged collection-to-app-resource map from the task properties
     * is passed to every status update.
     */
    @Override
    public void removeBlacklisting(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** remove Blacklist App sub task initiated in AndroidNativeAgentCollectionCommandTask : {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        List collectionList = collectionCommandTaskData.getCollectionList();
        int collResConstant = 18;
        // The cast property may be null if the task lacks it; it is forwarded as given to the
        // status handlers.
        HashMap<Integer,List> collnToRes = (HashMap<Integer, List>) collectionCommandTaskData.getTaskProperties().get("mergedCollnToAppRes");
        // Status for all resources and collections is written before the profile-owner split.
        MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, collectionList, collResConstant, "--", collnToRes);

        List profileOwnerList = ManagedDeviceHandler.getInstance().getProfileOwnerList(resourceList);
        if((profileOwnerList != null) && (!profileOwnerList.isEmpty())) {
            Long commandID = DeviceCommandRepository.getInstance().addCommand("RemoveBlacklistAppInContainer");
            // Status updates use (8,0) then (6,1) here, where blocklisting uses (8,0) then (1,1).
            new DeviceBlacklistHandler().updateResourcetoBlacklistAppStatus(profileOwnerList, collectionList, 8, 0,collnToRes);
            new DeviceBlacklistHandler().updateResourcetoBlacklistAppStatus(profileOwnerList, collectionList, 6, 1,collnToRes);
            DeviceCommandRepository.getInstance().assignCommandToDevicesInChunck(profileOwnerList, commandID);
            NotificationHandler.getInstance().SendNotification(profileOwnerList, 2, NotificationHandler.BAL_PRIORITY);

            // Removes profile-owner devices from the list in place, so the code below handles only
            // the remaining devices.
            resourceList.removeAll(profileOwnerList);
        }

        if((resourceList != null) && (!resourceList.isEmpty())) {
            /* Remove Blocklist in Normal apps */
            Long commandID = DeviceCommandRepository.getInstance().addCommand("RemoveBlacklistAppInDevice");
            DeviceCommandRepository.getInstance().assignCommandToDevicesInChunck(resourceList, commandID);

            /* Remove blocklist in container apps */
            List containerResList = getResourceListWithWorkContainerForBlacklist(resourceList, collectionList);
            if(containerResList.size() != 0) {
                commandID = DeviceCommandRepository.getInstance().addCommand("RemoveBlacklistAppInContainer");
                // Only the (6,1) update is applied to these devices, with no (8,0) update
                // beforehand.
                new DeviceBlacklistHandler().updateResourcetoBlacklistAppStatus(containerResList, collectionList, 6, 1,collnToRes);
                DeviceCommandRepository.getInstance().assignCommandToDevices(commandID, containerResList);
            }
            NotificationHandler.getInstance().SendNotification(resourceList, 2, NotificationHandler.BAL_PRIORITY);
        }
    }

    /**
     * Profile-owner devices are treated as not applicable: they get status 8 with a
     * supervised-devices remark instead of a command.
     */
    @Override
    public void installDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** Install Data Profile sub task (Android) initiated : {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        // Copy of the task's devices narrowed to profile owners; the task's resource list itself
        // is untouched.
        List notApplicableList =  new ArrayList(resourceList);
        notApplicableList.retainAll(ManagedDeviceHandler.getInstance().getProfileOwnerList(resourceList));
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        Map<Long, List> collnToApplicableResource = collectionCommandTaskData.getCollectionToApplicableResource();

        List collectionList = collectionCommandTaskData.getCollectionList();
        int collResConstant = 18;
        Set finalNotitifcationSet = new HashSet();
        String remark="mdm.profile.distribution.waitingfordeviceinfo";
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()))
        {
            // Only the profile map is checked here, so the applicable map is passed even when it
            // is empty.
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collnToApplicableResource, profileCollectionMap, true, "InstallDataProfile");
        }

        for (int j = 0; j < collectionList.size(); j++)
        {
            // Example: resources [1,2,3], profile owners [2], applicable for this collection
            // [1,2,4]. Keeping task devices gives [1,2], the not-applicable list is [2], and
            // device 1 alone gets the command; device 4 is not touched.
            List clonedResourceList = new ArrayList(collnToApplicableResource.get(collectionList.get(j)));
            clonedResourceList.retainAll(resourceList);
            List notApplicableCollnResourceList=new ArrayList(collnToApplicableResource.get(collectionList.get(j)));
            notApplicableCollnResourceList.retainAll(notApplicableList);
            clonedResourceList.removeAll(notApplicableCollnResourceList);
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(clonedResourceList, (Long)collectionList.get(j), collResConstant, remark);
            List commandList = DeviceCommandRepository.getInstance().getCollectionIdsCommandList(Arrays.asList(collectionList.get(j)), collectionCommandTaskData.getCommandName());

            finalNotitifcationSet.addAll(clonedResourceList);
            DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, clonedResourceList);
            // Written after the command assignment, and only for this collection's applicable
            // profile-owner devices.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(notApplicableCollnResourceList, (Long)collectionList.get(j), 8, "mdm.tem_policy_supported_supervised_devices_android");
        }
        profileDistributionLog.log(Level.INFO, "Final set of devices for which TEM policy is applicable are {0}", new Object[]{finalNotitifcationSet});
        NotificationHandler.getInstance().SendNotification(new ArrayList(finalNotitifcationSet), 2, NotificationHandler.BAL_PRIORITY);
        DataUsageUtil dataUsage=new DataUsageUtil();
        // Data usage is recomputed for each collection in the list, using every device that was
        // sent a command across all collections.
        for (Object collectionId : collectionList) {
            dataUsage.reComputeDataUsage((Long)collectionId, new ArrayList(finalNotitifcationSet));
        }
        profileDistributionLog.log(Level.INFO, "****** Install Data Profile sub task completed ******");
    }

	/**
	 * Clears queued commands for the same profile, then sends removal commands to each
	 * collection's applicable devices that are also in the task.
	 */
	@Override
	public void removeDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception
	{
        profileDistributionLog.log(Level.INFO, "****** Uninstall Data Profile sub task (Android) initiated : {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        List collectionList = collectionCommandTaskData.getCollectionList();
        HashMap<Long, List> collectionToApplicableRes = collectionCommandTaskData.getCollectionToApplicableResource();
        // Requires both maps to be non-empty before clearing queued RemoveDataProfile commands.
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()) && (collectionToApplicableRes != null) && (!collectionToApplicableRes.isEmpty()))
        {
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collectionToApplicableRes, profileCollectionMap, false, "RemoveDataProfile");
        }

        int collResConstant = 18;
        Set finalResourceListToSendNotification = new HashSet();
        for (int j = 0; j < collectionList.size(); j++)
        {
            List clonedResourceList = new ArrayList(collectionToApplicableRes.get((Long)collectionList.get(j)));
            // Narrows the collection's applicable devices to the task's resources, so devices
            // outside this task are left alone.
            clonedResourceList.retainAll(resourceList);
            // Removes queued InstallDataProfile commands for these devices across the whole
            // collection list, not only the current collection.
            new CollectionCommandHandler().removeInstallProfileCommandFromDevice(clonedResourceList, collectionList, "InstallDataProfile");
            // This status update takes no remark.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(clonedResourceList, (Long)collectionList.get(j), collResConstant);
            List commandList = DeviceCommandRepository.getInstance().
                    getCollectionIdsCommandList(Arrays.asList(collectionList.get(j)), collectionCommandTaskData.getCommandName());

            DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, clonedResourceList);
            // The set removes devices shared by several collections, so each is notified once.
            finalResourceListToSendNotification.addAll(clonedResourceList);
            /*Remove sequential install profile cmd, if any */
            SeqCmdUtils.removeSeqInstallProfileCmd(resourceList, collectionList);
        }

        NotificationHandler.getInstance().SendNotification(new ArrayList(finalResourceListToSendNotification), 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "************** Uninstall Data profile sub task completed *************");
		
	}

    /**
     * Status is written per collection for its applicable devices; commands for all collections
     * are then fetched in one call and assigned to the combined device set.
     */
    @Override
    public void installAppConfiguration(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** Install App Config sub task initiated in AndroidNativeAgentCollectionCommandTask : {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        Map<Long, List> collnToApplicableResource = collectionCommandTaskData.getCollectionToApplicableResource();
        List collectionList = collectionCommandTaskData.getCollectionList();
        int collResConstant = 18;
        String remark="mdm.profile.distribution.waitingfordeviceinfo";
        // Requires both maps to be non-empty before clearing queued
        // InstallApplicationConfiguration commands for the same profiles.
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()) && (collnToApplicableResource != null) && (!collnToApplicableResource.isEmpty()))
        {
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collnToApplicableResource, profileCollectionMap, true, "InstallApplicationConfiguration");
        }
        Set finalResourceSetToSendNotification = new HashSet();

        for (int i = 0; i < collectionList.size(); i++)
        {
            // The applicable map must hold a list for every collection in the task; the copy
            // leaves the map's own list unchanged.
            List clonedResourceList = new ArrayList(collnToApplicableResource.get((Long)collectionList.get(i)));
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(clonedResourceList, (Long)collectionList.get(i), collResConstant, remark);

            finalResourceSetToSendNotification.addAll(clonedResourceList);
        }

        List finalResourceListToSendNotification = new ArrayList(finalResourceSetToSendNotification);
        // One call fetches commands for every collection in the task, and the same list goes to
        // every device in the union.
        List commandList = DeviceCommandRepository.getInstance().getCollectionIdsCommandList(collectionList, collectionCommandTaskData.getCommandName());
        DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, finalResourceListToSendNotification);
        NotificationHandler.getInstance().SendNotification(finalResourceListToSendNotification, 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "****** Install App Config sub task completed in AndroidNativeAgentCollectionCommandTask ******");
    }

    /**
     * Records status and clears queued install commands per collection, then assigns all
     * collections' removal commands to the combined applicable devices.
     */
    @Override
    public void removeAppConfiguration(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** Remove app config sub task initiated in AndroidNativeAgentCollectionCommandTask: {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        List collectionList = collectionCommandTaskData.getCollectionList();
        Map<Long, List> collnToApplicableResource = collectionCommandTaskData.getCollectionToApplicableResource();
        // Requires both maps to be non-empty before clearing queued RemoveApplicationConfiguration
        // commands.
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()) && (collnToApplicableResource != null) && (!collnToApplicableResource.isEmpty()))
        {
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collnToApplicableResource, profileCollectionMap, false, "RemoveApplicationConfiguration");
        }

        int collResConstant = 18;
        String remark="mdm.profile.distribution.waitingfordeviceinfo";
        Set finalResourceSetToSendNotification = new HashSet();
        for (int i = 0; i < collectionList.size(); i++)
        {
            // No copy is made: the map's own list goes to the status update and command removal,
            // and it must be non-null for every collection.
            List clonedResourceList = collnToApplicableResource.get((Long)collectionList.get(i));
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(clonedResourceList, (Long)collectionList.get(i), collResConstant, remark);
            // Clears only this collection's queued InstallApplicationConfiguration commands from
            // its applicable devices, after the status is written.
            new CollectionCommandHandler().removeInstallProfileCommandFromDevice(clonedResourceList, Arrays.asList(collectionList.get(i)), "InstallApplicationConfiguration");

            finalResourceSetToSendNotification.addAll(clonedResourceList);
        }

        List finalResourceListToSendNotification = new ArrayList(finalResourceSetToSendNotification);
        // Commands for all collections are fetched together and assigned to the deduplicated union
        // of applicable devices.
        List commandList = DeviceCommandRepository.getInstance().getCollectionIdsCommandList(collectionList, collectionCommandTaskData.getCommandName());
        DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, finalResourceListToSendNotification);
        NotificationHandler.getInstance().SendNotification(finalResourceListToSendNotification, 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "************** Remove app config sub task completed in AndroidNativeAgentCollectionCommandTask *************");
    }

    /**
     * Delegates wholly to the announcement handler, with no status update or notification here.
     */
    @Override
    public void installAnnouncement(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        new AndroidAnnouncementCommandTaskHandler().executeInstallCommandForDevice(collectionCommandTaskData);
    }

    /**
     * Uses the full resource list for every collection, with no per-collection applicable filter;
     * the queued-command removal depends only on the profile map.
     */
    @Override
    public void installScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "Installing schedule configuration for the commandTaskData in AndroidNativeAgentCollectionCommandTask", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        List collectionList = collectionCommandTaskData.getCollectionList();
        int collResConstant = 18;
        String remark="mdm.profile.distribution.waitingfordeviceinfo";
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()))
        {
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(resourceList, profileCollectionMap, true, "InstallScheduleConfiguration");
        }
        for (int j = 0; j < collectionList.size(); j++)
        {
            // Each collection gets the same status code and remark for every device in the task.
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(resourceList, (Long)collectionList.get(j), collResConstant, remark);
        }
        // Commands for all collections are fetched in one call and assigned to every device in the
        // task.
        List commandList = DeviceCommandRepository.getInstance().
                getCollectionIdsCommandList(collectionList, collectionCommandTaskData.getCommandName());
        DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, resourceList);

        NotificationHandler.getInstance().SendNotification(resourceList, 2, NotificationHandler.BAL_PRIORITY);
        profileDistributionLog.log(Level.INFO, "Installing schedule components is complete in AndroidNativeAgentCollectionCommandTask");
    }

    /**
     * Clears queued commands using the applicable map, but records status and removes pending
     * installs using the full resource list.
     */
    @Override
    public void removeScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception
    {
        profileDistributionLog.log(Level.INFO, "****** Remove ScheduleConfig in AndroidNativeAgentCollectionCommandTask *******  {0}", collectionCommandTaskData);
        List resourceList = collectionCommandTaskData.getResourceList();
        Map<Long, Long> profileCollectionMap = collectionCommandTaskData.getProfileCollectionMap();
        List collectionList = collectionCommandTaskData.getCollectionList();
        Map<Long, List> collnToApplicableResource = collectionCommandTaskData.getCollectionToApplicableResource();
        // The guard checks the applicable map, even though the loop below uses only the resource
        // list.
        if ((profileCollectionMap != null) && (!profileCollectionMap.isEmpty()) && (collnToApplicableResource != null) && (!collnToApplicableResource.isEmpty()))
        {
            ProfileAssociateHandler.removeCollectionCommandsForSameProfile(collnToApplicableResource, profileCollectionMap, false, "RemoveScheduleConfiguration");
        }
        int collResConstant = 18;
        String remark="mdm.profile.distribution.waitingfordeviceinfo";
        for (int i = 0; i < collectionList.size(); i++)
        {
            // The same list object as resourceList, not a copy; nothing here modifies it.
            List clonedResourceList = resourceList;
            MDMCollectionStatusUpdate.updateStatusForCollntoRes(clonedResourceList, (Long)collectionList.get(i), collResConstant, remark);
            // Clears this collection's queued InstallScheduleConfiguration commands from every
            // device in the task.
            new CollectionCommandHandler().removeInstallProfileCommandFromDevice(clonedResourceList, Arrays.asList(collectionList.get(i)), "InstallScheduleConfiguration");
        }

        // Removal commands for all collections are assigned to every device in the task, then all
        // of them are notified.
        List commandList = DeviceCommandRepository.getInstance().
                getCollectionIdsCommandList(collectionList, collectionCommandTaskData.getCommandName());
        DeviceCommandRepository.getInstance().assignCommandToDevices(commandList, resourceList);

        NotificationHandler.getInstance().SendNotification(resourceList, 2, NotificationHandler.BAL_PRIORITY);

        profileDistributionLog.log(Level.INFO, "************** Remove Schedule Config in AndroidNativeAgentCollectionCommandTask *************");
    }

    /**
     * Joins blocklisted-app collections to app groups, then to installed-app rows, filtering on
     * SCOPE, the given collection IDs and the given resource IDs; it returns each matching
     * resource ID once.
     */
    private List getResourceListWithWorkContainerForBlacklist(List resourceList, List collectionList) {
        List reslist = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("BlacklistAppToCollection"));
        // Both joins use the library's join-type code 2, chaining collection to app group on
        // APP_GROUP_ID and app group to installed app on APP_ID.
        selectQuery.addJoin(new Join("BlacklistAppToCollection", "MdAppToGroupRel", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, 2));
        selectQuery.addJoin(new Join("MdAppToGroupRel", "MdInstalledAppResourceRel", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        // SCOPE is compared with the value 1 using comparator code 0; the two criteria below
        // compare against the passed arrays using code 8.
        Criteria scopeCriteria = new Criteria(Column.getColumn("MdInstalledAppResourceRel", "SCOPE"), 1, 0);
        Criteria collectionCriteria = new Criteria(Column.getColumn("BlacklistAppToCollection", "COLLECTION_ID"), collectionList.toArray(), 8);
        Criteria resCriteria = new Criteria(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"), resourceList.toArray(), 8);
        selectQuery.setCriteria(collectionCriteria.and(scopeCriteria).and(resCriteria));
        // Three columns are selected, but only RESOURCE_ID is read from each row.
        selectQuery.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MdInstalledAppResourceRel", "SCOPE"));
        try {
            DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
            // Rows are read from the installed-app table only, since the result holds one row per
            // matching install.
            Iterator iterator = dataObject.getRows("MdInstalledAppResourceRel");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long resID = (Long)row.get("RESOURCE_ID");
                // A device with several matching blocklisted apps is added once, in first-seen
                // order; contains is a linear scan of the list.
                if(!reslist.contains(resID)) {
                    reslist.add(resID);
                }
            }
        } catch (DataAccessException e) {
            // On a data-access failure the IDs gathered so far, usually none, are returned, so
            // callers skip or shorten the container command instead of failing.
            profileDistributionLog.log(Level.WARNING, "unable to add blacklist command for container", e);
        }
        return reslist;
    }
}
