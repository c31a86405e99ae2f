/*
 * Builds and stores patch summary tables for each summary scope. For each scope it counts affected
 * systems per patch, rebuilds the scope's affected patch status rows and fills one
 * ScopePatchReports row with system and patch totals. For remote-office scopes it also refreshes
 * branch download-failure rows and branch language rows, and regenerates the branch patch and
 * language XML through DCMetaDataUtil. The generateScopeSummary overloads run everything under the
 * fair-lock key SCOPE_SUMMARY_LOCK and call updateScopeAffectedSystemCount,
 * updateScopeAffectedPatchStatus and updateScopePatchReports in that order; the report and branch
 * steps read ScopeAffPatchStatus, so they need the second step to run first. Counts are gathered
 * in in-memory DataObjects and written with one persistence update after the old rows for the same
 * scopes are deleted, and most methods log and swallow their exceptions, so a failing step leaves
 * its table stale while later steps still run.
 */
package com.adventnet.sym.server.patch.report;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.BOSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchDBUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances keep no per-scope state between calls: each public entry point builds its own queries,
 * DataObjects and connections. The static lock objects below serialize the count steps across all
 * instances.
 */
public class ScopePatchReportHandler
{
    /**
     * Deploy status compared with InstallPatchStatus.DEPLOY_STATUS_ID when counting failed
     * systems; a system in the Missing status counts as failed only when its install row carries
     * this value.
     */
    private static final int FAILED = 206;
    private Properties reportProperty = null;
   
    /**
     * Key handed to FairLockInvocationHandler by every generateScopeSummary overload, so all
     * summary runs go through the same fair-lock key rather than a Java monitor.
     */
    private static final Integer SCOPE_SUMMARY_LOCK=new Integer(2);
    /**
     * Monitors for updateResourceHealthCount, updateManagedComputersCount and
     * updateAffectedPatchCount; being static, they serialize those steps across every instance,
     * and each new Integer is a distinct object, so the locks never share a monitor.
     */
    private static final Integer HEALTH_CALC_LOCK   =new Integer(4); 
    private static final Integer MANAGED_COMP_COUNT_LOCK=new Integer(5); 
    private static final Integer PATCH_COUNT_LOCK=new Integer(6); 
    private Logger logger = Logger.getLogger("PatchscopesummaryLogger");
    private static String sourceClass = "ScopePatchReportHandler";

    Long[] customers = null;
    private BOSummaryUtil boSummaryUtil = new BOSummaryUtil();
    
    public ScopePatchReportHandler()
    {
    	reportProperty = new Properties();
    }
    
    /**
     * Clears the old data in the tables
     * @param tableName
     * @param deleteCriteria
     */
    public void removeOldData(String tableName, Criteria deleteCriteria)
    {
        try
        {
            logger.log(Level.FINE, "RemoveOldData tableName : {0}", tableName);
            logger.log(Level.FINE, "RemoveOldData deleteCriteria : {0}", deleteCriteria);
            // Only deleteCriteria decides which table and rows are deleted; tableName appears only
            // in the log. A failure is logged and swallowed, so callers such as
            // updateManagedComputersCount and updateScopeAffectedSystemCount still go on to write
            // new rows.
            DBHandlerFactoryProvider.getDBHandler().delete(deleteCriteria);
        }
        catch (Exception e)
        {
        	SyMLogger.error(logger, sourceClass, "removeOldData", "Exception occurred in removeOldData => " ,e);
        }
    }
    
    /**
     * Builds the scope-wide patch query: Patch joined to AffectedPatchStatus, Resource and
     * PMPatchType, limited to non-superseded supported patches, with the scope joins for scopeType
     * added last. The thread's customer filter is switched to skip while the query is built and
     * restored in the finally block, even if building fails. On an exception the partly built
     * query, or null, is returned to updateScopeAffectedSystemCount.
     */
    private SelectQuery getNotSupercededAffectedSupportedPatchList(Long[] scopeId, int scopeType){
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        logger.log(Level.FINE,"getNotSupercededAffectedSupportedPatchList:::skipCustomerFilter::: {0}", skipCustomerFilter);
        boolean flagSet = false;
        SelectQuery sq = null;
        try{
        // Only an explicit "false" is flipped; null or "true" leaves flagSet false, so the finally
        // block never writes a value the thread did not already have.
        if(skipCustomerFilter !=null && skipCustomerFilter.equals("false")){
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            flagSet = true;
        }
        sq = new SelectQueryImpl(Table.getTable("Patch"));
        Join j = new Join("Patch", "AffectedPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN);
        sq.addJoin(j); 
        j = new Join("AffectedPatchStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        sq.addJoin(j);
        j = new Join("Patch","PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
        sq.addJoin(j);
        Criteria c;
        // With the superseded-patch extension supported, PatchDetails is joined and the extension
        // supplies the whole filter. Otherwise the filter is ISSUPERCEDED = 0 together with a
        // PMPatchType STATUS among PatchUtil's supported patch types.
        if(com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            sq.addJoin(patchDetailsJoin);
            c = com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler.getSupersededPatchExtensionSupportCri();
        }else{
            c = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL).and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
        }
        // The base criteria must be set before addJoinsAndSetScopeCriteria, because for
        // remote-office scopes that method ANDs its scope filter onto the existing criteria
        // instead of replacing them.
        sq.setCriteria(c);      
        sq = addJoinsAndSetScopeCriteria(sq, scopeId, scopeType);
        }catch(Exception e) {
            logger.log(Level.FINE,"exception in  getNotSupercededAffectedSupportedPatchList", e);
        }finally{
            if(flagSet){
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return sq;
    }
    
    /**
     * Builds the patch-restricted query that updateScopeAffectedSystemCount uses when patch ids
     * are given. It uses the same joins and superseded/supported filter as the scope-wide query,
     * narrowed to patchIds when the array is not null, and made distinct. It adds no scope joins
     * and leaves the customer filter alone; updateScopeScannedSystem adds the scope joins later,
     * because SummaryScopeDefn is not yet in its table list.
     */
    public SelectQuery getNotSuperceededAndSupportedPatchQuery(Long[] patchIds) throws Exception{
        logger.log(Level.FINE, "Inside getNotSuperceededAndSupportedPatchQuery");
        Criteria crit;
        SelectQuery selQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join j = new Join("Patch", "AffectedPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN);
        selQuery.addJoin(j); 
        j = new Join("AffectedPatchStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        selQuery.addJoin(j);
        
        Join pmpatchJoin = new Join("Patch","PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
        selQuery.addJoin(pmpatchJoin);
        
        // Same superseded and supported-type choice as in
        // getNotSupercededAffectedSupportedPatchList.
        if(com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            selQuery.addJoin(patchDetailsJoin);
            crit = com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler.getSupersededPatchExtensionSupportCri();
        }else{
            crit = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL).and(new Criteria(new Column("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
        }
       
         if (patchIds != null) {
        Criteria patchCrit =new Criteria(Column.getColumn("Patch", "PATCHID"), patchIds, QueryConstants.IN);
        crit = crit.and(patchCrit);
         }
        selQuery.setCriteria(crit);              
        selQuery.setDistinct(true);
        return selQuery;
    }
        
    /**
     * Turns the patch query in detailsMap into one grouped query that counts, per summary scope
     * and patch, the distinct managed computers that are missing, installed, failed and scanned.
     * The result set then goes to the private updateScopeAffectedSystemCount to fill
     * systemDataObject. detailsMap must hold QUERY, SCOPE_ID and SCOPE_TYPE, and the query object
     * in it is changed in place. On an exception it is logged and the DataObject comes back with
     * whatever rows it already had.
     */
    private DataObject updateScopeScannedSystem(DataObject systemDataObject,HashMap detailsMap)
    {
        logger.log(Level.FINE, "Inside updateScopeScannedSystem");
        Criteria joinCriteria = null;
        int criteriaStatus = 200;
        SelectQuery selectQuery = (SelectQuery) detailsMap.get("QUERY");
        String tableName = "ScopeAffSystemCount";
        Long[] scopeID = (Long[]) detailsMap.get("SCOPE_ID");
        int scopeType = ((Integer)detailsMap.get("SCOPE_TYPE")).intValue();
        Connection conn = null;
        DataSet ds =null;
        int count = 0;
        try
        {
            RelationalAPI relapiadd = RelationalAPI.getInstance();
            conn=relapiadd.getConnection();

            // OSFamily is joined with a left join, so a computer with no matching OS family row is
            // still counted; Computer and ManagedComputer are inner joins and drop resources
            // missing from them.
            Join affectedPatchStatusJoin = new Join("AffectedPatchStatus","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(affectedPatchStatusJoin);
            
            Join computerJoin = new Join("Resource", "Computer", new String[] {"RESOURCE_ID"},
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(computerJoin);
            
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] {"OSFAMILY_ID"},
                    new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(osFamilyJoin);
            
            // The scope-wide query already carries SummaryScopeDefn through its scope joins, so
            // only the patch-id query gets the scope joins added here.
            if(!selectQuery.getTableList().contains(Table.getTable("SummaryScopeDefn"))){
                selectQuery = addJoinsAndSetScopeCriteria(selectQuery, scopeID, scopeType);
            }
            
            
           
            
            //filter for only managed computers
            Criteria crit = selectQuery.getCriteria();
          
            // crit is read after the scope joins, so it already holds any remote-office scope
            // filter. The managed-scope criteria from SoMUtil are ANDed to it here, and again
            // through setLinuxCriteria when the final criteria are set after the group-by.
            Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
            selectQuery.setCriteria(crit.and(scopeCriteria));
                  
            // LEFT JOIN with InstallPatchStatus table to get count of rows
            // FAILED
            Criteria JoinCrit1 = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn(
                    "InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
            Criteria JoinCrit2 = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn(
                    "InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            // InstallPatchStatus is joined on both resource and patch with a left join, so a
            // missing or installed system with no install record is still counted; only the failed
            // count looks at DEPLOY_STATUS_ID.
            Join failedCountJoin = new Join("AffectedPatchStatus", "InstallPatchStatus", JoinCrit1.and(JoinCrit2),
                    Join.LEFT_JOIN);
            selectQuery.addJoin(failedCountJoin);
            List cols = selectQuery.getSelectColumns();
            
            // All columns taken over from the patch query are removed, from the end of the list
            // backwards. The list is then rebuilt in the order the private
            // updateScopeAffectedSystemCount reads by position: scope, patch, missing, installed,
            // failed, scanned.
            for (int j = cols.size() - 1; j >= 0; j--)
            {
                selectQuery.removeSelectColumn((Column) cols.get(j));
            }

            // obtain missing/installed/failed counts in a
            // single query
            // to obtain missing counts
            CaseExpression missing = new CaseExpression("Missing");
            // Each CASE yields the resource id when its condition holds and NULL otherwise.
            // COUNT(DISTINCT ...) ignores NULLs, so each count becomes the number of distinct
            // computers in that state for the group. Status 202 is the one labeled Missing and 201
            // the one labeled Installed.
            missing.setDataType("INTEGER");
            Column column = new Column("AffectedPatchStatus", "STATUS_ID");
            Column val = new Column("AffectedPatchStatus", "RESOURCE_ID");
            Criteria condition = new Criteria(column, 202, QueryConstants.EQUAL);
            missing.addWhen(condition, val);
            missing.elseVal(null);

            // to obtain installed counts
            CaseExpression installed = new CaseExpression("Installed");
            Column column1 = new Column("AffectedPatchStatus", "STATUS_ID");
            Column val1 = new Column("AffectedPatchStatus", "RESOURCE_ID");
            Criteria condition1 = new Criteria(column1, 201, QueryConstants.EQUAL);
            installed.addWhen(condition1, val1);
            installed.elseVal(null);

            // to obtain the failed count
            CaseExpression failed = new CaseExpression("Failed");
            Column column2 = new Column("AffectedPatchStatus", "STATUS_ID");
            Column column3 = new Column("InstallPatchStatus", "DEPLOY_STATUS_ID");
            Column val2 = new Column("AffectedPatchStatus", "RESOURCE_ID");
            // A computer counts as failed only while its AffectedPatchStatus is still 202 and its
            // install row has deploy status FAILED; a failed attempt on a patch whose status is
            // 201 is not counted.
            Criteria condition2 = new Criteria(column2, 202, QueryConstants.EQUAL).and(new Criteria(column3, FAILED,
                    QueryConstants.EQUAL));
            failed.addWhen(condition2, val2);
            failed.elseVal(null);

            // Example: for scope S and patch P, take computer A missing with a failed install, B
            // missing with no install row and C installed. The group yields Missing 2, Installed
            // 1, Failed 1 and SCANNED_SYSTEM 3. DISTINCT also keeps a computer that appears in
            // several joined rows, such as several install records, from being counted twice.
            Column missingCount = missing.distinct().count();
            Column installedCount = installed.distinct().count();
            Column failedCount = failed.distinct().count();
            
            missingCount.setColumnAlias("Missing");
            installedCount.setColumnAlias("Installed");
            failedCount.setColumnAlias("Failed");


            Column patchcolumn = Column.getColumn("Patch", "PATCHID");
            Column scopeColumn = Column.getColumn("SummaryScopeDefn","SUMMARY_SCOPE_ID");
          
            // Counts every distinct computer with any AffectedPatchStatus row for the patch in the
            // scope, whatever its status; this is the value stored as SCANNED_SYSTEM.
            Column scannedcolumn =  Column.getColumn("AffectedPatchStatus","RESOURCE_ID","SCANNED_SYSTEM");
            scannedcolumn = scannedcolumn.distinct();
            scannedcolumn = scannedcolumn.count();
            scannedcolumn.setColumnAlias("SCANNED_SYSTEM");
            
            selectQuery.addSelectColumn(scopeColumn);
            selectQuery.addSelectColumn(patchcolumn);
            selectQuery.addSelectColumn(missingCount);
            selectQuery.addSelectColumn(installedCount);
            selectQuery.addSelectColumn(failedCount);
            selectQuery.addSelectColumn(scannedcolumn);
            List list=new ArrayList();
          
            list.add(scopeColumn);
            list.add(patchcolumn);
            // Grouping by scope id and patch id gives one result row per scope and patch pair, the
            // same pair that keys ScopeAffSystemCount rows.
            GroupByClause grp = new GroupByClause(list);
            selectQuery.setGroupByClause(grp);
            // Replaces the criteria set earlier with the same scope and managed filter, passed
            // through setLinuxCriteria.
            selectQuery.setCriteria(PatchUtil.getInstance().setLinuxCriteria(crit.and(scopeCriteria)));
            logger.log(Level.FINE, "CustomerPatchReportHandler : updateScopeScannedSystem : query : {0}", relapiadd.getSelectSQL(selectQuery) );
             ds = relapiadd.executeQuery(selectQuery, conn);
            // The result set is read completely by the row conversion before the finally block
            // closes it and the connection.
            systemDataObject = updateScopeAffectedSystemCount(systemDataObject,ds, tableName,scopeID);

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "updateScopeScannedSystem catch", e);
        } 
        finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ee) {
                logger.log(Level.SEVERE, "updateScopeScannedSystem finally catch", ee);
            }
        }
        return systemDataObject;
    }
    
    /**
     * All the total managed systems are calculated in this method
     * @param patchReportDO
     * @param detailsMap
     */
    public void updateManagedComputersCount(DataObject patchReportDO, HashMap detailsMap)
    {
        // The lock is held for the whole method, including the delete of old ScopePatchReports
        // rows and the count query, so two summary runs cannot interleave their delete and count
        // for this step.
        synchronized (MANAGED_COMP_COUNT_LOCK) {
            logger.log(Level.FINE, "inside updateManagedComputersCount");
            // A missing TABLE_NAME, SCOPE_TYPE or SCOPE_ID key throws here, outside the try block;
            // the exception leaves the method and updateScopePatchReports logs it without
            // persisting.
            String tableName = detailsMap.get("TABLE_NAME").toString();
            int scopeType = ((Integer) detailsMap.get("SCOPE_TYPE")).intValue();
            Long[] scopeID = (Long[]) detailsMap.get("SCOPE_ID");
            // The database delete covers every requested scope, including ones that produce no
            // count row below; their in-memory rows then get no TOTAL_SYSTEMS from this step.
            Criteria deleteCriteria = new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), scopeID,QueryConstants.IN);
        //for total managed systems
           
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            Join resourceJoin = new Join("Resource","ManagedComputer", new String[] {"RESOURCE_ID"},new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(resourceJoin);
            

            Join computerJoin = new Join("Resource", "Computer", new String[] {"RESOURCE_ID"},
                    new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            query.addJoin(computerJoin);
            
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] {"OSFAMILY_ID"},
                    new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
            query.addJoin(osFamilyJoin);
            
            Criteria cri = SoMUtil.getInstance().getScopeCriteria();
            // Counts each managed computer once per scope; grouping by the SUMMARY_SCOPE_ID that
            // addJoinsAndSetScopeCriteria brings in gives one total per scope.
            Column selectCol = new Column("Resource", "RESOURCE_ID").distinct().count();
            Column grpByCol1 = new Column("SummaryScopeDefn","SUMMARY_SCOPE_ID");
            
            //Adding group by column
            List list=new ArrayList();
            list.add(grpByCol1);
            
            //filter for only managed computers
            query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(cri));
            //Adding joins for the scope
            query = addJoinsAndSetScopeCriteria(query,scopeID,scopeType); 
            // The criteria are set before addJoinsAndSetScopeCriteria so that a remote-office
            // scope filter is ANDed onto them. The select order, scope id first and count second,
            // is the order the loop below reads by position.
            query.addSelectColumn(grpByCol1);
            query.addSelectColumn(selectCol);

            //adding group by class
            GroupByClause grp = new GroupByClause(list);
            query.setGroupByClause(grp);

            //removing old data from the table
            
            removeOldData(tableName, deleteCriteria);

            Connection conn = null;
            DataSet ds = null;
            RelationalAPI relapi = RelationalAPI.getInstance();
            try {
                relapi.getSelectSQL(query);
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                logger.log(Level.FINE, "CustomerPatchReportHandler : updateManagedComputersCount : query  final: {0} ", relapi.getSelectSQL(query));
                while (ds.next()) {
                    HashMap arrgMap = new HashMap();
                    HashMap colList = new HashMap();
                    String columnName = "TOTAL_SYSTEMS";
                    // Each result row updates only the in-memory ScopePatchReports row with the
                    // same SUMMARY_SCOPE_ID, through updatePatchReportRow; nothing is written to
                    // the database here.
                    Integer count = (Integer) ds.getValue(2);
                    Long scopeid = (Long) ds.getValue(1);
                    Criteria crit = new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), scopeid, QueryConstants.EQUAL);


                    colList.put(columnName, count);
                    arrgMap.put("COLUMN_LIST", colList);
                    arrgMap.put("TABLE_NAME", tableName);
                    arrgMap.put("CRITERIA", crit);

                    updatePatchReportRow(patchReportDO, arrgMap);
                }


            } catch (Exception e) {
                logger.log(Level.SEVERE, "updateManagedComputersCount Exception Occurred in updatePatchReportsColumn : storing in dobj", e);
            } finally {
                try {

                    if (ds != null) {
                        ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    logger.severe(() -> "updateManagedComputersCount Could not close the connection!!" + e);
                }
            }
        }
        
    }
    
    /**
     * All the count related to scan status are calculated in this method
     * @param patchReportDO
     * @param detailsMap
     */
    public void updateScannedStatusCount(DataObject patchReportDO, HashMap detailsMap)
    {
        // Must run after updateManagedComputersCount on the same DataObject, because it reads
        // TOTAL_SYSTEMS from the in-memory row. It counts distinct managed computers per scope and
        // scan status from PatchClientScanStatus and writes SCAN_FAILURE_COUNT for status 226 and
        // SCAN_SUCCESS_COUNT for status 228. SCANNED_SYSTEM_COUNT and UNSCANNED_SYSTEM_COUNT are
        // derived from these counts. Unlike the neighbouring steps it takes no lock.
        logger.log(Level.FINE, "inside updateScannedStatusCount");
        String tableName = detailsMap.get("TABLE_NAME").toString();
        Long[] scopeId = (Long[]) detailsMap.get("SCOPE_ID");
        int scopeType = ((Integer) detailsMap.get("SCOPE_TYPE")).intValue();

        Connection conn = null;
        DataSet ds = null;
        //Creating query
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        //Join PatchClientScanStatus and Resource tables with ManagedComputer table
        Join resourceJoin1 = new Join("ManagedComputer", "PatchClientScanStatus", new String[] {"RESOURCE_ID"},new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        // PatchClientScanStatus is an inner join, so a managed computer with no scan status row
        // falls in no scan bucket; it shows up only in the TOTAL_SYSTEMS minus scanned difference.
        Join resourceJoin2 = new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"},new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        query.addJoin(resourceJoin1);
        query.addJoin(resourceJoin2);
        
        Join computerJoin = new Join("Resource", "Computer", new String[] {"RESOURCE_ID"},
                new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        query.addJoin(computerJoin);
        
        Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] {"OSFAMILY_ID"},
                new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
        query.addJoin(osFamilyJoin);

        Criteria cri = SoMUtil.getInstance().getScopeCriteria();
        Column selectCol = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
        Column grpByCol2 = new Column("PatchClientScanStatus", "SCAN_STATUS_ID");
        //filter for only managed computers
        query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(cri));
        query = addJoinsAndSetScopeCriteria(query,scopeId,scopeType);

        Column grpByCol1 = new Column("SummaryScopeDefn","SUMMARY_SCOPE_ID");


        //Adding group by column
        List list = new ArrayList();
        list.add(grpByCol1);
        list.add(grpByCol2);

        query.addSelectColumn(grpByCol1);
        query.addSelectColumn(grpByCol2);
        query.addSelectColumn(selectCol);

        GroupByClause grp = new GroupByClause(list);
        query.setGroupByClause(grp);

        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            logger.log(Level.FINE, "CustomerPatchReportHandler : updateScannedStatusCount : query : {0} " + relapi.getSelectSQL(query));
            while (ds.next()) {
                HashMap arrgMap = new HashMap();
                HashMap colList = new HashMap();
                Object scopeid = null;
                Integer scanstatusid = null;
                String columnName = null;
                String scansystCol = "SCANNED_SYSTEM_COUNT";
                String unscansystCol = "UNSCANNED_SYSTEM_COUNT";
                String totalscansystCol = "TOTAL_SYSTEMS";
                scopeid = (Long) ds.getValue(1);
                // Result columns are read by position: 1 scope, 2 scan status id, 3 count, in the
                // order the select columns were added.
                scanstatusid = (Integer) ds.getValue(2);
                Integer count = (Integer) ds.getValue(3);
                Criteria crit = new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), scopeid, QueryConstants.EQUAL);

                // Only statuses 226 and 228 get a column. For any other status colList stays empty
                // and updatePatchReportRow changes nothing.
                columnName = scanstatusid == 226 ? "SCAN_FAILURE_COUNT" : null;
                columnName = (columnName == null && scanstatusid == 228) ? "SCAN_SUCCESS_COUNT" : columnName;

                if (columnName != null) {

                    colList.put(columnName, count);

                    //scanned systems = sum(success_count, failure_count)
                    int scanSysCnt = count.intValue() + ((Integer) getPatchReportRowValue(patchReportDO, tableName, scansystCol, crit)).intValue();
                    // SCANNED_SYSTEM_COUNT is a running sum over a scope's two status rows, and
                    // UNSCANNED_SYSTEM_COUNT is recomputed from it each time. Example:
                    // TOTAL_SYSTEMS 10, 2 failures and 8 successes, with the scanned count
                    // starting at 0. The failure row gives scanned 2 and unscanned 8, then the
                    // success row gives scanned 10 and unscanned 0. In the other order it is 8/2
                    // then 10/0, so the final values do not depend on row order.
                    int totalSysCnt = ((Integer) getPatchReportRowValue(patchReportDO, tableName, totalscansystCol, crit)).intValue() - scanSysCnt;


                    colList.put(scansystCol, scanSysCnt);
                    colList.put(unscansystCol, totalSysCnt);
                }


                arrgMap.put("COLUMN_LIST", colList);
                arrgMap.put("TABLE_NAME", tableName);
                arrgMap.put("CRITERIA", crit);
                updatePatchReportRow(patchReportDO, arrgMap);

            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "updateScannedStatusCount Exception Occurred in updateScannedStatusCount : storing in dobj : ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.severe(() -> "updateScannedStatusCount Could not close the connection!!" + e);
            }
        }
    }


    
    /**
     * Counts distinct managed computers per scope and health status into UNKNOWN_COUNT,
     * HEALTHY_COUNT, MODERATE_VULNERABLE_COUNT and HIGHLY_VULNERABLE_COUNT of the in-memory
     * ScopePatchReports rows. It runs under HEALTH_CALC_LOCK and needs TABLE_NAME, SCOPE_ID and
     * SCOPE_TYPE in detailsMap. Health comes from a left join, so a computer with no
     * PMResHealthStatus row is still counted.
     */
    public void updateResourceHealthCount(DataObject patchReportDO, HashMap detailsMap)
    {
        synchronized(HEALTH_CALC_LOCK){
        String tableName = detailsMap.get("TABLE_NAME").toString();
        Long[] scopeId = (Long[]) detailsMap.get("SCOPE_ID");
        int scopeType = ((Integer) detailsMap.get("SCOPE_TYPE")).intValue();

        Connection conn = null;
        DataSet ds = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        Column managedComputerResourceIdCol = Column.getColumn("ManagedComputer", "RESOURCE_ID");
        Column resourceTableResourceIdCol = Column.getColumn("Resource", "RESOURCE_ID");
        Criteria mangedComputerAndResourceTableCrit = new Criteria(managedComputerResourceIdCol, resourceTableResourceIdCol, QueryConstants.EQUAL);
        Criteria managedStatusCriteria = SoMUtil.getInstance().getScopeCriteria();
        // The managed-scope criteria from SoMUtil sit in the Resource join condition rather than
        // in WHERE; with an inner join this keeps the same rows either way.
        Join resourceJoin1 = new Join("ManagedComputer", "Resource", mangedComputerAndResourceTableCrit.and(managedStatusCriteria), Join.INNER_JOIN);
        query.addJoin(resourceJoin1);

        Join pmresourceHealthStatusJoin = new Join("ManagedComputer","PMResHealthStatus",new String[] {"RESOURCE_ID"},new  String[] {"RESOURCE_ID"},Join.LEFT_JOIN);
        query.addJoin(pmresourceHealthStatusJoin); 
        
        Join computerJoin = new Join("Resource", "Computer", new String[] {"RESOURCE_ID"},
                new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        query.addJoin(computerJoin);
        
        Join osFamilyJoin = new Join("Computer", "OSFamily", new String[] {"OSFAMILY_ID"},
                new String[] { "OSFAMILY_ID" }, Join.LEFT_JOIN);
        query.addJoin(osFamilyJoin);
        
        Column selectCol = new Column("ManagedComputer", "RESOURCE_ID").distinct().count();
        // The criteria start from setLinuxCriteria with no base criteria, and
        // addJoinsAndSetScopeCriteria may then AND a remote-office scope filter onto them.
        query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(null));
        query = addJoinsAndSetScopeCriteria(query, scopeId, scopeType);
        
        logger.log(Level.FINER, "updateResourceHealthCount::query after joins::{0}"+query);

        // a missing health status is counted as 0 (unknown)
        Column grpByCol1 = new Column("SummaryScopeDefn","SUMMARY_SCOPE_ID");
        // Grouping by the same CASE that is selected puts computers whose health came back NULL
        // into the 0 bucket, together with any stored 0. The else branch passes a stored status
        // through unchanged and is typed BIGINT.
        CaseExpression pmResourceHealthStatusCaseExpression = new CaseExpression("healthStatus");
        Column pmResourceHealthStatusCol = Column.getColumn("PMResHealthStatus","HEALTH_STATUS");
        Criteria pmResourceHealthStatusColCrit = new Criteria(pmResourceHealthStatusCol,null, QueryConstants.EQUAL);
        pmResourceHealthStatusCaseExpression.addWhen(pmResourceHealthStatusColCrit,0);
        Column healthStatus1 = Column.getColumn("PMResHealthStatus","HEALTH_STATUS");
        healthStatus1.setType(Types.BIGINT);
        pmResourceHealthStatusCaseExpression.elseVal(healthStatus1);
        List<GroupByColumn> grpByCols0 = new ArrayList<>();
        grpByCols0.add(new GroupByColumn(grpByCol1,false));
        grpByCols0.add(new GroupByColumn(pmResourceHealthStatusCaseExpression,false));
        query.addSelectColumn(grpByCol1);
        query.addSelectColumn(pmResourceHealthStatusCaseExpression);
        query.addSelectColumn(selectCol);
        GroupByClause grp = new GroupByClause(grpByCols0);
        query.setGroupByClause(grp);
        
        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            
            while (ds.next()) {
                HashMap arrgMap = new HashMap();
                HashMap colList = new HashMap();
                Long techid = null;
                String columnName = null;
                Object scopeid = (Long)ds.getValue(1);
                Integer healthStatus = (Integer)ds.getValue(2);
                Integer resourceHealthCount = (Integer)ds.getValue(3);
                Criteria crit = new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), scopeid, QueryConstants.EQUAL);
           
                HashMap columnList=new HashMap();
                // Example: scope 9 with four computers lacking a health row and two with status 3
                // gives result rows (9, 0, 4) and (9, 3, 2). These set UNKNOWN_COUNT 4 and
                // HIGHLY_VULNERABLE_COUNT 2. Statuses 0 to 3 are the only ones given a column.
                columnList.put(0, "UNKNOWN_COUNT");
                columnList.put(1, "HEALTHY_COUNT");
                columnList.put(2, "MODERATE_VULNERABLE_COUNT");
                columnList.put(3, "HIGHLY_VULNERABLE_COUNT");

                columnName=columnList.get(healthStatus).toString();

                if (columnName != null) {
                    colList.put(columnName, resourceHealthCount);
                }

                arrgMap.put("COLUMN_LIST", colList);
                arrgMap.put("TABLE_NAME", tableName);
                arrgMap.put("CRITERIA", crit);
                updatePatchReportRow(patchReportDO, arrgMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "updateResourceHealthCount Exception Occurred in updateResourceHealthCount : storing in dobj : ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.severe(() -> "updateResourceHealthCount Could not close the connection!!" + e);
            }
        }
        }
    }
    
    /**
     * For each requested scope, loads its ScopeAffPatchStatus rows and counts them by status into
     * INSTALLED_PATCHES (201), MISSING_PATCHES (202 and 203 together), UNKNOWN_PATCHES (204) and
     * their sum, plus three timestamps, in the matching ScopePatchReports row. It reads the table
     * that updateScopeAffectedPatchStatus rebuilds, so it must run after that step, and it holds
     * PATCH_COUNT_LOCK for the whole loop. Any exception ends the loop and is logged with the
     * table name.
     */
    public void updateAffectedPatchCount(DataObject patchReportDO,HashMap detailsMap)
    {
        try {
            synchronized(PATCH_COUNT_LOCK){
        logger.log(Level.FINER, "updateAffectedPatchCount");
        String tableName = detailsMap.get("TABLE_NAME").toString();
        Long[] scopeId = (Long[]) detailsMap.get("SCOPE_ID");
        HashMap arrgMap = new HashMap();
        HashMap colList = new HashMap();

        // One persistence.get per scope loads its rows; the three status counts are then taken
        // from that one DataObject by DBUtil.getDOSize with different criteria.
        Persistence persistence = (Persistence)SyMUtil.getPersistence();
        arrgMap.put("TABLE_NAME",tableName);
        Criteria cri;
        Criteria reportCriteria;
        // Every timestamp uses the patch_summary_start_time parameter when set, and the current
        // time otherwise, so all scopes in one call get the same value. A value that is not a
        // number makes Long.parseLong throw, which ends the loop.
        String patch_summary_start_time = SyMUtil.getSyMParameter("patch_summary_start_time");
        if (patch_summary_start_time == null) {
            patch_summary_start_time = String.valueOf(System.currentTimeMillis());
        }
        // Example: a scope with 5 rows of status 201, 3 of 202, 1 of 203 and 2 of 204 gets
        // INSTALLED_PATCHES 5, MISSING_PATCHES 4, UNKNOWN_PATCHES 2 and APPLICABLE_PATCHES 11.
        // Rows with any other status fall in no bucket and are left out of the total.
        for(Long summaryid:scopeId) {
            int affectedPatches = 0;
        cri = new Criteria(Column.getColumn("ScopeAffPatchStatus","SUMMARY_SCOPE_ID"),summaryid,QueryConstants.EQUAL);
        DataObject dataObject = persistence.get("ScopeAffPatchStatus",cri);
        int size;
        /*Finding installed patches*/
        Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus","STATUS_ID"),201,QueryConstants.EQUAL);
        size = DBUtil.getDOSize(dataObject, "ScopeAffPatchStatus", criteria);
        colList.put("INSTALLED_PATCHES", size);
        affectedPatches += size;
        /* Calculating how many missing and partial patches are there.*/
        criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus","STATUS_ID"),202,QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("ScopeAffPatchStatus","STATUS_ID"),203,QueryConstants.EQUAL));
        size = DBUtil.getDOSize(dataObject, "ScopeAffPatchStatus", criteria);
        colList.put("MISSING_PATCHES", size);
        affectedPatches += size;
        /*Find how many unknown patches are there.*/
        criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus","STATUS_ID"),204,QueryConstants.EQUAL);
        size = DBUtil.getDOSize(dataObject, "ScopeAffPatchStatus", criteria);
        colList.put("UNKNOWN_PATCHES", size);
        affectedPatches += size;

        //adding sum of all the patches to total number of applicable patches
        colList.put("APPLICABLE_PATCHES", affectedPatches);

        colList.put("REPORT_GENERATED_ON", Long.parseLong(patch_summary_start_time));

        colList.put("PATCH_SUMMARY_TIME", Long.parseLong(patch_summary_start_time));
        colList.put("SYSTEM_SUMMARY_TIME", Long.parseLong(patch_summary_start_time));

        reportCriteria = new Criteria(Column.getColumn("ScopePatchReports", "SUMMARY_SCOPE_ID"), summaryid, QueryConstants.EQUAL);
        arrgMap.put("COLUMN_LIST",colList);
        arrgMap.put("CRITERIA", reportCriteria);
        logger.log(Level.FINER, "updateAffectedPatchCount:: DO::: " + arrgMap);
        updatePatchReportRow(patchReportDO, arrgMap);
    }
            }
        }
        catch(Exception e) {
            SyMLogger.error(logger, sourceClass, "updateAffectedPatchCount", detailsMap.get("TABLE_NAME")+"  Update is failed due to " , e);
        }
    }
    
    /**
     * Writes each entry of arrMap's COLUMN_LIST into every row of TABLE_NAME in patchReportDO that
     * matches CRITERIA, and marks each row updated. Nothing reaches the database until the caller
     * persists the DataObject. An empty column map or no matching row changes nothing, and a null
     * DataObject only logs.
     */
    private void updatePatchReportRow(DataObject patchReportDO,HashMap arrMap) throws Exception
    {
        logger.log(Level.FINE,"Inside updatePatchReportRow::: ");
        Criteria cri = (Criteria)arrMap.get("CRITERIA");
        String tableName = (String) arrMap.get("TABLE_NAME");
        Iterator res = null;
        Row loginrow = null;
        HashMap colList = (HashMap) arrMap.get("COLUMN_LIST");
        Iterator itrMap = colList.entrySet().iterator();
        String colName = null;
        Object colValue = null;
        while (itrMap.hasNext()) {
            Map.Entry colMap = (Map.Entry) itrMap.next();
            colName = (String) colMap.getKey();
            colValue = colMap.getValue();


            if (patchReportDO != null) {
                res = patchReportDO.getRows(tableName, cri);
                while (res.hasNext()) {
                    loginrow = (Row) res.next();
                    loginrow.set(colName, colValue);
                    patchReportDO.updateRow(loginrow);
                }
            }
            else {
            	logger.log(Level.FINE,"Inside updatePatchReportRow::: patchreport is null:::");
            }
        }
    }
    
    /**
     * Reads one column from the row that getRow returns for tableName and criteria;
     * updateScannedStatusCount casts the result to Integer.
     */
    private Object getPatchReportRowValue(DataObject patchReportDO, String tableName, String columnName, Criteria criteria) throws Exception {
        Row res = patchReportDO.getRow(tableName, criteria);
        return res.get(columnName);
    }
    
    /**
     * Rebuilds ScopeSeverityPatchCnt for the given scopes. It counts distinct non-installed
     * patches per scope, status and Patch SEVERITYID from ScopeAffPatchStatus, folds status 203
     * into the 202 row, accumulates the counts in a fresh DataObject through
     * updateSeverityPatchDetails and persists it once at the end. Existing rows for the scopes are
     * deleted before the rows are built. lastUpdatedTime goes only on the first row, and errors
     * are logged with the DataObject, not rethrown.
     */
    public void updateSeverityPatchCount(Long[] summaryScopeId,Long lastUpdatedTime){
        Connection conn = null;
        RelationalAPI relapi = null;
        String query = null;
        DataObject dobj = null;
        DataSet affDO = null;
        HashMap detailsMap = new HashMap();
        try
        {
            dobj = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ScopeAffPatchStatus"));
            Column selectCol = new Column("ScopeAffPatchStatus", "PATCH_ID").distinct().count();
            Column grpByCol1 = new Column("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID");
            Column grpByCol2 = new Column("ScopeAffPatchStatus", "STATUS_ID");
            //Severity column to support SEVERITY
            Column grpByCol3 = new Column("Patch","SEVERITYID");
           
            //Adding group by column
            List<Column> list=new ArrayList<>();
            list.add(grpByCol1);
            list.add(grpByCol2);
            list.add(grpByCol3);
            GroupByClause grp = new GroupByClause(list);
            selectQuery.setGroupByClause(grp);

            selectQuery.addSelectColumn(grpByCol1);
            selectQuery.addSelectColumn(grpByCol2);
            //Severity column to support SEVERITY
            selectQuery.addSelectColumn(grpByCol3);
            selectQuery.addSelectColumn(selectCol);


            Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), summaryScopeId, QueryConstants.IN);

            //Filter criteria to leave out installed patches
            Criteria criteria1 = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 201, QueryConstants.NOT_EQUAL);
            // The inner join to Patch supplies SEVERITYID; a ScopeAffPatchStatus row with no
            // matching Patch row is not counted.
            Join join=new Join("ScopeAffPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria.and(criteria1));
            relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            query=relapi.getSelectSQL(selectQuery);
            logger.log(Level.INFO, "getScopeAffPatchStatusDO ScopePatchReportHandler : getScopeAffPatchStatusDO : query :"+query);
            affDO = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            if(affDO !=null){
                Criteria deleteCriteria = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "SUMMARY_SCOPE_ID"),summaryScopeId,QueryConstants.IN);
                //Deleting scope severity patchcount table
                DBHandlerFactoryProvider.getDBHandler().delete(deleteCriteria);

                detailsMap.put("TABLE_NAME","ScopeSeverityPatchCnt");
                while (affDO.next()) {
                    Long scopeId = (Long) affDO.getValue(1);
                    Integer patchStatus = (Integer) affDO.getValue(2);
                    Integer severity = (Integer) affDO.getValue(3);
                    // Columns are read by position (scope, status, severity, count) in the select
                    // order above. Each row overwrites the same detailsMap keys before
                    // updateSeverityPatchDetails reads them.
                    Integer count = (Integer) affDO.getValue(4);
                    detailsMap.put("SUMMARY_SCOPE_ID", scopeId);
                    detailsMap.put("SEVERITY",severity);
                    detailsMap.put("SEVERITYCOUNT",count);

                    // Partial patches (203) are added into the Missing (202) row instead of
                    // getting their own, so a scope's 202 row totals missing and partial patches
                    // together.
                    if(patchStatus == 203){
                        dobj = updateSeverityPatchDetails(dobj, 202, detailsMap);
                    }else{
                        dobj =updateSeverityPatchDetails(dobj,patchStatus,detailsMap);
                    }
                    deleteCriteria = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "SUMMARY_SCOPE_ID"),summaryScopeId,QueryConstants.IN);
                    //Clearing old severity data in table.
                    removeOldData("ScopeSeverityPatchCnt", deleteCriteria);
                }
            }
            // The persistence update runs only when at least one severity row was built, and only
            // the row getFirstRow returns receives lastUpdatedTime.
            if(!dobj.isEmpty()){
                Row row = dobj.getFirstRow("ScopeSeverityPatchCnt");
                row.set("LAST_UPDATED_TIME", lastUpdatedTime);
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        }
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "updateSeverityPatchCount,Error occured while populating ScopeSeverityPatchCnt table. dobj : {0}", new Object[]{dobj});
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "updateSeverityPatchCount,Error occured in updateSeverityPatchCount : storing in dobj  : {0} ", new Object[]{dobj});
        }
        finally
        {
            try
            {
                if (affDO != null)
                {
                    affDO.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "updateSeverityPatchCount,Could not close the connection!!  Exception is ", e);
            }
        }
    
    }
    
    /**
     * Finds or creates the ScopeSeverityPatchCnt row for the scope and status in dobj, adds
     * severityCount to TOTAL_COUNT and sets the column for the severity, from 0 (UNRATED_COUNT) to
     * 4 (CRITICAL_COUNT). For status 202 the severity column is added to, so the 202 and folded
     * 203 counts of one severity sum; for any other status it is replaced. Example: an existing
     * 202 row at 0, then 3 critical missing and 2 critical partial, ends with TOTAL_COUNT 5 and
     * CRITICAL_COUNT 5.
     */
    private DataObject updateSeverityPatchDetails(DataObject dobj,Integer patchStatus,HashMap detailsMap) throws Exception{
        HashMap patchStatusMap=new HashMap();
        patchStatusMap.put(202,"Missing");
        patchStatusMap.put(203,"Partial");
        Row res=null;
        detailsMap.get("TABLE_NAME").toString();
        Object severity = detailsMap.get("SEVERITY");
        Integer severityCount = (Integer)detailsMap.get("SEVERITYCOUNT");
        boolean newRow = false;
        HashMap columnList=new HashMap();
        columnList.put(0, "UNRATED_COUNT");
        columnList.put(1, "LOW_COUNT");
        columnList.put(2, "MODERATE_COUNT");
        columnList.put(3, "IMPORTANT_COUNT");
        columnList.put(4, "CRITICAL_COUNT");
        Long scopeId = (Long)detailsMap.get("SUMMARY_SCOPE_ID");
        Criteria crit1 = new Criteria(Column.getColumn("ScopeSeverityPatchCnt", "SUMMARY_SCOPE_ID"),scopeId,QueryConstants.EQUAL);
        Criteria crit = crit1.and(Column.getColumn("ScopeSeverityPatchCnt", "STATUS_ID"), patchStatus,QueryConstants.EQUAL);
        res = dobj.getRow("ScopeSeverityPatchCnt",crit);
        // A new row gets only its key columns and STATUS_NAME; STATUS_NAME comes from
        // patchStatusMap and is null for any status other than 202 and 203.
        if(res==null){
            Row row = new Row("ScopeSeverityPatchCnt");
            row.set("SUMMARY_SCOPE_ID", scopeId);
            row.set("STATUS_ID", patchStatus);
            row.set("STATUS_NAME", (String) patchStatusMap.get(patchStatus));
            res = row;
            newRow = true;
        }
        Integer totalCount = (Integer)res.get("TOTAL_COUNT");
        res.set("TOTAL_COUNT",severityCount+totalCount);
        res.set("LAST_UPDATED_TIME", System.currentTimeMillis());
        String columnName = columnList.get(severity).toString();
        if(patchStatus==202) {
            Integer tempCount = (Integer) res.get(columnName);
            res.set(columnName, severityCount+tempCount);
        }else{
            res.set(columnName, severityCount);
        }
        // New rows are added and existing ones marked updated, so the caller's single persistence
        // update inserts or updates each one accordingly.
        if(newRow){
            dobj.addRow(res);
        }else{
            dobj.updateRow(res);
        }
        return dobj;
    }
    
    /**
     * Summarises scopes of mixed types. It reads each scope's SCOPE_TYPE from SummaryScopeDefn,
     * groups the ids by type, and runs the affected-system, affected-patch-status and patch-report
     * steps once per type, since the scope joins depend on the type. Remote-office scopes are also
     * collected and given the branch-office steps once at the end. A non-null patchArray limits
     * the affected-system step to those patches, and ids missing from SummaryScopeDefn are
     * ignored.
     */
    public void generateScopeSummary(Long[] scopeId,Long[] patchArray)
    {
        // The whole body is a FairLockImpAPI callback run by FairLockInvocationHandler under
        // SCOPE_SUMMARY_LOCK; the connection it opens is closed in the callback's own finally
        // block.
        FairLockImpAPI fairLockImpAPI = (Object object) ->{
        DataSet dataSet = null;
        Connection conn=null;
        ArrayList boScopeList = new ArrayList();
        try{
            HashMap<Integer,ArrayList<Long>> scopeTypeTosummaryScopeId = new HashMap<>();
            SelectQuery selectQuery;
            selectQuery = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));
            Column scopeTypeColumn=Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE");
            Column scopeIdColumn=Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID");
            selectQuery.addSelectColumn(scopeTypeColumn);
            selectQuery.addSelectColumn(scopeIdColumn);
            selectQuery.setCriteria(new Criteria(Column.getColumn("SummaryScopeDefn", "SUMMARY_SCOPE_ID"),scopeId,QueryConstants.IN));
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery,conn);
            SyMLogger.info(logger, sourceClass, "generateScopeSummary", "for scope  List:: {0}", Arrays.toString(scopeId));
            while (dataSet.next()){
                Long summaryScopeId = (Long)dataSet.getValue("SUMMARY_SCOPE_ID");
                int scopeType = (int)dataSet.getValue("SCOPE_TYPE");
                if(!scopeTypeTosummaryScopeId.containsKey(scopeType)){
                    scopeTypeTosummaryScopeId.put(scopeType,new ArrayList<>());
                }
                 scopeTypeTosummaryScopeId.get(scopeType).add(summaryScopeId);
                 if (scopeType == SummaryScopeConstants.REMOTE_OFFICE) {
                     boScopeList.add(summaryScopeId);
                 }
            }
            
            Set<Integer> SCOPETYPE = scopeTypeTosummaryScopeId.keySet();
            // The three steps run in this order for each type because updateScopePatchReports
            // counts from ScopeAffPatchStatus, which updateScopeAffectedPatchStatus rebuilds just
            // before it.
            for(Integer type:SCOPETYPE) {
                      ArrayList<Long> scopeTypeScopeList = scopeTypeTosummaryScopeId.get(type);
                      Long[] scopelistall = scopeTypeScopeList.toArray(new Long[0]);
                      logger.log(Level.INFO,"generateScopeSummary for ScopeType:: "+type+"  scope list ::"+Arrays.toString(scopelistall));
                      this.updateScopeAffectedSystemCount(scopelistall, type, patchArray);
                      this.updateScopeAffectedPatchStatus(scopelistall, type);
                      this.updateScopePatchReports(scopelistall, type);
           }
            // Branch-office work runs after every type is done, so it sees the rebuilt
            // ScopeAffPatchStatus for the remote-office scopes.
            if (boScopeList.size() > 0) {
                this.performBranchOfficeRelatedOperations(boScopeList);
            }
        }catch(Exception ee){
            
            logger.log(Level.SEVERE, "Exception occurred  in generateScopeSummary.  Exception is ",ee);
        }finally{
            try{
                if (dataSet != null) {
                    dataSet.close();
                }
            }catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred while closing Data Set in generateScopeSummary.  Exception is ",exp);
            }
            try{
                if (conn != null) {
                    conn.close();
                }
            }catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred while closing Connection in generateScopeSummary.  Exception is ",exp);
            }
        }
        return null;
        };
        try{
            
             FairLockInvocationHandler.execute(SCOPE_SUMMARY_LOCK, fairLockImpAPI);
            
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception occurred while executing FairLock in generateScopeSummary.  Exception is ", e);
        }
    }
    
    /**
     * Runs the remote-office steps in order. It clears download-failure rows for patches the scope
     * no longer misses, syncs branch language rows and rewrites each branch's patch XML. It then
     * rewrites language XML only for the scopes updateBOToLanguageRel returned. An exception
     * reaching this method is logged and stops the remaining steps.
     */
    public void performBranchOfficeRelatedOperations(List<Long> boScopeList) {
        try {
            Long[] scopeIdArr = boScopeList.toArray(new Long[0]);
            cleanupFailureStatus(scopeIdArr);
            ArrayList<Long> langChangedBOScopeList = updateBOToLanguageRel(scopeIdArr);
            generateBranchPatchesXML(scopeIdArr);
            generateBranchLanguagesXML(langChangedBOScopeList.toArray(new Long[0]));
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "SummaryTask : performBranchOfficeRelatedOperations", exp);
        }
    }
    
    /**
     * Summarises scopes known to share scopeType, with the same steps and order as the mixed-type
     * overload and the branch-office steps inline for remote-office scopes. A non-null patchArray
     * narrows the affected-system step. The work runs under the SCOPE_SUMMARY_LOCK fair lock, and
     * exceptions from the lock call are logged.
     */
    public void generateScopeSummary(Long[] scopeId,int scopeType,Long[] patchArray) {
        Connection conn=null;
        DataSet dataSet = null;
        try {
        FairLockImpAPI fairLockImpAPI = (Object object) -> {
            logger.info(() -> "generateScopeSummary for  scope::scopeid,scopetype,patcharray:: "+Arrays.toString(scopeId));
            this.updateScopeAffectedSystemCount(scopeId, scopeType, patchArray);
            this.updateScopeAffectedPatchStatus(scopeId, scopeType);
            this.updateScopePatchReports(scopeId, scopeType);
            if (scopeType == SummaryScopeConstants.REMOTE_OFFICE) {
                logger.log(Level.INFO, "Inside Remoteoffice XML");
                cleanupFailureStatus(scopeId);
                ArrayList<Long> langChangedBOScopeList = updateBOToLanguageRel(scopeId);
                generateBranchPatchesXML(scopeId);
                generateBranchLanguagesXML(langChangedBOScopeList.toArray(new Long[langChangedBOScopeList.size()]));
            }
            return null;
        };
        FairLockInvocationHandler.execute(SCOPE_SUMMARY_LOCK, fairLockImpAPI);
        }
        catch(Exception ee) {
            logger.log(Level.SEVERE, "SummaryTask : Exception while fetching patch and resource list", ee);
        }
        finally {
            try{
                if (dataSet != null)
                {
                    dataSet.close();
                }
            }catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred while closing Data Set in  generateScopeSummary.  Exception is ",exp);
            }
            try{
                if (conn != null) {
                    conn.close();
                }
            }catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred while closing Connection in generateScopeSummary.  Exception is ",exp);
            }
        }
    }
    
    /**
     * Rebuilds ScopeAffSystemCount for the scopes. With patchIds null it counts over every
     * non-superseded supported patch affecting the scopes, otherwise only over patchIds. New rows
     * are computed into a fresh DataObject, then the old rows are deleted and the new ones
     * persisted. With patchIds the delete covers only those patches, so rows for other patches
     * stay as they were.
     */
    public void updateScopeAffectedSystemCount(Long[]  scopeId,int scopeType, Long[] patchIds){
        DataObject dataObject=null;
        HashMap detailsMap = new HashMap();
        try
        {
            logger.fine(() -> "updateScopeAffectedSystemCount:scopeId,scopeType,patchIds::"+Arrays.toString(scopeId));
            String tableName = "ScopeAffSystemCount";
            Persistence persistence = (Persistence)SyMUtil.getPersistence();
            dataObject = persistence.constructDataObject();
            SelectQuery sq = null;
            if(patchIds == null)
                sq = getNotSupercededAffectedSupportedPatchList(scopeId, scopeType);
            else
                sq = getNotSuperceededAndSupportedPatchQuery(patchIds);
          
            detailsMap.put("SCOPE_ID",scopeId);
            detailsMap.put("SCOPE_TYPE",scopeType);
            detailsMap.put("QUERY",sq);

            dataObject = updateScopeScannedSystem(dataObject,detailsMap);
            
            logger.log(Level.FINE, "updateScopeScannedSystem:::::completed::::: ");   
            
           //Removing old data 
            Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN);
            if(patchIds != null)
                deleteCriteria  = deleteCriteria.and(new Criteria(Column.getColumn(tableName, "PATCH_ID"), patchIds, QueryConstants.IN));
            removeOldData(tableName, deleteCriteria);
            persistence.update(dataObject);
        }
        catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception in updateScopeAffectedSystemCount : dataObject : {0} ", new Object[]{dataObject});
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "updateScopeAffectedSystemCount Update is failed due to ", e);
        }
    }
    
    /**
     * Copies each result row of updateScopeScannedSystem into a ScopeAffSystemCount row keyed by
     * PATCH_ID and SUMMARY_SCOPE_ID, reading columns 1 scope, 2 patch, 3 missing, 4 installed, 5
     * failed and 6 scanned. An existing row with the same key is overwritten and marked updated;
     * otherwise a new row is added. Rows with a null patch id are skipped, and a null DataObject
     * is replaced by a new one. On an exception the rows added so far are kept and returned.
     */
    private DataObject updateScopeAffectedSystemCount(DataObject systemDataObject,DataSet dataSet,String tableName,Long[] scopeId)
    {
        Row patchRow = null;
        Row systemRow =null;
        Long patchID = null;
        Long summaryId=null;
        Integer missingCount =0;
        Integer installedCount =0;
        Integer failedCount =0;
        Integer scannedCount =0;
        try {
            logger.fine(() -> "scopeId for updateScopeAffectedSystemCount"+Arrays.toString(scopeId));
            if(systemDataObject == null) {
                systemDataObject = (SyMUtil.getPersistence()).constructDataObject();
            }
            if(dataSet != null) {
                while (dataSet.next()) {
                    patchID =(Long) dataSet.getValue(2);
                    missingCount = (Integer) dataSet.getValue(3);
                    installedCount = (Integer) dataSet.getValue(4);
                    failedCount = (Integer) dataSet.getValue(5);
                    scannedCount = (Integer) dataSet.getValue(6);
                    summaryId =(Long) dataSet.getValue(1);
                    if (patchID != null) {
                        patchRow = new Row("ScopeAffSystemCount");
                        patchRow.set("PATCH_ID", patchID);
                        patchRow.set("SUMMARY_SCOPE_ID",summaryId);
                        // patchRow holds only the two key columns and serves as the template for
                        // finding a row with the same patch and scope already in the DataObject.
                        systemRow = systemDataObject.getRow(tableName, patchRow);
                        Long currentTimeInMillis = System.currentTimeMillis();

                        if (systemRow == null) {
                            systemRow = patchRow;
                            systemRow.set("MISSING_SYSTEM", missingCount);
                            systemRow.set("INSTALLED_SYSTEM", installedCount);
                            systemRow.set("FAILED_SYSTEM", failedCount);
                            systemRow.set("SCANNED_SYSTEM", scannedCount);
                            systemRow.set("DB_UPDATED_TIME", currentTimeInMillis);
                            systemDataObject.addRow(systemRow);
                        } else {
                            systemRow.set("MISSING_SYSTEM", missingCount);
                            systemRow.set("INSTALLED_SYSTEM", installedCount);
                            systemRow.set("FAILED_SYSTEM", failedCount);
                            systemRow.set("SCANNED_SYSTEM", scannedCount);
                            systemRow.set("DB_UPDATED_TIME", currentTimeInMillis);
                            systemDataObject.updateRow(systemRow);
                        }
                    }
                }
                }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "exception in updateScopeAffectedSystemCount",e);
        }
        return systemDataObject;
    }
    
    /**
     * Refreshes ScopeAffPatchStatus for the scopes in two steps: a delete built by PatchDBUtil,
     * then an upsert of the rows from PatchDBUtil's insert query. Failures are logged with the
     * message only and not rethrown, so the following summary steps read whatever the table then
     * holds.
     */
    public void updateScopeAffectedPatchStatus(Long[] scopeId,int scopeType)
    {
        try {
            logger.log(Level.FINE, "Inside updateScopeAffectedPatchStatus");
            DeleteQuery deleteQuery = PatchDBUtil.getInstance().getPatchDeleteScopeAffPatchStatusSummarySQL(scopeId);
            logger.log(Level.FINE, "getPatchDeleteScopeAffPatchStatusSummarySQL:SQLString " + RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            DataAccess.delete(deleteQuery);
            // One timestamp is taken so the insert query and the comparison query in
            // upsertToScopeAffectedPatchStatus receive the same systemCurrentTime.
            Long systemCurrentTime = System.currentTimeMillis();
            upsertToScopeAffectedPatchStatus(PatchDBUtil.getInstance().getPatchInsertScopeAffPatchStatusSQL(scopeId,systemCurrentTime),scopeId,systemCurrentTime);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "updateAffectedPatchStatus AffectedPatchStatus Update is failed due to " + e.getMessage());
        }
    }
    
    /**
     * Builds one ScopePatchReports row per requested scope in a fresh DataObject, fills it through
     * four steps that share that object, and persists it in one update. The order matters:
     * updateScannedStatusCount reads the TOTAL_SYSTEMS written by updateManagedComputersCount,
     * which is also the step that deletes the scopes' old rows from the database. An exception is
     * logged, and nothing is persisted when it comes before the update.
     */
    public void updateScopePatchReports( Long[] scopeId,int scopeType)
    {
        try
        {

            DataObject patchReportDO;
            patchReportDO = SyMUtil.getPersistence().constructDataObject();

            HashMap detailsMap = new HashMap();
            Row patchRepRow = null;
            detailsMap.put("TABLE_NAME", "ScopePatchReports");
            detailsMap.put("SCOPE_ID", scopeId);
            detailsMap.put("SCOPE_TYPE", scopeType);
            // Rows are added before any count step because updatePatchReportRow only sets values
            // on rows that already exist; a scope without a row would receive nothing.
            for (Long summaryscopeid : scopeId) {
                patchRepRow = new Row("ScopePatchReports");
                patchRepRow.set("SUMMARY_SCOPE_ID", summaryscopeid);
                patchReportDO.addRow(patchRepRow);

            }
            updateManagedComputersCount(patchReportDO, detailsMap);
            updateScannedStatusCount(patchReportDO, detailsMap);
            updateResourceHealthCount(patchReportDO, detailsMap);
            updateAffectedPatchCount(patchReportDO, detailsMap);

            // getFirstRow returns one ScopePatchReports row, and only that row receives
            // DB_UPDATED_TIME here.
            Row finalPatchReportRowForScopeId = patchReportDO.getFirstRow("ScopePatchReports");
            if (finalPatchReportRowForScopeId != null) {
                finalPatchReportRowForScopeId.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
                patchReportDO.updateRow(finalPatchReportRowForScopeId);
            }

            SyMUtil.getPersistence().update(patchReportDO);

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "CustomerPatchReportHandler : updatePatchReports Exception details :" + e);
        }
    }
        
    /**
     * Returns the smallest TECH_ID in TechnicianScopeRel for each scope id that has technician
     * rows, one entry per scope. The list does not record which scope an id came from. Example:
     * scope 10 with techs 5 and 3 and scope 11 with tech 8 give 3 and 8. Scopes without technician
     * rows add nothing, and on an error the ids read so far are returned.
     */
    public List<Long> getFirstTechIdForScopeId(Long[] scopeId)
    {
        logger.fine(() -> "Inside getFirstTechIdForScopeId "+Arrays.toString(scopeId));
        Connection conn = null;
        DataSet dataSet = null;
        List<Long> techScopeIdList = new ArrayList<>();
        String methodName = "getFirstTechIdForScopeId";
        try
        {   
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TechnicianScopeRel"));
            Criteria techScopeCriteria=new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"),scopeId,QueryConstants.IN);
            Column summaryColumn = Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID");
            Column minScopeId=Column.getColumn("TechnicianScopeRel", "TECH_ID").minimum();
            String minScopeIdAlias="TECH_SCOPE_ID";
            minScopeId.setColumnAlias(minScopeIdAlias);
            selectQuery.addSelectColumn(summaryColumn);
            selectQuery.addSelectColumn(minScopeId);
            List groupByColumnList = new ArrayList();
            groupByColumnList.add(summaryColumn);
            GroupByClause groupByClause = new GroupByClause(groupByColumnList);
            selectQuery.setCriteria(techScopeCriteria);
            selectQuery.setGroupByClause(groupByClause);
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery,conn);
            while (dataSet.next()) {
                techScopeIdList.add((Long)dataSet.getValue(minScopeIdAlias));
            }
            logger.log(Level.FINE, "value for technicianId in getFirstTechIdForScopeId: "+techScopeIdList+"    Query for getFirstTechIdForScopeId is "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE ,"Exception occurred in Class :: " + sourceClass + ".Method :: " + methodName + ".  Exception is " + exp.getMessage());
            
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, "Exception occurred in getFirstTechIdForScopeId ::closing connection");
                }
            }
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, "Exception occurred in getFirstTechIdForScopeId ::closing dataset");
                }
            }
        }
        return techScopeIdList;
    }
    
    /**
     * Adds the joins that tie a query's Resource rows to the requested summary scopes, plus a
     * WHERE filter for remote offices, and brings in SummaryScopeDefn so callers can select and
     * group by SUMMARY_SCOPE_ID. The query must already contain Resource. Customer scopes link
     * through the resource's customer, remote offices through branch membership, and technician
     * and custom-group scopes through resources mapped to each scope's lowest technician id. Any
     * other type returns the query unchanged, and the same object is returned.
     */
    public SelectQuery addJoinsAndSetScopeCriteria(SelectQuery selectQuery, Long[] scopeId, int scopeType) {
        logger.log(Level.FINER, "Inside addJoinsAndSetScopeCriteria: " + scopeType);
        if (scopeType == SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP) {
            Criteria joinCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), Column.getColumn("CustomerScopeRel", "CUSTOMER_ID"),QueryConstants.EQUAL);
            // The scope filter sits in the join condition, so only CustomerScopeRel rows of the
            // requested scopes match; a customer in two requested scopes puts its resources in
            // both groups.
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("CustomerScopeRel", "SUMMARY_SCOPE_ID"),scopeId, QueryConstants.IN));

            selectQuery.addJoin(new Join("Resource","CustomerScopeRel",joinCriteria,Join.INNER_JOIN));
            selectQuery.addJoin(new Join("CustomerScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
        }else if (scopeType != SummaryScopeConstants.TECHNICIAN && scopeType != SummaryScopeConstants.CUSTOM_GROUP ) {

            if (scopeType == SummaryScopeConstants.REMOTE_OFFICE) {
                selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },  Join.INNER_JOIN));

                Criteria joinCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"),QueryConstants.EQUAL);
                joinCriteria = joinCriteria.and(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN);
                selectQuery.addJoin(new Join("BranchMemberResourceRel", "ROScopeRel", joinCriteria, Join.INNER_JOIN));
                // The scope filter is placed both in the ROScopeRel join and in WHERE; existing
                // WHERE criteria are kept and ANDed, which is why callers set their own criteria
                // before calling this.
                if (selectQuery.getCriteria() == null) {
                    selectQuery.setCriteria(new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN));
                } else {
                    selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN)));
                }
                selectQuery.addJoin(new Join("ROScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            }
        }else {
            // Custom-group scopes also take this technician path. Resources are matched on
            // LOGIN_ID against the lowest technician id of every requested scope. The join to
            // TechnicianScopeRel has no scope filter, so each scope listing a matched technician
            // is attached to those resources.
            List<Long> technicianId = getFirstTechIdForScopeId(scopeId);
            logger.log(Level.FINE,"print tech id "+technicianId);
            Long[] techlist = technicianId.toArray(new Long[0]);
            Criteria joinCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Column.getColumn("UserResourceMapping", "RESOURCE_ID"),QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(Column.getColumn("UserResourceMapping","LOGIN_ID"),techlist,QueryConstants.IN);

            selectQuery.addJoin(new Join("Resource","UserResourceMapping",joinCriteria,Join.INNER_JOIN));
            selectQuery.addJoin(new Join("UserResourceMapping","TechnicianScopeRel",new String[]{"LOGIN_ID"},new String[]{"TECH_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TechnicianScopeRel", "SummaryScopeDefn", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));

        }
        return selectQuery;
    }
    
    /**
     * Summarises scopes of one type over all affected patches; it behaves like the three-argument
     * overload with a null patch array and runs under the SCOPE_SUMMARY_LOCK fair lock.
     */
    public void generateScopeSummary(Long[] scopeIdArr,int scopeType) {
        try {
            FairLockImpAPI fairLockImpAPI = (Object object) -> {
            logger.log(Level.INFO, "generateScopeSummary for scope ::scopeIdArr,scopeType::{0} ",Arrays.toString(scopeIdArr));
            this.updateScopeAffectedSystemCount(scopeIdArr,scopeType,null);
            this.updateScopeAffectedPatchStatus(scopeIdArr, scopeType);
            this.updateScopePatchReports(scopeIdArr,scopeType);
            if (scopeType == SummaryScopeConstants.REMOTE_OFFICE) {
                cleanupFailureStatus(scopeIdArr);
                ArrayList<Long> langChangedBOScopeList = updateBOToLanguageRel(scopeIdArr);
                generateBranchPatchesXML(scopeIdArr);
                generateBranchLanguagesXML(langChangedBOScopeList.toArray(new Long[langChangedBOScopeList.size()]));
            }
            return null;
        };
        FairLockInvocationHandler.execute(SCOPE_SUMMARY_LOCK, fairLockImpAPI);
        }catch (Exception ee) {
            logger.log(Level.SEVERE, "generateScopeSummary:Long[] scopeIdArr, int scopeType:EXCEPTION", ee);
        }
    }
    
    /**
     * Brings BOToLanguageRel in line with the languages of each branch-office scope's managed
     * members and returns the scope ids whose language XML must be regenerated. Current languages
     * come from PatchMgmtOSInfo for members whose ManagedComputer MANAGED_STATUS is 61; stored
     * ones come from getExistingBOLang. A scope is returned when its set changed, or, when no
     * scope changed, when DCMetaDataUtil reports its branch language file missing. Errors are
     * logged and the list built so far is returned.
     */
    private ArrayList updateBOToLanguageRel(Long[] boScopeIDArray) throws Exception {

        String sourceMethod = "updateBOToLanguageRel";
        Connection conn = null;
        DataSet dataSet = null;
        ArrayList changedBOList = new ArrayList();

        try {

            Map<Long, Long> branchToCustomerMap = new HashMap<>();
            Map<Long, Long> summaryToBranchMap = new HashMap<>();
            Map<Long, HashSet<Integer>> oldBOLangSet = getExistingBOLang(boScopeIDArray);
            Map<Long, HashSet<Integer>> newBOLangSet = new HashMap<>();

            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
            query.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BranchMemberResourceRel", "ROScopeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BranchMemberResourceRel", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BranchMemberResourceRel", "ManagedComputer", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "LANGUAGEID").distinct());
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("ROScopeRel", "BRANCH_OFFICE_ID"));
            query.addSelectColumn(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"));
            Criteria boIDCriteria = new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), boScopeIDArray, QueryConstants.IN);
            Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61,QueryConstants.EQUAL);
            query.setCriteria(boIDCriteria.and(managedCriteria));
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
  
            if (dataSet != null) {
                while (dataSet.next()) {
                    Integer LANGUAGEID = (Integer)dataSet.getValue(1);
                    Long CUSTOMER_ID = (Long)dataSet.getValue(2);
                    Long BRANCH_OFFICE_ID = (Long)dataSet.getValue(3);
                    Long SUMMARY_SCOPE_ID = (Long) dataSet.getValue(4);
                    if (!branchToCustomerMap.containsKey(BRANCH_OFFICE_ID)) {
                        branchToCustomerMap.put(BRANCH_OFFICE_ID, CUSTOMER_ID);
                    }

                    if (!summaryToBranchMap.containsKey(SUMMARY_SCOPE_ID)) {
                        summaryToBranchMap.put(SUMMARY_SCOPE_ID, BRANCH_OFFICE_ID);
                    }
                    if (!newBOLangSet.containsKey(SUMMARY_SCOPE_ID)) {
                        newBOLangSet.put(SUMMARY_SCOPE_ID, new HashSet<Integer>());
                    }
                    newBOLangSet.get(SUMMARY_SCOPE_ID).add(LANGUAGEID);
                }
                dataSet.close();
            }
            conn.close();

            // Whole-map equality is a quick check; when anything differs, each scope is compared
            // on its own and only differing ones are rewritten and returned.
            if (!oldBOLangSet.equals(newBOLangSet)) {
                for (Long boScope : boScopeIDArray) {

                    HashSet<Integer> oldLangList = oldBOLangSet.containsKey(boScope) ? oldBOLangSet.get(boScope) : new HashSet<Integer>();
                    HashSet<Integer> newLangList = newBOLangSet.containsKey(boScope) ? newBOLangSet.get(boScope) : new HashSet<Integer>();

                    if (!oldLangList.equals(newLangList)) {
                        changedBOList.add(boScope);
                        // The three set operations leave oldLangList equal to the new set.
                        // Example: with old {1,2} and new {2,3}, retainAll gives old {2},
                        // removeAll gives new {3} and addAll gives old {2,3}. The branch's rows
                        // are then deleted and re-added from that set, so an empty new set leaves
                        // the branch with no language rows.
                        oldLangList.retainAll(newLangList);
                        newLangList.removeAll(oldLangList);
                        Long branchOfficeID = summaryToBranchMap.get(boScope);
                        // A scope with no managed members has no entry in summaryToBranchMap, so
                        // its branch id is looked up in ROScopeRel; this lets a branch with no
                        // managed members still have its language rows deleted.
                        if (branchOfficeID == null) {
                            DataObject roScopeDO = DataAccess.get("ROScopeRel", new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), boScope, QueryConstants.EQUAL));
                            if (roScopeDO != null && !roScopeDO.isEmpty()) {
                                branchOfficeID = (Long) roScopeDO.getFirstRow("ROScopeRel").get("BRANCH_OFFICE_ID");
                            }
                        }
                        Criteria langBOIDCriteria = new Criteria(Column.getColumn("BOToLanguageRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL);
                        DataAccess.delete("BOToLanguageRel", langBOIDCriteria);
                        oldLangList.addAll(newLangList);
                        if (!oldLangList.isEmpty()) {
                            DataObject boLangDO = new WritableDataObject();
                            for (Integer langID : oldLangList) {
                                Row boLangRow = new Row("BOToLanguageRel");
                                boLangRow.set("BRANCH_OFFICE_ID", branchOfficeID);
                                boLangRow.set("LANGUAGE_ID", langID);
                                boLangDO.addRow(boLangRow);
                            }
                            DataAccess.add(boLangDO);
                        }
                    }
                }

            } else {
                // When no scope changed, a scope is still returned if its branch language file
                // does not exist, so a lost file gets rewritten. Scopes without managed members
                // have no customer here and are never returned.
                for (Long boScope : boScopeIDArray) {
                    Long branchOfficeID = summaryToBranchMap.get(boScope);
                    Long customerId = branchToCustomerMap.get(branchOfficeID);

                    if (customerId != null) {
                        boolean isFileExists = DCMetaDataUtil.getInstance().isBranchLanguageFileExists(branchOfficeID, customerId);
                        if (!isFileExists) {
                            changedBOList.add(boScope);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is " + ex.getMessage());
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (conn != null) {
                conn.close();
            }

        }
        return changedBOList;

    }
    
    /**
     * Maps each branch-office scope id to the LANGUAGE_ID values stored in BOToLanguageRel for its
     * branch, through ROScopeRel. Scopes with no stored languages get no key, which
     * updateBOToLanguageRel treats as an empty set. Errors are logged and whatever was read is
     * returned.
     */
    private Map<Long, HashSet<Integer>> getExistingBOLang(Long[] boScopeID) {
        String sourceMethod = "getExistingBOLang";
        Map<Long, HashSet<Integer>> ms = new HashMap<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("BOToLanguageRel"));
            query.addSelectColumn(Column.getColumn("BOToLanguageRel", "LANGUAGE_ID"));
            query.addSelectColumn(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"));
            query.addJoin(new Join("BOToLanguageRel", "ROScopeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), boScopeID, QueryConstants.IN));
            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
            if (dataSet != null) {
                while (dataSet.next()) {
                    Integer LANGUAGE_ID = (Integer)dataSet.getValue(1);
                    Long SUMMARY_SCOPE_ID = (Long) dataSet.getValue(2);
                    if (!ms.containsKey(SUMMARY_SCOPE_ID)) {
                        ms.put(SUMMARY_SCOPE_ID, new HashSet<Integer>());
                    }
                    ms.get(SUMMARY_SCOPE_ID).add(LANGUAGE_ID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is " + ex.getMessage());
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is " + ex.getMessage());
            }

        }
        return ms;
    }
    
    /**
     * For each branch-office scope, deletes the branch's BODownloadStatus rows with STATUS_ID 223
     * for patches the scope no longer needs. A patch is kept while ScopeAffPatchStatus holds it in
     * status 202 for the scope. A patch that maps through EPMPatchUtil to actual patches is also
     * kept while any of those is in status 202. Errors are logged, not rethrown.
     */
    private void cleanupFailureStatus(Long[] boScopeArr) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ROScopeRel"));
            selectQuery.addSelectColumn(Column.getColumn("ROScopeRel", "*"));
            Criteria boScopeIdCriteria = new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), boScopeArr, QueryConstants.IN);
            selectQuery.setCriteria(boScopeIdCriteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> roscopeRelRowIterator = dataObject.getRows("ROScopeRel");
                while (roscopeRelRowIterator.hasNext()) {
                    Row roScopeRow = roscopeRelRowIterator.next();
                    Long boID = (Long) roScopeRow.get("BRANCH_OFFICE_ID");
                    Long summaryScopeID = (Long) roScopeRow.get("SUMMARY_SCOPE_ID");
                    Criteria downloadFailedCriteria = new Criteria(Column.getColumn("BODownloadStatus", "STATUS_ID"), 223, QueryConstants.EQUAL);
                    Criteria criteria = new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL);
                    criteria = criteria.and(downloadFailedCriteria);
                    // The distinct PATCHID values are cast to String and parsed back to Long; the
                    // set drops duplicates before the per-patch checks.
                    List failedPatchesList = DBUtil.getDistinctColumnValue("BODownloadStatus", "PATCHID", criteria);
                    HashSet<Long> failedPatchesSet = new HashSet();
                    for (Object patchID : failedPatchesList) {
                        failedPatchesSet.add(Long.valueOf((String) patchID));
                    }
                    for (Long patchID : failedPatchesSet) {
                        boolean deleteStatus = false;
                        Criteria affBOIDCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), summaryScopeID, QueryConstants.EQUAL);
                        Criteria affMissingCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
                        Criteria affPatchCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), patchID, QueryConstants.EQUAL);

                        DataObject missDO = DataAccess.get("ScopeAffPatchStatus", affBOIDCriteria.and(affMissingCriteria).and(affPatchCriteria));
                        if (missDO == null || missDO.isEmpty()) {
                            // For a patch that is not itself missing,
                            // getActualPatchesForDependenciesPatches supplies the patches it maps
                            // to, and the status rows stay if any of those is missing in the
                            // scope; a null or empty result leads straight to deletion.
                            List patchesList = EPMPatchUtil.getInstance().getActualPatchesForDependenciesPatches(new Long[]{patchID});
                            if (patchesList != null && !patchesList.isEmpty()) {
                                Criteria patchCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"), patchesList.toArray(), QueryConstants.IN);
                                patchCriteria = patchCriteria.and(affBOIDCriteria).and(affMissingCriteria);
                                DataObject missingDO = DataAccess.get("ScopeAffPatchStatus", patchCriteria);
                                if (missingDO == null || missingDO.isEmpty()) {
                                    deleteStatus = true;
                                }
                            } else {
                                deleteStatus = true;
                            }
                        }
                        if (deleteStatus) {
                            Criteria deleteCriteria = new Criteria(Column.getColumn("BODownloadStatus", "PATCHID"), patchID, QueryConstants.EQUAL);
                            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), boID, QueryConstants.EQUAL));
                            deleteCriteria = deleteCriteria.and(downloadFailedCriteria);
                            DataAccess.delete("BODownloadStatus", deleteCriteria);
                        }
                    }
                }
                logger.log(java.util.logging.Level.FINER, "cleanupfailure ends.");
            }
        } catch (Exception exp) {
            logger.log(java.util.logging.Level.SEVERE, "cleanupfailure exception.", exp);
        }
    }
    
    /**
     * Works on each requested branch-office scope whose branch has HAS_MASTERAGENT set and builds
     * a DataObject for it. The object holds the scope's missing and partial patches with
     * STATUS_VERSION, the product, platform and flavor rows for those patches, and the PATCHID of
     * every non-superseded patch with ISCONFIGURATION set. DCMetaDataUtil writes that branch's
     * patch XML from it. After all branches, each distinct customer gets a BranchPatchesChanged
     * timestamp and its master metadata regenerated.
     */
    public void generateBranchPatchesXML(Long[] boScopeArray) {
        String sourceMethod = "generateBranchPatchesXML";
        logger.log(Level.FINE, "generateBranchPatchesXML starts.");
        DataSet dataSet = null;
        Connection conn = null;
        DataSet dataSet2 = null;
        Connection conn2 = null;
        try {
            DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
            HashSet<Long> customerIDSet = new HashSet();
            ArrayList<Map> branchesWithDS = getBranchIDWithDS(boScopeArray);
            if (!branchesWithDS.isEmpty()) {
                for (Map branchOfficeMap : branchesWithDS) {
                    Long customerID = (Long) branchOfficeMap.get("BRANCH_OFFICE_CUSTOMER_ID");
                    Long branchOfficeID = (Long) branchOfficeMap.get("BRANCH_OFFICE_ID");
                    Long boScopeID = (Long)branchOfficeMap.get("BRANCH_OFFICE_SCOPE_ID");
                    customerIDSet.add(customerID);

                    DataObject fileDO = new WritableDataObject();
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
                    Criteria missingCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
                    Criteria partialCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 203, QueryConstants.EQUAL);
                    Criteria boCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), boScopeID, QueryConstants.EQUAL);

                    query.setCriteria(boCriteria.and(missingCriteria.or(partialCriteria)));
                    query.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"));
                    query.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "STATUS_VERSION"));
                    conn = RelationalAPI.getInstance().getConnection();
                    dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
                    ArrayList<Long> patchIDList = new ArrayList<>();
                    if (dataSet != null) {
                        while (dataSet.next()) {
                            Row scopeAffRow = new Row("ScopeAffPatchStatus");
                            Long patchID = (Long)dataSet.getValue(1);
                            scopeAffRow.set("PATCH_ID", patchID);
                            patchIDList.add(patchID);
                            scopeAffRow.set("STATUS_VERSION", (Long)dataSet.getValue(2));
                            fileDO.addRow(scopeAffRow);
                        }
                        dataSet.close();
                    }
                    conn.close();
                    if (!patchIDList.isEmpty()) {

                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedProduct"));
                        selectQuery.addJoin(new Join("AffectedProduct", "ProductDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
                        selectQuery.addJoin(new Join("ProductDetails", "ProductToFlavor", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
                        selectQuery.setCriteria(new Criteria(Column.getColumn("AffectedProduct", "PATCHID"), patchIDList.toArray(), QueryConstants.IN));
                        Column col1 = Column.getColumn("AffectedProduct", "PATCHID");
                        Column col2 = Column.getColumn("ProductDetails", "PLATFORMID");
                        Column col3 = Column.getColumn("ProductToFlavor", "FLAVORID");
                        // Grouping by patch, platform and flavor with MAX(PRODUCTID) keeps one
                        // product per combination. Example: patch 5 on platform 1 and flavor 2
                        // through products 10 and 12 yields one row with product 12.
                        Column col4 = Column.getColumn("AffectedProduct", "PRODUCTID").maximum();
                        selectQuery.addSelectColumn(col1);
                        selectQuery.addSelectColumn(col2);
                        selectQuery.addSelectColumn(col3);
                        selectQuery.addSelectColumn(col4);
                        List columnList = new ArrayList();
                        columnList.add(col1);
                        columnList.add(col2);
                        columnList.add(col3);
                        GroupByClause grp = new GroupByClause(columnList);
                        selectQuery.setGroupByClause(grp);
                        conn2 = RelationalAPI.getInstance().getConnection();
                        dataSet2 = RelationalAPI.getInstance().executeQuery(selectQuery, conn2);
                        if (dataSet2 != null) {
                            while (dataSet2.next()) {
                                Long patchID = (Long)dataSet2.getValue(1);
                                Integer platformID = dataSet2.getInt(2);
                                Integer flavorID = dataSet2.getInt(3);
                                Integer productID = dataSet2.getInt(4);

                                Row productRow = new Row("AffectedProduct");
                                productRow.set("PATCHID", patchID);
                                productRow.set("PRODUCTID", productID);
                                // findRow prevents duplicates: the same patch and product pair
                                // returns for each flavor, and the same product details and flavor
                                // rows return for each patch that shares the product.
                                if (fileDO.findRow(productRow) == null) {
                                    fileDO.addRow(productRow);
                                }

                                Row detailsRow = new Row("ProductDetails");
                                detailsRow.set("PRODUCTID", productID);
                                detailsRow.set("PLATFORMID", platformID);
                                if (fileDO.findRow(detailsRow) == null) {
                                    fileDO.addRow(detailsRow);
                                }

                                Row flavorRow = new Row("ProductToFlavor");
                                flavorRow.set("PRODUCTID", productID);
                                flavorRow.set("FLAVORID", flavorID);
                                if (fileDO.findRow(flavorRow) == null) {
                                    fileDO.addRow(flavorRow);
                                }
                            }
                            dataSet2.close();
                        }
                        conn2.close();
                    }

                    // The configuration-patch list is not limited to the scope; every branch's
                    // DataObject receives the same full list of non-superseded configuration
                    // patches.
                    SelectQuery isConfigselectQuery = new SelectQueryImpl(Table.getTable("Patch"));
                    Criteria isConfigcrit = new Criteria(Column.getColumn("Patch", "ISCONFIGURATION"), true, QueryConstants.EQUAL);
                    Criteria isSupersededcrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                    isConfigselectQuery.setCriteria(isConfigcrit.and(isSupersededcrit));
                    isConfigselectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
                    DataObject isConfigPatchDO = SyMUtil.getPersistence().get(isConfigselectQuery);
                    fileDO.merge(isConfigPatchDO);

                    Properties patchProps = new Properties();
                    patchProps.put("BRANCH_PATCHES_DO", fileDO);
                    patchProps.put("CUSTOMER_ID", customerID);
                    patchProps.put("BRANCH_OFFICE_ID", branchOfficeID);
                    dcMetaDataUtil.generateBranchPatchesXML(patchProps);
                }

                // Master metadata is regenerated once per customer after all of that customer's
                // branches are written, not once per branch.
                if (!customerIDSet.isEmpty()) {
                    for (Long customerID : customerIDSet) {
                        dcMetaDataUtil.addOrUpdateMasterMetaDataParam("BranchPatchesChanged", String.valueOf(System.currentTimeMillis()), customerID);
                        dcMetaDataUtil.generateMasterMetaData(customerID);
                    }

                }
            }
            logger.log(Level.FINE, "generateBranchPatchesXML ends.");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
        } finally {

            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
                if (dataSet2 != null) {
                    dataSet2.close();
                }
                if (conn2 != null) {
                    conn2.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
            }
        }
    }
    
    /**
     * Works on each requested scope whose branch has HAS_MASTERAGENT set. It loads the branch's
     * BOToLanguageRel rows, and DCMetaDataUtil writes the branch language XML from them. Each
     * distinct customer then gets a BranchLanguagesChanged timestamp and its master metadata
     * regenerated. Within this class it receives only the scopes updateBOToLanguageRel returned.
     */
    public void generateBranchLanguagesXML(Long[] boScopeArray) {
        String sourceMethod = "generateBranchLanguagesXML";
        DataSet dataSet = null;
        Connection conn = null;
        try {
            DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
            ArrayList<Map> branchesWithDS = getBranchIDWithDS(boScopeArray);
            HashSet<Long> customerIDSet = new HashSet();
            if (!branchesWithDS.isEmpty()) {
                for (Map branchOfficeMap : branchesWithDS) {
                    Long customerID = (Long)branchOfficeMap.get("BRANCH_OFFICE_CUSTOMER_ID");
                    Long branchOfficeID = (Long)branchOfficeMap.get("BRANCH_OFFICE_ID");
                    customerIDSet.add(customerID);
                    // A null result is replaced by an empty DataObject, so the XML is still
                    // written, listing no languages.
                    DataObject langDO = DBUtil.getDataObjectFromDB("BOToLanguageRel", "BRANCH_OFFICE_ID", branchOfficeID);
                    if (langDO == null) {
                        langDO = new WritableDataObject();
                    }
                    Properties langProps = new Properties();
                    langProps.put("BRANCH_LANGUAGES_DO", langDO);
                    langProps.put("CUSTOMER_ID", customerID);
                    langProps.put("BRANCH_OFFICE_ID", branchOfficeID);
                    dcMetaDataUtil.generateBranchLanguagesXML(langProps);
                }
                if (!customerIDSet.isEmpty()) {
                    for (Long customerID : customerIDSet) {
                        dcMetaDataUtil.addOrUpdateMasterMetaDataParam("BranchLanguagesChanged", String.valueOf(System.currentTimeMillis()), customerID);
                        dcMetaDataUtil.generateMasterMetaData(customerID);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
            }
        }
    }
    
    /**
     * Returns one map per requested scope whose branch has HAS_MASTERAGENT true, with keys
     * BRANCH_OFFICE_ID, BRANCH_OFFICE_CUSTOMER_ID and BRANCH_OFFICE_SCOPE_ID, the keys both XML
     * generators read. On an error the maps read so far are returned.
     */
    private ArrayList<Map> getBranchIDWithDS(Long[] boScopeArray) {
        String sourceMethod = "getBranchIDWithDS";
        DataSet dataSet = null;
        Connection conn = null;
        ArrayList<Map> branchesWithDS = new ArrayList<>();
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addJoin(new Join("BranchOfficeDetails", "ROScopeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            query.addSelectColumn(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"));
            Criteria boCriteria = new Criteria(Column.getColumn("ROScopeRel", "SUMMARY_SCOPE_ID"), boScopeArray, QueryConstants.IN);
            Criteria dsCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), true, QueryConstants.EQUAL);
            query.setCriteria(boCriteria.and(dsCriteria));

            conn = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, conn);

            while (dataSet.next()) {
                Long branchOfficeID = (Long) dataSet.getValue("BRANCH_OFFICE_ID");
                Long customerId = (Long) dataSet.getValue("CUSTOMER_ID");
                Long boScopeId = (Long) dataSet.getValue("SUMMARY_SCOPE_ID");
                Map branchOfficeMap = new HashMap();
                branchOfficeMap.put("BRANCH_OFFICE_ID", branchOfficeID);
                branchOfficeMap.put("BRANCH_OFFICE_CUSTOMER_ID", customerId);
                branchOfficeMap.put("BRANCH_OFFICE_SCOPE_ID", boScopeId);
                branchesWithDS.add(branchOfficeMap);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
            }

            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
            }
        }

        return branchesWithDS;
    }
    
    /**
     * Maps each scope id to a map from patch id to STATUS_VERSION for its ScopeAffPatchStatus rows
     * in status 202. Example: rows (scope 4, patch 9, version 100) and (scope 4, patch 11, version
     * 120) give {4: {9: 100, 11: 120}}. Errors are logged and the entries read so far are
     * returned.
     */
    private HashMap<Long, HashMap<Long, Long>> getMissingPatchVersionForScope(Long[] scopeId) {
        String sourceMethod = "getMissingPatchVersionForScope";
        HashMap<Long, HashMap<Long, Long>> versionMap = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
        query.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"));
        query.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "STATUS_VERSION"));
        query.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"));
        Criteria boIDCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN);
        Criteria statusCriteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
        query.setCriteria(boIDCriteria.and(statusCriteria));
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            if (ds != null) {
                while (ds.next()) {
                    Long patchid = (Long)ds.getValue(1);
                    Long status_version = (Long)ds.getValue(2);
                    Long summaryscopeid = (Long)ds.getValue(3);
                    if (!versionMap.containsKey(summaryscopeid)) {
                        versionMap.put(summaryscopeid, new HashMap<Long, Long>());
                    }
                    versionMap.get(summaryscopeid).put(patchid, status_version);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex, ()-> "Exception occurred in Class ::" + sourceClass + " Method :: " + sourceMethod + ".  Exception is ");
            }
        }
        return versionMap;
    }
    
    /**
     * Upserts into ScopeAffPatchStatus only those rows of selectQuery that are not already among
     * the scopes' current rows. The two selects are combined with SQL EXCEPT into a derived query,
     * which PatchDBUtil's database-specific upsert consumes. EXCEPT drops rows equal in every
     * column, so both selects must line up column for column. Only mssql and postgres are handled;
     * on any other active database nothing is written. Exceptions are logged and rethrown.
     */
    public void upsertToScopeAffectedPatchStatus(SelectQuery selectQuery, Long[] scopeId,Long systemCurrentTime) throws Exception {
        try {
            SelectQuery selectQuery1 = getScopeAffectedPatchStatusSQL(scopeId,systemCurrentTime);
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
                String derivedQueryString = new StringBuilder()
                        .append("(( " + RelationalAPI.getInstance().getSelectSQL(selectQuery) + " ) EXCEPT (" + RelationalAPI.getInstance().getSelectSQL(selectQuery1) + " ))").toString();
                PatchDBUtil.getInstance().upsertMssqlOriginalTable("ScopeAffPatchStatus", derivedQueryString);
            } else if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
                // On postgres the derived query carries the alias ScopeAffPatchStatus; the mssql
                // string has no alias.
                String derivedQueryString = new StringBuilder().append("( (").append(RelationalAPI.getInstance().getSelectSQL(selectQuery)).append(" ) EXCEPT ( ").append(RelationalAPI.getInstance().getSelectSQL(selectQuery1)).append(")) AS ").append("ScopeAffPatchStatus").toString();
                PatchDBUtil.getInstance().upsertPostgresOriginalTable("ScopeAffPatchStatus", derivedQueryString);
            }
            return;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to perform UPSERT due to ", e);
            throw e;
        }
    }
    
    /**
     * Selects PATCH_ID, SUMMARY_SCOPE_ID, PATCH_STATUS and STATUS_ID of the scopes' current
     * ScopeAffPatchStatus rows; this is the right-hand side of the EXCEPT in
     * upsertToScopeAffectedPatchStatus. Exceptions are logged and rethrown.
     */
    public SelectQuery getScopeAffectedPatchStatusSQL(Long[] scopeId, Long systemCurrentTime) throws Exception {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
            selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"));
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
                // On mssql only, a fifth column aliased STATUS_VERSION and typed BIGINT, built
                // from systemCurrentTime, is added; EXCEPT needs both sides to have the same
                // number of columns with compatible types.
                Column statusVersionColumn = Column.createFunction("DUMMY_COL", new Object[]{systemCurrentTime});
                statusVersionColumn.setColumnAlias("STATUS_VERSION");
                statusVersionColumn.setDataType("BIGINT");
                selectQuery.addSelectColumn(statusVersionColumn);
            }
            Criteria criteria = new Criteria(Column.getColumn("ScopeAffPatchStatus", "SUMMARY_SCOPE_ID"), scopeId, QueryConstants.IN);
            selectQuery.setCriteria(criteria);
            logger.log(Level.INFO, "getScopeAffectedPatchStatusSQL: " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            return selectQuery;
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getSelectQueryForTable", e);
            throw e;
        }
    }
  }
