package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Builds inventory summary figures: software counts by type, license compliance and expiry counts,
 * and the per-customer or per-technician lists of recently installed software.
 */
public class InvSummaryGenerator {

    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    private static String sourceClass = "InvSummaryGenerator";

    /**
     * Counts distinct managed software installed on computers within the current scope, narrowed
     * by each non-null argument; a null argument adds no filter. Query and SQL errors are logged
     * and rethrown, so the caller must handle them.
     */
    private static int getSWCountbyType(String domainName, Long branchOfficeID, Integer swType, Long customerID, Long technicianID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "getSWCountbyType";
        Connection conn = null;
        DataSet ds = null;
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountbyType started");
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
            query.addJoin(new Join("Resource","InvSWInstalled",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},2));
            query.addJoin(new Join("InvSWInstalled","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},2));
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            // The scope criteria comes first and every filter below is and-ed onto it, so the
            // optional arguments can only narrow the scope, never widen it.
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();
            if(domainName != null){
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false));
            }
            if(branchOfficeID != null){
                query.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));
            }
            if(technicianID != null){
                // Under MSP the technician is matched through the customers mapped to their login,
                // so every computer of those customers counts. Otherwise the technician is matched
                // per computer through UserResourceMapping.
                if(isMSP){
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
                    query.addJoin(new Join("LoginUserCustomerMapping","AaaLogin",new String[]{"DC_USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), technicianID, QueryConstants.EQUAL));
                } else{
                    query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL));
                }
            }
            if(swType != null){
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW","SW_TYPE"),swType,QueryConstants.EQUAL));
            }

            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            // Counting distinct MANAGED_SW_ID means one managed software installed on, say, 40
            // computers adds 1 to the count, not 40.
            Column selectCol = new Column("InvManagedSW", "MANAGED_SW_ID").distinct().count();
            query.addSelectColumn(selectCol);
            RelationalAPI relapi = RelationalAPI.getInstance();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get audit summary count : " + relapi.getSelectSQL(query));
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            // If the query returns no row the count stays 0.
            if(ds.next()){
                count = (Integer) ds.getValue(1);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "count obtained after query : " + count);
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting software count by type", ex);
            throw ex;
        }finally{
            try {
                if(conn!=null){
                    conn.close();
                }
                if(ds!=null){
                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                throw e;
            }
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Software Count for SW_TYPE = " + swType + " is : " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountbyType ended returning " + count);
        return count;
    }

    /**
     * Fills the given hashtable in place and returns that same instance. The codes 2, 1 and 0 map
     * to in-compliance, over-licensed and under-licensed. Each lookup returns 0 on a data access
     * error, so an error shows up as a zero count.
     */
    private Hashtable generateLicenseSummary(Hashtable completeSummaryHash) {
        int inCompliance = getSWCountByComplianceType(2);
        int overLicensed = getSWCountByComplianceType(1);
        int underLicensed = getSWCountByComplianceType(0);
        int expiredLicense = getExpiredLicensesCount();
        completeSummaryHash.put("UNDER_LICENSED", new Integer(underLicensed));
        completeSummaryHash.put("OVER_LICENSED", new Integer(overLicensed));
        completeSummaryHash.put("IN_COMPLIANCE", new Integer(inCompliance));
        completeSummaryHash.put("LIC_EXPIRED", new Integer(expiredLicense));
        return completeSummaryHash;
    }

    private int getExpiredLicensesCount() {
        String sourceMethod = "getExpiredLicensesCount";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getExpiredLicensesCount started");
        int count = 0;
        try {
            // licenses whose expiry date is set and lies at least one day in the past
            long timeNow = System.currentTimeMillis();
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int. A multiple of more
            // than 24 days would overflow int arithmetic before the subtraction, so such a change
            // needs a long operand.
            timeNow = timeNow - (1000 * 60 * 60 * 24);//reducing 1 day from curr time
            Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(timeNow), 6);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(0l), 5));
            // Every matching row is loaded only to be counted, so the cost grows with the number
            // of expired licenses.
            DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseDetails", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained for license expired count : " + dobj);
            if(dobj.containsTable("InvSWLicenseDetails")){
                count = dobj.size("InvSWLicenseDetails");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while getting expired license count", ex);
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Total no of expired licenses is : " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getExpiredLicensesCount ended returning " + count);
        return count;
    }

    /**
     * Returns the number of InvSWLicenseUsage rows with the given status. Both a data access error
     * and an absent table give 0, so the caller cannot tell them apart from "no rows".
     */
    private int getSWCountByComplianceType(int complianceType) {
        String sourceMethod = "getSWCountByComplianceType";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountByComplianceType started");
        int count = 0;
        try {
            //select * from InvSWLicenseUsage where COMPLIANT_STATUS = ?
            Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"), new Integer(complianceType), QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseUsage", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject obtained for license compliance summary for compliance status " + complianceType + " : " +dobj);
            if(dobj.containsTable("InvSWLicenseUsage")){
                count = dobj.size("InvSWLicenseUsage");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting sw compliance count", ex);
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Total no of licenses for compliance type "+ complianceType +" is : " + count);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getSWCountByComplianceType ended returning " + count);
        return count;
    }

    /**
     * Replaces the stored recent-software rows for one customer with the current top entries. A
     * query error inside getRecentSoftwareDetails yields an empty list.
     */
    public static void generateRecentSWSummary(Long customerID) {
        String sourceMethod = "generateRecentSWSummary";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary started");
        try {
            List recentSWSummaryHash = getRecentSoftwareDetails(customerID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "recentSWSummaryHash obtained " + recentSWSummaryHash);
            Criteria criteria = null;
            if (customerID != null) {
                criteria = new Criteria(Column.getColumn("InvCustRecentlyInstalledSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            }
            // Old rows are deleted only when there is something to put in their place. An empty
            // result, including one caused by a failed query, therefore leaves the previous list
            // in place instead of clearing it.
            if (recentSWSummaryHash.size() > 0) {
            DataAccess.delete("InvCustRecentlyInstalledSW", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted all the rows from InvCustTechRecentlyInstalledSW for the customer id : " + customerID);
            }
            DataObject dobj = new WritableDataObject();
            Iterator iterator = recentSWSummaryHash.iterator();
            while(iterator.hasNext()){
                Hashtable recentSWHash = (Hashtable) iterator.next();
                Row row = new Row("InvCustRecentlyInstalledSW");
                // Each row takes customerID as passed in, matching the criteria used for the
                // delete above.
                row.set("CUSTOMER_ID", customerID);
                row.set("SOFTWARE_ID", recentSWHash.get("SOFTWARE_ID"));
                row.set("INSTALLED_TIME", recentSWHash.get("INSTALLED_TIME"));
                row.set("INSTALLED_COMPUTER", recentSWHash.get("INSTALLED_COMPUTER"));
                dobj.addRow(row);
            }

            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "successfully updated InvRecentlyInstalledSW with new software");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary ends");
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while generating recent sw summary", ex);
        }
    }

    /**
     * Unlike the customer-only variant, this deletes the customer and technician rows
     * unconditionally. An empty result therefore leaves the table with no rows for this pair.
     */
    public static void generateRecentSWSummary(Long customerID, Long technicianID) {
        String sourceMethod = "generateRecentSWSummary";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary started");
        try {
            List recentSWSummaryHash = getRecentSoftwareDetails(customerID, technicianID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "recentSWSummaryHash obtained " + recentSWSummaryHash);
            Criteria criteria = new Criteria(Column.getColumn("InvCustTechRecentlyInstalledSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvCustTechRecentlyInstalledSW", "TECH_ID"), technicianID, QueryConstants.EQUAL));
            DataAccess.delete("InvCustTechRecentlyInstalledSW", criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted all the rows from InvCustTechRecentlyInstalledSW for the customer id : " + customerID);
            DataObject dobj = new WritableDataObject();
            Iterator iterator = recentSWSummaryHash.iterator();
            while(iterator.hasNext()){
                Hashtable recentSWHash = (Hashtable) iterator.next();
                Row row = new Row("InvCustTechRecentlyInstalledSW");
                row.set("CUSTOMER_ID", customerID);
                row.set("TECH_ID", technicianID);
                row.set("SOFTWARE_ID", recentSWHash.get("SOFTWARE_ID"));
                row.set("INSTALLED_TIME", recentSWHash.get("INSTALLED_TIME"));
                row.set("INSTALLED_COMPUTER", recentSWHash.get("INSTALLED_COMPUTER"));
                dobj.addRow(row);
            }
            SyMUtil.getPersistence().update(dobj);
            SyMLogger.info(logger, sourceClass, sourceMethod, "successfully updated InvCustTechRecentlyInstalledSW with new software");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "method generateRecentSWSummary ends");
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while generating recent sw summary", ex);
        }
    }

    /**
     * Returns at most five entries for the customer, newest install first, each as a hashtable
     * with SOFTWARE_ID, INSTALLED_TIME and INSTALLED_COMPUTER. Query and SQL errors are logged and
     * yield whatever was read so far, possibly an empty list.
     */
    private static List getRecentSoftwareDetails(Long customerID) {
        String sourceMethod = "getRecentSoftwareDetails";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails started");
        List recentSWDetails = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            //select InvSW.SOFTWARE_ID,max(InvSWInstalled.INSTALLED_DATE),Resource.NAME from InvSW inner join InvSWInstalled 
            //on InvSW.SOFTWARE_ID=InvSWInstalled.SOFTWARE_ID 
            //inner join ManagedComputer on InvSWInstalled.COMPUTER_ID=ManagedComputer.RESOURCE_ID 
            //inner join Resource on ManagedComputer.RESOURCE_ID=Resource.RESOURCE_ID 
            //where InvSWInstalled.INSTALLED_DATE > ? and InvSW.CUSTOMER_ID=? and ManagedComputer.MANAGED_STATUS = ? 
            //group by InvSW.SOFTWARE_ID,Resource.NAME order by max(InvSWInstalled.INSTALLED_DATE) desc limit 0,5
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("InvSWInstalled", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            Column installedDate = new Column("InvSWInstalled", "INSTALLED_DATE");
            Column installedDateMax = installedDate.maximum();
            // The name and alias are set so the aggregate has a fixed name in the generated SQL,
            // instead of a bare expression.
            installedDateMax.setColumnName("Installed_Date_Maximum");
            installedDateMax.setColumnAlias("Installed_Date_Maximum");
            selectQuery.addSelectColumn(installedDateMax);
            Column compColumn = Column.getColumn("Resource", "NAME");
            selectQuery.addSelectColumn(compColumn);
            Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"), new Long(1), 5);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // Grouping by software and computer name means the same software installed on two
            // computers yields two entries, each with the latest install time on that computer.
            Column groupByCol = Column.getColumn("InvSW", "SOFTWARE_ID");
            List groupColList = new ArrayList();
            groupColList.add(groupByCol);
            groupColList.add(compColumn);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            selectQuery.setGroupByClause(groupByClause);
            // Sorting on the maximum rather than the raw column keeps the sort valid under GROUP
            // BY. Descending order puts the most recent installs inside the five-row range.
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWInstalled", "INSTALLED_DATE").maximum(), false);
            selectQuery.addSortColumn(sortColumn);
            Range range = new Range(1, 5);
            selectQuery.setRange(range);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to recent sw installed : " + selectQuery);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            // The getValue indexes follow the order of addSelectColumn above: software id, maximum
            // install date, then computer name. Reordering the select columns requires changing
            // these indexes.
            while(ds.next()){
                Long swID = (Long) ds.getValue(1);
                Long date = (Long) ds.getValue(2);
                // Each Resource.NAME in the result must be non-null. A null here throws
                // NullPointerException, which the catch blocks below do not handle, so it leaves
                // the method after the finally block runs.
                String computerName = ds.getValue(3).toString();
                Hashtable recentSWHash = new Hashtable();
                recentSWHash.put("SOFTWARE_ID", swID);
                recentSWHash.put("INSTALLED_TIME", date);
                recentSWHash.put("INSTALLED_COMPUTER", computerName);
                recentSWDetails.add(recentSWHash);
            }
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while getting recent software details", ex);
        }finally{
            try {
                if(conn!=null){
                    conn.close();
                }
                if(ds!=null){
                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "method getRecentSoftwareDetails ended returning " + recentSWDetails);
        return recentSWDetails;
    }
}
