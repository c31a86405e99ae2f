/*
 * Turns domain add, update and manage events into entries on the "som-agent-listener-data" queue.
 * Each callback passes its own type code to one shared routine, which builds a JSON payload per
 * event and posts it. The payload holds the resource ID, the customer ID and a nested property set
 * with the domain's NetBIOS name.
 */
package com.adventnet.sym.server.userlogon;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoMListenerForULT extends AbstractSoMListenerImpl{
	private Logger logger = Logger.getLogger("SoMLogger");
	
	/**
	 * The three callbacks differ only in the code stored in queueDataType, which is what lets a
	 * consumer of the queue tell the events apart.
	 */
	public void domainsAdded(SoMEvent[] somEvents) {
		addToDomainEventsQueue(somEvents, 102);
	}
	
	public void domainsUpdated(SoMEvent[] somEvents) {
		addToDomainEventsQueue(somEvents, 107);
	}
	
	public void domainsManaged(SoMEvent[] somEvents) {
		addToDomainEventsQueue(somEvents, 112);
	}
	
	private void addToDomainEventsQueue(SoMEvent[] somEvents, int domainEventType) {
		if(somEvents == null) {
			return;
		}
		try {
			// The try wraps the whole loop, so an exception on one event stops every later event
			// in the array from being queued.
			for (SoMEvent soMEvent : somEvents) {//while processing domain's resource will be added to the queue
				Long resourceId = soMEvent.resourceID;
				Properties resProps = soMEvent.resourceProperties;
				// An event with a null property set is skipped; later events are still queued.
				if(resProps == null) {
					continue;
				}
				Long customerID = soMEvent.customerID;
				if(customerID == null) {
					customerID = (Long) resProps.get("CUSTOMER_ID");
				}
				Properties qProps = new Properties();
				// Properties rejects null values. A missing NetBIOS name here, or a customer ID
				// absent from both sources on the put below, throws, and the outer catch then ends
				// the loop.
				qProps.put("DOMAIN_NETBIOS_NAME", resProps.get("DOMAIN_NETBIOS_NAME"));
				// Unlike customer_Id, this comes from the properties when present there, even when the event
				// carries its own ID.
				Object propsCustomerId = resProps.get("CUSTOMER_ID");
				qProps.put("customerId", propsCustomerId != null ? propsCustomerId : customerID);
				JSONObject qData = new JSONObject();
				qData.put("resource_Id", resourceId);
				qData.put("customer_Id", customerID);
				qData.put("resource_props", qProps);
				Long postedTime = System.currentTimeMillis();
				// Names the entry by customer, resource and post time. For example, customer 5,
				// resource 301 and time 1000 give "5-301-1000.txt".
				String qFileName = customerID+"-"+soMEvent.resourceID+"-"+postedTime+".txt";
				DCQueue queue = DCQueueHandler.getQueue("som-agent-listener-data");
				DCQueueData queueData = new DCQueueData();
				queueData.postTime = postedTime;
				queueData.queueData = qData.toString();
				queueData.queueDataType = domainEventType;
				queueData.fileName = qFileName;
				queue.addToQueue(queueData);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception in SoMListenerForULT:addToDomainEventsQueue ",e);
		}
	}

}
