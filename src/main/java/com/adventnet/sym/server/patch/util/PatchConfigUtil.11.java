package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertsHandler;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDAlertsUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDReportUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PatchConfigUtil {

    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Builds the sub query of distinct affected patch ids for the given collection
     *
     * @return DerivedTable - it contains only one column, PATCH_ID
     */
    public DerivedTable getPatchSubQuery(Long collectionId, Long custID) {
        logger.log(Level.INFO, "Start the patch subquery for collection id {0}", new Object[]{collectionId});
        SelectQuery selectQuery = null;
        try {
        	boolean isManualApprovedEnabled= PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custID, "PATCH_APPROVAL");
            Criteria collnIdCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), collectionId, 0);
            Criteria collnJoinCriteria = new Criteria(Column.getColumn("TaskToCollection", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), 0);
            Criteria patchIdJoinCriteria = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0);
            Criteria customerIdJoinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custID, 0);
            Criteria customerPatchStatusCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.valueOf(211), 0);
            selectQuery = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            selectQuery.addJoin(new Join("TaskToCollection", "CollectionToPatch", collnJoinCriteria.and(collnIdCriteria), 2));
            // With manual approval the inner join already keeps only patches whose customer status
            // row is 211, so the final criteria adds nothing more for this table.
            if(isManualApprovedEnabled){
            	selectQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", 
            			patchIdJoinCriteria.and(customerIdJoinCriteria).and(customerPatchStatusCriteria), 2));
	        } else {
	        	//Without manual patch approval a left join is used; the final criteria then keeps patches without a CustomerPatchStatus row
            	selectQuery.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus", patchIdJoinCriteria.and(customerIdJoinCriteria), 1));
	        }
            selectQuery.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            Criteria apsPatchIdCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), 0);
            Criteria ctrResourceCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("CollnToResources", "RESOURCE_ID"), 0);
            selectQuery.addJoin(new Join("CollectionToPatch", "AffectedPatchStatus", apsPatchIdCriteria.and(ctrResourceCriteria), 2));
            selectQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", new String[]{"PATCH_ID", "RESOURCE_ID"}, new String[]{"PATCH_ID", "RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("CollnToResources", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            Criteria installPatchStatusCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), new Integer[]{Integer.valueOf(206), Integer.valueOf(209)}, 8);
            Criteria affectedPatchStatusCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), Integer.valueOf(202), 0);
            Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            // A managed computer qualifies when its install status is 206 or 209, or, failing
            // that, when its affected status is 202; the left join leaves install status null
            // where no install row exists.
            Criteria finalCrit = managedStatusCrit.and(installPatchStatusCrit.or(affectedPatchStatusCrit));
            if(!isManualApprovedEnabled){
            	// With the left join, this null check keeps only patches that have no
            	// CustomerPatchStatus row for this customer.
            	finalCrit = finalCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),null, 0));
            }
            selectQuery.setCriteria(finalCrit);

            selectQuery.addSelectColumn(new Column("AffectedPatchStatus", "PATCH_ID", "PATCH_ID"));
            // The joins give one row per patch and resource, so distinct is needed to return each
            // patch id once.
            selectQuery.setDistinct(true);
            String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.INFO, "PatchResourceCount sub query" + query);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in getting patch affected count sub query", e);
        }
        logger.log(Level.INFO, "End the patch affected count subquery for collection id {0}", new Object[]{collectionId});
        // The outer query refers to this sub query by the alias PatchResourceCountQuery and to its
        // single column PATCH_ID.
        return new DerivedTable("PatchResourceCountQuery", selectQuery);
    }

    public void sendMailAlertForExpired(Long taskId) throws Exception {
        try {
            Criteria alertCriteria = new Criteria(Column.getColumn("alertSettingsForAPD", "TASK_ID"), taskId, 0);
            DataObject alertDo = SyMUtil.getPersistence().get("alertSettingsForAPD", alertCriteria);
            if (!alertDo.isEmpty()) {
                JSONObject downloadJSON = getDloadPatchCountJsonForTaskAlert(taskId, 0L, 1);
                JSONObject statusToResJson = APDReportUtil.getAPDSystemCountJsonForTaskAlert(taskId, 0L, 1);
                int downloadFailed = downloadJSON.getInt("223");
                int downloadSuccess = downloadJSON.getInt("221");
                int yetToDownload = downloadJSON.getInt("224");//Yet to download count
                // Sum of the three download counts, e.g. 4 failed + 10 done + 6 waiting = 20.
                int dloadDone = downloadFailed + downloadSuccess + yetToDownload;
                // The status JSON is read with lower-case keys such as "success_count"; getInt
                // throws on a missing key, and that lands in the catch below.
                long success = statusToResJson.getInt("SUCCESS_COUNT".toLowerCase());
                long failed = statusToResJson.getInt("RETRY_INPROGRESS_COUNT".toLowerCase());
                long in_progress = statusToResJson.getInt("INPROGRESS_COUNT".toLowerCase());
                long total = statusToResJson.getInt("TOTAL_TARGET_COUNT".toLowerCase());
                // Whatever is neither succeeded, retrying nor running, e.g. 30 - (20 + 3 + 2) = 5;
                // the retry-in-progress count is what gets reported as failed.
                long yettoapply = total - (success + failed + in_progress);
                JSONObject jsonObjMail = new JSONObject();
                jsonObjMail.put("APD_TASK_ID", taskId);
                String email = getAlertEmailAddress(taskId);
                // Without an alert address nothing is sent, even when alert settings exist for the
                // task.
                if (email != null && !email.isEmpty()) {
                    jsonObjMail.put("dloadDone", dloadDone);
                    jsonObjMail.put("downloadSuccess", downloadSuccess);
                    jsonObjMail.put("downloadFailed", downloadFailed);
                    jsonObjMail.put("yetToDownload", yetToDownload);
                    jsonObjMail.put("deptotal", total);
                    jsonObjMail.put("depSuccess", success);
                    jsonObjMail.put("depFailed", failed);
                    jsonObjMail.put("depProgress", in_progress);
                    jsonObjMail.put("yetToDep", yettoapply);
                    jsonObjMail.put("TaskID", taskId);
                    jsonObjMail.put("EXPIRED", "true");
                    jsonObjMail.put("LAST_REPORTED_TIME", 0L);
                    jsonObjMail.put("Email", email);
                    jsonObjMail.put("AlertType", "APDTask");
                    DCEMailAlertsHandler.getInstance().sendEMailAlerts("apd-daily-alert", "APDTask", jsonObjMail);
                }
            }
        } catch (Exception e) {
            // Every failure, including a missing alert row lookup or a JSON key, is only logged
            // here, so callers never see the declared exception.
            logger.log(Level.INFO, "Exception Occured ", e);
        }
    }
    
    
    public void sendMobileNotification(JSONObject jsonObjMail, boolean isExpiryAlert){
    	 
    	JSONObject messageObject = new JSONObject();
         JSONObject customPayLoad = new JSONObject();
         try{
        	 logger.log(Level.INFO, "PatchConfigUtil - Started sendMobileNotification ");
        	 Long taskId = jsonObjMail.getLong("APD_TASK_ID");
        	 Long collectionId = getCollectionIdFromTask(taskId);
        	 String configName = ConfigUtil.getCollectionName(collectionId);
        	 String userIds = APDAlertsUtil.getAPDPushNotifyUsers(taskId);
        	 // Empty pieces are dropped, so an empty user string gives an empty list; a
        	 // non-numeric id throws and no push is sent.
        	 List<Long> userIdList = Stream.of(userIds.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
        	 configName = isExpiryAlert? configName+" - Task expired" : configName;
             messageObject.put("title", "Automated Patch Deployment - "+configName);
             // Expects the keys put by sendMailAlertForExpired; a missing key throws and is only
             // logged. The "Deployment Done" figure is the total target count.
             String message = "Deployment Done:"+jsonObjMail.getLong("deptotal")+" Deployment Success:"+jsonObjMail.getLong("depSuccess")+" Deployment Failed:"+jsonObjMail.getLong("depFailed")
 			+" Yet to Apply:"+jsonObjMail.getLong("yetToDep")+" InProgress:"+jsonObjMail.getLong("depProgress");
             messageObject.put("message", message);
             customPayLoad.put("collectionId", String.valueOf(collectionId));
             customPayLoad.put("taskId", String.valueOf(taskId));
             customPayLoad.put("n_type", "prod");
             // Expiry alerts and regular alerts use different module ids in the payload.
             if(isExpiryAlert){
            	 customPayLoad.put("moduleId", 10);
             }
             else{
            	 customPayLoad.put("moduleId", 9);
             }
             PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);          
             logger.log(Level.INFO, "PatchConfigUtil - Completed sendMobileNotification ");
          }
          catch(Exception e){
        	 logger.log(Level.WARNING, "PatchConfigUtil - Exception in sending mobile Notification ", e);
          }
    }
    
    public boolean isContDeploymentEnabled(Long collectionId) {
        // A null id, no row, or a database error all read as not enabled.
        if (collectionId == null) {
            return false;
        }
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ContDeployEnabledCollns"));
            selectQuery.addSelectColumn(Column.getColumn("ContDeployEnabledCollns", "COLLECTION_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ContDeployEnabledCollns", "COLLECTION_ID"), collectionId, 0));
            DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObj.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Data Access exception while accessing the ContDeployEnabledCollns table - ", ex);
            return false;
        }
    }
    
    public ArrayList getDownloadPatchByStatusAndLanguage(ArrayList patches,Integer[] statusConstant) throws DataAccessException {
	 ArrayList patchList = new ArrayList();
	 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
	 selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
	 selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
     Criteria patchCrit = null;
     Criteria uploadPatchCrit = null;
	 // Each entry must be a HashMap holding a Long "patchId" and an Integer "languageId"; other
	 // types fail the casts. Each pair adds an OR branch for both tables.
	 for (Object patchStore: patches){
			HashMap patch = (HashMap) patchStore;
			long patchId = (long) patch.get("patchId");
			int languageId = (int)patch.get("languageId");
			Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"),(Long)patchId, 0);
			crit = crit.and(Column.getColumn("PatchStoreLocation", "LANGUAGEID"),(Integer)languageId, 0);
			patchCrit = (patchCrit==null) ? crit : patchCrit.or(crit);
			Criteria crit1 = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"),(Long)patchId, 0);
			crit1 = crit1.and(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"),(Integer)languageId, 0);
			uploadPatchCrit = (uploadPatchCrit==null) ? crit1 : uploadPatchCrit.or(crit1);
	 }
	 Criteria stausCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), statusConstant, 8);
	 // With an empty patch list only the status filter remains, so every patch in that status is
	 // returned.
	 patchCrit = (patchCrit==null) ? stausCrit : patchCrit.and(stausCrit);
     selectQuery.setCriteria(patchCrit);
     DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
     if (!dataObj.isEmpty()) {
			Iterator itr = dataObj.getRows("PatchStoreLocation");			
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				long patchId = (long) row.get("PATCHID");
				// Only the patch id is kept, so a patch matched for several languages appears once
				// per language.
				patchList.add(patchId);	
			}
       }
	 	
		 SelectQuery uploadPatchSQ = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
		 uploadPatchSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "UPLOAD_ID"));
		 uploadPatchSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID"));
		 uploadPatchSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"));
		 Criteria stausCrit1 = new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), statusConstant, 8);
		 uploadPatchCrit = (uploadPatchCrit==null) ? stausCrit1 : uploadPatchCrit.and(stausCrit1);
		 uploadPatchSQ.setCriteria(uploadPatchCrit);
	     DataObject dataObj1 = SyMUtil.getPersistence().get(uploadPatchSQ);
	     if (!dataObj1.isEmpty()) {
			   Iterator itr = dataObj1.getRows("UploadedPatchDetails");			
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					long patchId = (long) row.get("PATCH_ID");
					// Ids from uploaded patches are appended to the same list, so a patch in both
					// tables appears twice.
					patchList.add(patchId);	
				}
	     }
        return patchList;
	}
    
    
    public HashMap<String, ArrayList<Long>> getCollectionByPacthes(ArrayList patches,Long currentCollectionId,String isBinaryUpdated) throws DataAccessException {
    HashMap<String, ArrayList<Long>> collections = new HashMap<String, ArrayList<Long>>();
    Set<Long> collectionIds=new HashSet<Long>();
    Set<Long> suspendedCollectionIds=new HashSet<Long>();
	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));
	selectQuery.addJoin(new Join("InstallPatchConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
	selectQuery.addJoin(new Join("CfgDataToCollection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
	selectQuery.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
	selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"},	new String[]{"CONFIG_DATA_ID"}, 2));
	// Unless isBinaryUpdated is exactly "true", the inner join keeps only collections listed in
	// ContDeployEnabledCollns; a null value also takes this path.
	if(!"true".equals(isBinaryUpdated)){
		selectQuery.addJoin(new Join("CfgDataToCollection", "ContDeployEnabledCollns", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
	}
    Criteria crit = new Criteria(Column.getColumn("InstallPatchConfig", "PATCH_ID"), patches.toArray(), 8);
    crit = crit.and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(151), 0));
    if (currentCollectionId != null){
    	// Comparator 1 leaves the caller's own collection out of the result.
    	crit = crit.and(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), currentCollectionId, 1));
    }
    // Collection statuses that are left out
    int[] removeStatus = {1, 4, 9, 13, 14, 15, 25};
    // Comparator 9 drops collections whose status is in this list.
    crit = crit.and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), removeStatus, 9));
	selectQuery.setCriteria(crit);
	selectQuery.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
	selectQuery.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
	selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
	selectQuery.addSelectColumn(Column.getColumn("Collection", "IS_DELETED"));
	selectQuery.setDistinct(true);
	DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
	 if (!dataObj.isEmpty()) {
			// Rows of the two tables are paired by position, so this relies on the DataObject
			// giving back one Collection row per CollectionStatus row in matching order; a short
			// Collection list makes itr1.next() throw.
			Iterator itr = dataObj.getRows("CollectionStatus");
			Iterator itr1 = dataObj.getRows("Collection");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Row collectionRow = (Row) itr1.next();
				long collectionId = (long) row.get("COLLECTION_ID");
				int status = (int) row.get("STATUS");
				boolean is_delted = (boolean) collectionRow.get("IS_DELETED");
				// A collection counts as active only with status 5 and not deleted; any other
				// status that got past the exclusion list, or a deleted collection, goes to the
				// suspended list.
				if(status!=5 || is_delted){
					suspendedCollectionIds.add(Long.valueOf(collectionId));
				} else{
					collectionIds.add(Long.valueOf(collectionId));
				} 	
			}
     }
     // Both keys are always present, holding empty lists when nothing matched.
     collections.put("collections", new ArrayList(collectionIds));
     collections.put("suspendedCollections", new ArrayList(suspendedCollectionIds));
     return collections;
 }
    
	public List getPatchesWithDownloadFailedFiles(List patchList) throws DataAccessException {
		List patchWithDepFileList = new ArrayList();
		// A null or empty list returns an empty list without querying.
		if (patchList != null && patchList.size() > 0) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
			Criteria depFilePatchCrit = new Criteria(Column.getColumn("PatchToDepFiles", "PATCHID"), patchList.toArray(), 8);
			String tableName = "FileStoreLocation";
			// With direct download enabled, file status is read from BOFileDownloadStatus instead
			// of FileStoreLocation.
			if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
				tableName = "BOFileDownloadStatus";
			}
			Join join1 = new Join("PatchToDepFiles", tableName, new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, 2);
			Criteria statusCrit = new Criteria(Column.getColumn(tableName, "STATUS_ID"), new Integer[]{ Integer.valueOf(223), Integer.valueOf(246) }, 8);
			Column selectCol = Column.getColumn("PatchToDepFiles", "*");
			selectQuery.addJoin(join1);
			selectQuery.setCriteria(depFilePatchCrit.and(statusCrit));
			selectQuery.addSelectColumn(selectCol);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("PatchToDepFiles");
				while(rows.hasNext()) {
					Row row = (Row) rows.next();
					Long patchId = (Long)row.get("PATCHID");
					// A patch with several matching files is listed once.
					if(!patchWithDepFileList.contains(patchId)) {
						patchWithDepFileList.add(patchId);
					}
				}
			}
		}
		return patchWithDepFileList;
	}
}
