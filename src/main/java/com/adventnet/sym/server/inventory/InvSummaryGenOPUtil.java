package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl.Condition;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.SyMLogger;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implements InvSummaryGenUtil with stateless methods, so one instance can serve any number of
 * calls; each write method builds its query, logs the generated SQL and elapsed time, executes
 * through DataAccess, and on failure logs the exception and rethrows it unchanged.
 */
public class InvSummaryGenOPUtil implements InvSummaryGenUtil{
    /**
     * Class label passed as the source-class argument of every SyMLogger call below; it is only
     * used in log output and plays no part in any query.
     */
    private static String sourceClass = "InvSummaryGenCloudUtil";
    /**
     * Every method logs through this one logger named InvSummaryGenerationLog, so the SQL text and
     * timings of a whole summary run can be read in one place.
     */
    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    
    /**
     * Writes per-domain software rows: for each domain and managed software (and technician login
     * when technicianID is non-null) it stores how many installation rows were found, taking the
     * grouping from getSWDomainSelectQuery and inserting it under ON_DUPLICATE_PK_UPDATE into the
     * domain software summary table.
     */
    @Override
    public void upsertDomainSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "generateInvTechSWDomainSummary";
        try {
            long startTime = System.currentTimeMillis();
            // Passing true adds the SW_COUNT column; the insert below gives no column list, so the
            // select order MANAGED_SW_ID, [LOGIN_ID], RESOURCE_ID, SW_COUNT is the order in which
            // the target table receives the values.
            SelectQuery selectQuery = getSWDomainSelectQuery(technicianID, customerID, lastFullSummaryGenTime,true);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            // The technicianID array, not customerID, picks the target: a non-null array means the
            // select also carries LOGIN_ID, which only the Tech table holds.
            if (technicianID != null) {
                insertQuery =  new InsertQueryImpl("InvTechSWDomainSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));

            } else {
                insertQuery =  new InsertQueryImpl("InvSWDomainSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            // One insert-from-select statement covers every customer and technician in the arrays
            // at once; the method returns nothing and does not report how many rows were touched.
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to upsert : {0} ms.",endTime - startTime);
        }
        catch (Exception e) {
            // The exception is logged here and then rethrown, so the caller still decides whether
            // the rest of the summary run goes on.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while upsertDomainSWSummary! ", e);
            throw e;
        }
    }

    /**
     * Writes per-branch-office software rows, the branch counterpart of upsertDomainSWSummary,
     * with the grouping coming from getSWBranchSelectQuery; upsertSWSummary later reads the table
     * written here, so this upsert has to run first for its customer totals to be current.
     */
    @Override
    public void upsertBranchSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "upsertBranchSWSummary";
        try {
            long startTime = System.currentTimeMillis();
            // With the count flag true the select yields MANAGED_SW_ID, [LOGIN_ID],
            // BRANCH_OFFICE_ID, SW_COUNT, matching the column order the insert without column list
            // hands to the target table.
            SelectQuery selectQuery = getSWBranchSelectQuery( technicianID, customerID,  lastFullSummaryGenTime,true);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            // A non-null technicianID sends the rows, which then carry the LOGIN_ID column, to
            // InvTechSWBranchSummary; otherwise they go to InvSWBranchSummary.
            if (technicianID != null) {
                insertQuery =  new InsertQueryImpl("InvTechSWBranchSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            } else {
                insertQuery =  new InsertQueryImpl("InvSWBranchSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to sw branch upsert : {0} ms.",endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Branch SW Summary Upsert Query! ",e);
            throw e;
        }
    }

    /**
     * Writes per-domain hardware rows using getHWDomainSelectQuery, which groups hardware
     * component rows by domain and HW_ID (and login for technicians) and counts them as HW_COUNT,
     * then inserts them under ON_DUPLICATE_PK_UPDATE.
     */
    @Override
    public void upsertDomainHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "upsertDomainHWSummary";
        try {
            long startTime = System.currentTimeMillis();
            // The select here is HW_ID, [LOGIN_ID], RESOURCE_ID, HW_COUNT, which the insert below
            // maps onto the target table without naming columns.
            SelectQuery selectQuery = getHWDomainSelectQuery(technicianID, customerID, lastFullSummaryGenTime, true);
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",RelationalAPI.getInstance().getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            if (technicianID != null) {
                insertQuery =  new InsertQueryImpl("InvTechHWDomainSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            } else {
                insertQuery =  new InsertQueryImpl("InvHWDomainSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to upsert : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while upsertDomainHWSummary! ", e);
            throw e;
        }
    }

    /**
     * Writes per-branch-office hardware rows from getHWBranchSelectQuery; upsertHWSummary rolls
     * these rows up, so this must run before it.
     */
    @Override
    public void upsertBranchHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "upsertBranchHWSummary";
        try {
            long startTime = System.currentTimeMillis();
            // Column order of this select is HW_ID, [LOGIN_ID], BRANCH_OFFICE_ID, HW_COUNT, and
            // the insert relies on that order.
            SelectQuery selectQuery = getHWBranchSelectQuery(technicianID, customerID, lastFullSummaryGenTime, true);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            if (technicianID != null) {
                insertQuery =  new InsertQueryImpl("InvTechHWBranchSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            } else {
                insertQuery =  new InsertQueryImpl("InvHWBranchSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to hw branch upsert : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while populating branch hw summary! ", e);
            throw e;
        }
    }
    
    /**
     * Builds customer-wide (or per technician) software totals by summing the branch summary
     * SW_COUNT values per software, so it reads what upsertBranchSWSummary has just written rather
     * than going back to the installation tables.
     */
    @Override
    public void upsertSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "upsertSWSummary";
        try {
            long startTime = System.currentTimeMillis();
            // The branch table is the source of the rollup; the Tech variant is read whenever
            // technicianID is non-null, so the totals stay within that technician's branch rows.
            String mainTable = technicianID != null ? "InvTechSWBranchSummary" : "InvSWBranchSummary";
        
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(mainTable));
            // Same DB_UPDATED_TIME test with comparator 5 against lastFullSummaryGenTime that the
            // branch builders apply, so the rollup looks at the same InvSW rows the branch upsert
            // handled.
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5);
            Column customerIDs = Column.getColumn("InvSW", "CUSTOMER_ID");
            // The customer column is given the BIGINT data type before it is compared with the
            // Long customer array.
            customerIDs.setDataType("BIGINT");
            criteria = criteria.and(new Criteria(customerIDs, customerID, 8));

            Column softwareId = new Column(mainTable, "SOFTWARE_ID");
            Column sw_count = new Column(mainTable, "SW_COUNT");
            // Summation turns the per-branch counts into one total; a software with SW_COUNT 3 in
            // one branch row and 2 in another yields SW_COUNT 5 for its group.
            sw_count = sw_count.summation();
            sw_count.setColumnAlias("SW_COUNT");
            selectQuery.addSelectColumn(softwareId);
            // The join to InvSW is needed because both filters read InvSW columns (DB_UPDATED_TIME
            // and CUSTOMER_ID), which the branch summary table does not hold.
            selectQuery.addJoin(new Join(mainTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            
            List groupByColumns = new ArrayList();
            // For technicians, TECH_ID is filtered by the technician array, selected after
            // SOFTWARE_ID and grouped on first, so one total is produced per technician and
            // software.
            if(technicianID != null){
                Column techID = Column.getColumn("InvTechSWBranchSummary", "TECH_ID");
                techID.setDataType("BIGINT");
                criteria = criteria.and(new Criteria(techID, technicianID, 8));
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
            }
            
            // The sum is added after the optional TECH_ID, giving the order SOFTWARE_ID,
            // [TECH_ID], SW_COUNT that the insert without column list writes.
            selectQuery.addSelectColumn(sw_count);
            if(technicianID == null) {
                // Only the customer path appends this BIGINT value built from DUMMY_COL and the
                // current time; the time is read once while building the query, so every row
                // inserted by this call gets the same number as its last column.
                Column dbUpdatedTime = Column.createFunction("DUMMY_COL", new Object[]{System.currentTimeMillis()});
                dbUpdatedTime.setDataType("BIGINT");
                selectQuery.addSelectColumn(dbUpdatedTime);
            }
            // SOFTWARE_ID goes last in the grouping, after TECH_ID when present, so without a
            // technician each software yields exactly one row across all branches.
            groupByColumns.add(softwareId);
            
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(groupByClause);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            // The Tech summary table gets the TECH_ID-bearing rows; the customer table gets rows
            // ending in the timestamp column.
            if(technicianID != null){
                insertQuery =  new InsertQueryImpl("InvTechSWSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            else{
                insertQuery =  new InsertQueryImpl("InvSWSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to upsert sw summary: {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while upsert sw summary! ",e);
            throw e;
        }
    }
    
    /**
     * Builds hardware totals per HW_ID (and per technician) by summing HW_COUNT across the branch
     * hardware summary rows written by upsertBranchHWSummary, mirroring upsertSWSummary.
     */
    @Override
    public void upsertHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception{
        String sourceMethod = "upsertHWSummary";
        try {
            long startTime = System.currentTimeMillis();
            // Picks the Tech branch hardware table when technicianID is non-null, otherwise the
            // customer branch table, as the rows to roll up.
            String mainTable = technicianID != null ? "InvTechHWBranchSummary" : "InvHWBranchSummary";
        
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(mainTable));
            // DB_UPDATED_TIME and CUSTOMER_ID are read from InvHW, which is why InvHW is joined in
            // below.
            Criteria criteria = new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5);
            Column custID = Column.getColumn("InvHW", "CUSTOMER_ID");
            custID.setDataType("BIGINT");
            criteria = criteria.and(custID, customerID, 8);

            Column hardwareID = new Column(mainTable, "HW_ID");
            Column HW_count = new Column(mainTable, "HW_COUNT");
            // Example: an HW_ID with HW_COUNT 4 in one branch and 1 in another gives HW_COUNT 5 in
            // the summary row.
            HW_count = HW_count.summation();
            HW_count.setColumnAlias("HW_COUNT");
            selectQuery.addSelectColumn(hardwareID);
            selectQuery.addJoin(new Join(mainTable, "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
            List groupByColumns = new ArrayList();
            if(technicianID != null){
                Column techID = Column.getColumn("InvTechHWBranchSummary", "TECH_ID");
                techID.setDataType("BIGINT");
                // Technician rows are filtered and grouped by TECH_ID before HW_ID, giving one
                // total per technician and hardware.
                criteria = criteria.and(new Criteria(techID, technicianID, 8));
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
            }
            // The select ends with HW_COUNT; unlike the software rollup no timestamp column is
            // appended, so the order is HW_ID, [TECH_ID], HW_COUNT.
            selectQuery.addSelectColumn(HW_count);
            groupByColumns.add(hardwareID);
            
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(groupByClause);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            if(technicianID != null){
                insertQuery =  new InsertQueryImpl("InvTechHWSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            else{
                insertQuery =  new InsertQueryImpl("InvHWSummary", selectQuery, (Condition.ON_DUPLICATE_PK_UPDATE));
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to upsert : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while upsert HW Summary! ",e);
            throw e;
        }
    }
    
    /**
     * Fills the per-domain software columns (total, commercial, non-commercial, prohibited and the
     * three licence-compliance counts) by grouping the domain software summary rows written by
     * upsertDomainSWSummary per domain, and per technician when technicianID is non-null.
     */
    @Override
    public void updateDomainSummarySWCol(Long[] technicianID, Long[] customerID) throws Exception {
        String sourceMethod = "updateDomainSummarySWCol";
        try {
            long startTime = System.currentTimeMillis();
            // The domain software summary table is the row source, so each software present in a
            // domain counts once per summary row rather than once per installation.
            String primaryTable = technicianID !=null ? "InvTechSWDomainSummary" : "InvSWDomainSummary";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
            // Customer scoping comes from InvSW.CUSTOMER_ID because the domain summary rows are
            // joined to InvSW for their software attributes.
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8);

            List groupByColumns = new ArrayList();
            if(technicianID != null){
                // In the technician path TECH_ID is typed BIGINT, filtered by the array, and
                // selected right after DOMAIN_ID so the insert places it in the TECH_ID position.
                Column techId = new Column(primaryTable, "TECH_ID");
                techId.setType(Types.BIGINT);
                criteria = criteria.and(new Criteria(techId, technicianID, 8));
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                selectQuery.addSelectColumn(new Column(primaryTable, "DOMAIN_ID"));
                selectQuery.addSelectColumn(techId);
                groupByColumns.add(techId);
                groupByColumns.add(new Column(primaryTable, "DOMAIN_ID"));
                
                // COUNT over SOFTWARE_ID counts joined rows per group; a domain holding three
                // summary rows with one licence usage row each yields TOTAL_SW 3.
                Column totalSoftwareCount = new Column(primaryTable,"SOFTWARE_ID").count();
                totalSoftwareCount.setColumnAlias("TOTAL_SOFTWARE_COUNT");
                selectQuery.addSelectColumn(totalSoftwareCount);
            }
            else{
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                // Without a technician the grouping is by DOMAIN_ID alone, so each domain yields
                // one row.
                Column domainID = new Column(primaryTable, "DOMAIN_ID");
                selectQuery.addSelectColumn(domainID);
                groupByColumns.add(domainID);
                
                Column totalSoftwareCount = new Column(primaryTable,"SOFTWARE_ID").count();
                totalSoftwareCount.setColumnAlias("TOTAL_SOFTWARE_COUNT");
                selectQuery.addSelectColumn(totalSoftwareCount);
            }
            // InvSWLicenseUsage is joined with type 1 rather than the type 2 used for the other
            // joins; it supplies COMPLIANT_STATUS for the compliance counts that
            // addSoftwareColumns adds.
            selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},1));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(groupByClause);
            // addSoftwareColumns is called after the key and total columns so its six counts
            // follow TOTAL_SOFTWARE_COUNT, which is the position the insert column list expects.
            addSoftwareColumns(selectQuery);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            if(technicianID != null){
                // Select columns line up by position with this list: DOMAIN_ID to RESOURCE_ID,
                // TECH_ID, the total to TOTAL_SW, then the six counts in the order
                // addSoftwareColumns adds them.
                insertQuery =  new InsertQueryImpl("InvTechDomainSummary", new String[]{"RESOURCE_ID","TECH_ID","TOTAL_SW","COMMERCIAL_SW","NON_COMMERCIAL_SW","PROHIBITED_SW","IN_COMPLIANCE","OVER_LICENSED","UNDER_LICENSED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            else{
                // Same mapping without TECH_ID, eight columns in all; the domain id lands in
                // RESOURCE_ID.
                insertQuery =  new InsertQueryImpl("InvDomainSummary", new String[]{"RESOURCE_ID", "TOTAL_SW", "COMMERCIAL_SW", "NON_COMMERCIAL_SW", "PROHIBITED_SW", "IN_COMPLIANCE", "OVER_LICENSED", "UNDER_LICENSED"}, selectQuery, Condition.ON_DUPLICATE_PK_UPDATE);
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while updating! ",e);
            throw e;
        }
    }
    
    /**
     * Branch counterpart of updateDomainSummarySWCol: groups the branch software summary rows per
     * branch office (and technician) and writes the software category and licence-compliance
     * counts into the branch summary table.
     */
    @Override
    public void updateBranchSummarySWCol(Long[] technicianID, Long[] customerID) throws Exception {
        String sourceMethod = "updateBranchSummarySWCol";
        try {
            long startTime = System.currentTimeMillis();
            String primaryTable = technicianID !=null ? "InvTechSWBranchSummary" : "InvSWBranchSummary";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8);

            List groupByColumns = new ArrayList();
            if(technicianID != null){
                // TECH_ID is typed BIGINT, filtered by the technician array and selected after
                // BRANCH_OFFICE_ID to match the insert column order.
                Column techID = new Column(primaryTable, "TECH_ID");
                techID.setType(Types.BIGINT);
                criteria = criteria.and(new Criteria(techID, technicianID, 8));
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                Column branchOfficeID = new Column(primaryTable, "BRANCH_OFFICE_ID");
                selectQuery.addSelectColumn(branchOfficeID);
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
                groupByColumns.add(branchOfficeID);
                // COUNT of SOFTWARE_ID over the branch summary rows becomes TOTAL_SW for that
                // branch, one per joined software row.
                Column totalSoftwareCount = new Column(primaryTable,"SOFTWARE_ID").count();
                totalSoftwareCount.setColumnAlias("TOTAL_SOFTWARE_COUNT");
                selectQuery.addSelectColumn(totalSoftwareCount);
            }
            else{
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                Column branchOfficeID = new Column(primaryTable, "BRANCH_OFFICE_ID");
                selectQuery.addSelectColumn(branchOfficeID);
                groupByColumns.add(branchOfficeID);
                
                Column totalSoftwareCount = new Column(primaryTable,"SOFTWARE_ID").count();
                totalSoftwareCount.setColumnAlias("TOTAL_SOFTWARE_COUNT");
                selectQuery.addSelectColumn(totalSoftwareCount);
            }
            // Type 1 join to the licence usage table, providing the COMPLIANT_STATUS values read
            // by the compliance counts.
            selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},1));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(groupByClause);
            // The six count columns must come after TOTAL_SOFTWARE_COUNT because the insert maps
            // select columns to its list by position.
            addSoftwareColumns(selectQuery);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            if(technicianID != null){
                // Nine target columns: BRANCH_OFFICE_ID, TECH_ID, TOTAL_SW, then COMMERCIAL_SW
                // through UNDER_LICENSED fed by addSoftwareColumns.
                insertQuery =  new InsertQueryImpl("InvTechBranchSummary", new String[]{"BRANCH_OFFICE_ID","TECH_ID","TOTAL_SW","COMMERCIAL_SW","NON_COMMERCIAL_SW","PROHIBITED_SW","IN_COMPLIANCE","OVER_LICENSED","UNDER_LICENSED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            else{
                insertQuery =  new InsertQueryImpl("InvBranchSummary", new String[]{"BRANCH_OFFICE_ID", "TOTAL_SW", "COMMERCIAL_SW", "NON_COMMERCIAL_SW", "PROHIBITED_SW", "IN_COMPLIANCE", "OVER_LICENSED", "UNDER_LICENSED"}, selectQuery, Condition.ON_DUPLICATE_PK_UPDATE);
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while updating! ",e);
            throw e;
        }
    }
    
    /**
     * Writes customer-wide (or per technician) software figures into the complete summary table by
     * grouping the SW summary rows written by upsertSWSummary per customer; the customer path
     * fills only totals and category counts, while the technician path also fills the
     * licence-compliance counts.
     */
    @Override
    public void updateCompleteSummarySWCol(Long[] technicianID, Long[] customerID) throws Exception {
        String sourceMethod = "updateCompleteSummarySWCol";
        try {
            long startTime = System.currentTimeMillis();
            // The complete software summary table holds one row per software and customer (or
            // technician), so COUNT gives distinct software and SUM of SW_COUNT gives
            // installations.
            String primaryTable = technicianID !=null ? "InvTechSWSummary" : "InvSWSummary";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8);
            List groupByColumns = new ArrayList();
            // The same CUSTOMER_ID column object is used for selection and grouping, so both refer
            // to InvSW's customer id.
            Column cusID = new Column("InvSW", "CUSTOMER_ID");
            if(technicianID != null){
                Column techID = new Column(primaryTable, "TECH_ID");
                techID.setType(Types.BIGINT);
                // Technician rows are restricted by the TECH_ID array and grouped by TECH_ID
                // first, then by customer.
                criteria = criteria.and(new Criteria(techID, technicianID, 8));
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
                Column totalSoftwareCount = new Column(primaryTable,"SOFTWARE_ID").count();
                totalSoftwareCount.setColumnAlias("TOTAL_SOFTWARE_COUNT");
                selectQuery.addSelectColumn(totalSoftwareCount);
                
                // Example: two summary rows with SW_COUNT 3 and 4 give TOTAL_SOFTWARE_COUNT 2 and
                // TOTAL_SW_INSTALLATIONS 7.
                Column totalSWInstallations = new Column(primaryTable, "SW_COUNT").summation();
                totalSWInstallations.setColumnAlias("TOTAL_SW_INSTALLATIONS");
                selectQuery.addSelectColumn(totalSWInstallations);
                
                // Customer id sits fourth, after the two totals, to meet CUSTOMER_ID in the
                // technician insert list.
                selectQuery.addSelectColumn(cusID);
                // Only the technician path gets the licence-compliance counts and the licence
                // usage join; for the customer table those counts are written separately by
                // updateLicenceCounts.
                addSoftwareColumns(selectQuery);
                selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},1));
            }
            else{

                // The customer path joins only InvSW, since its three category counts read InvSW
                // columns alone.
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                Column totalSoftwareCount = new Column(primaryTable,"SOFTWARE_ID").count();
                totalSoftwareCount.setColumnAlias("TOTAL_SOFTWARE_COUNT");
                selectQuery.addSelectColumn(totalSoftwareCount);
                Column totalSWInstallations = new Column(primaryTable, "SW_COUNT").summation();
                totalSWInstallations.setColumnAlias("TOTAL_SW_INSTALLATIONS");
                selectQuery.addSelectColumn(totalSWInstallations);
                
                // customer id fills both SUMMARY_ID and CUSTOMER_ID
                selectQuery.addSelectColumn(cusID);
                selectQuery.addSelectColumn(cusID);
                
                // These three CASE expressions match the first three of addSoftwareColumns; each
                // yields 1 when its criterion holds and NULL otherwise, so COUNT tallies only
                // matching rows.
                CaseExpression commercial = new CaseExpression("COMMERCIAL");
                commercial.addWhen(new Criteria(Column.getColumn("InvSW","SW_TYPE"), 1, 0), 1);
                
                CaseExpression nonCommercial = new CaseExpression("NONCOMMERCIAL");
                nonCommercial.addWhen(new Criteria(Column.getColumn("InvSW", "SW_TYPE"), 2, 0), 1);
                
                CaseExpression prohibited = new CaseExpression("PROHIBITED");
                // PROHIBITED is counted from InvSW.IS_USAGE_PROHIBITED tested against 2, the same
                // test addSoftwareColumns uses.
                prohibited.addWhen(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), 2, 0), 1);
                
                Column commercialCount = commercial.count();
                commercialCount.setColumnAlias("COMMERCIAL");
                Column nonCommercialCount = nonCommercial.count();
                nonCommercialCount.setColumnAlias("NONCOMMERCIAL");
                Column prohibitedCount = prohibited.count();
                prohibitedCount.setColumnAlias("PROHIBITED");

                selectQuery.addSelectColumn(commercialCount);
                selectQuery.addSelectColumn(nonCommercialCount);
                selectQuery.addSelectColumn(prohibitedCount);
            }   
            // Customer id is the last grouping column in both paths, so technician rows are
            // grouped by TECH_ID and customer, customer rows by customer alone.
            groupByColumns.add(cusID);
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(groupByClause);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            if(technicianID != null){
                // Ten columns by position: TECH_ID, the two totals, CUSTOMER_ID, the three
                // category counts and the three compliance counts from addSoftwareColumns.
                insertQuery =  new InsertQueryImpl("InvTechCompleteSummary", new String[]{"TECH_ID","TOTAL_SW","TOTAL_SW_INSTALLATIONS","CUSTOMER_ID","COMMERCIAL_SW","NON_COMMERCIAL_SW","PROHIBITED_SW","IN_COMPLIANCE","OVER_LICENSED","UNDER_LICENSED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            else{
                // Seven columns: the two totals, the customer id twice as SUMMARY_ID and
                // CUSTOMER_ID, then the three category counts; the compliance columns are left to
                // updateLicenceCounts.
                insertQuery =  new InsertQueryImpl("InvCompleteSummary", new String[]{"TOTAL_SW", "TOTAL_SW_INSTALLATIONS", "SUMMARY_ID", "CUSTOMER_ID", "COMMERCIAL_SW", "NON_COMMERCIAL_SW", "PROHIBITED_SW"}, selectQuery, Condition.ON_DUPLICATE_PK_UPDATE);
            }
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while updating! ",e);
            throw e;
        }
    }
    
    /**
     * Counts licence-compliance states per customer straight from InvSW joined to
     * InvSWLicenseUsage and writes them into the customer complete summary row keyed by the
     * customer id, the row that updateCompleteSummarySWCol fills with its totals.
     */
    @Override
    public void updateLicenceCounts(Long[] customerID) throws  Exception {
        String sourceMethod = "updateLicenceCounts";
        try  {
            long startTime = System.currentTimeMillis();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            
            // This join uses type 2, unlike the type 1 licence usage joins in the other update
            // methods; the counts are taken over the joined rows.
            selectQuery.addJoin(new Join("InvSW","InvSWLicenseUsage",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},2));
            // Only customers in the array are counted; there is no technician variant, so
            // technician compliance counts come from updateCompleteSummarySWCol.
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8);
            selectQuery.setCriteria(criteria);
            
            // Each CASE has a single WHEN returning 1 and no ELSE, so non-matching rows give NULL
            // and COUNT skips them; of four usage rows where three meet the INCOMPLIANCE
            // criterion, IN_COMPLIANCE becomes 3.
            CaseExpression inCompliance = new CaseExpression("INCOMPLIANCE");
            inCompliance.addWhen(new Criteria(Column.getColumn("InvSWLicenseUsage","COMPLIANT_STATUS"), 2,0), 1);
            
            CaseExpression overLicensed = new CaseExpression("OVERLICENSED");
            overLicensed.addWhen(new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), 1, 0), 1);
            
            CaseExpression underLicensed = new CaseExpression("UNDERLICENSED");
            underLicensed.addWhen(new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), 0, 0), 1);
            
            Column inComplianceCount = inCompliance.count();
            inComplianceCount.setColumnAlias("IN_COMPLIANCE");
            Column overLicensedCount = overLicensed.count();
            overLicensedCount.setColumnAlias("OVER_LICENSED");
            Column underLicensedCount = underLicensed.count();
            underLicensedCount.setColumnAlias("UNDER_LICENSED");
            Column customerCol =Column.getColumn("InvSW", "CUSTOMER_ID");
            
            // Selecting the customer column twice fills both SUMMARY_ID and CUSTOMER_ID, as
            // updateCompleteSummarySWCol does for the same table.
            selectQuery.addSelectColumn(customerCol);
            selectQuery.addSelectColumn(customerCol);
            selectQuery.addSelectColumn(inComplianceCount);
            selectQuery.addSelectColumn(overLicensedCount);
            selectQuery.addSelectColumn(underLicensedCount);
            List groupByColumns = new ArrayList();
            // Grouping by customer alone gives one row per customer, matching the customer-keyed
            // summary row.
            groupByColumns.add(customerCol);
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            // Five columns by position: customer id twice, then the three compliance counts in the
            // order they were selected.
            InsertQueryImpl insertQuery = new InsertQueryImpl("InvCompleteSummary", new String[]{"SUMMARY_ID", "CUSTOMER_ID", "IN_COMPLIANCE", "OVER_LICENSED", "UNDER_LICENSED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while updating! ",e);
            throw e;
        }
    }
    
    /**
     * Counts, per domain (and technician), software whose licence details carry an expiry date
     * inside the window below, and writes the number into LIC_EXPIRED of the domain summary rows.
     */
    @Override
    public void updateDomainExpirySWCount(Long[] technicianID, Long[] customerID) throws Exception {
        String sourceMethod = "updateDomainExpirySWCount";
        try {
            long startTime = System.currentTimeMillis();
            // Starts from the domain software summary rows so the count is limited to software
            // present in each domain.
            String primaryTable = technicianID != null ? "InvTechSWDomainSummary" : "InvSWDomainSummary";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8);
            List groupByColumns = new ArrayList();
            if(technicianID != null){
                Column techId = new Column(primaryTable, "TECH_ID");
                techId.setType(Types.BIGINT);
                // Uses the column overload of and to add the technician filter on the BIGINT-typed
                // TECH_ID.
                criteria = criteria.and(techId, technicianID, 8);
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                Column domainID = new Column( primaryTable, "DOMAIN_ID");
                selectQuery.addSelectColumn(domainID);
                selectQuery.addSelectColumn(techId);
                groupByColumns.add(techId);
                groupByColumns.add(domainID);
            }
            // This second check covers the customer path; only one of the two blocks runs, and
            // both add the same InvSW join.
            if(technicianID == null){
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                Column domainID = new Column(primaryTable, "DOMAIN_ID");
                selectQuery.addSelectColumn(domainID);
                groupByColumns.add(domainID);
            }
            // Walks from software to licence usage, to the licence-to-software link (matching
            // SOFTWARE_ID to MANAGED_SW_ID), and on to licence details, all with join type 1, so
            // EXPIRY_DATE becomes reachable.
            selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 1));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 1));
            // COUNT of the usage SOFTWARE_ID wrapped in the DISTINCT function, aliased
            // SOFTWARE_ID, is the value that lands in LIC_EXPIRED.
            Column softwareCount = Column.createFunction("DISTINCT", new Object[]{Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID").count()});
            softwareCount.setColumnAlias("SOFTWARE_ID");
            // The bound is now truncated to whole seconds minus one day in milliseconds
            // (86,400,000); with now 90,000,500 it gives 90,000,000 minus 86,400,000, which is
            // 3,600,000, compared through comparator 6.
            criteria =  criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), ((System.currentTimeMillis() / 1000 ) * 1000 ) - (60 * 60 * 24 * 1000), 6));
            // A second bound on EXPIRY_DATE, 1L with comparator 5, is ANDed in, so a row counts
            // only if its expiry date passes both tests.
            criteria =  criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), 1L, 5));

            selectQuery.addSelectColumn(softwareCount);
            selectQuery.setCriteria(criteria);
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            
            if(technicianID != null){
                // Positional mapping DOMAIN_ID to RESOURCE_ID, TECH_ID, then the count into
                // LIC_EXPIRED.
                insertQuery =  new InsertQueryImpl("InvTechDomainSummary", new String[]{"RESOURCE_ID","TECH_ID","LIC_EXPIRED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            else{
                // Customer path writes only RESOURCE_ID and LIC_EXPIRED.
                insertQuery =  new InsertQueryImpl("InvDomainSummary", new String[]{"RESOURCE_ID","LIC_EXPIRED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while updating! ",e);
            throw e;
        }
    }

    /**
     * Branch counterpart of updateDomainExpirySWCount: counts software with licence expiry dates
     * in the same window per branch office (and technician) and writes it into LIC_EXPIRED of the
     * branch summary rows.
     */
    @Override
    public void updateBranchExpirySWCount(Long[] technicianID, Long[] customerID) throws Exception {
        String sourceMethod = "updateBranchExpirySWCount";
        try {
            long startTime = System.currentTimeMillis();
            String primaryTable = technicianID != null ? "InvTechSWBranchSummary" : "InvSWBranchSummary";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8);
            List groupByColumns = new ArrayList();
            if(technicianID != null){
                Column techID = new Column(primaryTable, "TECH_ID");
                techID.setType(Types.BIGINT);
                // Technician filter on TECH_ID, selected after BRANCH_OFFICE_ID to line up with
                // the insert list.
                criteria = criteria.and(new Criteria(techID, technicianID, 8));
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                
                Column branchOfficeID = new Column(primaryTable, "BRANCH_OFFICE_ID");
                selectQuery.addSelectColumn(branchOfficeID);
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
                groupByColumns.add(branchOfficeID);
            }
            // Customer path: group by branch office only.
            if( technicianID == null){
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                Column branchOfficeID = new Column(primaryTable, "BRANCH_OFFICE_ID");
                selectQuery.addSelectColumn(branchOfficeID);
                groupByColumns.add(branchOfficeID);
            }
            
            // Same three type 1 joins as the domain variant, leading to
            // InvSWLicenseDetails.EXPIRY_DATE.
            selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 1));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 1));
            // Grouping is attached before the criteria are complete; the query is only rendered
            // when logged and run, so the later setCriteria still takes effect.
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);
            Column softwareCount = Column.createFunction("DISTINCT", new Object[]{Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID").count()});
            softwareCount.setColumnAlias("SOFTWARE_ID");
            // Same window as the domain variant: current time cut to whole seconds, minus
            // 86,400,000 ms, compared with comparator 6, plus the 1L bound.
            criteria =  criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), ((System.currentTimeMillis() / 1000 ) * 1000 ) - (60 * 60 * 24 * 1000), 6));
            criteria =  criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), 1L, 5));
            
            selectQuery.addSelectColumn(softwareCount);
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            
            if(technicianID != null){
                // BRANCH_OFFICE_ID, TECH_ID and the expiry count, in select order.
                insertQuery =  new InsertQueryImpl("InvTechBranchSummary", new String[]{"BRANCH_OFFICE_ID","TECH_ID","LIC_EXPIRED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            else{
                insertQuery =  new InsertQueryImpl("InvBranchSummary", new String[]{"BRANCH_OFFICE_ID","LIC_EXPIRED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }

            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while updating! ",e);
            throw e;
        }
    }
    
    /**
     * Writes the customer-wide (or per technician) expiring-licence software count into
     * LIC_EXPIRED of the complete summary table, using the same expiry window as the domain and
     * branch variants.
     */
    @Override
    public void updateCompleteExpirySWCount(Long[] technicianID, Long[] customerID) throws Exception {
        String sourceMethod = "updateCompleteExpirySWCount";
        try {
            long startTime = System.currentTimeMillis();
            // The customer path starts directly from InvSW rather than a summary table, while the
            // technician path starts from the Tech SW summary rows joined to InvSW.
            String primaryTable = technicianID != null ? "InvTechSWSummary" : "InvSW";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(primaryTable));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8);
            Column cusID =  new Column("InvSW", "CUSTOMER_ID");
            List groupByColumns = new ArrayList();
            
            if(technicianID != null){
                Column techID = new Column(primaryTable, "TECH_ID");
                techID.setType(Types.BIGINT);
                // The filter uses a fresh InvTechSWSummary.TECH_ID column, while the selected and
                // grouped techID is the BIGINT-typed one built above.
                criteria = criteria.and(new Criteria( Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 8));
                selectQuery.addJoin(new Join(primaryTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"},2));
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
            }
            if( technicianID == null){

                // Together with the addition after the joins, the customer path selects
                // CUSTOMER_ID twice, feeding both SUMMARY_ID and CUSTOMER_ID.
                selectQuery.addSelectColumn(cusID);
            }
            selectQuery.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 1));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 1));
            // In the technician path this yields TECH_ID, CUSTOMER_ID; in the customer path it is
            // the second customer id column.
            selectQuery.addSelectColumn(cusID);

            // Grouping is TECH_ID then customer for technicians, customer alone otherwise, giving
            // one row per complete summary key.
            groupByColumns.add(cusID);
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);
            Column softwareCount = Column.createFunction("DISTINCT", new Object[]{Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID").count()});
            softwareCount.setColumnAlias("SOFTWARE_ID");
            // Same window: current time truncated to seconds minus one day of milliseconds, with
            // comparator 6, and the 1L bound with comparator 5.
            criteria =  criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), ((System.currentTimeMillis() / 1000 ) * 1000 ) - (60 * 60 * 24 * 1000), 6));
            criteria =  criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), 1L, 5));
            
            selectQuery.addSelectColumn(softwareCount);
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "QUERY : {0}",relationalAPI.getSelectSQL(selectQuery));
            InsertQueryImpl insertQuery;
            
            if(technicianID != null){
                // Three columns by position: TECH_ID, CUSTOMER_ID, then the expiry count into
                // LIC_EXPIRED.
                insertQuery =  new InsertQueryImpl("InvTechCompleteSummary", new String[]{"TECH_ID","CUSTOMER_ID","LIC_EXPIRED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            else{
                // Customer id twice, for SUMMARY_ID and CUSTOMER_ID, then the count.
                insertQuery =  new InsertQueryImpl("InvCompleteSummary", new String[]{"SUMMARY_ID","CUSTOMER_ID","LIC_EXPIRED"}, selectQuery,Condition.ON_DUPLICATE_PK_UPDATE);
            }
            
            DataAccess.add(insertQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while updating! ",e);
            throw e;
        }
    }
    
    /**
     * Removes per-domain software summary rows whose software, domain (and technician) combination
     * the current installation grouping no longer produces, for software whose InvSW row passes
     * the DB_UPDATED_TIME test; pairs with upsertDomainSWSummary.
     */
    @Override
    public void deleteDomainSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "deleteDomainSWSummary";
        try {
            long startTime = System.currentTimeMillis();
            // false drops the SW_COUNT column, since only the key columns are needed to match
            // against; the alias SUBQ is what the criteria and join below refer to.
            DerivedTable derivedTable = new DerivedTable("SUBQ", getSWDomainSelectQuery(technicianID, customerID, lastFullSummaryGenTime,false));
            // With SUBQ joined by type 1 and its MANAGED_SW_ID tested against null, the delete
            // targets summary rows the fresh grouping does not reproduce.
            Criteria mainQueryCriteria = new Criteria( Column.getColumn("SUBQ", "MANAGED_SW_ID"), null, 0);
            // Deletion is limited to software passing the same DB_UPDATED_TIME test against
            // lastFullSummaryGenTime that the grouping uses.
            mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5));

            DeleteQuery deleteQuery;
            if( technicianID != null){
                deleteQuery = new DeleteQueryImpl("InvTechSWDomainSummary");
                Column techID = Column.getColumn("InvTechSWDomainSummary", "TECH_ID");
                techID.setType(Types.BIGINT);
                // In the technician path only rows for the given technicians can be deleted;
                // customer scope comes from the Resource.CUSTOMER_ID filter inside SUBQ.
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( techID, technicianID, 8) );
                deleteQuery.addJoin(new Join("InvTechSWDomainSummary", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                // The join names SUBQ columns as the builder selects them (MANAGED_SW_ID,
                // LOGIN_ID, and RESOURCE_ID from MANAGED_DOMAINS); renaming those select columns
                // would break this join.
                deleteQuery.addJoin(new Join(Table.getTable("InvTechSWDomainSummary"), derivedTable, new String[]{"SOFTWARE_ID", "TECH_ID", "DOMAIN_ID"}, new String[]{"MANAGED_SW_ID", "LOGIN_ID", "RESOURCE_ID"}, 1));
            }
            else{
                deleteQuery = new DeleteQueryImpl("InvSWDomainSummary");
                // The customer path scopes the outer rows by InvSW.CUSTOMER_ID in addition to
                // SUBQ's own customer filter.
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8)) ;
                deleteQuery.addJoin(new Join("InvSWDomainSummary", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                // Matches on software and domain only, since the customer grouping has no login
                // column.
                deleteQuery.addJoin(new Join(Table.getTable("InvSWDomainSummary"), derivedTable, new String[]{"SOFTWARE_ID", "DOMAIN_ID"}, new String[]{"MANAGED_SW_ID","RESOURCE_ID"}, 1));
            }
            deleteQuery.setCriteria(mainQueryCriteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "DELETE QUERY : {0}",RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            // The delete runs as one statement; a row it removes here can be recreated by the next
            // upsert if the installation reappears.
            DataAccess.delete(deleteQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to delete Rows : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while deleteDomainSWSummary! ",e);
            throw e;
        }
    }
    
    /**
     * Removes per-branch software summary rows whose software, branch office (and technician)
     * combination getSWBranchSelectQuery no longer yields, limited by the DB_UPDATED_TIME test;
     * pairs with upsertBranchSWSummary.
     */
    @Override
    public void deleteBranchSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "deleteBranchSWSummary";
        try {
            long startTime = System.currentTimeMillis();
            DerivedTable derivedTable = new DerivedTable("SUBQ", getSWBranchSelectQuery(technicianID, customerID, lastFullSummaryGenTime,false));
            Column subQuerySW = Column.getColumn("SUBQ", "MANAGED_SW_ID");
            // The SUBQ key is typed BIGINT before the null test that selects summary rows without
            // a SUBQ match.
            subQuerySW.setType(Types.BIGINT);
            Criteria mainQueryCriteria = new Criteria( subQuerySW, null, 0);
            mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5));
            
            DeleteQuery deleteQuery;
            if( technicianID != null){
                deleteQuery = new DeleteQueryImpl("InvTechSWBranchSummary");
                Column techID = Column.getColumn("InvTechSWBranchSummary", "TECH_ID");
                techID.setType(Types.BIGINT);
                // Only rows for the given technicians are in scope in the technician path.
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( techID, technicianID, 8) );
                deleteQuery.addJoin(new Join("InvTechSWBranchSummary", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                // Join keys map SOFTWARE_ID to MANAGED_SW_ID, TECH_ID to LOGIN_ID and
                // BRANCH_OFFICE_ID to itself, matching the builder's select names.
                deleteQuery.addJoin(new Join(Table.getTable("InvTechSWBranchSummary"), derivedTable, new String[]{"SOFTWARE_ID", "TECH_ID", "BRANCH_OFFICE_ID"}, new String[]{"MANAGED_SW_ID", "LOGIN_ID", "BRANCH_OFFICE_ID"}, 1));
            }
            else{
                deleteQuery = new DeleteQueryImpl("InvSWBranchSummary");
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8)) ;
                deleteQuery.addJoin(new Join("InvSWBranchSummary", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                deleteQuery.addJoin(new Join(Table.getTable("InvSWBranchSummary"), derivedTable, new String[]{"SOFTWARE_ID", "BRANCH_OFFICE_ID"}, new String[]{"MANAGED_SW_ID","BRANCH_OFFICE_ID"}, 1));
            }
            deleteQuery.setCriteria(mainQueryCriteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "DELETE QUERY : {0}",RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            DataAccess.delete(deleteQuery);
            long endTime = System.currentTimeMillis();
            // Elapsed time here is logged at debug level, unlike the info-level timing in the
            // other methods.
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Time taken to delete Rows : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while deleteBranchSWSummary! ",e);
            throw e;
        }
    }
    
    /**
     * Removes per-domain hardware summary rows whose HW_ID, domain (and technician) combination
     * getHWDomainSelectQuery no longer produces, for InvHW rows passing the DB_UPDATED_TIME test;
     * pairs with upsertDomainHWSummary.
     */
    @Override
    public void deleteDomainHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "deleteDomainHWSummary";
        try {
            long startTime = System.currentTimeMillis();
            // The count column is left out so SUBQ carries only HW_ID, LOGIN_ID when present, and
            // the domain RESOURCE_ID.
            DerivedTable derivedTable = new DerivedTable("SUBQ", getHWDomainSelectQuery(technicianID, customerID, lastFullSummaryGenTime,false));
            // Tests SUBQ.HW_ID against null to pick summary rows that have no partner in the type
            // 1 join.
            Criteria mainQueryCriteria = new Criteria( Column.getColumn("SUBQ", "HW_ID"), null, 0);
            mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5));
            DeleteQuery deleteQuery;
            
            if( technicianID != null){
                deleteQuery = new DeleteQueryImpl("InvTechHWDomainSummary");
                Column techID =  Column.getColumn("InvTechHWDomainSummary", "TECH_ID");
                techID.setType(Types.BIGINT);
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( techID, technicianID, 8) );
                deleteQuery.addJoin(new Join("InvTechHWDomainSummary", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
                // DOMAIN_ID is matched against SUBQ.RESOURCE_ID and TECH_ID against SUBQ.LOGIN_ID,
                // the names the hardware domain builder selects.
                deleteQuery.addJoin(new Join(Table.getTable("InvTechHWDomainSummary"), derivedTable, new String[]{"HW_ID", "TECH_ID", "DOMAIN_ID"}, new String[]{"HW_ID", "LOGIN_ID", "RESOURCE_ID"}, 1));
            }
            else{
                deleteQuery = new DeleteQueryImpl("InvHWDomainSummary");
                // Customer path scopes the outer rows by InvHW.CUSTOMER_ID.
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvHW", "CUSTOMER_ID"), customerID, 8)) ;
                deleteQuery.addJoin(new Join("InvHWDomainSummary", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
                deleteQuery.addJoin(new Join(Table.getTable("InvHWDomainSummary"), derivedTable, new String[]{"HW_ID", "DOMAIN_ID"}, new String[]{"HW_ID","RESOURCE_ID"}, 1));
            }
            deleteQuery.setCriteria(mainQueryCriteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "DELETE QUERY: {0}",RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            DataAccess.delete(deleteQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to delete Rows : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred in deleteDomainHWSummary! ",e);
            throw e;
        }
    }
    
    /**
     * Removes per-branch hardware summary rows whose HW_ID, branch office (and technician)
     * combination getHWBranchSelectQuery no longer produces; pairs with upsertBranchHWSummary.
     */
    @Override
    public void deleteBranchHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "deleteBranchHWSummary";
        try {
            long startTime = System.currentTimeMillis();
            DerivedTable derivedTable = new DerivedTable("SUBQ", getHWBranchSelectQuery(technicianID, customerID, lastFullSummaryGenTime,false));
            Column subQueryHWID = Column.getColumn("SUBQ", "HW_ID");
            // SUBQ.HW_ID is typed BIGINT for the null test that marks rows absent from the fresh
            // grouping.
            subQueryHWID.setType(Types.BIGINT);
            Criteria mainQueryCriteria = new Criteria( subQueryHWID, null, 0);
            mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5));
            DeleteQuery deleteQuery;
            if( technicianID != null){
                deleteQuery = new DeleteQueryImpl("InvTechHWBranchSummary");
                Column techID = new Column("InvTechHWBranchSummary", "TECH_ID");
                techID.setType(Types.BIGINT);
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( techID, technicianID, 8) );
                deleteQuery.addJoin(new Join("InvTechHWBranchSummary", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
                // Keys are HW_ID, TECH_ID to LOGIN_ID, and BRANCH_OFFICE_ID, matching the branch
                // builder's select names.
                deleteQuery.addJoin(new Join(Table.getTable("InvTechHWBranchSummary"), derivedTable, new String[]{"HW_ID", "TECH_ID", "BRANCH_OFFICE_ID"}, new String[]{"HW_ID", "LOGIN_ID", "BRANCH_OFFICE_ID"}, 1));
            }
            else{
                deleteQuery = new DeleteQueryImpl("InvHWBranchSummary");
                mainQueryCriteria = mainQueryCriteria.and(new Criteria( Column.getColumn("InvHW", "CUSTOMER_ID"), customerID, 8)) ;
                deleteQuery.addJoin(new Join("InvHWBranchSummary", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
                deleteQuery.addJoin(new Join(Table.getTable("InvHWBranchSummary"), derivedTable, new String[]{"HW_ID", "BRANCH_OFFICE_ID"}, new String[]{"HW_ID","BRANCH_OFFICE_ID"}, 1));
            }
            deleteQuery.setCriteria(mainQueryCriteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "DELETE QUERY: {0}",RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            DataAccess.delete(deleteQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to delete Rows : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while deleteBranchHWSummary! ",e);
            throw e;
        }
    }
    
    /**
     * Removes customer-wide (or per technician) software summary rows whose software no longer
     * appears in the branch summary rollup, so run it against branch tables already pruned by
     * deleteBranchSWSummary; pairs with upsertSWSummary.
     */
    @Override
    public void deleteSWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "deleteSWSummary";
        try {
            long startTime = System.currentTimeMillis();
            String mainTable = technicianID != null ? "InvTechSWBranchSummary" : "InvSWBranchSummary";
        
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(mainTable));
            // The inner query repeats the rollup of upsertSWSummary (same source table, filters
            // and grouping) without the timestamp column, so its rows mark the keys that are still
            // valid.
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5);
            // Customer filter on InvSW.CUSTOMER_ID keeps SUBQ within the given customers.
            criteria =  criteria.and(new Criteria( Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8)) ;

            Column softwareId = new Column(mainTable, "SOFTWARE_ID");
            Column sw_count = new Column(mainTable, "SW_COUNT");
            sw_count = sw_count.summation();
            sw_count.setColumnAlias("SW_COUNT");
            selectQuery.addSelectColumn(softwareId);
            selectQuery.addSelectColumn(sw_count);
            selectQuery.addJoin(new Join(mainTable, "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            
            List groupByColumns = new ArrayList();
            if(technicianID != null){
                Column techID = Column.getColumn("InvTechSWBranchSummary", "TECH_ID");
                // In the technician path TECH_ID is filtered, selected and grouped, so SUBQ
                // exposes SOFTWARE_ID and TECH_ID for the join below.
                techID.setType(Types.BIGINT);
                criteria = criteria.and( new Criteria(techID, technicianID, 8) );
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
            }
            groupByColumns.add(softwareId);
            
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(groupByClause);
            // The grouped rollup becomes derived table SUBQ, whose SOFTWARE_ID and TECH_ID names
            // the join keys depend on.
            DerivedTable derivedTable = new DerivedTable("SUBQ", selectQuery);
            // A summary row whose SUBQ.SOFTWARE_ID is null after the type 1 join has no matching
            // rollup group and is the one deleted.
            Criteria mainQueryCriteria = new Criteria(Column.getColumn( "SUBQ", "SOFTWARE_ID"), null, 0);
            mainQueryCriteria = mainQueryCriteria.and( new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5) );
            DeleteQuery deleteQuery;
            if( technicianID != null){
                deleteQuery = new DeleteQueryImpl("InvTechSWSummary");
                mainQueryCriteria = mainQueryCriteria.and( new Criteria( Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8) );
                Column techID = Column.getColumn("InvTechSWSummary", "TECH_ID");
                mainQueryCriteria = mainQueryCriteria.and( new Criteria( techID, technicianID, 8) ) ;
                deleteQuery.addJoin(new Join("InvTechSWSummary", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                // Technician rows are matched on both SOFTWARE_ID and TECH_ID, so a software still
                // present for one technician is not kept for another.
                deleteQuery.addJoin(new Join(Table.getTable("InvTechSWSummary"), derivedTable, new String[]{"SOFTWARE_ID", "TECH_ID"}, new String[]{"SOFTWARE_ID", "TECH_ID"}, 1));
            }
            else{
                deleteQuery = new DeleteQueryImpl("InvSWSummary");
                mainQueryCriteria = mainQueryCriteria.and ( new Criteria( Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 8)) ;
                deleteQuery.addJoin(new Join("InvSWSummary", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                // Customer rows are matched on SOFTWARE_ID alone.
                deleteQuery.addJoin(new Join(Table.getTable("InvSWSummary"), derivedTable, new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            }
            deleteQuery.setCriteria(mainQueryCriteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "DELETE QUERY : {0}",RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            DataAccess.delete(deleteQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to delete Rows : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while deleteSWSummary! ",e);
            throw e;
        }
    }
    
    /**
     * Removes customer-wide (or per technician) hardware summary rows whose HW_ID no longer
     * appears in the branch hardware rollup; pairs with upsertHWSummary.
     */
    @Override
    public void deleteHWSummary(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime) throws Exception {
        String sourceMethod = "deleteHWSummary";
        try {
            long startTime = System.currentTimeMillis();
            String mainTable = technicianID != null ? "InvTechHWBranchSummary" : "InvHWBranchSummary";
        
            // Inner query mirrors the upsertHWSummary rollup over the branch hardware table, with
            // the same DB_UPDATED_TIME and customer filters.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(mainTable));
            Criteria criteria = new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5);
            criteria =  criteria.and(new Criteria( Column.getColumn("InvHW", "CUSTOMER_ID"), customerID, 8)) ;

            // Despite its name, this variable holds the HW_ID column of the branch hardware table,
            // which is what SUBQ exposes as HW_ID.
            Column softwareId = new Column(mainTable, "HW_ID");
            Column HW_count = new Column(mainTable, "HW_COUNT");
            HW_count = HW_count.summation();
            HW_count.setColumnAlias("HW_COUNT");
            selectQuery.addSelectColumn(softwareId);
            selectQuery.addSelectColumn(HW_count);
            selectQuery.addJoin(new Join(mainTable, "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
            List groupByColumns = new ArrayList();
            if(technicianID != null){
                Column techID = Column.getColumn("InvTechHWBranchSummary", "TECH_ID");
                techID.setType(Types.BIGINT);
                criteria = criteria.and( new Criteria(techID, technicianID, 8) );
                selectQuery.addSelectColumn(techID);
                groupByColumns.add(techID);
            }
            groupByColumns.add(softwareId);
            
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setCriteria(criteria);
            selectQuery.setGroupByClause(groupByClause);
            DerivedTable derivedTable = new DerivedTable("SUBQ", selectQuery);
            // The null test on SUBQ.HW_ID targets summary rows whose HW_ID has no rollup group.
            Criteria mainQueryCriteria = new Criteria(Column.getColumn( "SUBQ", "HW_ID"), null, 0);
            mainQueryCriteria = mainQueryCriteria.and( new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5) );
            DeleteQuery deleteQuery;
            if( technicianID != null){
                deleteQuery = new DeleteQueryImpl("InvTechHWSummary");
                mainQueryCriteria = mainQueryCriteria.and( new Criteria( Column.getColumn("InvHW", "CUSTOMER_ID"), customerID, 8) );
                Column techID = Column.getColumn("InvTechHWSummary", "TECH_ID");
                techID.setType(Types.BIGINT);
                mainQueryCriteria = mainQueryCriteria.and( new Criteria( techID, technicianID, 8) );
                deleteQuery.addJoin(new Join("InvTechHWSummary", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
                // Technician rows match on HW_ID and TECH_ID against the SUBQ columns of the same
                // names.
                deleteQuery.addJoin(new Join(Table.getTable("InvTechHWSummary"), derivedTable, new String[]{"HW_ID", "TECH_ID"}, new String[]{"HW_ID", "TECH_ID"}, 1));
            }
            else{
                deleteQuery = new DeleteQueryImpl("InvHWSummary");
                mainQueryCriteria = mainQueryCriteria.and( new Criteria( Column.getColumn("InvHW", "CUSTOMER_ID"), customerID, 8) );
                deleteQuery.addJoin(new Join("InvHWSummary", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
                deleteQuery.addJoin(new Join(Table.getTable("InvHWSummary"), derivedTable, new String[]{"HW_ID"}, new String[]{"HW_ID"}, 1));
            }
            deleteQuery.setCriteria(mainQueryCriteria);
            SyMLogger.info(logger, sourceClass, sourceMethod, "DELETE QUERY: {0}",RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
            DataAccess.delete(deleteQuery);
            long endTime = System.currentTimeMillis();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to delete Rows : {0} ms." ,endTime - startTime);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while deleteHWSummary! ",e);
            throw e;
        }
    }
    /**
     * Appends six counted CASE columns to the given query: three software categories from InvSW
     * (SW_TYPE 1, SW_TYPE 2, IS_USAGE_PROHIBITED 2) and three compliance states from
     * InvSWLicenseUsage.COMPLIANT_STATUS (2, 1, 0); the query must already join both tables, and
     * callers rely on these columns coming last.
     */
    public void addSoftwareColumns(SelectQuery selectQuery) {
        
        // A CASE with one WHEN returning 1 and no ELSE yields NULL for other rows, so its COUNT
        // equals the number of rows meeting the criterion; three rows meeting the COMMERCIAL
        // criterion out of five give COMMERCIAL 3.
        CaseExpression commercial = new CaseExpression("COMMERCIAL");
        commercial.addWhen(new Criteria(Column.getColumn("InvSW","SW_TYPE"), 1, 0), 1);

        CaseExpression nonCommercial = new CaseExpression("NONCOMMERCIAL");
        nonCommercial.addWhen(new Criteria(Column.getColumn("InvSW", "SW_TYPE"), 2, 0), 1);
        
        CaseExpression prohibited = new CaseExpression("PROHIBITED");
        prohibited.addWhen(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), 2, 0), 1);
        
        CaseExpression inCompliance = new CaseExpression("INCOMPLIANCE");
        // COMPLIANT_STATUS 2 is counted under the IN_COMPLIANCE alias, 1 under OVER_LICENSED and 0
        // under UNDER_LICENSED, matching updateLicenceCounts.
        inCompliance.addWhen(new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), 2, 0), 1);
        
        CaseExpression overLicensed = new CaseExpression("OVERLICENSED");
        overLicensed.addWhen(new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), 1, 0), 1);
        
        CaseExpression underLicensed = new CaseExpression("UNDERLICENSED");
        underLicensed.addWhen(new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), 0, 0), 1);
        
        Column commercialCount = commercial.count();
        commercialCount.setColumnAlias("COMMERCIAL");
        Column nonCommercialCount = nonCommercial.count();
        nonCommercialCount.setColumnAlias("NONCOMMERCIAL");
        Column prohibitedCount = prohibited.count();
        prohibitedCount.setColumnAlias("PROHIBITED");
        
        Column inComplianceCount = inCompliance.count();
        inComplianceCount.setColumnAlias("IN_COMPLIANCE");
        Column overLicensedCount = overLicensed.count();
        overLicensedCount.setColumnAlias("OVER_LICENSED");
        Column underLicensedCount = underLicensed.count();
        underLicensedCount.setColumnAlias("UNDER_LICENSED");

        // This order, COMMERCIAL, NONCOMMERCIAL, PROHIBITED, IN_COMPLIANCE, OVER_LICENSED,
        // UNDER_LICENSED, is what the insert column lists of the update methods expect after their
        // key and total columns.
        selectQuery.addSelectColumn(commercialCount);
        selectQuery.addSelectColumn(nonCommercialCount);
        selectQuery.addSelectColumn(prohibitedCount);
        selectQuery.addSelectColumn(inComplianceCount);
        selectQuery.addSelectColumn(overLicensedCount);
        selectQuery.addSelectColumn(underLicensedCount);
    }
    
    /**
     * Groups installed software by domain and managed software (and by technician login when
     * technicianID is non-null), counting installation rows as SW_COUNT when isCountColumnNeeded
     * is true; upsertDomainSWSummary inserts the result and deleteDomainSWSummary uses it, without
     * the count, as SUBQ.
     */
    public SelectQuery getSWDomainSelectQuery(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime, boolean isCountColumnNeeded) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
        
        // Joins every installation to its managed software, to InvSW through MANAGED_SW_ID, to its
        // computer and to the computer's Resource row; all are type 2 joins.
        selectQuery.addJoin(new Join("InvSWInstalled", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        selectQuery.addJoin(new Join("InvManagedSW", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        selectQuery.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            
        // Only computers whose MANAGED_STATUS meets this test with the value 61L are counted, and
        // InvSW.DB_UPDATED_TIME is checked against lastFullSummaryGenTime with comparator 5.
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61L, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5));
            
        Column softwareID = new Column("InvManagedSW", "MANAGED_SW_ID");
        // The domain id is read from the derived table aliased MANAGED_DOMAINS that
        // getManagedDomainTable returns, so that alias must not change.
        Column domainId = new Column("MANAGED_DOMAINS", "RESOURCE_ID");

        selectQuery.addSelectColumn(softwareID);
        List groupByColumns =new ArrayList();

        // The technician path adds a LOGIN_ID dimension from UserResourceMapping and selects it
        // right after MANAGED_SW_ID.
        if(technicianID != null){
            selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            // Resources are matched to domains by NetBIOS name only, because the technician form
            // of the domain table carries no CUSTOMER_ID column.
            selectQuery.addJoin(new Join( Table.getTable("Resource"), getManagedDomainTable(technicianID, customerID), new String[]{"DOMAIN_NETBIOS_NAME"},  new String[]{"NAME"}, 2));
            
            Column techID = Column.getColumn("UserResourceMapping", "LOGIN_ID");
            techID.setType(Types.BIGINT);
            criteria = criteria.and(new Criteria(techID, technicianID, 8)) ;
            
            selectQuery.addSelectColumn(techID);
            groupByColumns.add(techID);
        }
        else{
            // The customer path matches on both CUSTOMER_ID and name, so equally named domains of
            // different customers do not get mixed.
            selectQuery.addJoin(new Join(Table.getTable("Resource"), getManagedDomainTable(technicianID, customerID), new String[]{"CUSTOMER_ID","DOMAIN_NETBIOS_NAME"}, new String[]{ "CUSTOMER_ID","NAME"}, 2));            
        }
        // Both paths filter Resource.CUSTOMER_ID by the customer array, so technician groupings
        // stay within those customers too.
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 8));
        selectQuery.addSelectColumn(domainId);

        // SW_COUNT counts COMPUTER_ID rows per group; a software installed on computers 101 and
        // 102 of one domain yields SW_COUNT 2 for that pair.
        if(isCountColumnNeeded) {
            Column softwareCount = new Column("InvSWInstalled", "COMPUTER_ID").count();
            softwareCount.setColumnAlias("SW_COUNT");
            selectQuery.addSelectColumn(softwareCount);
        }

        // Grouping order is [LOGIN_ID], domain, software, giving one row per combination.
        groupByColumns.add(domainId);
        groupByColumns.add(softwareID);
            
        selectQuery.setCriteria(criteria);
        GroupByClause groupByClause = new GroupByClause(groupByColumns);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }
    
    /**
     * Groups installed software by branch office and managed software (and by technician login
     * when technicianID is non-null), optionally counting installations as SW_COUNT;
     * upsertBranchSWSummary inserts it and deleteBranchSWSummary reuses it as SUBQ.
     */
    public SelectQuery getSWBranchSelectQuery(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime, boolean isCountColumnNeeded) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));

        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "InvSWInstalled", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvSWInstalled", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        selectQuery.addJoin(new Join("InvManagedSW", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        // Branch membership comes from BranchMemberResourceRel through a type 2 join, so the
        // grouping only includes computers that have a row there.
        selectQuery.addJoin(new Join("ManagedComputer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
        
        Criteria managedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61L, 0);
        Criteria dbUpdatedTime = new Criteria(Column.getColumn("InvSW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5);
        Criteria criteria = managedStatus.and(dbUpdatedTime);
        
        selectQuery.addSelectColumn(new Column("InvManagedSW", "MANAGED_SW_ID"));
        List groupByColumns = new ArrayList();
        
        if(technicianID != null){
            // Technician logins are mapped on BranchMemberResourceRel.RESOURCE_ID, which is the
            // computer's resource id, joined to UserResourceMapping.
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "UserResourceMapping", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
            
            Column techID = Column.getColumn("UserResourceMapping", "LOGIN_ID");
            techID.setType(Types.BIGINT);
            criteria = criteria.and(new Criteria(techID, technicianID, 8));
            
            selectQuery.addSelectColumn(techID);
            groupByColumns.add(techID);
        }
        // Customer scope uses Resource.CUSTOMER_ID in both paths.
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 8));
        // The select order becomes MANAGED_SW_ID, [LOGIN_ID], BRANCH_OFFICE_ID and then the
        // optional SW_COUNT.
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        
        if(isCountColumnNeeded){
            // Example: a software on three computers of one branch gives SW_COUNT 3 for that
            // branch and software.
            Column computerCount = new Column("InvSWInstalled", "COMPUTER_ID").count();
            computerCount.setColumnAlias("SW_COUNT");
            selectQuery.addSelectColumn(computerCount);
        }
        groupByColumns.add(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        groupByColumns.add(new Column("InvManagedSW", "MANAGED_SW_ID"));
        
        selectQuery.setCriteria(criteria);
        GroupByClause groupByClause = new GroupByClause(groupByColumns);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }
    
    /**
     * Groups hardware component rows by domain and HW_ID (and by technician login when
     * technicianID is non-null), optionally counting them as HW_COUNT; used by
     * upsertDomainHWSummary and, without the count, by deleteDomainHWSummary.
     */
    public SelectQuery getHWDomainSelectQuery(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime, boolean isCountColumnNeeded){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHWComponent"));
        selectQuery.addJoin(new Join("InvHWComponent","InvHW",new String[]{"HW_ID"},new String[]{"HW_ID"},2));
        selectQuery.addJoin(new Join("InvHWComponent","ManagedComputer",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},2));
        selectQuery.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        
        // Same computer filter as the software builders: MANAGED_STATUS tested against 61L, plus
        // InvHW.DB_UPDATED_TIME against lastFullSummaryGenTime.
        Criteria managedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61L, 0);
        Criteria dbUpdatedTime = new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5);
        Criteria criteria = managedStatus.and(dbUpdatedTime);
        
        Column hardwareID = new Column("InvHWComponent","HW_ID");
        Column domainID = new Column("MANAGED_DOMAINS","RESOURCE_ID");

        selectQuery.addSelectColumn(hardwareID);
        List groupByColumns =new ArrayList();
        
        if(technicianID != null){
            selectQuery.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
            // As in the software domain builder, the technician path joins the domain table on
            // NetBIOS name only.
            selectQuery.addJoin(new Join(Table.getTable("Resource"), getManagedDomainTable(technicianID, customerID), new String[]{"DOMAIN_NETBIOS_NAME"},  new String[]{"NAME"}, 2));
            
            // The LOGIN_ID filter is applied to the technician array directly.
            criteria =  criteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), technicianID, 8));

            selectQuery.addSelectColumn(new Column("UserResourceMapping","LOGIN_ID"));
            groupByColumns.add(new Column("UserResourceMapping","LOGIN_ID"));
        }
        else{
            // Customer path joins on CUSTOMER_ID and name to keep domains of separate customers
            // apart.
            selectQuery.addJoin(new Join(Table.getTable("Resource"), getManagedDomainTable(technicianID, customerID), new String[]{"CUSTOMER_ID","DOMAIN_NETBIOS_NAME"}, new String[]{ "CUSTOMER_ID","NAME"}, 2));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 8));

        groupByColumns.add(domainID);
        groupByColumns.add(hardwareID);
        // Select order is HW_ID, [LOGIN_ID], domain RESOURCE_ID, then the optional HW_COUNT.
        selectQuery.addSelectColumn(domainID);
        
        if(isCountColumnNeeded){
            // HW_COUNT counts component rows in the group, so an HW_ID reported by two computers
            // of one domain gives 2.
            Column computerCount = new Column("InvHWComponent","HW_ID").count();
            computerCount.setColumnAlias("HW_COUNT");
            selectQuery.addSelectColumn(computerCount);
        }
        selectQuery.setCriteria(criteria);
        GroupByClause groupByClause=new GroupByClause(groupByColumns);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }
    
    /**
     * Groups hardware component rows by branch office and HW_ID (and by technician login when
     * technicianID is non-null), optionally counting them as HW_COUNT; feeds upsertBranchHWSummary
     * and deleteBranchHWSummary.
     */
    public SelectQuery getHWBranchSelectQuery(Long[] technicianID, Long[] customerID, Long lastFullSummaryGenTime, boolean isCountColumnNeeded) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "InvHWComponent", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));
        selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        // Branch membership again comes from a type 2 join to BranchMemberResourceRel.
        selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        
        Criteria managedStatus = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61L, 0);
        Criteria dbUpdatedTime = new Criteria(Column.getColumn("InvHW", "DB_UPDATED_TIME"), lastFullSummaryGenTime, 5);
        Criteria criteria = managedStatus.and(dbUpdatedTime);
        
        Column hardwareID = new Column("InvHWComponent","HW_ID");
        Column branchOfficeID = new Column("BranchMemberResourceRel","BRANCH_OFFICE_ID");
        
        selectQuery.addSelectColumn(hardwareID);
        List groupByColumns = new ArrayList();
        
        if(technicianID != null){
            // Technician logins attach to the computer through
            // BranchMemberResourceRel.RESOURCE_ID.
            selectQuery.addJoin(new Join("BranchMemberResourceRel", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

            Column techID =  Column.getColumn("UserResourceMapping","LOGIN_ID");
            techID.setType(Types.BIGINT);
            criteria =  criteria.and(new Criteria(techID, technicianID, 8));
            
            selectQuery.addSelectColumn(techID);
            groupByColumns.add(techID);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 8));
        // Select order: HW_ID, [LOGIN_ID], BRANCH_OFFICE_ID, then the optional HW_COUNT.
        selectQuery.addSelectColumn(branchOfficeID);
        
        if(isCountColumnNeeded){
            Column  computerCount = new Column("InvHWComponent","HW_ID").count();
            computerCount.setColumnAlias("HW_COUNT");
            selectQuery.addSelectColumn(computerCount);
        }
        groupByColumns.add(branchOfficeID);
        groupByColumns.add(hardwareID);
        
        selectQuery.setCriteria(criteria);
        GroupByClause groupByClause=new GroupByClause(groupByColumns);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }

    /**
     * Builds the derived table MANAGED_DOMAINS of managed domain resources (RESOURCE_ID and NAME)
     * that the domain builders join by NetBIOS name; for technicians it limits domains to names
     * found on their resources, otherwise it adds CUSTOMER_ID and limits to the given customers.
     */
    private DerivedTable getManagedDomainTable(Long[] technicianID, Long[] customerId) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addSelectColumn(new Column("Resource","RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource","NAME"));
        if(technicianID != null) {
            // The technician form filters DOMAIN_NETBIOS_NAME against the subquery from
            // getDomainNames, using comparator 8 with the extra false argument.
            selectQuery.setCriteria(new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"), getDomainNames(technicianID), 8, false));
        }
        else {
            // CUSTOMER_ID is selected only in the customer form, which is why only the customer
            // paths of the domain builders join on it.
            selectQuery.addSelectColumn(new Column("Resource","CUSTOMER_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, 8));
        }
        // The alias MANAGED_DOMAINS is referenced by name in the domain builders' select and group
        // columns.
        return new DerivedTable("MANAGED_DOMAINS", selectQuery);
    }

    /**
     * Returns a subquery column listing the domain NetBIOS names of resources mapped to the given
     * technician logins; grouping by the name returns each name once.
     */
    private DerivedColumn getDomainNames(Long[] technicianID){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        
        Column techID =  new Column("UserResourceMapping","LOGIN_ID");
        techID.setType(Types.BIGINT);
        selectQuery.setCriteria(new Criteria( techID, technicianID,  8));
        Column domainName = new Column("Resource", "DOMAIN_NETBIOS_NAME");
        // Grouping on the only selected column removes duplicates, so a domain shared by many
        // resources appears once in the list.
        List groupByColumns = new ArrayList();
        groupByColumns.add(domainName);
        GroupByClause groupByClause = new GroupByClause( groupByColumns);
        selectQuery.addSelectColumn(domainName);
        selectQuery.setGroupByClause(groupByClause);
        return new DerivedColumn("DOMAIN_NETBIOS_NAME", selectQuery);
    }
}
