/*
 * Scheduler task that recomputes which resources a collection targets and writes the result to the
 * collection's target records. executeTask copies the task properties into fields, then checks
 * whether any filter refers to a dynamic custom group with non-visible criteria. If none does, it
 * builds resource IDs from each filter DataObject; for target type 1 it also narrows them by
 * platform and to managed computers. Depending on the update type, it either replaces all targets
 * or applies only the differences against the stored targets. Status and target summaries are then
 * recomputed, and the listener callback and WOL task creation in finally run even when an earlier
 * step throws.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.common.WolConfigHandler;
import com.adventnet.sym.server.common.WolConfigListener;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.status.CollectionStatusHandler;
import com.adventnet.sym.server.status.StatusUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TargetsUpdator implements SchedulerExecutionInterface
{

    /**
     * Run parameters read from the task properties. Each field is assigned only when its key is
     * present, so a missing key leaves the default here; for example, platFormID stays 1 and
     * configId stays 0.
     */
    Long collectionId = null;
    List filterDOList = null;
    int targetType = -1;
    int updateType = -1;
    Long customerID = null;
    int platFormID = 1;
    int configId = 0;
    TargetsUpdateListener tUpdateListener = null;
    WolConfigListener wolListener = null;
    boolean collnStatusCalcReq = false;
    boolean updateTargetVersionForNewTargets = false;

    private Logger logger = java.util.logging.Logger.getLogger(TargetsUpdator.class.getName());
    private static Logger configActionLog = java.util.logging.Logger.getLogger("ConfigActionLogger");

    @Override
    public void executeTask(Properties taskProps) {
    	
        if (taskProps.get("collectionID") != null) {
            collectionId = (Long) taskProps.get("collectionID");
        }
        
        if( taskProps.get("tUpdateListener") != null ){
            tUpdateListener = (TargetsUpdateListener) taskProps.get("tUpdateListener");
            
            // collectionId has already been read at this point, so the started callback gets it,
            // or null if the collectionID key is absent.
            tUpdateListener.targetsUpdateStarted(collectionId);
        }
        
        // A WOL listener is created only when skipWOLListener is present and false; an absent key
        // means no WOL task is created in finally.
        if (taskProps.get("skipWOLListener") != null && !(Boolean) taskProps.get("skipWOLListener")) {
            wolListener = new WolConfigHandler();
        }

        if(taskProps.get("filterDOList") != null ){
            filterDOList = (List) taskProps.get("filterDOList");
        }
        
        if(taskProps.get("targetType") != null ){
            targetType = (Integer) taskProps.get("targetType");
        }
        
        if(taskProps.get("updateType") != null ){
            updateType = (Integer) taskProps.get("updateType");
        }
        
        if(taskProps.get("platFormID") != null ){
            platFormID = (Integer) taskProps.get("platFormID");
        }
        
        if(taskProps.get("customerID") != null ){
            customerID = (Long) taskProps.get("customerID");
        }
        
        if(taskProps.get("configId") != null ){
            configId = (Integer) taskProps.get("configId");
        }
        
        if(taskProps.get("collnStatusCalcReq") != null ){
            collnStatusCalcReq = (Boolean) taskProps.get("collnStatusCalcReq");
        }
        
        if(taskProps.get("updateTargetVersionForNewTargets") != null )
        {
            updateTargetVersionForNewTargets = (Boolean) taskProps.get("updateTargetVersionForNewTargets");
        }
        
        // collectionID and customerID must be supplied. Calling toString on either null field
        // throws here, before the try block, so the finally callbacks would not run.
        configActionLog.log(Level.INFO, "Target Population Started for collection -  {0} \n config type - {1} \n CustomerID - {2} \n targetType - {3} \n Update Type - {4} \n colln status calculation required - {5}\n update target version for new targets - {6} ", new Object[]{collectionId.toString(), configId, customerID.toString(),targetType,updateType,collnStatusCalcReq,updateTargetVersionForNewTargets});
        
        try
        {
            // Stays empty when the filters contain non-visible dynamic groups, so a full replace
            // (1000) in that case leaves the collection with no targets.
            List resourceIdList = new ArrayList();
            // Any exception from this check, such as a null filter list or an unparsable group ID,
            // is handled by the catch below, which skips all target updates.
            boolean invisibleTargets = isTargetContainsNonVisibleDynamicCG(filterDOList);
            if(invisibleTargets){
                configActionLog.log(Level.INFO, "The target is not computable for collectionID: {0} customerId: {1} since it contains non-visible dynamic CG", new Object[]{collectionId, customerID});
            }
            else{
            	resourceIdList = getTargetResourceIDsForFilters(customerID, filterDOList,targetType, platFormID);

	            configActionLog.log(Level.INFO, "Targets calculation Completed for Collection - {0} of config type - {1}.\n Collection Resource Count - {2}", new Object[]{collectionId.toString(), configId, resourceIdList.size()});
	            configActionLog.log(Level.FINEST,"Target Resource Ids for collectionId: {0} customerID: {1} is: {2}", new Object[]{collectionId, customerID, resourceIdList});
	            // Target type 1 is marked as a computer collection, so the filter result is
	            // narrowed by platform and config and then to managed computers.
	            if(targetType == 1){
	            	//calculating target list using platformID for Computer collection
	                resourceIdList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList, platFormID, configId);
                                //Filtering resource with MANAGEDCOMPUTER ID
			        resourceIdList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(resourceIdList);
	            }
                    configActionLog.log(Level.INFO, "Configuration Details :: No of Target : " +resourceIdList.size());
                    configActionLog.log(Level.INFO, "Configuration Details :: Target list : " +resourceIdList);
            }
            // Update type 1000 deletes the existing targets and then adds the whole computed list.
            if (updateType == 1000) {
                TargetsUpdateUtilNew.deleteTargetsForCollection(collectionId, true);
                TargetsUpdateUtilNew.addTargetsToCollection(collectionId, resourceIdList);
            } else if (updateType == 1001 || updateType == 1002) {
                if (!invisibleTargets) {
                    List resIdsToBeDeleted = new ArrayList();
                    List prevResIdList = null;
                    if (updateType == 1002) {
                        // The two incremental types read the previous targets with different
                        // filter arguments to StatusUtil.
                        prevResIdList = StatusUtil.getTargetResourceIdsForColln(collectionId, 6, 1);


                    }
                    else {
                        prevResIdList = StatusUtil.getTargetResourceIdsForColln(collectionId, null, 0);
                    }
                    // resourceIdList must be sorted for the binary search below. Sorting
                    // prevResIdList keeps the delete list in ascending order.
                    Collections.sort(resourceIdList);
                    Collections.sort(prevResIdList);

                    int prevResCnt = prevResIdList.size();

                    int index = -1;

                    // Each previous ID found in the computed list is removed from it, and each one
                    // not found is queued for deletion. For example, computed [3, 5, 7] and
                    // previous [5, 9] leave [3, 7] to add and [9] to delete.
                    for (int s = 0; s < prevResCnt; s++) {
                        Long resId = (Long) prevResIdList.get(s);
                        index = Collections.binarySearch(resourceIdList, resId);

                        if (index >= 0) {
                            // The int index selects removal by position rather than by value.
                            // Removing an element keeps the list sorted, so later binary searches
                            // stay valid.
                            resourceIdList.remove(index);


                        } else {
                            resIdsToBeDeleted.add(resId);


                        }
                    }

                    // The delete call is made only when some previous target dropped out. The two
                    // types pass a different third argument.
                    if (resIdsToBeDeleted.size() > 0) {
                        if (updateType == 1001) {
                            TargetsUpdateUtilNew.deleteTargetsForCollection(collectionId, resIdsToBeDeleted, null);
                        } else {
                            //This can be improved by keeping a flag in DeviceToConfigRel which can be updated when later on
                            //this resource become a part of the collection
                            TargetsUpdateUtilNew.deleteTargetsForCollection(collectionId, resIdsToBeDeleted, new Integer(12));
                        }



                    }

                    // Only resources that were not previous targets remain in the list at this
                    // point, so just those are inserted.
                    if (resourceIdList.size() > 0) {
                        TargetsUpdateUtilNew.addTargetsToCollection(collectionId, resourceIdList);
                        // When requested, the target version is updated and the collection is
                        // recorded as version-changed only if new targets were actually added.
                        if(updateTargetVersionForNewTargets){
                            //Added so that the target version for new added computer will be updated to the latest version
                            ConfigHandler.getInstance().updateTargetVersion(collectionId,false,false);
                            ConfigurationUtil configurationUtil = new ConfigurationUtil();
                            configurationUtil.addToVersionChangedCollection(collectionId);
                        }
                    }

                    // A full status refresh is requested only on the incremental path, not for
                    // type 1000.
                    if(collnStatusCalcReq){
                        CollectionStatusHandler.getInstance().refreshCollectionStatus(collectionId);
                    }
                }
            }
            
            // Runs for every update type, including unrecognised ones, once the target changes are
            // written. It is skipped if any earlier step threw.
            CollectionUtil.computeAndUpdateCollectionStatusSummary(collectionId);
            TargetsUpdateUtilNew.updateCollectionTargetSummary(collectionId);
        }
          catch (Exception ex) {
            // The exception is logged and not rethrown, so the scheduler caller sees no failure.
            configActionLog.log(Level.SEVERE, "Caught exception while updating targets for Collection Id: "+collectionId, ex);

        } finally {
              // Runs after success or failure, so the listener always gets its completion callback
              // once the start callback was made.
              if (tUpdateListener != null) {
                  tUpdateListener.targetsUpdateCompleted(collectionId);
              }
              if (wolListener != null) {
                  wolListener.createWOLConfigTask(collectionId);
              }

            configActionLog.log(Level.INFO, "Target Population Ended for Collection - {0}", new Object[]{collectionId});
        }

   }
    
    /**
     * Returns null for a null filter list. Otherwise it concatenates each filter's resource IDs
     * without removing duplicates; for example, filters giving [1, 2] and [2, 3] yield [1, 2, 2,
     * 3]. Any failure is wrapped in a SyMException with code 1002.
     */
    private List getTargetResourceIDsForFilters(Long customerID, List filterDOList,int targetType,int platFormID) throws SyMException {
        if (filterDOList == null) {
            return null;

        }

        List targetResourceIds = new ArrayList();


        try {
        	int fSize = filterDOList.size();

        	for (int s = 0; s < fSize; s++) {
                DataObject filterDO = (DataObject) filterDOList.get(s);

                List targetList = TargetsUpdateUtilNew.getTargetResourceIdList(filterDO, targetType,customerID,platFormID);

                targetResourceIds.addAll(targetList);

            }
           return targetResourceIds;
        } catch (Exception ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
    /**
     * For every filter DataObject, walks its FilterExpression rows, then the matching
     * FilterComponentExpr rows. For components with class ID 25 it collects the distinct group IDs
     * from the FilterComponentValue rows. It returns true when the custom group utility maps any
     * of those groups to FALSE, and false when no group IDs were found.
     */
    public Boolean isTargetContainsNonVisibleDynamicCG(List filterDOList) throws Exception{
        List<Long> groupIds = new ArrayList<Long>();
        for (int i = 0; i < filterDOList.size(); i++) {
            DataObject filterDO = (DataObject) filterDOList.get(i);

            // Getting FilterExpression DO
            Iterator filterExprRows = filterDO.getRows("FilterExpression");
            while (filterExprRows.hasNext()) {
                Row filterExprRow = (Row) filterExprRows.next();
                // Getting FilterComponentExpr DO
                Column filterCompExprCol = Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID");
                // Component rows are read from the same DataObject, restricted to the current
                // expression's ID.
                Criteria filterCompExprCri = new Criteria(filterCompExprCol, filterExprRow.get("FILTER_EXPRESSION_ID"), QueryConstants.EQUAL);
                Iterator filterCompExprRows = filterDO.getRows("FilterComponentExpr", filterCompExprCri);

                while (filterCompExprRows.hasNext()) {
                    int filterCompExprClassId;
                    Row filterCompExprRow = (Row) filterCompExprRows.next();
                    // The unboxing cast requires FILTER_CLASS_ID to be a non-null Integer.
                    filterCompExprClassId = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            //DEVICE_CUSTOM_GROUP_CRITERIA

                            if (filterCompExprClassId == 25)
                            {
                                // Getting FilterComponentValue DO
                                Column filterCompValueCol = Column.getColumn("FilterComponentValue", "FILTER_COMP_EXPR_ID");
                                Criteria filterCompValueCri = new Criteria(filterCompValueCol, filterCompExprRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL);
                                Iterator filterCompValueRows = filterDO.getRows("FilterComponentValue", filterCompValueCri);

                                while (filterCompValueRows.hasNext()) {
                                    String id;
                                    Row filterCompValueRow = (Row) filterCompValueRows.next();
                                    // Group IDs are stored as strings. A non-numeric value makes
                                    // Long.parseLong throw, and the exception propagates to
                                    // executeTask.
                                    id = (String) filterCompValueRow.get("ID");
                                    // The contains check keeps each group ID only once, even when
                                    // several filters reference the same group.
                                    if(!groupIds.contains(Long.parseLong(id))){
                                        groupIds.add(Long.parseLong(id));
                                    }
                                }
                            }
                  }
              }
        }
        // The custom group utility is consulted only when at least one group criterion was found.
        if(groupIds.size()>0){
            Map isTargetComputableMap = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
            configActionLog.log(Level.INFO, "The dynamic CGs with computable status : {0}", new Object[]{isTargetComputableMap.toString()});
            // A FALSE value means that group is not computable, and a single such group marks the
            // whole target as not computable.
            return  isTargetComputableMap.containsValue(Boolean.FALSE);
        }
        else{
            return false;
        }
    }
}
