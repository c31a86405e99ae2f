package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InvOnDemandScanListener holds the implementation of {@link GroupEventListener}.<br>
 * It will listen the On demand inventory scan status events and perform the required actions.
 */
public class InvOnDemandScanListener implements GroupEventListener
{

    private static final Logger LOGGER = Logger.getLogger("InvOnDemandScanListener");
    
    /**
     * It will be called when the inventory on demand scan completes for all the resources.
     * @param groupEventProperties : properties that are passed while adding the groupids to the groupeventnotifier.
     */
    @Override
    public void onGroupEventCompleted(GroupEventProperties groupEventProperties) {
        LOGGER.log(Level.INFO, "Inv scan ondemand completed:"+groupEventProperties);
        try {
            InvUtil invUtil = new InvUtil();
            // taskId, auditId, event and clients are read from the properties given when the ids
            // were registered. A missing one throws, and the exception is only logged.
            long taskID = Long.parseLong(groupEventProperties.getProperties().get("taskId").toString());
            String eventType = (String)groupEventProperties.getProperties().get("event");
            InvScanTask invScanTask = new InvScanTask();
            InvDataUpdateHandler invDataUpdateHandler = new InvDataUpdateHandler();
            DataObject inProgressClients = invDataUpdateHandler.getScanInProgressClients();
            HashMap clients = (HashMap)groupEventProperties.getProperties().get("clients");
            invScanTask.auditID = Long.parseLong(groupEventProperties.getProperties().get("auditId").toString());
            // With queued events enabled and a device event, devices that updateClientsScanStatus
            // reports as queued stay in the task list, and the task itself is not updated here.
            // Otherwise every client is removed and the task is updated.
            if(DCApiFactoryProvider.getScanUtilAPI().isQueueEventEnabled(1) && eventType.equalsIgnoreCase("DEVICE_EVENT")) {
                HashMap queuedDevices = invScanTask.updateClientsScanStatus(clients,inProgressClients);
                invScanTask.removeAllTasklistClients(filterDevices(clients,queuedDevices));
            } else {
                invScanTask.updateClientsScanStatus(clients,inProgressClients);
                invScanTask.removeAllTasklistClients(clients);
                invUtil.updateInvScanTask(taskID);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    }

    /**
     * It will be called if the device's ondemand inventory scan is not completed within the given time period.
     * @param groupEventProperties : properties that are passed while adding the groupids to the groupeventnotifier.
     */
    @Override
    public void onGroupEventTimeOut(GroupEventProperties groupEventProperties) {
        LOGGER.log(Level.INFO, "Inv scan timeout:"+groupEventProperties);
        InvDataUpdateHandler invDataUpdateHandler = new InvDataUpdateHandler();
        InvScanTask invScanTask = new InvScanTask();
        try {
            DataObject inProgressClients = invDataUpdateHandler.getScanInProgressClients();
            HashMap clients = (HashMap)groupEventProperties.getProperties().get("clients");
            invScanTask.auditID = Long.parseLong(groupEventProperties.getProperties().get("auditId").toString());
            String eventType = (String)groupEventProperties.getProperties().get("event");
            if(DCApiFactoryProvider.getScanUtilAPI().isQueueEventEnabled(1) && eventType.equalsIgnoreCase("DEVICE_EVENT")) {
                HashMap queuedDevices = invScanTask.updateClientsScanStatus(clients,inProgressClients);
                invScanTask.removeAllTasklistClients(filterDevices(clients,queuedDevices));
                if(queuedDevices!=null && !queuedDevices.isEmpty()) {
                    // Queued devices are registered again as a QUEUE_EVENT. The queue timeout is
                    // given in minutes and converted to milliseconds, e.g. 30 gives 1,800,000.
                    long queueTimeout = DCApiFactoryProvider.getScanUtilAPI().getQueueTimeout(1);
                    GroupEventProperties gProps = new GroupEventProperties();
                    Properties properties = new Properties();
                    properties.putAll(groupEventProperties.getProperties());
                    properties.setProperty("event", "QUEUE_EVENT");
                    properties.put("clients",queuedDevices);
                    gProps.setCustomProperties(properties);
                    gProps.setTimeOut(queueTimeout * 60 * 1000L);
                    GroupEventNotifier.getInstance().addGroupIdsForNotification(new ArrayList<Long>(queuedDevices.keySet()), GroupEventNotifierConstants.INV_SCAN_ONDEMAND, gProps);
                }
            } else {
                invScanTask.updateClientsScanStatus(clients,inProgressClients);
                invScanTask.removeAllTasklistClients(clients);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        // Runs even when the block above failed, so completion handling always follows a timeout.
        onGroupEventCompleted(groupEventProperties);
    }

    /**
     * This will be called when the notifier completes each group id action.
     * @param groupEventProperties 
     */
    @Override
    public void onActionCompleted(GroupEventProperties groupEventProperties) {
    }

    /**
     * It will be called when there is no new group id is added to the notifier. 
     * @param groupEventPropertiesList : List of groupeventproperties that are remaining in the library's map list.
     */
    @Override
    public void onActionCleaned(List<GroupEventProperties> groupEventPropertiesList) {
        InvScanTask invScanTask = new InvScanTask();
        try {
            // One try covers the whole loop, so a failure on one event leaves the clients of later
            // events in the task list.
            for (GroupEventProperties props : groupEventPropertiesList) {
                HashMap clients = (HashMap) props.getProperties().get("clients");
                invScanTask.removeAllTasklistClients(clients);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    }
    
    /**
     * Removing through keySet() removes the entries from clients itself. The caller's map is
     * therefore changed, and the same instance is returned without the queued ids.
     */
    private HashMap filterDevices(HashMap clients, HashMap queuedDevices) {
        Set clientSet = clients.keySet();
        Set queuedSet = queuedDevices.keySet();
        clientSet.removeAll(queuedSet);
        for (Iterator itr = clients.keySet().iterator(); itr.hasNext();){
            Long resId = Long.parseLong(itr.next().toString());
            if(!clientSet.contains(resId)) {
                clients.remove(resId); 
            }
        }
        return clients;
    }
    
}
