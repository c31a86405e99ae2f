/*
 * Turns each domain-added event into a JSON record carrying the resource id and posts it, with a
 * file name built from customer, resource and post time, to the "som-ad-listener-data" queue.
 */
package com.adventnet.sym.server.report;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoMListenerForADReport extends AbstractSoMListenerImpl {
	private static Logger logger = Logger.getLogger(SoMListenerForADReport.class
			.getName());

	@Override
	public void domainsAdded(SoMEvent[] somEvent) {
		if (somEvent == null) {
			return;
		}
		try {
			for (SoMEvent event : somEvent) {
				Long customerID = event.customerID;
				Properties resProps = event.resourceProperties;
				// Falls back to CUSTOMER_ID in the resource properties when the event carries no
				// customer id.
				if (customerID == null) {
					customerID = (Long) resProps.get("CUSTOMER_ID");
				}
				JSONObject qData = new JSONObject();
				qData.put("resource_Id", event.resourceID);
				// The same millisecond value goes into both the post time and the file name, so
				// the two always match.
				Long postedTime = System.currentTimeMillis();
				String qFileName = customerID + "-" + event.resourceID + "-"
						+ postedTime + ".txt";
				DCQueue queue = DCQueueHandler
						.getQueue("som-ad-listener-data");
				DCQueueData queueData = new DCQueueData();
				queueData.postTime = postedTime;
				queueData.queueData = qData.toString();
				queueData.queueDataType = 102;
				queueData.fileName = qFileName;
				queue.addToQueue(queueData);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in SoMListenerForADReport:domainsAdded ", e);
		}
	}
}
