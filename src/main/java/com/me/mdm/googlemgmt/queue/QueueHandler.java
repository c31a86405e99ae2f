package com.me.mdm.googlemgmt.queue;

import com.adventnet.sym.server.mdm.queue.MDMQueueConstants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.mdm.googlemgmt.queue.model.BaseQueueData;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues a request for the Android Management API. The request goes as its JSON to the Google
 * management queue, as item type GOOGLE_MGMT_REQUEST, where BaseQueueProcessor hands it to the
 * handler of its command. Failures are only logged.
 */
public class QueueHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMGoogleMgmtLogger");

    public void postDataToQueue(BaseQueueData queueData) {
        try {
            DCQueueData dcQueueData = new DCQueueData();
            dcQueueData.postTime = System.currentTimeMillis();
            dcQueueData.queueData = new ObjectMapper().writeValueAsString(queueData);
            dcQueueData.queueDataType = BaseQueueProcessor.GOOGLE_MGMT_REQUEST;
            dcQueueData.customerID = queueData.getCustomerID();
            dcQueueData.fileName = queueData.getCustomerID() + "_" + dcQueueData.postTime + "_" + queueData.getCommandName();
            DCQueue queue = DCQueueHandler.getQueue(MDMQueueConstants.GOOGLE_MGMT_API_PROCESSOR);
            MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(dcQueueData, queueData.getCommandName(), queue);
            LOGGER.log(Level.INFO, "Queued {0} for customer {1}: {2}", new Object[]{queueData.getCommandName(), queueData.getCustomerID(), dcQueueData.fileName});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding " + queueData.getCommandName() + " to the Google management queue", ex);
        }
    }
}
