/*
 * Dispatches Android collection commands for profiles, apps, blocklists, data usage, app
 * configuration, announcements and schedules. The target devices are split by type and each group
 * is handed to an agent-specific subtask. Every public command method passes the command name from
 * the task data to initiateCollectionCommandTask. That method asks ManagedDeviceHandler to group
 * the resources, logs those left out of every group, narrows the shared task data to each group in
 * turn and calls initializeCommand on a Google or native agent task. The method run on the subtask
 * is chosen from the command name in the data, not from the method first called, and the same
 * CollectionCommandTaskData object is reused and overwritten for each group.
 */
package com.adventnet.sym.server.mdm.config.task;

import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.config.task.android.GoogleAgentCollectionCommandTask;
import com.adventnet.sym.server.mdm.config.task.android.NativeAgentCollectionCommandTask;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.apps.blacklist.BlocklistCollectionCommandUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class AndroidCollectionCommandTask extends BaseCollectionCommandTask {

    public static Logger profileDistributionLog = Logger.getLogger("MDMProfileDistributionLog");
    private Logger logger = Logger.getLogger("MDMLogger");

    /**
     * Any type key other than 9 falls through to the native agent task, and a new task object is
     * built for each group.
     */
    private AndroidCollectionCommandTask getCollectionCommandTaskForAgentType(int agentType){
        // agent type 9 is handled by the Google agent task
        if(agentType == 9){
            return new GoogleAgentCollectionCommandTask();
        }else{
            return new NativeAgentCollectionCommandTask();
        }
    }

    private void initiateCollectionCommandTask(String commandName, CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        List resourceList = collectionCommandTaskData.getResourceList();
        // Resources are grouped under integer type keys for the data's customer; resources not
        // placed in any group receive no command here.
        Map<Integer, List<Long>> resourceListMap = ManagedDeviceHandler.getInstance().getAndroidResourceListOnMgmtType(resourceList,collectionCommandTaskData.getCustomerId());
        // Logging runs before dispatch and catches its own exceptions, so a failure there never
        // stops the commands.
        logUnmanagedResourceList(resourceList,resourceListMap);
        Iterator<Integer> agentTypeItr = resourceListMap.keySet().iterator();
        while(agentTypeItr.hasNext()){
            int agentType = agentTypeItr.next();
            List<Long> resourceIds = resourceListMap.get(agentType);
            // Mutates the shared data in place, so after the loop it holds the last group's ids;
            // the returned object is that same instance and is ignored here.
            reconstructCollectionCommandDataForResIds(resourceIds, collectionCommandTaskData);
            AndroidCollectionCommandTask androidCollectionCommandTask = getCollectionCommandTaskForAgentType(agentType);
            // Because the subtask is typed as AndroidCollectionCommandTask, initializeCommand
            // calls the subtask's version of the matching method.
            initializeCommand(commandName, collectionCommandTaskData, androidCollectionCommandTask);
        }
    }

    /**
     * Narrows both the resource list and the per-collection resource map to resIds. Example:
     * collection 10 mapped to [1, 2, 3] with resIds [2, 3, 4] gives 10 mapped to [2, 3]; a
     * collection with no overlap keeps its key with an empty list.
     */
    private CollectionCommandTaskData reconstructCollectionCommandDataForResIds(List<Long> resIds, CollectionCommandTaskData collectionCommandTaskData) {
        collectionCommandTaskData.setResourceList(resIds);
        // The resource list is written both through the setter and into the task properties, so
        // readers of either see the same group.
        collectionCommandTaskData.getTaskProperties().put("resourceList",resIds);
        Map<Long, List<Long>> currentCollnToApplicableResource = (Map) collectionCommandTaskData.getTaskProperties().get("collectionToApplicableResource");
        if(currentCollnToApplicableResource != null) {
            HashMap<Long, List> collectionToApplicableResource = new HashMap<Long, List>();
            for (Long collnId : currentCollnToApplicableResource.keySet()) {
                // Copies before retainAll so the map read from the task properties keeps its full
                // lists.
                List tempResIds = new ArrayList();
                tempResIds.addAll(currentCollnToApplicableResource.get(collnId));
                tempResIds.retainAll(resIds);
                collectionToApplicableResource.put(collnId, tempResIds);
            }
            collectionCommandTaskData.setCollectionToApplicableResource(collectionToApplicableResource);
        }
        return collectionCommandTaskData;
    }

    private void logUnmanagedResourceList(List<Long> totalResourceList,Map<Integer, List<Long>> managedResourcesMap){
        try {
            // Flattens every group into one list; removeAll then drops each occurrence of a
            // grouped id from the copy of the input.
            List<Long> managedResourceList = managedResourcesMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            List<Long> unManagedResources = new ArrayList<>(totalResourceList);
            unManagedResources.removeAll(managedResourceList);
            if(!MDMUtil.isCollectionEmpty(unManagedResources)) {
                // Logged at INFO only when at least one id was left out, so an empty input or full
                // coverage logs nothing.
                logger.log(Level.INFO, "Unmanaged ResourceList Found in AssignDeviceCommand Task {0}", unManagedResources);
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception occurred in logUnmanagedResourceList()",ex);
        }
    }
    /**
     * Matches the command name case-insensitively. A name that matches none of these branches does
     * nothing and throws nothing, and a null name throws NullPointerException.
     */
    public void initializeCommand(String commandName, CollectionCommandTaskData collectionCommandTaskData, AndroidCollectionCommandTask androidCollectionCommandTask) throws Exception {

        if (commandName.equalsIgnoreCase("InstallProfile")) {
            androidCollectionCommandTask.installProfile(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("RemoveProfile")) {
            androidCollectionCommandTask.uninstallProfile(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("InstallApplication")) {
            androidCollectionCommandTask.installApp(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("RemoveApplication")) {
            androidCollectionCommandTask.uninstallApp(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("BlacklistAppInDevice")) {
            androidCollectionCommandTask.blackListApp(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("RemoveBlacklistAppInDevice")) {
            androidCollectionCommandTask.removeBlacklisting(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("InstallDataProfile")) {
            androidCollectionCommandTask.installDataUsageProfile(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("RemoveDataProfile")) {
            androidCollectionCommandTask.removeDataUsageProfile(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("InstallApplicationConfiguration")) {
            androidCollectionCommandTask.installAppConfiguration(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("RemoveApplicationConfiguration")) {
            androidCollectionCommandTask.removeAppConfiguration(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("SyncAnnouncement")) {
            androidCollectionCommandTask.installAnnouncement(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("InstallScheduleConfiguration")) {
            androidCollectionCommandTask.installScheduleConfiguration(collectionCommandTaskData);
        } else if (commandName.equalsIgnoreCase("RemoveScheduleConfiguration")) {
            androidCollectionCommandTask.removeScheduleConfiguration(collectionCommandTaskData);
        }
    }

        @Override
    public void installProfile(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        // Groups the collection ids by scope once, before the split by type. They are stored under
        // collectionIdsBasedOnScope, so every subtask receives them in the same task data.
        Map<Integer,List<Long>> collectionIdsBasedOnScope = ProfileUtil.getInstance().getCollnIdsBasedOnScopeForAndroid(collectionCommandTaskData.getCollectionList());
        collectionCommandTaskData.getTaskProperties().put("collectionIdsBasedOnScope" ,collectionIdsBasedOnScope);
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void uninstallProfile(
            CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        // No preparation step: the data goes straight to the split and dispatch.
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void installApp(CollectionCommandTaskData collectionCmdTaskData)
            throws Exception {
        // The base implementation runs first. Each entry of the inherited
        // collectionCommandTaskDataList is then dispatched on its own, and the passed data is not
        // dispatched directly.
        super.installApp(collectionCmdTaskData);
        for (CollectionCommandTaskData collectionCommandTaskData : collectionCommandTaskDataList) {
            String commandName = collectionCommandTaskData.getCommandName();
            initiateCollectionCommandTask(commandName, collectionCommandTaskData);
        }
    }
    
    @Override
    public void uninstallApp(
            CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void blackListApp(
            CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void removeBlacklisting(
            CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        // Runs once on the whole resource list, before it is split by type.
        BlocklistCollectionCommandUtil.allowListApps(collectionCommandTaskData);
        
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void installDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        // Which subtask method runs depends on the data's command name; InstallDataProfile reaches
        // installDataUsageProfile.
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void removeDataUsageProfile(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void installAppConfiguration(
            CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void removeAppConfiguration(
            CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        // With a command name of RemoveApplicationConfiguration, the subtask's
        // removeAppConfiguration is reached.
        String commandName = collectionCommandTaskData.getCommandName();
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }
    
    @Override
    public void installAnnouncement(
            CollectionCommandTaskData collectionCommandTaskData)
            throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        // The subtask's installAnnouncement is reached only when the data's command name is
        // SyncAnnouncement.
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void installScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        // Like the other pass-through methods, this method does no work of its own before the
        // split and dispatch.
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }

    @Override
    public void removeScheduleConfiguration(CollectionCommandTaskData collectionCommandTaskData) throws Exception {
        String commandName = collectionCommandTaskData.getCommandName();
        // A command name outside the branches of initializeCommand makes every group a no-op,
        // though the data is still narrowed for each group.
        initiateCollectionCommandTask(commandName, collectionCommandTaskData);
    }
}
