package com.adventnet.sym.server.status;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.CollectionUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class represents the collection status data
 * which says how many configs are in which state in the collection and similarly
 * how many devices have returned staus for this collection
 */
public class CollectionStatusData {

    //Collection ID of the collection whose status data is represented by this object
    Long collectionId = null;

    //Hash table to store configDataIds(key) and their status(value)
    private Hashtable configDataIdVsStatus = new Hashtable();

    //Hash table to store resourceIds(key) and their status(value)
    private Hashtable resourceIdVsStatus = new Hashtable();
    /**
     * Stays TRUE when CollectionUtil throws, because the exception below is only logged.
     */
    Boolean isStatusComputable = Boolean.TRUE;
    Integer statusReceivedResourceCount = null;
    /**
     * Chooses the source for getStatusUpdatedResourceCount: TRUE uses statusReceivedResourceCount,
     * FALSE uses the size of resourceIdVsStatus.
     */
    Boolean SchedulerCalculation = Boolean.FALSE;
    /**
     * Null until loadStatusMap is called. getTargetResourceCount, getPendingResourceCount and
     * getResourceCountForStatus all read it, so load it first.
     */
    HashMap<Integer, Integer> statusMap = null;
    /**
     * Stays -1 if the status lookup throws.
     */
    int collectionStatus = -1;

    private static Logger logger = Logger.getLogger("CollectionStatusLogger");
    private static final String CLASSNAME = "CollectionStatusData";

    /**
     * Constructor to set collection ID. This will load the Resource Ids (and, if requested, the config data IDs)
     * which are associated with this collection into the internal hash tables
     * @param collnId - Long, collection ID
     * @param loadConfigDatas - whether the config data IDs are to be loaded
     */
    public CollectionStatusData(Long collnId, Boolean loadConfigDatas) {
        collectionId = collnId;
        // Unboxed here, so loadConfigDatas must not be null. When it is false,
        // configDataIdVsStatus stays an empty table.
        if(loadConfigDatas) {
            loadConfigDataIdsWithStatus();
        }
        loadResourceIdWithStatus();
        setisStatusComputable();
        setCollectionStatus();
    }

    /**
     * Lighter constructor: it loads no hash tables and takes the received-resource count from
     * CollectionStatusUtil instead.
     */
    public CollectionStatusData(Long collnId){
        collectionId = collnId;
        setisStatusComputable();
        setCollectionStatus();
        setStatusReceivedResourceCount();
        // Set last, so getStatusUpdatedResourceCount returns the count fetched above rather than
        // the empty resourceIdVsStatus size.
        SchedulerCalculation = Boolean.TRUE;
    }

    private void setisStatusComputable(){
        String methodName = "setisStatusComputable";
        try {
            isStatusComputable = CollectionUtil.isCollectionStatusComputable(collectionId);

        } catch(Exception ex) {
            SyMLogger.error(logger, CLASSNAME, methodName, "Caught exception while setting isStatusComputable for collection: "+collectionId, ex);
        }

    }

    private void setCollectionStatus(){
        String methodName = "setCollectionStatus";
        try {
            collectionStatus = CollectionUtil.getCollectionStatus(collectionId);

        } catch(Exception ex) {
            SyMLogger.error(logger, CLASSNAME, methodName, "Caught exception while setting status for collection: "+collectionId, ex);
        }
    }
    /**
     * Private method to set configDataIdVsStatus hash with the config "data" IDs coming under this collection
     */
    private void loadConfigDataIdsWithStatus() {
        String methodName = "loadConfigDataIdsWithStatus";
        try {
            // On an exception the table keeps its previous (initially empty) contents.
            this.configDataIdVsStatus = CollectionUtil.getConfigDataIdWithStatus(collectionId);
        } catch(Exception ex) {
            SyMLogger.error(logger, CLASSNAME, methodName, "Caught exception while loading configDataIdVsStatus for collection: "+collectionId, ex);
        }
    }

    /**
     * Private method to set resourceIdVsStatus hash with the resource Ids which are associated with this collection
     */
    private void loadResourceIdWithStatus(){
        String methodName = "loadResourceIdWithStatus";
        try {
            // On an exception the table keeps its previous (initially empty) contents.
            this.resourceIdVsStatus = CollectionStatusUtil.getTargetResourceIdVsStatus(collectionId);
        } catch(Exception ex) {
            SyMLogger.error(logger, CLASSNAME, methodName, "Caught exception while loading resourceIdVsStatus for collection: "+collectionId, ex);
        }
    }

    // Sum of the resource counts over all statuses in the loaded status map
    public int getTargetResourceCount() throws Exception {
        int totalCount = 0;
        for(Integer count : statusMap.values()){
            totalCount += count;
        }
        return totalCount;
    }

    public int getPendingResourceCount() throws Exception{
        // Adds the counts stored under statuses 12 and 3; an absent status contributes 0.
        return getResourceCountForStatus(12) + getResourceCountForStatus(3);

    }

    public void setConfigStatus(Long configDataId, int status) {
        
        configDataIdVsStatus.put(configDataId, new Integer(status));
    }
    
    public int getConfigStatus(Long configDataId) {
        // -1 is returned for a config data ID that has no entry.
        int cfgStatus = -1;
        Integer statusVal = (Integer) configDataIdVsStatus.get(configDataId);
        if(statusVal != null) {
            cfgStatus = statusVal.intValue();
        }
        
        return cfgStatus;
    }

    public int getConfigCount() throws Exception {
        
        int configCount = configDataIdVsStatus.size();
        return configCount;
    }
    
    public int getConfigCountForStatus(int status) throws Exception {

        return getElementCountFromHash(configDataIdVsStatus, new Integer(status));
    }

    public List getConfigDataIds() {
        
        // Collections.list copies the keys, so later setConfigStatus calls do not show up in the
        // returned list.
        List configDataIds = Collections.list(configDataIdVsStatus.keys());;
        return configDataIds;
    }
    
    public void setResourceIdStatus(Long resourceId, int status) {
        
        resourceIdVsStatus.put(resourceId, new Integer(status));
    }
    
    public int getResourceCountForStatus(int status) throws Exception {
        Integer statusCount =statusMap.get(status);
        // A status with no entry in statusMap counts as 0.
        return (statusCount!=null?statusCount:0);
    }

    public int getStatusUpdatedResourceCount(){

        if(SchedulerCalculation){
            // Unboxed, so this needs statusReceivedResourceCount non-null; only the
            // single-argument constructor sets it.
            return statusReceivedResourceCount;
        } else {
            return resourceIdVsStatus.size();
        }

    }

    /**
     * Counts values equal to matchElement. Integer.equals matches only another Integer, so callers
     * pass an Integer.
     */
    private int getElementCountFromHash(Hashtable inputHash, Object matchElement) {
        
        int resultCnt = 0;        
        Enumeration e = inputHash.elements();
        while(e.hasMoreElements()) {
            Object elementVal = e.nextElement();
            if(elementVal.equals(matchElement)) {
                resultCnt++;
            }
        }
        
        return resultCnt;
    }

    private void setStatusReceivedResourceCount(){
        statusReceivedResourceCount = CollectionStatusUtil.getStatusReceivedResourceCount(collectionId);
    }

    public void loadStatusMap(){
        statusMap = StatusUtil.getTargetResourcesCountForColln(collectionId);
    }

    @Override
    public String toString() {
        return "collectionId=" + collectionId;
    }
}
