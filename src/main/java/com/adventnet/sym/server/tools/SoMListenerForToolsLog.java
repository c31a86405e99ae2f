/*
 * Reacts to computer and domain deletions by posting work items to the systools-som-listener-data
 * queue instead of processing them inline. A computer deletion produces one item holding all
 * deleted resource IDs. A domain deletion produces one item per domain, holding its customer ID
 * and name as JSON. The queueDataType constants tell the consumer which kind it received, and
 * exceptions are logged as warnings, not rethrown.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoMListenerForToolsLog extends AbstractSoMListenerImpl {

    private static final Logger TOOLS_LOGGER = Logger.getLogger(SoMListenerForToolsLog.class.getName());

    /**
     * Type codes set on each posted queue item to tell a list of resource IDs apart from a domain
     * JSON payload.
     */
    public static final int SYS_TOOLS_DELETED_COMPUTER = 100;
    public static final int SYS_TOOLS_DELETED_DOMAIN = 101;

    @Override
    public void computersDeleted(SoMEvent[] somEventArr) {
        try {
            // One item covers the whole batch. The file name comes from the post time in
            // milliseconds, so a time of 1234 gives systools-data-listener-1234.txt.
            DCQueue queue = DCQueueHandler.getQueue("systools-som-listener-data");
            DCQueueData queueData = new DCQueueData();
            long postedTime = System.currentTimeMillis();
            queueData.postTime = postedTime;
            queueData.fileName = "systools-data-listener-" + postedTime + ".txt";
            // The payload is the list's toString, such as "[101, 102]" for two deleted computers;
            // an empty array yields "[]" and is still queued.
            queueData.queueData = getDeletedResListQueueData(somEventArr).toString();
            queueData.queueDataType = SoMListenerForToolsLog.SYS_TOOLS_DELETED_COMPUTER;
            queue.addToQueue(queueData);
        } catch (Exception e) {
            TOOLS_LOGGER.log(Level.WARNING, "Exception while deleting Tools_Log files for computers Deleted", e);
        }

    }

    @Override
    public void domainsDeleted(SoMEvent[] somEventArr) {
        try {
            DCQueue queue = DCQueueHandler.getQueue("systools-som-listener-data");
            for (SoMEvent somEvent : somEventArr) {
                DCQueueData queueData = new DCQueueData();
                long postedTime = System.currentTimeMillis();
                queueData.postTime = postedTime;
                queueData.fileName = "systools-data-listener-" + postedTime + ".txt";
                // With org.json, putting a null value removes the key, so a domain with no
                // CUSTOMER_ID property is queued without a customerId field. An exception for one
                // domain stops every later domain from being queued.
                Properties prop = somEvent.resourceProperties;
                JSONObject domainData = new JSONObject();
                domainData.put("customerId", prop.get("CUSTOMER_ID"));
                domainData.put("domainName", prop.get("domainName"));
                queueData.queueData = domainData.toString();
                queueData.queueDataType = SoMListenerForToolsLog.SYS_TOOLS_DELETED_DOMAIN;
                queue.addToQueue(queueData);
            }
        } catch (Exception e) {
            TOOLS_LOGGER.log(Level.WARNING, "Exception in SoMListenerForToolsLog - on domainsDeleted", e);
        }
    }

    /**
     * Collects resourceID from each event in array order, keeping duplicates and null IDs. A null
     * array throws at length, and computersDeleted catches and logs it.
     */
    private List<Long> getDeletedResListQueueData(SoMEvent[] somEventArr) {

        List<Long> resIDList = new ArrayList<Long>();

        int arraySize = somEventArr.length;
        if (arraySize > 0) {
            for (SoMEvent somEvt : somEventArr) {
                Long resourceId = somEvt.resourceID;
                resIDList.add(resourceId);
            }
        } else {
            TOOLS_LOGGER.log(Level.WARNING, "SoMEvent is empty ...");
        }
        TOOLS_LOGGER.log(Level.INFO, "SoMListenerForToolsLog::getDeletedResListQueueData --> total deleted computer size : {0}", arraySize);

        return resIDList;
    }
}
