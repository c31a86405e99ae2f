/*
 * Posts custom group deletions (type 5) and modifications (type 6) to the "sd-user-listener-data"
 * queue, and does nothing for additions. Each post is JSON carrying the group ID, customer ID,
 * group properties and a fixed system login name. The user and SoM listeners in this package post
 * to the same queue with types 1 to 4, so the type is what tells the entries apart.
 */
package com.adventnet.sym.server.swpackage;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SwPublishPkgCustomGroupListenerImpl implements CustomGroupListener{
    private static Logger swlog = Logger.getLogger("SWDistributionLogger");
    
    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent) {
        // Nothing to do when a custom group is added
    }
    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent) {
    	 try
         {
    		 addToSWCGListenerQueue(cgEvent, 5);
         }
         catch( Exception ex )
         {
        	
             // Logs the group ID with the failure so the deleted group can be identified.
             swlog.log(Level.SEVERE, "Exception occured while executing the event customGroupDeleted("+cgEvent.customGroupID+") for Sw Publish Package", ex );
         }
    }
    @Override
    public void customGroupModified(CustomGroupEvent cgEvent) {
    	 try {
    		 addToSWCGListenerQueue(cgEvent, 6);
         } 
    	 catch(Exception e) {
    		 swlog.log(Level.WARNING, "Exception occoured in changing CollectionVersion onmodification of custom Group....", e);
    	 }
    }
    
    /**
     * A null event is ignored. Exceptions are logged here rather than thrown, so a failed post
     * does not reach the callers' catch blocks.
     */
    private void addToSWCGListenerQueue( CustomGroupEvent customGroupEvent, int operationType)
    {
        if( customGroupEvent == null ){
           return;
        }
        try{
            // Events are recorded under this fixed system login because no user is available on
            // the event.
            String loginName = "DC-SYSTEM-USER"; // No I18N
            Long customerID = customGroupEvent.customerID;
            Long customGroupID = customGroupEvent.customGroupID;
            Properties cgProps = customGroupEvent.cgProperties;
        
            JSONObject qData = new JSONObject();
            
            qData.put("customGroupID", customGroupID);
            qData.put("customer_Id", customerID);
            // Properties is a Map, so org.json stores it as a nested JSON object.
            qData.put("cgProperties", cgProps);
            qData.put("loginName",loginName);
            Long postedTime = System.currentTimeMillis();
            // For example, customer 7 and group 42 give "7-42-sd-<millis>.txt"; a null customer ID
            // gives a name that starts with "null-".
            String qFileName = customerID + "-" + customGroupID + "-sd-" + postedTime + ".txt";

            DCQueue queue = DCQueueHandler.getQueue("sd-user-listener-data");
            DCQueueData queueData = new DCQueueData();
            queueData.postTime = postedTime;
            queueData.queueData = qData.toString();
            queueData.queueDataType = operationType;
            queueData.fileName = qFileName;
            queue.addToQueue(queueData);
        } catch (Exception ex) {
            swlog.log (Level.SEVERE,"Exception in addToSDSomListenerQueue",ex);
        }
    
    }
}
