/*
 * Turns a properties bag describing a blacklist or whitelist association into a JSON payload and
 * queues it on the "mdm-audit-log" queue for later event logging. The public method reads the user
 * id, customer id and resource list from the properties, resolves a user name and builds a
 * DCQueueData entry whose file name comes from the private helper. Any exception is caught and
 * logged, so callers never see it.
 */
package com.me.mdm.server.apps.blacklist.eventlogs;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BlacklistWhitelistEventLogUtil {

	private static final java.util.logging.Logger logger = Logger.getLogger("MDMAppMgmtLogger");
		
	/**
	 * This method is to add the data in audit log queue.
	 */
	public static void addDataInEventLogQueue(Properties eventLogProperties, int queueEventLogQueueDataType) {
		logger.log(java.util.logging.Level.INFO, "Entering into addDataInEventLogQueue(). properties -> {0} ", new Object[] { eventLogProperties });
		try {
			
			// Missing keys fall back to -1, so an id of -1 can reach the user lookup and the file
			// name; a value that is present but not a Long throws ClassCastException, which the
			// outer catch logs.
			Long loggedOnUser = (Long) eventLogProperties.getOrDefault("loggedOnUser", -1L);
			Long customerId = (Long) eventLogProperties.getOrDefault("customerId",-1L);
			List associatedResourceList = (List) eventLogProperties.getOrDefault("associatedDeviceList", new ArrayList<>());
			
			String userName = null;
			
			// A failed lookup only leaves userName null, so the currently logged-on user is tried
			// next.
			try {
				userName = DMUserHandler.getUserNameFromUserID(loggedOnUser);
			} catch (Exception e) {
				logger.log(java.util.logging.Level.WARNING, " ---HARMLESS EXCEPTION--- Unable to get the user name for user Id {0} Exception -> {1}", new Object[] {loggedOnUser, e});
			}
			// Falls back to the user of the current login context; if that gives no "UserName"
			// either, the name stays null.
			if(userName == null) {
				HashMap currentUserDetails = MDMUtil.getInstance().getCurrentlyLoggenOnUserInfo();
				userName = (String) currentUserDetails.get("UserName");
			}
			
			if(!associatedResourceList.isEmpty() && associatedResourceList.size()>0) {
				JSONObject jsonData = new JSONObject();
				// Profile properties and the profile collection map are copied only when neither
				// route produced a user name.
				if(userName == null && eventLogProperties.containsKey("profileProperties")) {
					jsonData.put("profileProperties", eventLogProperties.get("profileProperties"));
					jsonData.put("profileCollectionMap", eventLogProperties.get("profileCollectionMap"));
				}
				jsonData.put("resourceList", associatedResourceList);
				jsonData.put("customerId", customerId);
				jsonData.put("associatedUserName", userName);
				jsonData.put("isGroup", eventLogProperties.getOrDefault("isGroup", false));
				jsonData.put("resCollnMap", eventLogProperties.get("resCollnMap"));
				jsonData.put("association", eventLogProperties.getOrDefault("Association", false));
				// eventTimeStamp records when the payload was built, kept apart from the postTime
				// that MDMUtil sets below.
				jsonData.put("eventTimeStamp", Long.valueOf(System.currentTimeMillis()));
				DCQueueData queueData = new DCQueueData();
				queueData.fileName = getAuditLogQueueDataFileName(customerId);
				queueData.queueData = jsonData.toString();
				queueData.postTime = MDMUtil.getCurrentTimeInMillis();
				queueData.queueDataType = queueEventLogQueueDataType;
				DCQueue dcQueue = DCQueueHandler.getQueue("mdm-audit-log");
				dcQueue.addToQueue(queueData);
				
			} else {
				logger.log(java.util.logging.Level.INFO, "No resources to add in event log queue. properties -> {0} ", new Object[] { eventLogProperties });
			}
		} catch(Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Exception in addDataInEventLogQueue ", e);
		}
	}
	
	/**
	 * For customer 5 at 1700000000000 ms this yields 5_1700000000000_blacklist_audit_qdata.txt; a
	 * missing customer id gives a -1 prefix.
	 */
	private static String getAuditLogQueueDataFileName(Long customerId) {
		return customerId + "_" + MDMUtil.getCurrentTimeInMillis() +"_blacklist_audit_qdata.txt";
	}

}
