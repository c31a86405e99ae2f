package com.me.mdm.agent.handlers;

import com.adventnet.sym.server.mdm.queue.MDMQueueConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The common part of the handlers of device requests: a device that answered has contacted the server, and its
 * answer goes to the MDM data queue (MDMQueueConstants.QUEUE_MDM_DATA) to be processed like one the agent posted.
 */
public class BaseProcessDeviceRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMDeviceDataLogger");

    /** Stores now as the last contact of the request's device (AgentContact). */
    protected void updateAgentLastContact(DeviceRequest deviceRequest) {
        MDMUtil.addOrupdateAgentLastContact(deviceRequest.resourceID, System.currentTimeMillis(), null, null, 0L, "");
    }

    /**
     * Queues the data for the request's device as an item of the queue data type, named customerId-UDID-postTime.txt
     * and carrying the device's customer and resource.
     */
    protected void addResponseToQueue(DeviceRequest deviceRequest, String data, int queueDataType) throws Exception {
        long postTime = System.currentTimeMillis();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(deviceRequest.resourceID);
        Map<String, Object> queueExtnTableData = new HashMap<>();
        queueExtnTableData.put("CUSTOMER_ID", customerId);
        queueExtnTableData.put("RESOURCE_ID", deviceRequest.resourceID);
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = customerId + "-" + deviceRequest.udid + "-" + postTime + ".txt";
        queueData.postTime = postTime;
        queueData.queueData = data;
        queueData.queueDataType = queueDataType;
        queueData.customerID = customerId;
        queueData.resourceId = deviceRequest.resourceID;
        queueData.queueExtnTableData = queueExtnTableData;
        DCQueueHandler.addToQueue(MDMQueueConstants.QUEUE_MDM_DATA, queueData);
        LOGGER.log(Level.INFO, "Queue data added - FileName : {0}\t QueueDataType : {1}", new Object[]{queueData.fileName, queueDataType});
    }
}
