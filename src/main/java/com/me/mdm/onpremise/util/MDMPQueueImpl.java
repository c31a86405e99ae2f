package com.me.mdm.onpremise.util;

import com.adventnet.sym.server.mdm.queue.MDMQueueImpl;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.mdm.files.FileFacade;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMPQueueImpl implements MDMQueueImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMQueueLogger");
    
    /**
    * This method is used to generate file name, starting with the constant prefix "MDMPQueue-"
    * followed by tname (thread Id), 32 bit random number in hex and current timestamp in milliseconds
    * @return file name
    */
    private static String generateFileName() {
    	// BigInteger(32, ...) yields 0 to 2^32-1, and toString(16) drops leading zeros, so this
    	// part is 1 to 8 hex digits long.
    	String random = new BigInteger(32, new SecureRandom()).toString(16);
    	String threadId = Long.toString(Thread.currentThread().getId());
    	// For thread 42 and random 1a2b3c4d this gives "MDMPQueue-42-1a2b3c4d-<millis>.txt";
    	// thread id and random part keep names apart for calls within the same millisecond.
    	String fileName = "MDMPQueue-" + threadId + "-"+ random + "-"+
    	MDMUtil.getCurrentTimeInMillis() + ".txt";
    	
    	return fileName;
	}

    /**
     * Null data or a null fileName passes through unchanged. Any exception from the check replaces
     * the name with a generated one, and the old name is kept only in the log.
     */
    void sanitizeFileNameForPathTraversal(DCQueueData queueData) {
        if(queueData != null && queueData.fileName != null) {
            String oldFileName = queueData.fileName;
            try {
                FileFacade.getInstance().throwExceptionIfPathTraversalDetected(oldFileName, "MDMPQueueImpl");
            } catch (Exception e) {
                queueData.fileName = generateFileName();
                LOGGER.log(Level.WARNING, "[MDMPQueueImpl] new file name generated. old name {0} new name {1}", new Object[]{oldFileName, queueData.fileName});
            }
        }
    }
    
    /**
     * To add the Queue data to the queue
     *
     * @param qData
     * @param messageType
     * @param dcQueue
     * @throws java.lang.Exception
     */
    @Override
    public void addToQueue(DCQueueData qData, String messageType, DCQueue dcQueue) throws Exception {
        // Runs before enqueueing so the queued entry carries the checked or replaced name; the
        // other overloads keep the same order.
        sanitizeFileNameForPathTraversal(qData);
        dcQueue.addToQueue(qData);
    	LOGGER.log(Level.INFO, "Adding to the queueData -- messageType: {0}", messageType);
    }
	

    /**
     * To add the Queue data to the queue
     *
     * @param queueData
     * @param qContent
     * @param messageType
     * @param queue
     * @throws java.lang.Exception
     */
    @Override
    public void addToQueue(DCQueueData queueData, String qContent, String messageType, DCQueue queue) throws Exception {
        sanitizeFileNameForPathTraversal(queueData);
        queue.addToQueue(queueData, qContent);
    	LOGGER.log(Level.INFO, "Adding to the queueData -- messageType: {0}", messageType);
    }
    
    /**
     * To add the Queue data to the queue
     *
     * @param queueMdmSdpTask
     * @param dcQData
     * @param messageType
     * @throws java.lang.Exception
     */
    @Override
    public void addToQueue(String queueMdmSdpTask, DCQueueData dcQData, String messageType) throws Exception {
        sanitizeFileNameForPathTraversal(dcQData);
        DCQueueHandler.addToQueue(queueMdmSdpTask, dcQData);
        LOGGER.log(Level.INFO, "Adding to the queueData -- messageType: {0}", messageType);
    }
}
