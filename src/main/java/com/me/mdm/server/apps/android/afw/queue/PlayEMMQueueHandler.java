/*
 * Posts a JSON command for one customer onto the google-mgmt-api-processor queue. Each entry
 * carries a timestamp and a file name built from the customer, the post time and the command. A
 * failure is logged and not thrown, so callers cannot tell whether the post succeeded.
 */
package com.me.mdm.server.apps.android.afw.queue;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PlayEMMQueueHandler {
    public Logger logger = Logger.getLogger("MDMBStoreLogger");

    public void postDataToQueue(Long customerId, String commandName, JSONObject queueDataJSON) {
        try {
            DCQueue queue = DCQueueHandler.getQueue("google-mgmt-api-processor");
            // This changes the caller's JSON object in place. The processor reads the command back
            // from the Command key to dispatch it.
            queueDataJSON.put("CUSTOMER_ID", customerId);
            queueDataJSON.put("Command", commandName);
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = System.currentTimeMillis();
            queueData.queueData = queueDataJSON.toString();
            queueData.queueDataType = 2;
            queueData.fileName = this.getQueueNameForCommandType(customerId, commandName);
            this.logger.log(Level.INFO, "Queue FileName: {0} Post Time {1}", new Object[]{queueData.fileName, queueData.postTime});
            MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, commandName, queue);
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception while adding to queue {0}", ex);
        }
    }

    private String getQueueNameForCommandType(Long customerId, String commandName) {
        // For customer 5, command RemoveApplicationRetryInPO and a current time of 1700 ms, the
        // name is 5_1700_RemoveApplicationRetryInPO.
        String queueName = customerId + "_" + System.currentTimeMillis() + "_" + commandName;
        return queueName;
    }
}
