/*
 * Declares three overloads for handing a DCQueueData item to a queue: by applicable queue type
 * with sequence data, by group key and queue name, or by sequence key.
 */
package com.adventnet.sym.server.mdm.queue;

import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

public interface MDMQueueImpl {

	public void addToQueue(String applicableQueueType, DCQueueData queueData, String sequenceData) throws Exception;

	public void addToQueue(DCQueueData queueData, String groupKey, String queueName, DCQueue queue) throws Exception;
	
	public void addToQueue(DCQueueData queueData, String sequenceKey, DCQueue queue) throws Exception;

}
