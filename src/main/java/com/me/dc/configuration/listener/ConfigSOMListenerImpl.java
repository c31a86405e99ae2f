/*
 * Reacts to computer move and rename events by posting a JSON record of customer, domain NetBIOS
 * name and remote office ID to the "config-user-listener-data" queue with data type 3. Only events
 * whose properties flag a new domain added in a remote office are queued. Rename events are
 * forwarded only when the domain changed, after netbiosName is copied into DOMAIN_NETBIOS_NAME so
 * that the record carries the new domain.
 */
package com.me.dc.configuration.listener;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfigSOMListenerImpl extends AbstractSoMListenerImpl {

	private Logger logger = Logger.getLogger("ConfigLogger");

	@Override
	public void computerAgentMoved(SoMEvent[] somEventArr) {
		// The whole batch is forwarded; the remote-office flag is checked per event inside
		// addToConfigListenerQueue.
		addToConfigListenerQueue(somEventArr, 3);
	}

	@Override
	public void computerRenamed(SoMEvent[] somEventArr) {
		for (SoMEvent soMEvent : somEventArr) {
			Properties resourceProperties = soMEvent.resourceProperties;
			// Renames that keep the same domain are ignored.
			if ((Boolean) resourceProperties.get("DomainChanged")) {
				resourceProperties.put("DOMAIN_NETBIOS_NAME", resourceProperties.getProperty("netbiosName"));
				soMEvent.resourceProperties = resourceProperties;
				// Each qualifying rename is queued on its own, so a failure in one call does not
				// stop the remaining renames.
				addToConfigListenerQueue(new SoMEvent[] { soMEvent }, 3);
			}
		}
	}
	
	 private void addToConfigListenerQueue(SoMEvent[] somEventArr, Integer event) {
	        try {
	            for (SoMEvent soMEvent : somEventArr) {
	                Properties resProps = soMEvent.resourceProperties;
	                // Events without this flag are skipped and nothing is queued for them.
	                if((Boolean)resProps.get("IS_NEW_DOMAIN_ADDED_IN_RO") == Boolean.TRUE){
	                Long customerID = soMEvent.customerID;
	                // Falls back to the CUSTOMER_ID property when the event carries no customer
	                // ID.
	                if (customerID == null) {
	                    customerID = (Long) resProps.get("CUSTOMER_ID");
	                }

					JSONObject qData = new JSONObject();
	                qData.put("customerID", customerID);
	                qData.put("domainNetbiosName", resProps.get("DOMAIN_NETBIOS_NAME"));
	                qData.put("remoteOfficeID", resProps.get("BRANCH_OFFICE_ID"));

	                Long postedTime = System.currentTimeMillis();
	                // For example, customer 5, resource 301 and post time 1000 give
	                // "5-301-1000.txt".
	                String qFileName = customerID + "-" + soMEvent.resourceID + "-" + postedTime + ".txt";
	                DCQueue queue = DCQueueHandler.getQueue("config-user-listener-data");
	                DCQueueData queueData = new DCQueueData();
	                queueData.postTime = postedTime;
	                queueData.queueData = qData.toString();
	                // Records the event code supplied by the caller; both current callers pass 3.
	                queueData.queueDataType = event;
	                queueData.fileName = qFileName;
	                queue.addToQueue(queueData);
	                logger.log(Level.INFO, "Added to Queue for new domain mapping added in Remote office." + resProps);
	            }
				}
	        } catch (Exception ex) {
	            // Any failure ends processing of the rest of the array and is only logged, so the
	            // caller never sees the exception.
	            logger.log(Level.SEVERE, "Exception in addToConfigListenerQueue", ex);

	        }
	 }
}
