/*
 * Wraps a UEM RPC request JSON in a DCQueueData record and adds it to the queue that
 * UemQueueController maps to its methodName. The request must carry "methodName" and a
 * "paramsJSON" object with CUSTOMER_ID and DeviceID. Those keys are read before the try block, so
 * a missing key throws out of queueRpcRequest instead of making it return false. It returns true
 * once the queue implementation accepts the record and false if getting the queue or adding to it
 * fails.
 */
package com.me.mdm.uem.queue.general;

import com.adventnet.sym.server.mdm.queue.UemQueueController;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UemRpcRequestQueueAdder {

    /**
     * Static-only helper, so it cannot be instantiated.
     */
    private UemRpcRequestQueueAdder(){}

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    public static boolean queueRpcRequest(JSONObject rpcRequestJson) {
        // One timestamp is used as both the post time and the file name; for example,
        // 1700000000000 gives "1700000000000.txt".
        long postTime = System.currentTimeMillis();
        String methodName = rpcRequestJson.getString("methodName");
        String queueName = UemQueueController.getInstance().getQueueName(methodName);
        JSONObject paramsJson = rpcRequestJson.getJSONObject("paramsJSON");
        long customerId = paramsJson.getLong("CUSTOMER_ID");
        long deviceID = paramsJson.getLong("DeviceID");
        String qFileName = postTime + ".txt";
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = qFileName;
        queueData.postTime = postTime;
        // The whole request, including methodName, is stored as the payload, not only paramsJSON.
        queueData.queueData = rpcRequestJson.toString();
        queueData.customerID = customerId;
        queueData.queueDataType = 403;
        Map<String, Object> queueExtnTableData = new HashMap<>();
        // Copies the customer id and the device id (stored as RESOURCE_ID) into the queue's
        // extension-table data for this record.
        queueExtnTableData.put("CUSTOMER_ID", customerId);
        queueExtnTableData.put("RESOURCE_ID", deviceID);
        queueData.queueExtnTableData = queueExtnTableData;

        try {
            DCQueue queue = DCQueueHandler.getQueue(queueName);
            MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, methodName, queue);
            LOGGER.log(Level.INFO, "Successfully queued the UEM RPC Request");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding RPC Request to Queue: ", e);
            return false;
        }
        return true;
    }

}
