/*
 * Recomputes the approved app version status of groups, users and devices after their app update
 * policy association changes. A resource type code selects how the given ids are expanded: users
 * also bring in their managed devices, and groups bring in member users, those users' devices, and
 * member devices. For each non-empty level, that level's rule engine resolves policy conflicts
 * into named buckets, and each bucket is written with its own status code. The method returns the
 * expanded sets per type, so callers can skip resources that were already handled.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.adventnet.sym.server.mdm.core.ManagedUserHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.me.mdm.server.apps.appupdatepolicy.core.AppUpdatesToResourceHandler;
import com.me.mdm.server.apps.appupdatepolicy.ruleengine.BaseAppUpdatePolicyRuleEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssociatedAppVersionChangeListener {

	private static final Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");

	/**
	 * Passes a null platform and a null portal-purchase flag to the full overload.
	 */
	public static Map<Integer, Collection<Long>> invokeAssociatedAppVersionStatusChangeListener(int resourceType,
			Collection<Long> resourceIds, Collection<Long> appIds) throws Exception {
		return invokeAssociatedAppVersionStatusChangeListener(resourceType, resourceIds, appIds, null, null);
	}

	/**
	 * Invoke app listener when policy association changes happens.
	 * 
	 * @param resourceType group /user /device
	 * @param resourceIds  resourceIds
	 * @param appIds       apps whose version status is updated for the related resourceIds
	 */
	public static Map<Integer, Collection<Long>> invokeAssociatedAppVersionStatusChangeListener(int resourceType,
			Collection<Long> resourceIds, Collection<Long> appIds, Integer platform,
			Boolean isPurchasedFromPortal) throws Exception {
		logger.log(Level.INFO,
				"invokeAssociatedAppVersionStatusChangeListener called for resourceType {0} resourceIds {1} apps {2}",
				new Object[] { resourceType, resourceIds, appIds });

		Set userList = new HashSet();
		Set groupList = new HashSet();
		Set deviceList = new HashSet();

		// Any type other than 2, 101 or 120 leaves all three sets empty, so no status is written
		// and the result holds three empty sets. Example: type 2 with user u1 owning devices d1
		// and d2 yields users {u1}, devices {d1, d2} and groups {}.
		switch (resourceType){
			case 2:
				userList.addAll(resourceIds);	// adding all userids
				deviceList.addAll(ManagedUserHandler.getInstance().getManagedDevicesListForManagedUsers(new ArrayList(resourceIds)));
				break;
			case 101:
				groupList.addAll(resourceIds);
				// Group members are fetched twice, once as type 2 and once as type 120; because
				// the target is a set, a device reached both through a user and directly appears
				// only once.
				userList.addAll(MDMGroupHandler.getMemberIdListForGroups(new ArrayList(resourceIds), 2));
				deviceList.addAll(ManagedUserHandler.getInstance().getManagedDevicesListForManagedUsers(new ArrayList(userList)));
				deviceList.addAll(MDMGroupHandler.getMemberIdListForGroups(new ArrayList(resourceIds), 120));
				break;
			case 120:
				deviceList.addAll(resourceIds);
				break;
		}
		// Each level is resolved and written separately. The resolved map is keyed by bucket name,
		// and each bucket is written with a fixed status code: ManualDistribution 6,
		// PolicyNotAssociated 1, Scheduled 2, Anytime 5.
		if (groupList.isEmpty() == false) {

			HashMap<String,HashMap<Long,List<Long>>> groupConflictResolvedMap = BaseAppUpdatePolicyRuleEngine.getInstance(101).resolvePolicyConflicts(appIds,groupList);

			AppUpdatesToResourceHandler.getInstance(101,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(groupConflictResolvedMap.get("ManualDistribution"),6);
			AppUpdatesToResourceHandler.getInstance(101,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(groupConflictResolvedMap.get("PolicyNotAssociated"), 1);
			AppUpdatesToResourceHandler.getInstance(101,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(groupConflictResolvedMap.get("Scheduled"), 2);
			AppUpdatesToResourceHandler.getInstance(101,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(groupConflictResolvedMap.get("Anytime"),5);
		}

		// The same four buckets and codes at user level, using the rule engine and handler for
		// type 2.
		if(userList.isEmpty() == false){

			HashMap<String,HashMap<Long,List<Long>>> userConflictResolvedMap = BaseAppUpdatePolicyRuleEngine.getInstance(2).resolvePolicyConflicts(appIds,userList);

			AppUpdatesToResourceHandler.getInstance(2,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(userConflictResolvedMap.get("ManualDistribution"),6);
			AppUpdatesToResourceHandler.getInstance(2,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(userConflictResolvedMap.get("PolicyNotAssociated"), 1);
			AppUpdatesToResourceHandler.getInstance(2,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(userConflictResolvedMap.get("Scheduled"), 2);
			AppUpdatesToResourceHandler.getInstance(2,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(userConflictResolvedMap.get("Anytime"),5);
		}

		// The device level covers devices passed in directly as well as those reached through
		// users or groups.
		if(deviceList.isEmpty() == false){

			HashMap<String,HashMap<Long,List<Long>>> deviceConflictResolvedMap = BaseAppUpdatePolicyRuleEngine.getInstance(120).resolvePolicyConflicts(appIds,deviceList);

			AppUpdatesToResourceHandler.getInstance(120,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(deviceConflictResolvedMap.get("ManualDistribution"),6);
            AppUpdatesToResourceHandler.getInstance(120,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(deviceConflictResolvedMap.get("PolicyNotAssociated"), 1);
            AppUpdatesToResourceHandler.getInstance(120,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(deviceConflictResolvedMap.get("Scheduled"), 2);
            AppUpdatesToResourceHandler.getInstance(120,platform,isPurchasedFromPortal).updateApprovedAppVersionStatus(deviceConflictResolvedMap.get("Anytime"),5);
		}


		// Keys 101, 2 and 120 are always present, possibly with empty sets; BaseAppUpdateListener
		// depends on get returning non-null for these keys.
		Map<Integer, Collection<Long>> processedList= new HashMap<>();

		processedList.put(101, groupList);
		processedList.put(2, userList);
		processedList.put(120, deviceList);
		logger.log(Level.INFO,"Associated App version change Processed List:{0}",new Object[]{processedList});
		return processedList;

	}

}
