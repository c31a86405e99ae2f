/*
 * Decides, when a collection's targets are updated, whether it is one of four listed configuration
 * IDs in a qualifying status. If so, it hands the collection to AsynWOLTask on the asynchronous
 * thread pool, along with the collection's customer and operation type 301.
 */
package com.adventnet.sym.server.common;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WolConfigHandler implements WolConfigListener
{
    private Logger                logger           = Logger.getLogger( "WakeonLanLogger");

    @Override
    public void createWOLConfigTask(Long collectionId)
    {
        try
        {
            Integer configID = ConfigHandler.getInstance().getConfigDataID(collectionId);
            // A missing config ID makes this line throw, and the catch below logs the exception.
            int configIDVal = configID.intValue();
            // Wake on LAN configurations only
            if((configIDVal == 151) || (configIDVal == 124) || (configIDVal == 153) || (configIDVal == 163) )
            {
                int collStatus = CollectionUtil.getCollectionStatus(collectionId);
                // Config 163 qualifies in any status except 5 and 75; the other three qualify only
                // when the status is 2. For example, 151 with status 10 is skipped, while 163 with
                // status 10 is scheduled.
                if(((configIDVal == 163) && ((collStatus != 5) && (collStatus != 75) )) || (collStatus == 2) )
                {
                    long customerID = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
                    Properties wolProps = new Properties();
                    wolProps.put("collectionId",collectionId);
                    wolProps.put("customerID",customerID);
                    wolProps.put("operationType",301);
                    String taskClassName="com.adventnet.sym.server.common.AsynWOLTask";
                    HashMap taskInfoMap = new HashMap();
                    // The schedule time is the current moment, so the task is queued to run
                    // immediately.
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, wolProps,"asynchThreadPool");
                   
                }
                
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log( Level.INFO,"**********************WolConfigHandler class targetsUpdateCompleted method throws exception ==> "+ex);
        }
        
    }
}
