package com.me.devicemanagement.framework.server.queue;

import java.io.Serializable;
import java.util.Map;

/**
 * One item of a processing queue: the data an agent or a server job posted, with what is needed to process it.
 */
public class DCQueueData implements Serializable {

    /** The item's id in its queue. */
    public Long queueDataId;

    /** When the item was posted, in milliseconds since the epoch. */
    public long postTime;

    /** The name of the file the item's data is kept under. */
    public String fileName;

    /** What kind of data the item holds; each queue's processor reads it its own way. -1 (unless set): a full scan. */
    public int queueDataType = -1;

    /** The data itself: text (XML or JSON) or an object. */
    public Object queueData;

    public String contentType;

    public String servletContextPath;

    public String requestURI;

    /** Whether the item was posted by an agent. */
    public boolean isAgentQueue;

    public Long customerID;

    public Long resourceId;

    public Long remoteOfficeID;

    /** The action the processor is to take. */
    public Object operationValue;

    /** Whether the item goes before the items without priority. */
    public boolean priority;

    /** Values kept, for a priority item, in its queue's reference table. */
    public Map<String, Object> priorityQRefTableData;

    /** Values kept in the queue's extension table. */
    public Map<String, Object> queueExtnTableData;

    /** Whether the data was posted compressed. */
    public boolean isCompressed;

    /** Whether the item is kept in the in-memory (Redis) form of the queue rather than in the queue's files. */
    public boolean isRedis;

    public String zaaid;

    @Override
    public String toString() {
        return "DCQueueData{queueDataId=" + queueDataId + ", postTime=" + postTime + ", fileName=" + fileName
                + ", queueDataType=" + queueDataType + ", contentType=" + contentType + ", requestURI=" + requestURI
                + ", isAgentQueue=" + isAgentQueue + ", customerID=" + customerID + ", resourceId=" + resourceId
                + ", remoteOfficeID=" + remoteOfficeID + ", operationValue=" + operationValue + ", priority=" + priority
                + ", isCompressed=" + isCompressed + "}";
    }
}
