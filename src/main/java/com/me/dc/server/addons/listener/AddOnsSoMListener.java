/*
 * Turns computer add, manage and delete notifications into entries on the
 * "addon-som-listener-data" queue, so add-on state is recomputed later rather than inside the
 * event call. Added and managed events share addComputers and post queue data type 1, deletions
 * post type 2, and every other event is ignored. Each entry carries a JSON object with the
 * customer ID and the array of resource IDs, plus a file name built from the post time.
 */
package com.me.dc.server.addons.listener;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMListener;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnsSoMListener implements SoMListener {

    /**
     * Instance logger under the shared SoM logger name; failures in this class are logged rather
     * than rethrown.
     */
    Logger logger = Logger.getLogger("SoMLogger");

    public void computersAdded(SoMEvent[] somEvents) {
        logger.info("AddOnsSoMListener : computersAdded " + Arrays.toString(somEvents));
        addComputers(somEvents);
    }

    /**
     * Mirrors addComputers except for queue data type 2 and the "deleted" file name, so the
     * consumer can tell removals from additions.
     */
    public void computersDeleted(final SoMEvent[] somEvents) {
        try {
            DCQueue queue = DCQueueHandler.getQueue("addon-som-listener-data");
            DCQueueData qData = new DCQueueData();
            Long postTime = System.currentTimeMillis();
            JSONObject queueData = new JSONObject();
            JSONArray resourceArray = new JSONArray();
            // The customer ID comes from the first event only and falls back to the current
            // customer when it is null; an empty array throws here, and the catch leaves the queue
            // untouched.
            Long customerId = somEvents[0].customerID != null ? somEvents[0].customerID : CustomerInfoUtil.getInstance().getCustomerId();
            for (int i = 0; i < somEvents.length; i++) {
                resourceArray.put(somEvents[i].resourceID);
            }
            queueData.put("customer_id", customerId);
            queueData.put("resources", resourceArray);
            qData.postTime = postTime;
            qData.queueDataType = 2;
            qData.queueData = queueData.toString();
            qData.fileName = "addon-som-listener-data-deleted-" + postTime + ".txt";
            qData.customerID = customerId;
            queue.addToQueue(qData);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in AddOnsSoMListener.domainsAdded - ", e);
        }
    }

    /**
     * The remaining callbacks are empty, so agent moves, duplicates, status changes, unmanage,
     * rename, domain and first-computer events queue nothing.
     */
    public void computerAgentMoved(SoMEvent[] somEvents) {

    }

    public void computerDuplicated(SoMEvent[] somEvents) {

    }

    public void computersAgentStatusChanged(SoMEvent[] somEvents) {

    }

    public void computersManaged(SoMEvent[] somEvents) {
        logger.info("AddOnsSoMListener : computersManaged " + Arrays.toString(somEvents));
        addComputers(somEvents);
    }

    public void computersNotManaged(SoMEvent[] somEvents) {

    }

    public void computerRenamed(SoMEvent[] somEvents) {

    }

    public void domainsAdded(SoMEvent[] somEvents) {

    }

    public void domainsDeleted(SoMEvent[] somEvents) {

    }

    public void domainsUpdated(SoMEvent[] somEvents) {

    }

    public void domainsManaged(SoMEvent[] somEvents) {

    }

    public void domainsNotManaged(SoMEvent[] somEvents) {

    }

    public void firstComputerAdded(SoMEvent[] somEvents) {

    }

    public void allComputersDeleted(SoMEvent[] somEvents) {

    }

    public void firstMacComputerAdded(SoMEvent[] somEvents) {

    }

    /**
     * Shared by computersAdded and computersManaged, so a managed event is handled exactly like an
     * addition.
     */
    private void addComputers(SoMEvent[] somEvents) {
        try {
            Long customerId = somEvents[0].customerID != null ? somEvents[0].customerID : CustomerInfoUtil.getInstance().getCustomerId();
            Long postTime = System.currentTimeMillis();
            DCQueue queue = DCQueueHandler.getQueue("addon-som-listener-data");
            DCQueueData qData = new DCQueueData();
            JSONObject queueData = new JSONObject();
            JSONArray resourceArray = new JSONArray();
            for (int i = 0; i < somEvents.length; i++) {
                resourceArray.put(somEvents[i].resourceID);
            }
            queueData.put("customer_id", customerId);
            queueData.put("resources", resourceArray);
            qData.postTime = postTime;
            qData.queueDataType = 1;
            qData.queueData = queueData.toString();
            // The same millisecond value is used for postTime and for the file name, so the two
            // always match for an entry.
            qData.fileName = "addon-som-listener-data-added-" + postTime + ".txt";
            qData.customerID = customerId;
            queue.addToQueue(qData);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in AddOnsSoMListener.computersAdded - ", e);
        }

    }
}
