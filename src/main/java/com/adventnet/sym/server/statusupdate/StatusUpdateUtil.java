package com.adventnet.sym.server.statusupdate;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks on the status data that agents post to the server.
 */
public class StatusUpdateUtil {

    private static final Logger LOGGER = Logger.getLogger("StatusUpdateLogger");

    /**
     * The posted XML as it may be read: null when it declares a document type or entities (an
     * external entity could make the parser read files or addresses of the server), the text
     * unchanged otherwise. Callers refuse the request on null.
     */
    public static String getXMLEntityResolvedString(String xml) {
        if (xml == null) {
            return null;
        }
        String upper = xml.toUpperCase(Locale.ROOT);
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) {
            LOGGER.log(Level.WARNING, "Posted XML declares a document type or entities; refused");
            return null;
        }
        return xml;
    }

    /** The queue of the agents' status data. */
    public static final String AGENT_STATUS_QUEUE = "agent-status-data";

    /**
     * Hands the status data an agent posted to the agents' status queue, as one item of the type
     * (e.g. 23, the status of an imaged computer) with the request it came with; -1 stands for a resource not known.
     */
    public static void addAgentStatusDataToQueue(String fileName, long postTime, String data, int dataType, String servletContextPath,
            String requestURI, String contentType, String operationValue, Long resourceId, Long customerId) throws Exception {
        DCQueueData queueData = new DCQueueData();
        queueData.fileName = fileName;
        queueData.postTime = postTime;
        queueData.queueData = data;
        queueData.queueDataType = dataType;
        queueData.isAgentQueue = true;
        queueData.servletContextPath = servletContextPath;
        queueData.requestURI = requestURI;
        queueData.contentType = contentType;
        queueData.operationValue = operationValue;
        queueData.resourceId = resourceId == null ? -1L : resourceId;
        queueData.customerID = customerId;
        DCQueueHandler.addToQueue(AGENT_STATUS_QUEUE, queueData);
        LOGGER.log(Level.INFO, "Status data {0} of type {1} queued", new Object[]{fileName, dataType});
    }
}
