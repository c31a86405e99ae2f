/*
 * Forwards custom group add, modify and delete events to the inventory listener queue. Each
 * callback passes its event with a fixed operation code to addToInvListener, which serializes the
 * group ID, customer ID and group properties as JSON and enqueues them. Failures are logged and
 * swallowed, so a queue problem never reaches the caller that raised the event.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Turns custom group events into entries on the "inv-listener-data" queue (200 added, 201 modified, 202 deleted),
 * which InvSOMListenerProcessor hands to InvListenerHandler.
 */
public class InvCustomGroupListenerImpl implements CustomGroupListener {

    private static Logger logger = Logger.getLogger(InvCustomGroupListenerImpl.class.getName());

    public void customGroupAdded(CustomGroupEvent cgEvent) {
        addToInvListener(cgEvent, 200);
    }

    public void customGroupModified(CustomGroupEvent cgEvent) {
        addToInvListener(cgEvent, 201);
    }

    public void customGroupDeleted(CustomGroupEvent cgEvent) {
        addToInvListener(cgEvent, 202);
    }

    private void addToInvListener(CustomGroupEvent cgEvent, int operationType) {
        // A null event is ignored and nothing is queued.
        if (cgEvent == null) {
            return;
        }
        try {
            JSONObject qData = new JSONObject();
            qData.put("cg_Id", cgEvent.customGroupID);
            qData.put("customer_Id", cgEvent.customerID);
            qData.put("resource_props", new JSONObject(cgEvent.cgProperties));
            Long postedTime = System.currentTimeMillis();
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            queueData.queueDataType = operationType;
            // The name joins customer, group and post time: customer 1, group 305 at time 1000
            // gives "1-305-1000.txt", so two events for the same group within one millisecond get
            // the same name.
            queueData.fileName = cgEvent.customerID + "-" + cgEvent.customGroupID + "-" + postedTime + ".txt";
            DCQueue queue = DCQueueHandler.getQueue("inv-listener-data");
            queue.addToQueue(queueData);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in inventory custom group listener", ex);
        }
    }
}
