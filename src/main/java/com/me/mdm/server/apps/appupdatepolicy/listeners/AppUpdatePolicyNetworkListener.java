/*
 * Reacts to a device becoming managed by attaching it to each app update policy the customer has
 * at network level. deviceManaged reads those policies and builds a Properties bag describing a
 * single-device, non-group association of each policy's collection. It hands the bag to
 * ProfileAssociateHandler, then queues the policy association for the device through
 * AppUpdatePolicyQueueProducer. When the customer has no network-level policies, nothing is
 * associated or queued.
 */
package com.me.mdm.server.apps.appupdatepolicy.listeners;

import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.core.DeviceEvent;
import com.adventnet.sym.server.mdm.core.ManagedDeviceListener;
import com.adventnet.sym.server.mdm.core.ManagedUserHandler;
import com.me.mdm.server.apps.appupdatepolicy.queue.AppUpdatePolicyQueueProducer;
import com.me.mdm.server.apps.appupdatepolicy.util.AppUpdatePolicyDBHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppUpdatePolicyNetworkListener extends ManagedDeviceListener{
	private static Logger logger = Logger.getLogger("MDMAppUpdateMgmtLogger");
	
	/**
	 * Overridable profile type; in this class it is used only to look up the command name for the
	 * association.
	 */
	protected Integer getProfileType() {
		return 12;
	}
	
	/**
	 * Associate device to the different app update policies
	 */

	@Override
	public void deviceManaged(DeviceEvent userEvent) {

		// Immutable one-element list holding just the new device; the same list is passed to the
		// association properties and to the queue producer.
		List resourceList = Collections.singletonList(userEvent.resourceID);
		Long customerID = userEvent.customerID;
		Map profileDetails = AppUpdatePolicyDBHandler.getUpdateCollectionAtNetworkLevel(customerID);
		HashMap profileCollectionMap = new HashMap();
		HashMap profileProperties = new HashMap();

		Properties properties = new Properties();
		properties.put("isAppConfig", false);
		properties.put("commandName", ProfileUtil.getInstance()
				.getProfileCommand(getProfileType(), 1));
		properties.put("customerId", customerID);
		properties.put("profileOrigin", false);
		properties.put("isAppUpdatePolicyConfig", true);
		properties.put("isGroup", false);
		properties.put("profileOriginInt", 120);
		properties.put("resourceList", resourceList);
		// The device's managed user is recorded as the logged-on user; this lookup runs before the
		// try block, so a failure here propagates to the caller instead of being logged.
		properties.put("loggedOnUser", (Long) ManagedUserHandler.getInstance()
				.getManagedUserDetailsForDevice(userEvent.resourceID).get("MANAGED_USER_ID"));

		if (!profileDetails.isEmpty()) {
			for (Object profileId : profileDetails.keySet()) {
				JSONObject profileDetail = (JSONObject) profileDetails.get(profileId);
				// Keys are cast to Long and values to JSONObject; a value of another type throws
				// here, outside the try, and ends the event handling.
				profileCollectionMap.put((Long) profileId, profileDetail.get("COLLECTION_ID"));
				HashMap<String, Long> userDetail = new HashMap();
				userDetail.put("associatedByUser", (Long)profileDetail.get("LAST_MODIFIED_BY"));
				profileProperties.put((Long) profileId, userDetail);
			}
			properties.put("profileCollectionMap", profileCollectionMap);
			properties.put("profileProperties", profileProperties);

			try {
				ProfileAssociateHandler.associateCollectionForResource(properties);

				List<Long> profileIds = new ArrayList<Long>(profileCollectionMap.keySet());
				logger.log(Level.INFO, "Successfully associated resource {0} to the polices {1}", new Object[] {
						resourceList, profileCollectionMap });
				
				logger.log(Level.INFO,"Invoking policy association Queue");
				// Queued only after the association call returns, using device type 120; if
				// association throws, nothing is queued and the error is only logged.
				AppUpdatePolicyQueueProducer.producePolicyAssociationQueueData(profileIds,resourceList,customerID,120);
				logger.log(Level.INFO,"Successfully associated the device to polices and consumed the Queue-PolicyAssociation");
				
			} catch (Exception E) {
				logger.log(Level.SEVERE, "Exception Stack Trace", E);
				logger.log(Level.SEVERE,
						"Exception in associating newly added to device to all device associated polices,ProfileCollectionMap {0} ,resourceList{1} ",
						new Object[] { profileCollectionMap, resourceList });
			}
		}

	}

}
