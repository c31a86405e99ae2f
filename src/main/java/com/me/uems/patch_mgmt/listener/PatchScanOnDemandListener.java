/*
 * Hands the devices of an on-demand patch scan group event to PatchTaskExecutor when the event
 * completes or times out. On completion, the task id, user name, customer id and tech id stored in
 * the event properties go straight to onScanComplete. On timeout of a device event with queue
 * events enabled, removeInQueueData takes out of the member list each device whose patch data
 * still waits in the priority queue. It looks these up in Redis, the Rocks API or database tables,
 * chosen by SyM parameters. Those devices are registered again as a queue event with a new
 * timeout, and the rest are marked timed out and then completed.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.RedisQueueUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.PatchTaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchScanOnDemandListener implements GroupEventListener {

    private static final Logger LOGGER = Logger.getLogger("PatchScanOnDemandListener");

    @Override
    public void onGroupEventCompleted(GroupEventProperties groupEventProperties) {
        LOGGER.log(Level.INFO, "Patch scan ondemand completed:" + groupEventProperties);
        // The casts below expect Long values under these keys. A key that is missing gives null,
        // which is passed on as is, while a value of another type throws ClassCastException
        // outside the try block.
        Properties customProps = groupEventProperties.getProperties();
        Logger.getLogger(PatchScanOnDemandListener.class.getName()).log(Level.INFO, "eventCompleted:" + customProps);
        ArrayList<Long> deviceArray = groupEventProperties.getMembersList();
        Long taskID = (Long) customProps.get("taskID");
        String userName = customProps.getProperty("userName");
        Long customerId = (Long) customProps.get("customerId");
        Long techId = (Long) customProps.get("techId");
        try {
            PatchTaskExecutor patchTaskExecutor = new PatchTaskExecutor(null);
            // Any exception from the executor is logged at SEVERE and not rethrown, so the event
            // framework never sees it.
            patchTaskExecutor.onScanComplete(deviceArray, taskID, userName, customerId, techId);
        } catch (Exception e) {
            Logger.getLogger(PatchScanOnDemandListener.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    public void onGroupEventTimeOut(GroupEventProperties groupEventProperties) {
        LOGGER.log(Level.INFO, "Patch scan timeout:" + groupEventProperties);
        Properties prop = groupEventProperties.getProperties();
        Long customerId = (Long) prop.get("customerId");
        Long taskID = (Long) prop.get("taskID");
        String userName = (String) prop.get("userName");
        Long techId = (Long) prop.get("techId");
        String eventType = (String) prop.get("event");
        ArrayList<Long> deviceArray = groupEventProperties.getMembersList();
        try {
            if(PatchAPIFactoryProvider.getPatchScanUtilAPI().isQueueEventEnabled(2)){
                if (eventType.equalsIgnoreCase("DEVICE_EVENT")) {
                    // This removes queued devices from deviceArray in place, so the timeout
                    // handling below only sees the rest. Example: members [101, 102, 103] with 102
                    // pending in the priority queue give queuedDevices [102] and leave deviceArray
                    // as [101, 103].
                    ArrayList<Long> queuedDevices = removeInQueueData(deviceArray);
                    // A null result comes only from a failed Redis lookup, and then nothing is
                    // registered again.
                    if (queuedDevices != null && !queuedDevices.isEmpty()) {
                        long queueTimeout = PatchAPIFactoryProvider.getPatchScanUtilAPI().getQueueTimeout(2);
                        // The same Properties object is rewritten and reused as the custom
                        // properties of the follow-up queue event, with the pending device list
                        // stored under deviceArray.
                        prop.put("event", "QUEUE_EVENT");
                        prop.put("deviceArray", queuedDevices);
                        GroupEventProperties gProps = new GroupEventProperties();
                        gProps.setCustomProperties(prop);
                        // For example, a queue timeout of 5 gives 300000.
                        gProps.setTimeOut(queueTimeout * 60000L); /* Converting minutes to millisecs */
                        // When this flag is off, the queued devices are not registered again, yet
                        // they stay removed from deviceArray, so they get neither timeout nor
                        // completion handling here.
                        if (PatchAPIFactoryProvider.getPatchDBSyncApi().isGENFWCacheEnabledForPatchScan()) {
                            GroupEventNotifier.getInstance().addGroupIdsForNotification(queuedDevices, GroupEventNotifierConstants.PATCH_SCAN_ONDEMAND, gProps);
                        }
                    }
                }
            }
            PatchTaskExecutor patchTaskExecutor = new PatchTaskExecutor(null);
            // Timeout status is applied to the remaining devices first, then the same list goes
            // through completion with the task details read from the event.
            patchTaskExecutor.onScanTimeout(patchTaskExecutor.getScanStatusDO(), deviceArray);
            patchTaskExecutor.onScanComplete(deviceArray, taskID, userName, customerId, techId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }

    }
    
    @Override
    public void onActionCompleted(GroupEventProperties props) {
        
    }

    @Override
    public void onActionCleaned(List<GroupEventProperties> groupEventPropertiesList) {
        
    }

    /**
     * Returns the ids of devices that have a file name in the PRIORITY_patch-data queue and
     * removes them from deviceArray. enableRedis is checked before enableRocks, so Redis wins when
     * both are true, and the database tables are used when neither is.
     */
    private ArrayList<Long> removeInQueueData(ArrayList<Long> deviceArray) throws Exception {

        boolean isRedis = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRedis"));
        boolean isRocks = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRocks"));
        
        if(isRedis){
            String priorityQ = "PRIORITY_patch-data";
            try{
                long length = RedisQueueUtil.llen(priorityQ);
                // The whole priority queue is read once, and each device's file names are then
                // checked against it with a linear contains.
                ArrayList<String> priorityList = (ArrayList<String>) RedisQueueUtil.lrange(priorityQ, 0L, length);
                ArrayList<Long> ridToRemove = new ArrayList<>();
                
                for (Long refID : deviceArray) {
                    String keyName = "DCQueuePatchInfoQREF_ID" + refID;
                    length = RedisQueueUtil.llen(keyName);
                    // Each device keeps its own Redis list of queued file names, keyed by the
                    // device id.
                    ArrayList<String> fileNames = (ArrayList<String>) RedisQueueUtil.lrange(keyName, 0L, length);
                    
                    for (String filename : fileNames) {
                        if (priorityList.contains(filename)) {
                            //Removing already queued items. 
                            LOGGER.log(Level.INFO, "Res id {0} is present in queue. Hence not updating as timeout", refID);
                            ridToRemove.add(refID);
                            // Stopping at the first match adds each device to ridToRemove at most
                            // once.
                            break;
                        }
                    }
                }
                //Removing already queued items for a particular device.
                deviceArray.removeAll(ridToRemove);
                return ridToRemove;
            }
            catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while removing item for device array", e);
                // Null tells the caller nothing was found. If the failure came before removeAll,
                // deviceArray is unchanged.
                return null;
            }
        }
        else if(isRocks){
            String priorityQ = "PRIORITY_patch-data";
            ArrayList<Long> ridToRemove = new ArrayList<>();
            try{
                ArrayList<String> priorityList = (ArrayList<String>) ApiFactoryProvider.getRocksAPI().lrange(priorityQ);
                for(Long refID : deviceArray){
                    String extnDataCache = "DCQueuePatchInfo_EXTN_DATA";
                    // The cached value is a hash field keyed by the device id as a string. A null
                    // value means the device has no queued files and it is skipped.
                    String currValue = ApiFactoryProvider.getRocksAPI().hget(extnDataCache, String.valueOf(refID));
                    
                    LOGGER.log(Level.INFO, "QNEW - PatchScanOnDemand - Value : {0}", new Object[]{currValue});
                    if(currValue != null){
                        // The deserialized value is used as a list of file names. A null result
                        // leaves the empty list, so that device matches nothing.
                        Object result = ApiFactoryProvider.getRocksAPI().deserialize(currValue);
                        List<String> fileNameList = new ArrayList<>();
                        if(result != null){
                            fileNameList = (List<String>) result;
                        }
                        else{
                            LOGGER.log(Level.FINE, "Empty list for refID : {0}!", refID);
                        }

                        for(String filename : fileNameList){
                            if(priorityList.contains(filename)){
                                //Removing already queued items
                                LOGGER.log(Level.INFO, "Resource id {0} is present in queue. Hence, not updating as timeout", refID);
                                ridToRemove.add(refID);
                                break;
                            }
                        }
                    }
                }
                //Removing already queued items for a particular device.
                deviceArray.removeAll(ridToRemove);
                return ridToRemove;
            }catch(Exception e){
                LOGGER.log(Level.WARNING, "Exception while removing item for device array: ", e);
            }
            // On an exception the devices collected so far are returned, but deviceArray is not
            // trimmed because removeAll was never reached.
            return ridToRemove;
        }
        else{
            ArrayList<Long> ridToRemove = new ArrayList<>();
            Table baseTable = Table.getTable("DCQueuePatchInfo");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Table priorityTable = Table.getTable("DCQueuePatchRefInfo");
            // The inner join keeps only queue entries that have reference rows, which carry the
            // device ids.
            query.addJoin(new Join(baseTable, priorityTable, new String[]{"QINFO_ID"}, new String[]{"QINFO_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("DCQueuePatchRefInfo", "REFERENCE_ID"), deviceArray.toArray(), Criteria.IN);
            Criteria isOndemand = new Criteria(Column.getColumn("DCQueuePatchInfo", "IS_PRIORITY"), true, Criteria.EQUAL);

            // Only priority queue entries for the given devices match.
            query.setCriteria(isOndemand.and(criteria));
            query.addSelectColumn(new Column("DCQueuePatchRefInfo", "*"));
            DataObject dObj = SyMUtil.getPersistence().get(query);
            if (dObj != null && !dObj.isEmpty()) {
                Iterator resIds = dObj.getRows("DCQueuePatchRefInfo");
                while (resIds.hasNext()) {
                    Row qRow = (Row) resIds.next();
                    Long resid = (Long) qRow.get("REFERENCE_ID");
                    LOGGER.log(Level.INFO, "Res id {0} is present in queue. Hence not updating as timeout", resid);
                    // Since resid is a Long, this calls remove(Object) and removes by value, not
                    // by index. A device with several matching rows is added to ridToRemove once
                    // per row.
                    deviceArray.remove(resid);
                    ridToRemove.add(resid);
                }
            }
            return ridToRemove;
        }
    }
}
