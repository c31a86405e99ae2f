/*
 * Reacts to computers being added by posting their resource IDs to the rds-som-listener-data queue
 * for later processing. computersAdded builds one queue item per event batch, tags it with
 * SOM_RDS_ADD_COMPUTER and a timestamped file name, and fills it from getResourceListQueueData.
 * Any failure is logged as a warning and not rethrown.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSSoMListenerImpl extends AbstractSoMListenerImpl {
    
    private static Logger logger = Logger.getLogger("RDSLogger");
    
    /**
     * Queue data type set on each item posted by computersAdded, marking it as an add-computer
     * batch.
     */
    public static final int SOM_RDS_ADD_COMPUTER = 100;
    
    @Override
    public void computersAdded(SoMEvent[] somEvents) {
        String sourceMethod = "RDSSoMListenerImpl::computersAdded";
        logger.log(Level.INFO, "{0} --> Method starts here ...", sourceMethod);
        try {
            DCQueue queue = DCQueueHandler.getQueue("rds-som-listener-data");

            DCQueueData queueData =new DCQueueData();
            // One timestamp serves as both postTime and the file name suffix, so the two always
            // match.
            Long postedTime=System.currentTimeMillis();
            queueData.postTime= postedTime;
            queueData.fileName = "rds-data-listener-" + postedTime+".txt";
            queueData.queueData = getResourceListQueueData(somEvents);

            queueData.queueDataType = SOM_RDS_ADD_COMPUTER;
            
            queue.addToQueue(queueData);

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while processing SOM add computer event to RDS Queue", exp);
        }
        logger.log(Level.INFO, "{0} --> Method ends here ...", sourceMethod);
    }  

    /**
     * Returns one resourceID per event in array order, and an empty array gives an empty list.
     */
    private List getResourceListQueueData(SoMEvent[] somEvents) {
        int totalResource = somEvents.length;
        List resIDList=new ArrayList();
        for(int i = 0 ; i < totalResource; i++){
            resIDList.add(somEvents[i].resourceID);
        }
        logger.log(Level.INFO, "RDSSoMListenerImpl::getResourceListQueueData --> totalResource size : {0}", resIDList.size());
        
        return resIDList;
    }
}
