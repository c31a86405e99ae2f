/*
 * Forwards managed-resource events to the "inv-listener-data" queue, one entry per event, tagged
 * with an operation type code fixed by the callback that received it. Each entry's JSON carries
 * the resource id, customer id and resource properties, under a file name built from customer,
 * resource and post time. Newly added software goes as one entry whose JSON holds a Task name and
 * the list. Every failure is logged and never rethrown to the caller.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvSoMListenerImpl extends AbstractSoMListenerImpl{
    private static Logger logger = Logger.getLogger(InvSoMListenerImpl.class.getName());
    /**
     * The event callbacks differ only in the operation type code they attach, so that number is
     * the only sign of the event kind in the queued entry.
     */
    @Override
    public void domainsAdded(SoMEvent[] somEventArr) {
    	addToInvListener(somEventArr,100);
    }
    @Override
    public void computersManaged(SoMEvent[] somEventArr) {
    	addToInvListener(somEventArr,3);
    }
    @Override
    public void computersNotManaged(SoMEvent[] somEventArr) {
    	addToInvListener(somEventArr,4);
    }
    @Override
    public void computersDeleted(SoMEvent[] somEventArr) {
    	addToInvListener(somEventArr,2);
    }
    
    @Override
    public void computerRenamed(SoMEvent[] somEventArr) {
    	addToInvListener(somEventArr,5);
    }
    
    @Override
    public void computerAgentMoved(SoMEvent[] somEventArr) {
    	addToInvListener(somEventArr,6);
    }
    
	 @Override
	  public void softwareNewlyAdded(ArrayList softwareList){
		  JSONObject props = new JSONObject();
		  props.put("Task", "softwareNewlyAdded");
		  // org.json stores a Collection as a JSONArray, so the list is serialised as an array in
		  // the queued text.
		  props.put("Content", softwareList);
		  logger.log(Level.INFO, "Newly added software list-> {0}",softwareList);
		  addToInvListener(props,500);
	  }
	
	  private void addToInvListener(SoMEvent[] somEventArr,int operationType) {
			// A null event array is ignored, and no entry is queued.
			if(somEventArr==null){
				return;
			}
			try{
				for(SoMEvent soMEvent : somEventArr) {
					Long customerID = soMEvent.customerID;
					Properties resProps = soMEvent.resourceProperties;
					if(customerID==null){
						// Falls back to CUSTOMER_ID in the resource properties. If both are
						// absent, the NullPointerException is caught below and the rest of the
						// array is not queued.
						customerID = Long.parseLong(resProps.get("CUSTOMER_ID").toString());
					}
					JSONObject qData = new JSONObject();
					qData.put("resource_Id", soMEvent.resourceID);
					qData.put("customer_Id", customerID);
					qData.put("resource_props", resProps);
					Long postedTime = System.currentTimeMillis();
					// For example, customer 5, resource 101 and a post time of 1000 ms give
					// "5-101-1000.txt". Two events for the same resource in the same millisecond
					// get the same name.
					String qFileName = customerID+"-"+soMEvent.resourceID+"-"+postedTime+".txt";
					DCQueue queue = DCQueueHandler.getQueue("inv-listener-data");
					DCQueueData queueData = new DCQueueData();
					queueData.postTime = postedTime;
					queueData.queueData = qData.toString();
					queueData.queueDataType = operationType;
					queueData.fileName = qFileName;
					queue.addToQueue(queueData);
				}
			}
			catch(Exception ex){
				logger.log(Level.SEVERE, "Exception in inventory som listener", ex);
			}
		}
	  
	private void addToInvListener(JSONObject qData,int operationType) {
		try{
			Long postedTime = System.currentTimeMillis();
			// getString throws if "Task" is absent, and the failure is then only logged.
			String qFileName = qData.getString("Task")+"-"+postedTime+".txt";
			DCQueue queue = DCQueueHandler.getQueue("inv-listener-data");
			DCQueueData queueData = new DCQueueData();
			queueData.postTime = postedTime;
			queueData.queueData = qData.toString();
			queueData.queueDataType = operationType;
			queueData.fileName = qFileName;
			queue.addToQueue(queueData);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "inventory som listener Exception",ex);
		}
	}
}
