/*
 * Turns custom group modifications into queue entries on "config-user-listener-data" for later
 * processing; added and deleted events are ignored. Each entry carries a JSON payload with the
 * group id, the customer id and the group properties. The event's operation type is passed through
 * as the entry's data type.
 */
package com.adventnet.sym.server.config;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfigCustomGroupListenerImpl implements CustomGroupListener{	
	private static Logger logger = Logger.getLogger(ConfigCustomGroupListenerImpl.class.getName());
	public void customGroupAdded(CustomGroupEvent cgEvent) {

	}

	public void customGroupDeleted(CustomGroupEvent cgEvent) {

	}

	public void customGroupModified(CustomGroupEvent cgEvent) {
	    this.addToConfigCGListenerQueue(cgEvent,
	            2);
	}

	/**
	 * A null event is dropped silently. Any failure while building or queuing the entry is logged
	 * and not rethrown, so the event's caller never sees it.
	 */
	private void addToConfigCGListenerQueue(CustomGroupEvent customGroupEvent,
	        int operationType) {
	    if (customGroupEvent == null) {
	        return;
	    }
	    try {
	        Long customerID = customGroupEvent.customerID;
	        Long customGroupID = customGroupEvent.customGroupID;
	        Properties cgProps = customGroupEvent.cgProperties;
	        JSONObject qData = new JSONObject();
	        qData.put("customGroupID", customGroupID);
	        qData.put("customer_Id", customerID);
	        qData.put("cgProperties", cgProps);
	        // The same timestamp is used as the post time and in the file name. For example,
	        // customer 1, group 42 and time 1000 give "1-42-config-1000.txt".
	        Long postedTime = System.currentTimeMillis();
	        String qFileName = customerID + "-" +customGroupID + "-config-"+postedTime + ".txt"; // Queue file name format: CustomerID-CustomGroupID-config-PostedTime.txt
	        DCQueue queue = DCQueueHandler.getQueue("config-user-listener-data");
	        DCQueueData queueData = new DCQueueData();
	        queueData.postTime = postedTime;
	        queueData.queueData = qData.toString();
	        queueData.queueDataType = operationType;
	        queueData.fileName = qFileName;
	        queue.addToQueue(queueData);
	    } catch (final Exception ex) {
	        logger.log(Level.SEVERE, "Exception in " + "addToConfigSomListenerQueue", ex);
	    }
	}
}
