/*
 * Parses, dispatches and enqueues async actions. processAsyncActions reads a message type name and
 * a JSON string from the envelope and resolves the name to its enum constant. It then passes the
 * parsed payload to the processor that the factory creates for that type, and logs any failure
 * instead of throwing it. addToQueue builds a DCQueueData record from customer, UDID and post
 * time, and looks up the target queue and command name from the data type and payload. It attaches
 * the device's resource id when one is found, then hands the record to the MDM queue
 * implementation.
 */
package com.adventnet.sym.server.mdm.queue.asyncaction;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.queue.MDMDataQueueUtil;
import com.adventnet.sym.server.mdm.queue.QueueControllerHelper;
import com.adventnet.sym.server.mdm.queue.QueueProperties;
import com.adventnet.sym.server.mdm.queue.asyncaction.processor.implementations.AsyncActionQueueProcessorFactory;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AsyncActionUtil {

    private static Logger queueLogger = Logger.getLogger("MDMQueueBriefLogger");

    public static final Logger mdmLogger = Logger.getLogger("MDMLogger");
    protected static final Logger MDM_DEVICE_DATA_LOGGER = Logger.getLogger("MDMDeviceDataLogger");

    public static void processAsyncActions(JSONObject asyncActionJSONObject) {

        try {
            // Both fields must be present and hold strings; a missing key or a non-string value
            // throws and ends in the catch below.
            String messageType = (String) asyncActionJSONObject.get("MessageType");
            String queueData = (String) asyncActionJSONObject.get("queueData");
            queueLogger.log(Level.INFO, "Received messageType : {0} and queueData : {1} for processAsyncActions", new Object[]{messageType, queueData});

            JSONObject queueDataJSONObject = new JSONObject(queueData);
            // valueOf throws for a null name or any name that is not one of the enum constants, so
            // unknown types never reach the factory.
            AsyncActionQueueMessageTypes asyncActionQueueMessageType = AsyncActionQueueMessageTypes.valueOf(messageType);


            if (messageType != null) {
                queueLogger.log(Level.INFO, "Going to Execute AsyncAction processMessage for messageType {0}", messageType);
                // A new processor instance is created for each message, and reflection errors from
                // creating it are caught below as well.
                AsyncActionQueueProcessorFactory.getImplementation(asyncActionQueueMessageType).processMessage(queueDataJSONObject);
                queueLogger.log(Level.INFO, "Executed AsyncAction processMessage for messageType {0}", messageType);
            }
        } catch (Exception e) {
            // Parse errors, unknown types and processor failures are all logged here and
            // swallowed, so the caller gets no signal that anything failed.
            queueLogger.log(Level.SEVERE, "Received Exception in processAsyncActions", e);
        }

    }
    

    public static void addToQueue(Long customerId, String strUDID, String strData, int queueDateType) throws Exception {

        long postTime = MDMUtil.getCurrentTimeInMillis();
        // Example: customer 5, UDID "abc" and post time 1000 give "5-abc-1000.txt". Two calls for
        // the same device in the same millisecond produce the same name.
        String qFileName = customerId + "-" + strUDID + "-" + postTime + ".txt";
        mdmLogger.log(Level.INFO, "Command Status status update is received and going to add to the queue: {0}", strUDID);
        // queueData keeps a reference to this map, so the RESOURCE_ID added further down still
        // reaches the enqueued record.
        Map<String, Object> queueExtnTableData = new HashMap<>();
        queueExtnTableData.put("CUSTOMER_ID", customerId);
        DCQueueData queueData = new DCQueueData();

        queueData.fileName = qFileName;
        queueData.postTime = postTime;
        queueData.queueData = strData;
        queueData.customerID = customerId;
        queueData.queueExtnTableData = queueExtnTableData;
        queueData.queueDataType = queueDateType;

        // The queue name and the command name both come from this lookup, which is keyed on the
        // data type and the payload string.
        QueueProperties queueProperties = QueueControllerHelper.getInstance().getQueueName(queueData.queueDataType, (String) queueData.queueData);
        String queueName = queueProperties.getQueueName();

        Long resourceId = ManagedDeviceHandler.getInstance().getResourceIDFromUDID(strUDID, customerId);
        // RESOURCE_ID is stored only when the UDID resolves for this customer; otherwise the
        // record carries CUSTOMER_ID alone.
        if (resourceId != null) {
            queueExtnTableData.put("RESOURCE_ID", resourceId);
        }

        // The tab arguments make the line tab-separated: queue name, the AddingToQueue marker,
        // file name, platform name, post time.
        queueLogger.log(Level.INFO, "QueueName : {0}{1}AddingToQueue{2}{3}{4}{5}{6}{7}", new Object[]{queueName, "\t", "\t", queueData.fileName, "\t",
                MDMDataQueueUtil.getInstance().getPlatformNameForLogging(queueData.queueDataType), "\t", String.valueOf(postTime)});

        DCQueue queue = DCQueueHandler.getQueue(queueName);
        MDM_DEVICE_DATA_LOGGER.log(Level.INFO, "Queue data added - FileName : {0}\t QueueDataType : {1}", new Object[]{queueData.fileName, queueData.queueDataType});

        
        // Exceptions from the lookups or from the enqueue propagate to the caller, unlike in
        // processAsyncActions.
        MDMApiFactoryProvider.getMdmQueueImpl().addToQueue(queueData, queueProperties.getCommandName(), queue);
    }

}
