/*
 * Forwards domain and computer additions to the "sd-user-listener-data" queue as one entry per
 * event, with type 4 for domains and type 3 for computers. Each entry carries the resource ID,
 * customer ID and resource properties as JSON.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SwPackageSoMListenerImpl extends AbstractSoMListenerImpl {
    private Logger logger = Logger.getLogger("SWDistributionLogger");

    public void domainsAdded(SoMEvent[] somEventArr) {
        addToSDUserQueue(somEventArr, 4);
    }

    public void computersAdded(SoMEvent[] somEventArr){
        try {
                addToSDUserQueue(somEventArr, 3);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while executing task of .Net installation", e);
        }
    }

    /**
     * A null array is ignored. Because the try wraps the whole loop, an exception partway through
     * leaves earlier events queued and later ones dropped.
     */
    private void addToSDUserQueue(SoMEvent[] somEventArr, int operationType) {
        if (somEventArr == null) {
            return;
        }

        try {
            JSONObject qData;
            for(final SoMEvent soMEvent : somEventArr) {
                Long customerID = soMEvent.customerID;
                Properties resProps = soMEvent.resourceProperties;
                if (customerID == null) {
                    // Falls back to CUSTOMER_ID from the resource properties; if those properties
                    // are null this throws NullPointerException, which the catch logs.
                    customerID = (Long) resProps.get("CUSTOMER_ID");
                }
                qData = new JSONObject();
                qData.put("resource_Id", soMEvent.resourceID);
                qData.put("customer_Id", customerID);
                // Properties is a Map, so org.json stores it as a nested JSON object.
                qData.put("resource_props",resProps);
                Long postedTime = System.currentTimeMillis();
                // The name combines customer, resource and post time, for example
                // "5-1203-config-1700000000000.txt"; a missing customer ID gives a name that
                // starts with "null-".
                String qFileName = customerID + "-" + soMEvent.resourceID + "-config-" + postedTime + ".txt";

                DCQueue queue = DCQueueHandler.getQueue("sd-user-listener-data");
                DCQueueData queueData = new DCQueueData();
                queueData.postTime = postedTime;
                queueData.queueData = qData.toString();
                queueData.queueDataType = operationType;
                queueData.fileName = qFileName;
                queue.addToQueue(queueData);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addToSDSomListenerQueue", ex);
        }
    }
}
