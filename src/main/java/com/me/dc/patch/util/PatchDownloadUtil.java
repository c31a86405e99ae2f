/*
 * Summarises how patch files linked to a collection are downloading, and finds which patches are
 * already stored for given dependency files. getFileDownloadDetailsForColln builds one SelectQuery
 * across the collection, patch, customer-status and file-location tables. It counts distinct file
 * IDs per status and folds them into a JSONObject. The file-status table it reads depends on
 * whether direct download is enabled, and its joins and criteria change with that choice.
 * fetchDownloadedPatchIdsForDepFiles reads PatchStoreLocation through the persistence layer
 * instead of a raw connection, and returns a de-duplicated set of patch IDs.
 */
package com.me.dc.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchDownloadUtil
{
    /**
     * Each call builds a new instance; the class keeps no per-instance state, so instances can be
     * created freely.
     */
    public static PatchDownloadUtil getInstance() {
        return new PatchDownloadUtil();
    }    
    private static Logger logger = Logger.getLogger(PatchDownloadUtil.class.getName());

    /**
     * Returns an empty JSONObject when no rows match or when a query, JSON or SQL exception is
     * caught. When unApprovedCriteria is true, only patches passing the CustomerPatchStatus filter
     * are counted.
     */
    public JSONObject getFileDownloadDetailsForColln(Long collId,Boolean unApprovedCriteria) {
        
        JSONObject jobj = new JSONObject();
        Connection conn = null;
        DataSet ds = null;
        try {
            // The customer ID drives the approval setting, the summary scope and the
            // CustomerPatchStatus join, so every part of the query is scoped to the collection's
            // customer.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collId);
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId,"PATCH_APPROVAL");
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            Criteria capsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria capsJoinCrit2 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), PatchUtil.getInstance().getSummaryScopeIdForCustomer(customerId),  QueryConstants.EQUAL);
            Join join = new Join("CollectionToPatch", "ScopeAffPatchStatus",capsJoinCrit1 .and(capsJoinCrit2), Join.INNER_JOIN);
            query.addJoin(join);
            Criteria cpsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria cpsJoinCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId, QueryConstants.EQUAL);
            // A LEFT join keeps patches that have no CustomerPatchStatus row for this customer;
            // their STATUS_ID is then null, which the status criteria below rely on.
            Join join2 = new Join("CollectionToPatch", "CustomerPatchStatus",cpsJoinCrit1.and(cpsJoinCrit2), Join.LEFT_JOIN);
            query.addJoin(join2);
            query.addJoin(new Join("CollectionToPatch", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" },Join.INNER_JOIN));
            query.addJoin(new Join("Patch", "PatchToDepFiles", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
            query.addJoin(new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));            
            // tableName chooses where FILE_ID and STATUS_ID are read from, so the select, group-by
            // and joins must all use it consistently.
            String tableName = "FileStoreLocation";
            // With direct download, a file's status is kept per branch office, so the query goes
            // from the collection to its resources, then to their branch offices, and matches
            // BOFileDownloadStatus on both FILE_ID and BRANCH_OFFICE_ID.
            if(PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                tableName = "BOFileDownloadStatus";
                query.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },Join.INNER_JOIN));
                query.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },Join.INNER_JOIN));
                Criteria joinCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"),Column.getColumn("BOFileDownloadStatus", "FILE_ID"),QueryConstants.EQUAL);
               joinCrit = joinCrit.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"),QueryConstants.EQUAL));
               query.addJoin(new Join("BranchMemberResourceRel", "BOFileDownloadStatus",joinCrit, Join.INNER_JOIN));
            }else {
                Criteria pslJoinCrit1 = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), Column.getColumn(tableName, "FILE_ID"), QueryConstants.EQUAL);
                Join join1 = new Join("PatchToDepFiles", tableName, pslJoinCrit1, Join.INNER_JOIN);
                query.addJoin(join1);
            }
            Criteria cpsStatuCrit = null;
            // With manual approval on, the criteria compare STATUS_ID with null, which targets
            // patches with no customer status row; otherwise they look for status -1.
            if(isManualApprovedEnabled) {
               cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
            }else {
               cpsStatuCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), -1, QueryConstants.EQUAL);
            }
            Criteria collIdCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
            Criteria supersedeCrit =null; 
            // Superseded-patch filtering comes from PatchDBHandler when the extension is supported
            // and needs the PatchDetails join; otherwise it keeps non-superseded patches whose
            // type status is in the supported list.
            if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                Join patchDetailsJoin = (new Join("Patch", "PatchDetails", new String[] {
                    "PATCHID"
                }, new String[] {
                    "PATCHID"
                }, Join.INNER_JOIN));
                query.addJoin(patchDetailsJoin);
                supersedeCrit = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            }else{
            supersedeCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            Column patchtypeCriteriaColumn = Column.getColumn("PMPatchType", "STATUS");
            supersedeCrit = supersedeCrit.and(new Criteria(patchtypeCriteriaColumn,PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN));}
            // The status criteria are only applied when unApprovedCriteria is true; the collection
            // and supersede criteria always apply.
            if(unApprovedCriteria) {
               query.setCriteria(cpsStatuCrit.and(collIdCrit).and(supersedeCrit));  
            }else {
               query.setCriteria(collIdCrit.and(supersedeCrit));
            }
            
            try {
                // Builds one row per STATUS_ID with the count of distinct FILE_IDs. With direct
                // download, a file at status 221 in one branch office and 223 in another is
                // counted once in each group.
                Column selCol = new Column(tableName, "FILE_ID");
                query.addSelectColumn(new Column(tableName, "STATUS_ID"));
                query.addGroupByColumn(new Column(tableName, "STATUS_ID"));
                selCol = selCol.distinct();
                selCol = selCol.count();
                query.addSelectColumn(selCol);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            String queryStr = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.INFO, "QUERY*****************"+queryStr);
            conn = RelationalAPI.getInstance().getConnection();
            // Column 1 is STATUS_ID and column 2 is the distinct count, in the order the select
            // columns were added.
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            while (ds.next()) {
                Integer status = (Integer) ds.getValue(1);
                Integer count  = (Integer) ds.getValue(2);
                // Status 221 is stored directly because the group-by yields at most one row per
                // status.
                if (status != null && status == 221) {
                    jobj.put("FILE_DLOAD_SUCCESS", count);
                }
                else if (status != null && (status == 223 || status == 246)) {
                    // Statuses 223 and 246 arrive as separate groups and are summed; for example,
                    // counts 3 and 2 give FILE_DLOAD_FAIL = 5. Keys are absent when no group of
                    // that status exists.
                    jobj.put("FILE_DLOAD_FAIL", jobj.optInt("FILE_DLOAD_FAIL", 0) + count);
                }
            }
        }
        catch (QueryConstructionException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        finally {
            try {    
                // The DataSet is closed before the connection it reads from; any close failure is
                // only printed.
                if(ds != null){
                   ds.close();
                }
                if(conn != null){
                    conn.close();
            }
            }catch (Exception e) {
                e.printStackTrace(); 
            }
       }
        return jobj;
    }
    
    /**
     * Returns IDs of patches that depend on any of the given files and whose PatchStoreLocation
     * status is 221 or 222. An empty set comes back when nothing matches or any exception occurs,
     * including a null list, since toArray runs inside the try.
     */
    public Set<Long> fetchDownloadedPatchIdsForDepFiles(List<Long> dependencyFiles) {
        Set<Long> patchList = new HashSet<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            Criteria joinCrit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), Column.getColumn("PatchToDepFiles", "PATCHID"), QueryConstants.EQUAL);
            Criteria fileCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), dependencyFiles.toArray(new Long[] {}), QueryConstants.IN);
            Criteria dloadStatusCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), new Integer[] {221,222}, QueryConstants.IN);            
            // The file and status filters sit in the join condition of an INNER join, so they
            // restrict the result exactly as a WHERE clause would.
            selectQuery.addJoin(new Join("PatchToDepFiles", "PatchStoreLocation", joinCrit.and(fileCrit.and(dloadStatusCrit)), Join.INNER_JOIN));            
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID")); 
            // LANGUAGEID is selected, so one patch can yield several rows, one per language.
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);            
            if ((dataObject != null) && (!dataObject.isEmpty())) {
                // Rows are read from the PatchStoreLocation table in the returned DataObject,
                // matching the selected columns.
                Iterator it = dataObject.getRows("PatchStoreLocation");
                while (it.hasNext()) {
                    Row patchRow = (Row) it.next();
                    Long patchId = (Long) patchRow.get("PATCHID");                    
                    // The HashSet collapses the per-language rows into one entry per patch ID.
                    patchList.add(patchId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while processing addOrUpdateProductVersionForDepFiles", e);
        }
        return patchList;
    }
}
