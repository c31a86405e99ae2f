package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PMServiceHandlerUtil 
{
    private static final Logger LOGGER = Logger.getLogger("PatchReportsLogger");
    /**
     * This is the shared monitor for updateAffectedPatchCount. It must stay a single static
     * instance for the synchronization to hold.
     */
    private static final Integer PATCH_COUNT_LOCK = new Integer(6);
    
    /**
     * This method is used to calculate the number of affected patch details.
     *
     * @param patchReportDO DataObject contain the patches count details of BO/Technician
     * @param detailsMap map with the information like table name and BOID
     *
     */
    public void updateAffectedPatchCount(DataObject patchReportDO, HashMap detailsMap) {
        String sourceMethod = "updateAffectedPatchCount";

        try {
            // The lock is static, so count updates from every instance and caller run one at a
            // time.
            synchronized(PATCH_COUNT_LOCK) {
                String tableName = detailsMap.get("TABLE_NAME").toString();
                // BO_ID must be a Long[]. A missing TABLE_NAME or BO_ID throws here, and the error
                // is only logged.
                Long[] boID = (Long[])detailsMap.get("BO_ID");
                // Both maps are reused for every BO. Each pass overwrites all five column keys, so
                // a key that is set only conditionally would carry the previous BO's value into
                // the next row.
                HashMap arrgMap = new HashMap();
                HashMap colList = new HashMap();
                Criteria cri = null;
                Criteria reportCriteria = null;
                DataObject dataObject = null;
                Persistence persistence = SyMUtil.getPersistence();
                // Taken once per call, so every BO updated in the same call gets the same
                // REPORT_GENERATED_ON.
                String patch_summary_start_time = String.valueOf(System.currentTimeMillis());
                arrgMap.put("TABLE_NAME", tableName);
                for(int i = 0; i<boID.length; i++) {
                    int affectedPatches = 0;
                    cri = new Criteria(Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID[i], 0);
                    // There is one fetch per BO. The status buckets below are filtered from this
                    // object in memory rather than queried separately.
                    dataObject = persistence.get("BOAffPatchStatus", cri);
                    Criteria criteria  = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 201, 0);
                    Iterator itr = dataObject.getRows("BOAffPatchStatus",criteria);
                    Integer size = DBUtil.getIteratorSize(itr);
                    colList.put("INSTALLED_PATCHES", size);
                    affectedPatches += size;
                    criteria  = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 202, 0);
                    // Statuses 202 and 203 both count as missing. getTechAffPatchesByStatus groups
                    // them the same way, so change the two together.
                    criteria = criteria.or(new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 203, 0));
                    itr = dataObject.getRows("BOAffPatchStatus",criteria);
                    size = DBUtil.getIteratorSize(itr);
                    colList.put("MISSING_PATCHES", size);
                    affectedPatches += size;
                    criteria  = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 204, 0);
                    //The status "Unknown"
                    itr = dataObject.getRows("BOAffPatchStatus",criteria);
                    size = DBUtil.getIteratorSize(itr);
                    colList.put("UNKNOWN_PATCHES", size);
                    affectedPatches += size;
                    // Applicable patches are the sum of the three buckets: 5 installed, 3 missing
                    // (202 or 203) and 2 unknown give 10. Rows with any other status ID fall into
                    // none of them.
                    colList.put("APPLICABLE_PATCHES", affectedPatches);
                    colList.put("REPORT_GENERATED_ON", Long.parseLong(patch_summary_start_time));
                    
                    reportCriteria = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boID[i], 0);
                    arrgMap.put("COLUMN_LIST", colList);
                    arrgMap.put("CRITERIA", reportCriteria);
                    // Only rows already in patchReportDO are changed. Nothing is written to the
                    // database here.
                    updatePatchReportRow(patchReportDO, arrgMap);
                }
            }
        } catch (Exception e) {
            // An exception ends the loop. BOs handled earlier keep their updated rows in
            // patchReportDO, and later BOs are left untouched.
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+ sourceMethod, e);
        }
    }
    
    /**
     * Updating the report row in the successive scenarios.
     *
     * @param patchReportDO DataObject contain the patches count details of BO/Technician
     * @param arrMap map with the information like column name,value and table name
     *
     */
    private void updatePatchReportRow(DataObject patchReportDO, HashMap arrMap)throws Exception {
        Criteria cri = (Criteria)arrMap.get("CRITERIA");
        String tableName = (String)arrMap.get("TABLE_NAME");
        HashMap colList = (HashMap)arrMap.get("COLUMN_LIST");
        Iterator itrMap = colList.entrySet().iterator();

        while (itrMap.hasNext()) {
            Map.Entry colMap = (Map.Entry) itrMap.next();
            String colName = (String)colMap.getKey();
            Object colValue = colMap.getValue();
            Row res = patchReportDO.getRow(tableName, cri);

            // When the report object has no row for this BO, the counts are dropped and no row is
            // created.
            if (res != null) {
                res.set(colName, colValue);
                patchReportDO.updateRow(res);
            }
        }
    }
    
    /**
     * Gets the Tech ID from which the patch summary can be cloned to the BO.
     * Returns the ID of a technician of this BO who has patch status details and
     *              is mapped to exactly one BO in the UserRemoteOfficeMapping table, else null.
     * 
     * @param boID Branch office ID
     * @return Long technician ID
     */
    public Long getClonableTechIDForBOID(Long boID)
    {
        String sourceMethod = "getClonableTechIDForBOID";
        Long techID = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            ArrayList<Long> techIds = new ArrayList<Long>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
            
            Join join = new Join("UserRemoteOfficeMapping", "TechAffPatchStatus", new String[] { "LOGIN_ID" }, new String[] { "TECH_ID" }, 2);
            selectQuery.addJoin(join);
            
            Criteria criteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), boID, 0);
            selectQuery.setCriteria(criteria);
            
            Column selColumn = new Column("UserRemoteOfficeMapping", "LOGIN_ID");
            // Distinct keeps one entry per technician even when the join yields many status rows
            // for the same login.
            selColumn = selColumn.distinct();
            selectQuery.addSelectColumn(selColumn);
            
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            while (ds.next()) {
                techIds.add((Long) ds.getValue(1));
            }
            if (ds != null) {
                ds.close();
            }
            // The first connection is released before the second query reuses conn and ds. The
            // finally block closes only the latest pair.
            conn.close();
            
            // With no candidate technicians, the second query is skipped and null is returned.
            if (techIds != null && techIds.size() > 0) {
                selectQuery = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), techIds.toArray(), 8));
                selColumn = new Column("UserRemoteOfficeMapping", "LOGIN_ID");
                selectQuery.addSelectColumn(selColumn);
                Column boCount = new Column("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID");
                boCount = boCount.count();
                Criteria countCrit = new Criteria(boCount, Integer.valueOf(1), 0);
                Column groupByCol = Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID");
                List groupColList = new ArrayList();
                groupColList.add(groupByCol);
                // Groups the candidates by login and filters on the count of their branch-office
                // mappings, compared against 1.
                GroupByClause groupByClause = new GroupByClause(groupColList, countCrit);
                selectQuery.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
                // Only the first row is used. No ordering is set, so when several technicians
                // qualify, which one is returned is not fixed.
                if (ds.next()) {
                    techID = (Long) ds.getValue("LOGIN_ID");
                }
            }
        }
        catch (Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e2) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e2);
            }
        }
        // Null means either no qualifying technician or a failed query; callers cannot tell the
        // two apart.
        return techID;
    }
    
    /**
     * Copies a technician's system counts, affected patch sets and report rows onto the branch
     * office. For each table the technician has data for, the BO's rows are replaced. Errors are
     * logged, not thrown.
     */
    public void cloneTechSummaryToBO(Long techID, Long boID) {
        String sourceMethod = "cloneTechSummaryToBO";
        try {
            Criteria sysCountTechCriteria = new Criteria(Column.getColumn("TechAffSystemCount", "TECH_ID"), techID, 0);
            DataObject techSysCountDO = DataAccess.get("TechAffSystemCount", sysCountTechCriteria);
            if (techSysCountDO != null && !techSysCountDO.isEmpty()) {
                DataObject boSysCountDO = new WritableDataObject();
                Criteria sysCountBOCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "BRANCH_OFFICE_ID"), boID, 0);
                // The BO's existing rows are deleted only when the technician has rows to copy, so
                // a technician with no system counts leaves the BO's old counts in place. If a
                // later add fails, the batches already added stay and the error is only logged.
                DataAccess.delete("BOAffSystemCount", sysCountBOCriteria);
                Iterator iterator = techSysCountDO.getRows("TechAffSystemCount");
                int count = 0;
                while (iterator.hasNext()) {
                    // Rows are added in batches
                    if (count > 1000) {
                        DataAccess.add(boSysCountDO);
                        boSysCountDO = new WritableDataObject();
                        count = 0;
                    }
                    final Row techSysCountRow = (Row) iterator.next();
                    final Row boSysCountRow = new Row("BOAffSystemCount");
                    boSysCountRow.set("PATCH_ID", techSysCountRow.get("PATCH_ID"));
                    boSysCountRow.set("BRANCH_OFFICE_ID", boID);
                    boSysCountRow.set("TOTAL_SYSTEM", techSysCountRow.get("TOTAL_SYSTEM"));
                    boSysCountRow.set("SCANNED_SYSTEM", techSysCountRow.get("SCANNED_SYSTEM"));
                    boSysCountRow.set("NOTSCANNED_SYSTEM", techSysCountRow.get("NOTSCANNED_SYSTEM"));
                    boSysCountRow.set("MISSING_SYSTEM", techSysCountRow.get("MISSING_SYSTEM"));
                    boSysCountRow.set("INSTALLED_SYSTEM", techSysCountRow.get("INSTALLED_SYSTEM"));
                    boSysCountRow.set("FAILED_SYSTEM", techSysCountRow.get("FAILED_SYSTEM"));
                    boSysCountDO.addRow(boSysCountRow);
                    ++count;
                }
                DataAccess.add(boSysCountDO);
            }
            // The missing set includes status 203 as well as 202. A failed lookup yields an empty
            // set rather than an exception, and that empty set is passed on.
            final HashSet<Long> missingPatches = getTechAffPatchesByStatus(techID, 202);
            final HashSet<Long> installedPatches = getTechAffPatchesByStatus(techID, 201);
            this.addOrUpdateBOAffPatchStatus(boID, missingPatches, installedPatches);
            final DataObject boReportsDO = new WritableDataObject();
            final Criteria reportsTechcriteria = new Criteria(Column.getColumn("TechnicianPatchReports", "TECH_ID"), techID, 0);
            final DataObject dataObject = DataAccess.get("TechnicianPatchReports", reportsTechcriteria);
            // As with system counts, the BO's report rows are replaced only when the technician
            // has report rows.
            if (dataObject != null && !dataObject.isEmpty()) {
                final Criteria reportsBOCriteria = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boID, 0);
                DataAccess.delete("BOPatchReports", reportsBOCriteria);
                final Iterator iterator = dataObject.getRows("TechnicianPatchReports");
                while (iterator.hasNext()) {
                    final Row techRow = (Row) iterator.next();
                    final Row boRow = new Row("BOPatchReports");
                    boRow.set("BRANCH_OFFICE_ID", boID);
                    boRow.set("SCANNED_SYSTEM_COUNT", techRow.get("SCANNED_SYSTEM_COUNT"));
                    boRow.set("UNSCANNED_SYSTEM_COUNT", techRow.get("UNSCANNED_SYSTEM_COUNT"));
                    boRow.set("SCAN_SUCCESS_COUNT", techRow.get("SCAN_SUCCESS_COUNT"));
                    boRow.set("SCAN_FAILURE_COUNT", techRow.get("SCAN_FAILURE_COUNT"));
                    boRow.set("TOTAL_SYSTEMS", techRow.get("TOTAL_SYSTEMS"));
                    boRow.set("APPLICABLE_PATCHES", techRow.get("APPLICABLE_PATCHES"));
                    boRow.set("INSTALLED_PATCHES", techRow.get("INSTALLED_PATCHES"));
                    boRow.set("MISSING_PATCHES", techRow.get("MISSING_PATCHES"));
                    boRow.set("UNKNOWN_PATCHES", techRow.get("UNKNOWN_PATCHES"));
                    boRow.set("MODERATE_VULNERABLE_COUNT", techRow.get("MODERATE_VULNERABLE_COUNT"));
                    boRow.set("HIGHLY_VULNERABLE_COUNT", techRow.get("HIGHLY_VULNERABLE_COUNT"));
                    boRow.set("HEALTHY_COUNT", techRow.get("HEALTHY_COUNT"));
                    boRow.set("UNKNOWN_COUNT", techRow.get("UNKNOWN_COUNT"));
                    // The technician's timestamp is kept, unlike updateAffectedPatchCount, which
                    // stamps the current time.
                    boRow.set("REPORT_GENERATED_ON", techRow.get("REPORT_GENERATED_ON"));
                    boReportsDO.addRow(boRow);
                }
                DataAccess.add(boReportsDO);
            }
        }
        catch (final Exception e) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
        }
    }
    
    /**
     * Removes download-failure rows (status 223) for this BO whose patch is no longer missing at
     * the BO, either itself or through the patches returned for it as dependencies.
     */
    private void cleanupFailureStatus(final Long boID) throws Exception {
        final Criteria downloadFailedCriteria = new Criteria(Column.getColumn("BODownloadStatus", "STATUS_ID"), 223, 0);
        Criteria criteria = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), boID, 0);
        criteria = criteria.and(downloadFailedCriteria);
        final List failedPatchesList = DBUtil.getDistinctColumnValue("BODownloadStatus", "PATCHID", criteria);
        final HashSet<Long> failedPatchesSet = new HashSet<Long>();
        for (final Object patchID : failedPatchesList) {
            // PATCHID values are read as strings and parsed. A non-numeric value throws out of the
            // method.
            failedPatchesSet.add(Long.valueOf((String)patchID));
        }
        for (final Long patchID : failedPatchesSet) {
            boolean deleteStatus = false;
            final Criteria affBOIDCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "BRANCH_OFFICE_ID"), boID, 0);
            final Criteria affMissingCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "STATUS_ID"), 202, 0);
            final Criteria affPatchCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "PATCH_ID"), patchID, 0);
            final DataObject missDO = DataAccess.get("BOAffPatchStatus", affBOIDCriteria.and(affMissingCriteria).and(affPatchCriteria));
            // The patch itself is still missing at this BO, so its failure row is kept.
            if (missDO != null && !missDO.isEmpty()) {
                continue;
            }
            final List patchesList = EPMPatchUtil.getInstance().getActualPatchesForDependenciesPatches(new Long[] { patchID });
            // A null or empty dependency lookup counts as nothing missing, so the failure row is
            // removed.
            if (patchesList != null && !patchesList.isEmpty()) {
                Criteria patchCriteria = new Criteria(Column.getColumn("BOAffPatchStatus", "PATCH_ID"), patchesList.toArray(), 8);
                patchCriteria = patchCriteria.and(affBOIDCriteria).and(affMissingCriteria);
                final DataObject missingDO = DataAccess.get("BOAffPatchStatus", patchCriteria);
                if (missingDO != null) {
                    // Any dependency patch still missing at the BO keeps the failure row.
                    if (!missingDO.isEmpty()) {
                        continue;
                    }
                }
                deleteStatus = true;
            }
            else {
                deleteStatus = true;
            }
            if (!deleteStatus) {
                continue;
            }
            // The delete is limited to this patch, this BO and the failure status, so rows with
            // other statuses for the patch are left alone.
            Criteria deleteCriteria = new Criteria(Column.getColumn("BODownloadStatus", "PATCHID"), patchID, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), boID, 0));
            deleteCriteria = deleteCriteria.and(downloadFailedCriteria);
            DataAccess.delete("BODownloadStatus", deleteCriteria);
        }
    }
    
    /**
     * Derives a BO's patch IDs from system counts by comparing SCANNED_SYSTEM with
     * INSTALLED_SYSTEM. Only statuses 202 and 201 are supported.
     */
    private HashSet<Long> getBOAffPatchesByStatus(final Long boID, final int status) {
        final String sourceMethod = "getBOAffPatchesByStatus";
        final HashSet<Long> patchSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("BOAffSystemCount"));
        query.addSelectColumn(Column.getColumn("BOAffSystemCount", "PATCH_ID"));
        final Criteria boCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "BRANCH_OFFICE_ID"), boID, 0);
        Criteria statusCriteria;
        // Compare scanned and installed system counts of each patch
        if (status == 202) {
            statusCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "SCANNED_SYSTEM"), Column.getColumn("BOAffSystemCount", "INSTALLED_SYSTEM"), 1);
        }
        else {
            if (status != 201) {
                // Any other status returns an empty set without querying.
                return patchSet;
            }
            statusCriteria = new Criteria(Column.getColumn("BOAffSystemCount", "SCANNED_SYSTEM"), Column.getColumn("BOAffSystemCount", "INSTALLED_SYSTEM"), 0);
        }
        query.setCriteria(boCriteria.and(statusCriteria));
        Connection conn = null;
        DataSet dataSet = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    patchSet.add((Long)dataSet.getValue(1));
                }
            }
        }
        catch (final Exception ex) {
            // Errors are logged and whatever was read so far is returned, so an empty set can also
            // mean a failed query.
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (final Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
        return patchSet;
    }
    
    /**
     * Returns the technician's patch IDs with the given status, where 202 also takes in 203. On
     * error the set read so far is returned.
     */
    private HashSet<Long> getTechAffPatchesByStatus(final Long techID, final int status) {
        final String sourceMethod = "getTechAffPatchesByStatus";
        final HashSet<Long> patchSet = new HashSet<Long>();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("TechAffPatchStatus"));
        query.addSelectColumn(Column.getColumn("TechAffPatchStatus", "PATCH_ID"));
        final Criteria techCriteria = new Criteria(Column.getColumn("TechAffPatchStatus", "TECH_ID"), techID, 0);
        Criteria statusCriteria = new Criteria(Column.getColumn("TechAffPatchStatus", "STATUS_ID"), Integer.valueOf(status), 0);
        if (status == 202) {
            statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("TechAffPatchStatus", "STATUS_ID"), 203, 0));
        }
        query.setCriteria(techCriteria.and(statusCriteria));
        Connection conn = null;
        DataSet dataSet = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    patchSet.add((Long)dataSet.getValue(1));
                }
            }
        }
        catch (final Exception ex) {
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (final Exception ex) {
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, ex);
            }
        }
        return patchSet;
    }
    
}
