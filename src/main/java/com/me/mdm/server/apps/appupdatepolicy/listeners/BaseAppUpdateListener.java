/*
 * Refreshes app version status, level by level, for every resource that has updates for the given
 * apps. Groups are processed first, then users not already reached through a group, then devices
 * not reached through a group or a user. As a result, each resource is handled once per call.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.me.mdm.server.apps.appupdatepolicy.core.AppUpdatesToResourceHandler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseAppUpdateListener {

	protected static Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");

	protected void invokeAppUpdateListener(Optional<Collection<Long>> optional,List<Long> appIdList){
		
		logger.log(Level.INFO,"Invoke app update listener called for app Ids {0} labelIds {1}",new Object[]{appIdList,optional});
		try {
			//Processing group resources first, then users and devices not already covered by them
			Collection<Long> associatedGroupSet = AppUpdatesToResourceHandler.getInstance(101).getResourcesWhichHasUpdatesForGivenApp(appIdList,optional);
			Map<Integer, Collection<Long>> groupProcessedList = AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(101, associatedGroupSet, appIdList);
			// Done with group Id management

			Collection<Long> associatedUserSet = AppUpdatesToResourceHandler.getInstance(2).getResourcesWhichHasUpdatesForGivenApp(appIdList,optional);
			// This set comes from the returned map and always exists, so removeAll never receives
			// null. Example: if group g1 contains user u1 with device d1, u1 is skipped in the
			// user pass and d1 in the device pass.
			Collection<Long> alreadyProcessedUserList = groupProcessedList.get(2);
			associatedUserSet.removeAll(alreadyProcessedUserList);		//Removing the elements ,since its already processed in group scope
			Map<Integer, Collection<Long>> userProcessedList = AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(2, associatedUserSet, appIdList);
			// Done with user id scope

			Collection<Long> associatedDeviceSet = AppUpdatesToResourceHandler.getInstance(120).getResourcesWhichHasUpdatesForGivenApp(appIdList,optional);
			Collection<Long> alreadyProcessedDeviceList = groupProcessedList.get(120);
			// Merges the user-pass devices into the group-pass device set in place, forming one
			// exclusion set for the final pass.
			alreadyProcessedDeviceList.addAll(userProcessedList.get(120));
			associatedDeviceSet.removeAll(alreadyProcessedDeviceList);
			AssociatedAppVersionChangeListener.invokeAssociatedAppVersionStatusChangeListener(120, associatedDeviceSet, appIdList);  
		}
		catch (Exception exception){
			logger.log(Level.SEVERE, "Exception in BaseAppUpdateListener", exception);
		}
	}
}
