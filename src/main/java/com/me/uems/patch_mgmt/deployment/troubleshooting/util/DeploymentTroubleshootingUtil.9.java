package com.me.uems.patch_mgmt.deployment.troubleshooting.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class DeploymentTroubleshootingUtil {

    private static final Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Returns "fromDate" as the later bound (end of the day startInterval days back) and "toDate"
     * as the earlier bound (start of a day endInterval days before that). Callers must not read
     * the names as chronological order.
     */
    public static Map<String, Long> getDateRangeInTimeStampBetweenNoOfDays(int startInterval,int endInterval) {
        Map<String, Long> dateRange = new HashMap<>();

        Calendar calObj = Calendar.getInstance();
        // Setting PM together with HOUR 11 gives 23 on the 24-hour clock. Both are needed because
        // HOUR alone is the 12-hour field.
        calObj.set(Calendar.AM_PM, Calendar.PM);
        calObj.set(Calendar.MILLISECOND, 999);
        calObj.set(Calendar.SECOND, 59);
        calObj.set(Calendar.MINUTE, 59);
        calObj.set(Calendar.HOUR, 11); // Done to make the day time as 23.59.59.999 for querying the DB
        calObj.add(Calendar.DATE, -startInterval);

        Long fromDate = calObj.getTimeInMillis();
        // Restarts from the computed end-of-day instant so the second offset is counted from
        // startInterval, not from today.
        calObj.setTimeInMillis(fromDate);
        calObj.add(Calendar.DATE, -endInterval);
        // Calendar is lenient by default, so a millisecond value of 1000 rolls over into the next
        // second. Here that moves 23:59:59.999 to 00:00:00.000 at the start of the following day.
        // For example, with startInterval 0 and endInterval 7, toDate is midnight six days ago and
        // fromDate is the end of today, covering seven whole days.
        calObj.set(Calendar.MILLISECOND, 1000); // Done to make the day time as 00.00.00.000 for querying the DB

        Long toDate = calObj.getTimeInMillis();
        dateRange.put("fromDate", fromDate);
        dateRange.put("toDate", toDate);

        return dateRange;
    }

    public Criteria getLastContactCriteria(int startInterval,int endInterval) {
        Map<String, Long> lastContactRangeInMS = getDateRangeInTimeStampBetweenNoOfDays(startInterval,endInterval);
        // With endInterval 0 there is no lower bound: every contact at or before the end of the
        // startInterval day matches.
        if(endInterval!=0) {
            // The bound array lists the earlier instant first, then the later one.
            return new Criteria(Column.getColumn("AgentContact", "LAST_CONTACT_TIME"), new Long[]{lastContactRangeInMS.get("toDate"), lastContactRangeInMS.get("fromDate")}, 14);
        }
        return new Criteria(new Column("AgentContact","LAST_CONTACT_TIME"),lastContactRangeInMS.get("fromDate"),QueryConstants.LESS_EQUAL);
    }
    /**
     * Criteria for post error group ids greater than the user skipped deployment id
     */
    public static Criteria getOtherInstallationFailureCriteria() {
        return new Criteria(Column.getColumn("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.USER_SKIPPED_DEPLOYMENT_ID, QueryConstants.GREATER_THAN);
    }

    /**
     * Function to update error group resync column for particular collection and resource
     * @param collectionIds
     * @param resourceId
     * @param isReSync
     */
    public void updateErrorGroupIdForCollnAndResource(List<Long> collectionIds, Long resourceId, boolean isReSync) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
            Criteria criteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), collectionIds.toArray(), QueryConstants.IN);
            // A null resourceId updates every resource row of the given collections.
            if (resourceId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            }
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("ERRORGROUPRESYNC", isReSync);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exeception Occurred in the method updateErrorGroupIdForCollnAndResource : ", e);
        }
    }


    /**
     * Function to update the post installation error group id for the affected PatchDeployedTimeForColln
     * @param type
     * @param collections
     * @throws Exception 
     */
    public void updatePatchDeployedForCollnRes(int type, Long collections) throws Exception {

        Long[] collectionList = new Long[1];
        collectionList[0] = collections;

        logger.log(Level.INFO,"POST TS Sync Update initiated for collections : {0} at {1}",new Object[]{collections,System.currentTimeMillis()});

        UpdateQuery updateQuery = new UpdateQueryImpl("PatchDeployedTimeForColln");
        DerivedTable selectTable = getSubQuery(type,collectionList);

        // When no subquery is produced, nothing is updated and the resync flag is left untouched.
        if(selectTable != null) {
            Criteria joinCriteria = new Criteria(new Column("PatchDeployedTimeForColln","COLLECTION_ID"), new Column(selectTable.getTableAlias(),"CollnToResources.COLLECTION_ID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "RESOURCE_ID"), new Column(selectTable.getTableAlias(), "CollnToResources.RESOURCE_ID"), QueryConstants.EQUAL));
            Join join = new Join(Table.getTable("PatchDeployedTimeForColln"), selectTable, joinCriteria, Join.INNER_JOIN);
            updateQuery.addJoin(join);
            // Only rows whose post error group actually differs, is outside
            // POST_COLLECTION_CRITERIA and is flagged for resync are rewritten.
            Criteria setCriteria = new Criteria(new Column("PatchDeployedTimeForColln","POST_ERROR_GROUP_ID"), new Column(selectTable.getTableAlias(), "EPM.ERRORGROUP"), QueryConstants.NOT_EQUAL);
            setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "POST_ERROR_GROUP_ID"), DeploymentTSConstants.POST_COLLECTION_CRITERIA, QueryConstants.NOT_IN));
            setCriteria = setCriteria.and(new Criteria(new Column("PatchDeployedTimeForColln", "ERRORGROUPRESYNC"), true, QueryConstants.EQUAL));
            updateQuery.setCriteria(setCriteria);

            Long updateTime = System.currentTimeMillis();

            updateQuery.setUpdateColumn("UPDATED_TIME", updateTime);

            if (CustomerInfoUtil.isSAS()) {
                // The set value names the alias "DerivedTable", while the join uses
                // selectTable.getTableAlias(). Both must refer to the same alias for the update to
                // resolve.
                updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", Column.getColumn("DerivedTable", "EPM.ERRORGROUP"));
            } else {
                updateQuery.setUpdateColumn("POST_ERROR_GROUP_ID", "DerivedTable.\"EPM.ERRORGROUP\"");
            }

            logger.log(Level.INFO, updateQuery.toString());
            try {
                String query = RelationalAPI.getInstance().getUpdateSQL(updateQuery);
                RelationalAPI.getInstance().executeUpdate(query, new Object[]{});
                // Clears the resync flag for every resource of the collection, because a null
                // resource adds no resource filter. It runs only after the update succeeds, so a
                // failed update leaves the flag set for a later retry.
                updateErrorGroupIdForCollnAndResource(Arrays.stream(collectionList).collect(Collectors.toList()), null, false);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Issue in updating PatchDeployedTimeForColln for Trouble shooting post", e);
                logger.log(Level.SEVERE, "Update failed for Deployment TS Task for the following collections : {0}", collectionList);
                // Rethrown after logging so the caller sees the failure. The resync flag has not
                // been cleared at this point.
                throw e;
            }
            logger.log(Level.INFO, "Update Successful for Deployment TS Task for the following collections list : {0}", collectionList);
            logger.log(Level.INFO,"POST TS Sync Update completed for collections : {0} at {1}",new Object[]{collectionList,System.currentTimeMillis()});
        }
    }

    /**
     * Function to find whether error group is to resync or not for particular PDTC
     * @param collectionID
     * @return true or false if its true we resync error group 
     */
    public boolean isErrorGroupReSyncForCollection(Long collectionID) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDeployedTimeForColln"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchDeployedTimeForColln", "ERRORGROUPRESYNC"));
        Criteria criteria = new Criteria(Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("PatchDeployedTimeForColln","COLLECTION_ID", true));
        // Only one row of the collection is read, so its flag stands for the whole collection.
        selectQuery.setRange(new Range(0, 1));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // No rows means no resync. Any exception, including unboxing a null flag, also yields
            // false.
            if (dataObject.isEmpty()) {
                return false;
            }
            return (Boolean) dataObject.getFirstRow("PatchDeployedTimeForColln").get("ERRORGROUPRESYNC");
        } catch (Exception e) {
            logger.log(Level.WARNING, e, () -> "Exception in isErrorGroupReSyncForCollection method for CollectionID : "+collectionID);
        }
        return false;
    }

    public List<Long> getSuperSededPatchManualDeploymentCollectionList() {
        String methodName = "getSuperSededPatchManualDeploymentCollectionList";
        List<Long> manualDeploymentCollectionList = new ArrayList<>();
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            // Inner joins throughout mean a collection is listed only when it has matching rows in
            // every joined table.
            selectQuery.addJoin(new Join("CfgDataToCollection", "InstallPatchConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            Criteria collnToCustomerRelCriteria = new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"), new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("CfgDataToCollection","CollnToCustomerRel",collnToCustomerRelCriteria,Join.INNER_JOIN));
            Criteria collectionStatusCriteria = new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"), new Column("CollectionStatus","COLLECTION_ID"), QueryConstants.EQUAL) ;
            collectionStatusCriteria = collectionStatusCriteria.and(new Criteria(new Column("CollectionStatus","STATUS"), DeploymentTSConstants.COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN));

            selectQuery.addJoin(new Join("CfgDataToCollection","CollectionStatus",collectionStatusCriteria,Join.INNER_JOIN));
            Criteria installpatchStatusCriteria = new Criteria(new Column("CfgDataToCollection","COLLECTION_ID"),new Column("InstallPatchStatus","COLLECTION_ID"), QueryConstants.EQUAL);
            installpatchStatusCriteria = installpatchStatusCriteria.and(new Criteria(new Column("InstallPatchConfig","PATCH_ID"),new Column("InstallPatchStatus","PATCH_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("CfgDataToCollection","InstallPatchStatus",installpatchStatusCriteria,Join.INNER_JOIN));

            Criteria pmpatchTypeCriteria = new Criteria(new Column("InstallPatchConfig","PATCH_ID"), new Column("PMPatchType","PATCHID"), QueryConstants.EQUAL);
            pmpatchTypeCriteria = pmpatchTypeCriteria.and(new Criteria(new Column("PMPatchType", "STATUS"), 0, QueryConstants.NOT_EQUAL));
            selectQuery.addJoin(new Join("InstallPatchConfig", "PMPatchType", pmpatchTypeCriteria, Join.INNER_JOIN));

            Criteria patchCriteria = new Criteria(new Column("InstallPatchConfig", "PATCH_ID"), new Column("Patch", "PATCHID"), QueryConstants.EQUAL);
            patchCriteria = patchCriteria.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("InstallPatchConfig", "Patch", patchCriteria, Join.INNER_JOIN));

            // Distinct, so each collection id appears once even when it holds several patches.
            Column collectionID = (new Column("CfgDataToCollection","COLLECTION_ID",("CFGDataToCollection.COLLECTION_ID"))).distinct();
            collectionID.setColumnAlias("CFGDataToCollection.COLLECTION_ID");
            selectQuery.addSelectColumn(collectionID);

            DMDataSetWrapper manualDeploymentCollectionDataSet = DMDataSetWrapper.executeQuery(selectQuery);

            if(manualDeploymentCollectionDataSet!=null) {
                while (manualDeploymentCollectionDataSet.next()) {
                    manualDeploymentCollectionList.add((Long) manualDeploymentCollectionDataSet.getValue("CFGDataToCollection.COLLECTION_ID"));
                }
            }
        }
        catch (Exception e){
            logger.log(Level.WARNING,"Exception while fetching collection Ids in method "+methodName,e);
        }
        return manualDeploymentCollectionList;
    }

    public List<Long> getSuperSededPatchAPDCollectionList(){
        String methodName = "getSuperSededPatchAPDCollectionList";
        List<Long> apdCollectionList = new ArrayList<>();
        try{

            // Same filters as the manual list, but patches are taken from CollectionToPatch and
            // the status exclusion uses APD_COLLECTION_STATUS_CRITERIA.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Criteria collnToCustomerRelCriteria = new Criteria(new Column("CollectionToPatch","COLLECTION_ID"), new Column("CollnToCustomerRel", "COLLECTION_ID"), QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("CollectionToPatch","CollnToCustomerRel",collnToCustomerRelCriteria,Join.INNER_JOIN));

            Criteria collectionStatusCriteria = new Criteria(new Column("CollectionToPatch","COLLECTION_ID"), new Column("CollectionStatus","COLLECTION_ID"), QueryConstants.EQUAL) ;
            collectionStatusCriteria = collectionStatusCriteria.and(new Criteria(new Column("CollectionStatus","STATUS"), DeploymentTSConstants.APD_COLLECTION_STATUS_CRITERIA.toArray(), QueryConstants.NOT_IN));
            selectQuery.addJoin(new Join("CollectionToPatch","CollectionStatus",collectionStatusCriteria,Join.INNER_JOIN));

            Criteria installpatchStatusCriteria = new Criteria(new Column("CollectionToPatch","COLLECTION_ID"),new Column("InstallPatchStatus","COLLECTION_ID"), QueryConstants.EQUAL);
            installpatchStatusCriteria = installpatchStatusCriteria.and(new Criteria(new Column("CollectionToPatch","PATCHID"),new Column("InstallPatchStatus","PATCH_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("CollectionToPatch","InstallPatchStatus",installpatchStatusCriteria,Join.INNER_JOIN));

            Criteria pmpatchTypeCriteria = new Criteria(new Column("CollectionToPatch","PATCHID"), new Column("PMPatchType","PATCHID"), QueryConstants.EQUAL);
            pmpatchTypeCriteria = pmpatchTypeCriteria.and(new Criteria(new Column("PMPatchType", "STATUS"), 0, QueryConstants.NOT_EQUAL));
            selectQuery.addJoin(new Join("CollectionToPatch", "PMPatchType", pmpatchTypeCriteria, Join.INNER_JOIN));

            Criteria patchCriteria = new Criteria(new Column("CollectionToPatch","PATCHID"), new Column("Patch", "PATCHID"), QueryConstants.EQUAL);
            patchCriteria = patchCriteria.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
            selectQuery.addJoin(new Join("CollectionToPatch", "Patch", patchCriteria, Join.INNER_JOIN));

            Column collectionID = (new Column("CollectionToPatch","COLLECTION_ID",("CollectionToPatch.COLLECTION_ID"))).distinct();
            collectionID.setColumnAlias("CollectionToPatch.COLLECTION_ID");
            selectQuery.addSelectColumn(collectionID);

            DMDataSetWrapper apdCollectionDataSet = DMDataSetWrapper.executeQuery(selectQuery);

            if(apdCollectionDataSet!=null) {
                while (apdCollectionDataSet.next()) {
                    apdCollectionList.add((Long) apdCollectionDataSet.getValue("CollectionToPatch.COLLECTION_ID"));
                }

            }
        }
        catch (Exception e){
            logger.log(Level.WARNING,"Exception while fetching collection Ids in method "+methodName,e);
        }
        return apdCollectionList;
    }
    
    /**
     * Returns null both when no file row exists and when the lookup fails.
     */
    public String getFileName(Long fileId){
        try{
            Criteria crt = new Criteria(Column.getColumn("DeploymentFileDetails", "FILE_ID"), fileId, QueryConstants.EQUAL);
            DataObject dobj = ApiFactory.getEPMPersistence().get("DeploymentFileDetails", crt);
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("DeploymentFileDetails");
            String fileName = (String) row.get("FILE_NAME");
            return fileName;
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception : ", ex);
            return null;
        }
    }
    /**
     * Returns null when the branch office has no matching server or the query fails. If several
     * resources match, only the first row's name is used.
     */
    public String getDSNamefromBranchOfficeId(Long branchOfficeId){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DisServerDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DisServerDetails", "RESOURCE_ID"));
            Criteria crt = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crt);
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if (dobj.isEmpty()) {
                return null;
            }
            Row row = dobj.getFirstRow("Resource");
            String dsName = (String) row.get("NAME");
            return dsName;
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception : ", ex);
            return null;
        }
    }
    
    public List<Integer> getViewIdForExport(){
        return new ArrayList<>(Arrays.asList(9100018, 9100007, 9100033, 9100016, 9100010, 9100012, 9100002, 9100001, 9100005, 9100032));
    }
    
    public List<Integer> getViewIdForTSExport(){
        // Builds a fresh list on each call, starting with the export ids and appending the rest,
        // so callers may modify the result.
        List tsExportViewIdList=new ArrayList(getViewIdForExport());
        tsExportViewIdList.addAll(Arrays.asList(9100013, 9100017, 9100014, 9100006, 9100008, 9100003, 9100004, 9100015, 9100009, 9100011,9100030,9100028,9100029,9100026,9100023,9100019,9100022,9100024,9100021,9100031,9100025,9100020,9100027));
        return tsExportViewIdList;
    }
    
    public void constructDeploymentTSViewExport(String toolID, Document doc, Long userID, HttpServletRequest request) {
        Long collectionId =0L;
        Long resourceId = 0L;
        Long patchId = 0L;
        Long fileId = 0L;
        Long remoteOfficeId = 0L;
        // A parameter that is present but not numeric throws NumberFormatException out of this
        // method. An absent parameter keeps the default of 0, which adds no filter.
        if (request.getParameter("collectionID") != null) {
            collectionId = Long.parseLong(request.getParameter("collectionID"));
        }
        if (request.getParameter("resourceId") != null) {
            resourceId = Long.parseLong(request.getParameter("resourceId"));
        }
        if (request.getParameter("patchId") != null) {
            patchId = Long.parseLong(request.getParameter("patchId"));
        }
        if (request.getParameter("fileId") != null) {
            fileId = Long.parseLong(request.getParameter("fileId"));
        }
        if (request.getParameter("branchOfficeId") != null) {
            remoteOfficeId = Long.parseLong(request.getParameter("branchOfficeId"));
        }
        
        String filterParams = "";
        String resName = "";
        if(resourceId!=null){
            resName=SYMClientUtil.getNameOfResource(resourceId);
        }
        // Filters are joined with ":" in a fixed order. For example, collectionID 5 and patchId 7
        // give "collectonId-5:patchId-7".
        if (collectionId != 0) {
            filterParams = "collectonId-" + collectionId;
        }
        if (patchId != 0) {
            if(filterParams.equals("")){
                filterParams = "patchId-" + patchId;
            }else{
                filterParams = filterParams+ ":" + "patchId-" + patchId;
            }
        }
        if (fileId != 0) {
            if(filterParams.equals("")){
                filterParams = "fileId-" + fileId;
            }else{
                filterParams = filterParams+ ":" + "fileId-" + fileId;
            }
        }
        if (remoteOfficeId != 0) {
            if(filterParams.equals("")){
                filterParams = "branchOfficeId-" + remoteOfficeId;
            }else{
                filterParams = filterParams+ ":" + "branchOfficeId-" + remoteOfficeId;
            }
            // When a branch office filter is present, the header is built with no resource name.
            resName=null;
        }
        PDFUtil.setDocumentHeaderAndFooter(toolID, doc, resName, null, filterParams, userID, request);
    }

}
