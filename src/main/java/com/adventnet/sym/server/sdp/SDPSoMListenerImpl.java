/*
 * Turns computer deletion events into queue work for the SDP integration. computersDeleted hands
 * the event array to addToSdpQueue, which wraps it through getJsonQdata under the key "assetList"
 * and posts it to the sdp-data-listener queue tagged COMPUTER_DEL. Queue failures are only logged,
 * so the deletion itself is never interrupted.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPSoMListenerImpl extends AbstractSoMListenerImpl {

	protected static Logger logger = Logger.getLogger("SDPIntegrationLog");
	/**
	 * Queue data type that marks an entry as a computer deletion for the queue's consumer.
	 */
	public static final int COMPUTER_DEL = 222;

	public void computersDeleted(SoMEvent[] somEventArr) {
		addToSdpQueue(somEventArr);
	}
	private void addToSdpQueue(SoMEvent[] somEventArr){
        try {
           DCQueue queue = DCQueueHandler.getQueue("sdp-data-listener");
           
           DCQueueData queueData = new DCQueueData();
           Long postedTime = System.currentTimeMillis();
           queueData.postTime = postedTime;
           // The file name carries the post time in milliseconds, so entries posted in different
           // milliseconds get distinct names.
           queueData.fileName = "sdpData-listener-" + postedTime + ".txt";
           queueData.queueData = getJsonQdata(somEventArr);
           queueData.queueDataType = COMPUTER_DEL;
		
           queue.addToQueue(queueData);
		}

		catch (Exception e) {
			
			logger.log(Level.INFO,"SDPSoMListener: Exception in addtoSDP queue Message",e);
		}
	}
	private JSONObject getJsonQdata(SoMEvent[] somEventArr){
		JSONObject assetList =  new JSONObject();
		try
		{
		// If the put fails, the empty JSON object is still returned and queued.
		assetList.put("assetList", somEventArr);
		}
		catch (Exception e) {
			logger.log(Level.WARNING,"Exception in getJsonQdata ",e);
		}
		
		return assetList;
	}

}
