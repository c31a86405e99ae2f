/*
 * Listens for configuration status changes. When SWD integration or template configuration mode is
 * on, it wraps the event's collection id and status as JSON and posts them to the
 * sdp-data-listener queue for later processing. Building the listener also creates the SDP
 * notification task.
 */
package com.adventnet.sym.server.mesolutions.notification;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.status.ConfigStatusEvent;
import com.adventnet.sym.server.status.ConfigStatusListener;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConfigListenerImpl implements ConfigStatusListener {

	public Long collectionId = null;
	public Integer collnStatus = null;
	public Hashtable configDataIdVsStatus = null;
	/**
	 * Queue data type that tags these entries as configuration status changes for the queue's
	 * consumer.
	 */
	public static final int CONFIG_STATUS_CHANGE = 111;
	private static Logger logger = Logger.getLogger("SDPIntegrationLog"); //NO I18N
	private static String className = "ConfigListenerImpl | ";//NO I18N

	/**
	 * Constructing the listener is what triggers creation of the notification task through
	 * SDPNotificationUtil.
	 */
	public ConfigListenerImpl(){
		SDPNotificationUtil.getInstance().createNotificationTask();
	}
	
	@Override
	public void statusChanged(ConfigStatusEvent e) {
		// Events that arrive while neither mode is on are dropped without being queued.
		if(SolutionUtil.getInstance().isSWDIntegrationMode()|| SolutionUtil.getInstance().isTemplateConfigMode()){
			try{
				DCQueue queue = DCQueueHandler.getQueue("sdp-data-listener");//No I18N
				DCQueueData queueData = new DCQueueData();
				Long postedTime = System.currentTimeMillis();
				queueData.postTime = postedTime;
				// The file name embeds the post time, so postedTime 42 gives
				// sdpData-listener-42.txt.
				queueData.fileName = "sdpData-listener-"+postedTime+".txt";
				queueData.queueDataType = CONFIG_STATUS_CHANGE;
				queueData.queueData = getJsonQdata(e);
				// A failure here is only logged, so that event never reaches the queue.
				queue.addToQueue(queueData);
			}catch(Exception ex){
				logger.log(Level.INFO,className+ " Exception while adding SDP Queue ",ex);
			}
		}
	}
	
	/**
	 * Returns null for a null event or on a JSON error; otherwise returns an object with
	 * collectionId and collectionStatus keys.
	 */
	public JSONObject getJsonQdata (ConfigStatusEvent configStatus){
		try {
			if(configStatus == null){
				return null;
			}
			Long collectionId = configStatus.collectionId;
			Integer collectionStatus  = configStatus.collnStatus;
			JSONObject dataObject = new JSONObject();
			dataObject.put("collectionId",collectionId);
			dataObject.put("collectionStatus",collectionStatus);
			return dataObject;
		}catch (Exception e) {
			logger.log(Level.WARNING, "Exception in ConfigListenerImpl::getJsonQdata ",e);
		}
		return null;
	}
}
