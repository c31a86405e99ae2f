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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

public class PMServiceHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger("PatchReportsLogger");
    /**
     * Built with new so each lock is a distinct object, not a cached boxed value that other code
     * could also lock on.
     */
    private static final Integer HEALTH_CALC_LOCK = new Integer(4);

    private static final Integer MANAGED_COMP_COUNT_LOCK = new Integer(5);

    /**
     * Runs one grouped distinct count per alias in columnList and merges each result into
     * systemDataObject. Errors are logged and whatever was merged so far is returned.
     */
    private DataObject updateTechScannedSystem(DataObject systemDataObject , HashMap detailsMap){
        String sourceMethod = "updateTechScannedSystem";
        SyMLogger.debug(LOGGER, "BOSummaryUtil", sourceMethod, "updateTechScannedSystem Starts");
        Criteria joinCriteria =null;
        int cs = 200;
        String[] columnList = {"SCANNED_SYSTEM" , "INSTALLED_SYSTEM" , "FAILED_SYSTEM"};
        SelectQuery selectQuery = (SelectQuery) detailsMap.get("QUERY");
        String tableName = (String) "BOAffSystemCount";
        Long[] BO_ID = (Long[]) (Long[]) detailsMap.get("BO_ID");
        Connection conn=null;
        DataSet ds =null;
        int count=0;
        try{

            RelationalAPI relapiadd = RelationalAPI.getInstance();
            // Joins of type 2 are inner; the OSFamily join is a left join, so computers without an
            // OSFamily row are kept.
            Join affectedPatchStatusJoin = new Join("AffectedPatchStatus", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            selectQuery.addJoin(affectedPatchStatusJoin);
            Join computerJoin = new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            selectQuery.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, 1);
            selectQuery.addJoin(osFamilyJoin);
            // The caller's query object is reused across passes, so joins, criteria and group-by
            // set in one pass are still present in the next.
            for (int i = 0; i < columnList.length; i++){
                Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
                String columnAlias = columnList[i];
                // SCANNED_SYSTEM leaves cs at 200, which adds no status filter below, so that pass
                // counts every affected system.
                if(columnAlias.equalsIgnoreCase("MISSING_SYSTEM"))
                    cs = 202;
                else if(columnAlias.equalsIgnoreCase("INSTALLED_SYSTEM"))
                    cs = 201;
                else if(columnAlias.equalsIgnoreCase("FAILED_SYSTEM"))
                    cs = 202;
                // Only the last pass adds this join, so the earlier passes are not narrowed to
                // systems with an InstallPatchStatus row.
                if(columnAlias.equalsIgnoreCase("FAILED_SYSTEM")){
                    Criteria JoinCrit1 = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), 0);
                    Criteria JoinCrit2 = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), 0);
                    Join failedCountJoin = new Join("AffectedPatchStatus", "InstallPatchStatus", JoinCrit1.and(JoinCrit2), 2);
                    selectQuery.addJoin(failedCountJoin);
                }
                // Clears the previous pass's columns; removing from the end keeps the remaining
                // indexes valid.
                List cols = selectQuery.getSelectColumns();
                for(int j = cols.size() - 1; j >= 0; j--)
                    selectQuery.removeSelectColumn((Column)cols.get(j));
                Column patchcolumn = Column.getColumn("Patch", "PATCHID");
                // The alias becomes the result column name, which
                // updateCustomerAffectedSystemCount uses as the target column in BOAffSystemCount.
                Column resourcecount = new Column("AffectedPatchStatus" ,"RESOURCE_ID",columnAlias);
                resourcecount = resourcecount.distinct();
                resourcecount = resourcecount.count();
                resourcecount.setColumnAlias(columnAlias);
                Column customerCol = new Column("Resource","CUSTOMER_ID");
                // Select order is fixed as 1 customer, 2 patch, 3 count, 4 branch office, because
                // updateCustomerAffectedSystemCount reads the result by position.
                selectQuery.addSelectColumn(customerCol);
                selectQuery.addSelectColumn(patchcolumn);
                selectQuery.addSelectColumn(resourcecount);
                List list = new ArrayList();
                list.add(customerCol);
                list.add(patchcolumn);
                // Comparator 8 is IN, so one criteria covers all ids in BO_ID.
                Criteria boCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),BO_ID,8);
                // Avoids adding this join twice when the query already holds the table or an
                // earlier pass added it.
                if(!selectQuery.getTableList().contains(Table.getTable("BranchMemberResourceRel"))){
                    Join boJoin = new Join("Resource","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2);
                    selectQuery.addJoin(boJoin);
                }
                Column grpByCol2 = new Column("BranchMemberResourceRel","BRANCH_OFFICE_ID");
                list.add(grpByCol2);
                // The branch filter is added only on the first pass; the query criteria read back
                // below carries it into the later passes.
                if(count<1){
                    scopeCriteria = scopeCriteria.and(boCriteria);
                    count++;
                }
                selectQuery.addSelectColumn(grpByCol2);
                GroupByClause grp = new GroupByClause(list);
                selectQuery.setGroupByClause(grp);
                if(cs!=200){
                    joinCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"),cs, 0);
                    scopeCriteria = scopeCriteria.and(joinCriteria);
                }
                if(columnAlias.equalsIgnoreCase("FAILED_SYSTEM")){
                    Criteria failedCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"),206, 0);
                    scopeCriteria = scopeCriteria.and(failedCrit);
                }
                Criteria crit = selectQuery.getCriteria();
                // This pass's filters are ANDed onto the query's existing criteria before the
                // Linux criteria are applied.
                selectQuery.setCriteria(PatchUtil.getInstance().setLinuxCriteria(crit.and(scopeCriteria)));
                SyMLogger.debug(LOGGER, "BOSummaryUtil", sourceMethod, "updateTechScannedSystem : query : "+relapiadd.getSelectSQL(selectQuery));
                // A connection is taken and closed per pass, so the finally block only has the
                // connection of a failing pass to release.
                conn = relapiadd.getConnection();
                ds = relapiadd.executeQuery(selectQuery, conn);
                systemDataObject = updateCustomerAffectedSystemCount(systemDataObject,ds,tableName);
                if(ds!=null){
                    ds.close();
                }
                conn.close();
            }
        }catch(Exception e){
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, e);
        }finally{
            try{
                if(ds!=null){
                    ds.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(Exception ee){
                SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, ee);
            }
        }
        return systemDataObject;
    }

    /**
     * Merges a four-column result into BOAffSystemCount rows keyed by PATCH_ID and
     * BRANCH_OFFICE_ID. A null DataObject is replaced by a new one; a null DataSet leaves it
     * unchanged.
     */
    private DataObject updateCustomerAffectedSystemCount(DataObject systemDataObject ,DataSet dataSet,String tableName){
        String sourceMethod = "updateCustomerAffectedSystemCount";
        Row patchRow = null;
        Row systemRow = null;
        Long patchID=null;
        Long boID=null;
        Integer systemCount=0;
        try{
            if(systemDataObject==null){
                systemDataObject = SyMUtil.getPersistence().constructDataObject();
            }
            if(dataSet!=null){
                // Column 3 is the aliased count, so its name selects which BOAffSystemCount column
                // this result fills.
                String columnName = dataSet.getColumnName(3);
                while(dataSet.next()){
                    patchID = dataSet.getLong(2);
                    systemCount = dataSet.getInt(3);
                    boID = dataSet.getLong(4);
                    // Rows with no patch id are skipped.
                    if(patchID!=null){
                        patchRow = new Row("BOAffSystemCount");
                        patchRow.set("PATCH_ID", patchID);
                        patchRow.set("BRANCH_OFFICE_ID", boID);
                        // An existing row for the same patch and branch office is reused, so each
                        // pass adds its column to one row instead of adding a duplicate.
                        systemRow = systemDataObject.getRow(tableName,patchRow);
                        if(systemRow==null){
                            systemRow = patchRow;
                            systemRow.set(columnName,systemCount);
                            systemDataObject.addRow(systemRow);
                        }else{
                            systemRow.set(columnName,systemCount);
                            systemDataObject.updateRow(systemRow);
                        }
                    }
                }
            }
        }catch(Exception e){
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, e);
        }
        return systemDataObject;
    }

    /**
     * 202 is read as missing and 201 as installed, as in updateTechScannedSystem. The catch is
     * outside the loop, so an exception for one branch office skips the rest.
     */
    private void updateAffectedPatchStatus(Long[] boIDs){
        String sourceMethod = "updateAffectedPatchStatus";
        try{
            for(Long boID : boIDs){
                HashSet<Long> missingPatches = getBOAffPatchesByStatus(boID, 202);
                HashSet<Long> installedPatches = getBOAffPatchesByStatus(boID, 201);
                addOrUpdateBOAffPatchStatus(boID, missingPatches, installedPatches);
            }
        }catch(Exception e){
            SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in "+sourceMethod, e);
        }
    }

    /**
     * Method to update managed computers count
     * @param patchReportDO DataObject.
     * @param detailsMap HashMap containing details of the query to be formed, condition, select column and group by list.
     */

    public void updateManagedComputersCount(DataObject patchReportDO, HashMap detailsMap) {
        String sourceMethod = "updateManagedComputersCount";
        // Static lock, so concurrent calls from any instance run one at a time.
        synchronized (MANAGED_COMP_COUNT_LOCK) {
            String tableName = detailsMap.get("TABLE_NAME").toString();
            Long[] boID = (Long[]) (Long[]) detailsMap.get("BO_ID");
            // BO_ID only limits which old rows are deleted; the count query below groups by every
            // branch office in scope.
            Criteria deleteCriteria = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boID, 8);
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            Join resourceJoin = new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            query.addJoin(resourceJoin);
            Join computerJoin = new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            query.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, 1);
            query.addJoin(osFamilyJoin);
            Join branchOfficeJoin = new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            query.addJoin(branchOfficeJoin);
            Criteria cri = SoMUtil.getInstance().getScopeCriteria();
            // Distinct count, so a resource matched by several joined rows counts once.
            Column selectCol = new Column("Resource", "RESOURCE_ID").distinct().count();
            Column grpByCol1 = new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
            List list = new ArrayList();
            list.add(grpByCol1);
            query.addSelectColumn(grpByCol1);
            query.addSelectColumn(selectCol);
            GroupByClause grp = new GroupByClause(list);
            query.setGroupByClause(grp);
            query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(cri));
            // Old rows are removed before the query runs, so a failing query leaves them deleted
            // with nothing written in their place.
            removeOldData(tableName, deleteCriteria);
            Connection conn = null;
            DataSet ds = null;
            RelationalAPI relapi = RelationalAPI.getInstance();
            try {
                relapi.getSelectSQL(query);
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                SyMLogger.debug(LOGGER, "BOSummaryUtil", "updateManagedComputersCount", "CustomerPatchReportHandler : updateManagedComputersCount : query  : " + relapi.getSelectSQL(query));
                // One TOTAL_SYSTEMS update per branch office, matched on BRANCH_OFFICE_ID.
                while (ds.next()) {
                    HashMap arrgMap = new HashMap();
                    HashMap colList = new HashMap();
                    String columnName = "TOTAL_SYSTEMS";
                    Long boId = (Long) ds.getValue(1);
                    Integer count = (Integer) ds.getValue(2);
                    Criteria crit = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boId, 0);
                    colList.put(columnName, count);
                    arrgMap.put("COLUMN_LIST", colList);
                    arrgMap.put("TABLE_NAME", tableName);
                    arrgMap.put("CRITERIA", crit);
                    updatePatchReportRow(patchReportDO, arrgMap);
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
                catch (Exception e) {
                    SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
                }
            }
        }
    }
    /**
     * Method to update resource health count
     * @param patchReportDO DataObject.
     * @param detailsMap HashMap containing details of the query to be formed, condition, select column and group by list.
     */
    public void updateResourceHealthCount(DataObject patchReportDO, HashMap detailsMap) {
        String sourceMethod = "updateResourceHealthCount";
        // Static lock, so health counts are computed by one caller at a time.
        synchronized (HEALTH_CALC_LOCK) {
            String tableName = detailsMap.get("TABLE_NAME").toString();
            Long[] boIDs = (Long[]) (Long[]) detailsMap.get("BO_ID");
            Long[] custID = (Long[]) (Long[]) detailsMap.get("CUST_ID");
            Connection conn = null;
            DataSet ds = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            Join resourceJoin1 = new Join("ManagedComputer", "PMResHealthStatus", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            Join resourceJoin2 = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            query.addJoin(resourceJoin1);
            query.addJoin(resourceJoin2);
            Join computerJoin = new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            query.addJoin(computerJoin);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" }, new String[] { "OSFAMILY_ID" }, 1);
            query.addJoin(osFamilyJoin);
            Join branchOfficeJoin = new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
            query.addJoin(branchOfficeJoin);
            // IN over every id in BO_ID; it is also folded into cri, whose combined criteria
            // replaces this one when set below.
            Criteria boCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), boIDs, 8);
            query.setCriteria(boCrit);
            Criteria cri = SoMUtil.getInstance().getScopeCriteria();
            cri = cri.and(boCrit);
            // Distinct count per branch office and health status.
            Column selectCol = new Column("PMResHealthStatus", "RESOURCE_ID").distinct().count();
            Column grpByCol1 = new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
            Column grpByCol2 = new Column("PMResHealthStatus", "HEALTH_STATUS");
            List list = new ArrayList();
            list.add(grpByCol1);
            list.add(grpByCol2);
            query.addSelectColumn(grpByCol1);
            query.addSelectColumn(grpByCol2);
            query.addSelectColumn(selectCol);
            GroupByClause grp = new GroupByClause(list);
            query.setGroupByClause(grp);
            query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(cri));
            RelationalAPI relapi = RelationalAPI.getInstance();
            try {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                SyMLogger.debug(LOGGER, "BOSummaryUtil", sourceMethod, "updateResourceHealthCount : query : " + relapi.getSelectSQL(query));
                // Each row is one branch office and one health status, so a branch office with
                // several statuses gets several updates, each setting one column.
                while (ds.next()) {
                    HashMap arrgMap = new HashMap();
                    HashMap colList = new HashMap();
                    Long techid = null;
                    String columnName = null;
                    Long boId = (Long) ds.getValue(1);
                    Integer healthStatus = (Integer) ds.getValue(2);
                    Integer count = (Integer) ds.getValue(3);
                    Criteria crit = new Criteria(Column.getColumn("BOPatchReports", "BRANCH_OFFICE_ID"), boId, 0);
                    HashMap columnList = new HashMap();
                    // Health status values 0 to 3 map to these report columns.
                    columnList.put(0, "UNKNOWN_COUNT");
                    columnList.put(1, "HEALTHY_COUNT");
                    columnList.put(2, "MODERATE_VULNERABLE_COUNT");
                    columnList.put(3, "HIGHLY_VULNERABLE_COUNT");
                    columnName = columnList.get(healthStatus).toString();
                    if (columnName != null) {
                        colList.put(columnName, count);
                    }
                    arrgMap.put("COLUMN_LIST", colList);
                    arrgMap.put("TABLE_NAME", tableName);
                    arrgMap.put("CRITERIA", crit);
                    updatePatchReportRow(patchReportDO, arrgMap);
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
                catch (Exception e) {
                    SyMLogger.error(LOGGER, "BOSummaryUtil", sourceMethod, "Exception in " + sourceMethod, e);
                }
            }
        }
    }

}
