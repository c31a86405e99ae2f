package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class to generate inventory data summary
 */
public class InvSummaryGenerator {
    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    private static String sourceClass = "InvSummaryGenerator";

    /**
     * Method to generate the branch office summary counts
     * for every branch office mapped to the technician
     *
     * @param currentTechnicianID --> Technician ID
     * @throws Exception
     */
    private static void generateCompleteBranchSummaryCounts(Long currentTechnicianID) throws Exception {
        String sourceMethod = "generateCompleteBranchSummaryCounts";
        try {
            // Delete the existing summary data of the specified technician
            Criteria crit = new Criteria(Column.getColumn("InvTechBranchSummary","TECH_ID"),new Long(currentTechnicianID),0);
            DataAccess.delete("InvTechBranchSummary",crit);

            crit = new Criteria(Column.getColumn("InvTechBranchOSSummary","TECH_ID"),new Long(currentTechnicianID),0);
            DataAccess.delete("InvTechBranchOSSummary",crit);

            // Each entry is a Hashtable carrying REMOTE_OFF_ID and CUSTOMER_ID. An empty or null
            // list only logs and leaves the tables emptied by the deletes above.
            List branchOfficeIDs = SoMUserHandler.getUserMappingRO(currentTechnicianID);
            if(branchOfficeIDs != null && !branchOfficeIDs.isEmpty()) {
                for(int i=0; i < branchOfficeIDs.size(); i++) {
                    Hashtable branchOfficeHash = (Hashtable) branchOfficeIDs.get(i);
                    Long newBranchOfficeID = (Long) branchOfficeHash.get("REMOTE_OFF_ID");
                    Long customerID = (Long) branchOfficeHash.get("CUSTOMER_ID");
                    Hashtable summaryInfoHash = new Hashtable();
                    summaryInfoHash.put("BRANCH_OFFICE_ID",newBranchOfficeID);
                    // Each generator receives the hash built so far and returns it, so the audit,
                    // software and compliance counts all end up in one hash that feeds a single
                    // row insert.
                    summaryInfoHash = generateAuditSummaryForTechnician(summaryInfoHash, null, newBranchOfficeID, customerID, currentTechnicianID);  //No I18N
                    summaryInfoHash = generateSWSummaryForTechnician(summaryInfoHash, null, null, newBranchOfficeID, currentTechnicianID);
                    summaryInfoHash = generateSWByComplianceForTechnician(summaryInfoHash, null, null, newBranchOfficeID, currentTechnicianID);
                    Hashtable primaryTableHash = new Hashtable();
                    primaryTableHash.put("BRANCH_OFFICE_ID",newBranchOfficeID);
                    primaryTableHash.put("TECH_ID",currentTechnicianID);
                    populateSummaryTable(summaryInfoHash,"InvTechBranchSummary",primaryTableHash);                   //No I18N
                    generateOSSummary(null, newBranchOfficeID, customerID, currentTechnicianID, null, "InvTechBranchOSSummary", primaryTableHash);
                }
            }
            else {
                SyMLogger.info(logger,sourceClass,sourceMethod,"No branch office is mapped to the technician..");      //No I18N
            }
        }
        catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while generating complete summary..",e);  //No I18N
            throw e;
        }
    }

    /**
     * To reset the summary count value for the given value and summary table name
     */
    private static DataObject resetSummaryCount(DataObject dataObject, String tableName, String primaryColumnName, Long primaryColumnID, Long technicianID) throws Exception {
        String sourceMethod = "resetSummaryCount";
        try {
        	 boolean isNewRow = false;
            Row row = null;
            // With no existing row, a new row is keyed by the given column and technician and must
            // be added. Otherwise only the first row of the table is zeroed and must be updated
            // instead. Using the wrong one of addRow/updateRow would misreport the row's state to
            // the DataObject.
            if(dataObject.isEmpty()) {
                row = new Row(tableName);
                row.set(primaryColumnName,primaryColumnID);
                row.set("TECH_ID",technicianID);
                isNewRow = true;
            }else{
            	row =dataObject.getFirstRow(tableName);
            }
            row.set("MANAGED_COMPUTER",0);                                   //No I18N
            row.set("SCAN_SUCCESS_COUNT",0);                                 //No I18N
            row.set("SCAN_FAILED_COUNT",0);                                  //No I18N
            row.set("NOT_SCANNED_COUNT",0);                                  //No I18N
            row.set("TOTAL_SW",0);                                           //No I18N
            row.set("COMMERCIAL_SW",0);                                      //No I18N
            row.set("NON_COMMERCIAL_SW",0);                                  //No I18N
            row.set("PROHIBITED_SW",0);                                      //No I18N
            row.set("UNDER_LICENSED",0);                                     //No I18N
            row.set("OVER_LICENSED",0);                                      //No I18N
            row.set("IN_COMPLIANCE",0);                                      //No I18N
            row.set("LIC_EXPIRED",0);                                        //No I18N
            row.set("TOTAL_SW_INSTALLATIONS",0);
            if(isNewRow){
            	dataObject.addRow(row);
            }else{
            	dataObject.updateRow(row);
            }
            return dataObject;
        }
        catch(DataAccessException e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while resetting summary count..",e);   //No I18N
            throw e;
        }
        catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while resetting summary count..",e);   //No I18N
            throw e;
        }
    }

    /**
     * Method to initialize the summary rows in InvTechCompleteSummary
     * for the specified customer IDs
     *
     * @param customerIDS --> Customer IDs for which rows are added
     * @param technicianID --> Technician ID
     * @throws DataAccessException
     */
    private DataObject initializeInvTechCompleteSummaryRows(DataObject dataObject, String tableName, List<Long> customerIDS, Long technicianID) throws DataAccessException {
        // Adds one zeroed summary row per customer ID. An empty list returns the DataObject
        // unchanged. A null ID in the list throws NullPointerException when it is unboxed to long.
        Iterator<Long> customerIDIterator = customerIDS.iterator();
        while(customerIDIterator.hasNext()) {
            long customerID = customerIDIterator.next();
            Row summaryRow = new Row("InvTechCompleteSummary");
            summaryRow.set("CUSTOMER_ID",new Long(customerID));
            summaryRow.set("TECH_ID", technicianID);
            summaryRow.set("MANAGED_COMPUTER",0);                                   //No I18N
            summaryRow.set("SCAN_SUCCESS_COUNT",0);                                 //No I18N
            summaryRow.set("SCAN_FAILED_COUNT",0);                                  //No I18N
            summaryRow.set("NOT_SCANNED_COUNT",0);                                  //No I18N
            summaryRow.set("TOTAL_SW",0);                                           //No I18N
            summaryRow.set("COMMERCIAL_SW",0);                                      //No I18N
            summaryRow.set("NON_COMMERCIAL_SW",0);                                  //No I18N
            summaryRow.set("PROHIBITED_SW",0);                                      //No I18N
            summaryRow.set("UNDER_LICENSED",0);                                     //No I18N
            summaryRow.set("OVER_LICENSED",0);                                      //No I18N
            summaryRow.set("IN_COMPLIANCE",0);                                      //No I18N
            summaryRow.set("LIC_EXPIRED",0);                                        //No I18N
            summaryRow.set("TOTAL_SW_INSTALLATIONS",0);
            dataObject.addRow(summaryRow);
        }
        return dataObject;
    }

    /**
     * To generate audit summary count for the managed computers for the given
     * customer ID and technician ID
     *
     * @param customerID --> Customer for which the audit summary is to be generated
     * @param technicianID --> Technician ID who can access the specified customer
     * @throws Exception
     */
    private static DataObject generateAuditCountsForTechnician(DataObject dataObject, Long technicianID, Long customerID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "generateAuditCountsForTechnician";
        Connection conn = null;
        DataSet ds = null;
        try {
            Row summaryCountRow;
            // In MSP mode the summary row is chosen per customer, so the DataObject must already
            // hold one InvTechCompleteSummary row for this customer. Otherwise the first row is
            // used for everything.
            if(isMSP) {
                summaryCountRow = dataObject.getRow("InvTechCompleteSummary", new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            else {
                summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));                                 //No I18N
            query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));    //No I18N
            // LEFT JOIN keeps managed computers that have never produced a scan status row. They
            // surface with a null SCAN_STATUS.
            query.addJoin(new Join("Resource","InvClientScanStatus",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));  //No I18N
            
            Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();

            Column groupByColumn3 = null;
            // In MSP mode the technician's scope comes through the customer-to-login mapping and
            // is also narrowed to the given customer. Otherwise it comes through the per-resource
            // user mapping. Either way the login column is part of the grouping.
            if(isMSP) {
                query.addJoin(new Join("Resource","LoginUserCustomerMapping",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.INNER_JOIN));    //No I18N
                query.addJoin(new Join("LoginUserCustomerMapping","AaaLogin",new String[]{"DC_USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));          //No I18N
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), new Long(technicianID), QueryConstants.EQUAL));  //No I18N
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),new Long(customerID),QueryConstants.EQUAL));    //No I18N
                groupByColumn3 = new Column("AaaLogin","LOGIN_ID");     //No I18N
            }
            else {
                query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));          //No I18N
                scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), new Long(technicianID), QueryConstants.EQUAL)); //No I18N
                groupByColumn3 = new Column("UserResourceMapping","LOGIN_ID");  //No I18N
            }

            query.setCriteria(scopeCriteria);

            // Counting distinct resource IDs keeps the joined mapping tables from inflating the
            // count when one computer matches several rows.
            Column selectCol = new Column("ManagedComputer","RESOURCE_ID").distinct().count();          //No I18N
            Column groupByColumn1 = new Column("Resource","CUSTOMER_ID");                               //No I18N
            Column groupByColumn2 = new Column("InvClientScanStatus","SCAN_STATUS");                     //No I18N
            List list = new ArrayList();
            list.add(groupByColumn1);
            list.add(groupByColumn2);
            list.add(groupByColumn3);
            query.addSelectColumn(groupByColumn1);
            query.addSelectColumn(groupByColumn2);
            query.addSelectColumn(groupByColumn3);
            query.addSelectColumn(selectCol);
            GroupByClause groupByClause = new GroupByClause(list);
            query.setGroupByClause(groupByClause);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get audit summary count : "+relationalAPI.getSelectSQL(query));     //No I18N
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query,conn);
            while(ds.next()) {
                // Column 2 is SCAN_STATUS. It is null when the LEFT JOIN found no
                // InvClientScanStatus row, and such computers are filed under -1 as not scanned.
                int scanStatus = ds.getValue(2) != null ? (Integer) ds.getValue(2) : -1;
                // For rows with a status, the count is column 4, the distinct computer count.
                // Null-status rows take their count from getAuditSummaryCount instead of the
                // grouped value.
                Integer count = ds.getValue(2) != null ? (Integer) ds.getValue(4) : getAuditSummaryCount(null,null,scanStatus,customerID,technicianID);
                switch(scanStatus) {
                    case -1:
                        summaryCountRow.set("NOT_SCANNED_COUNT", count);    //No I18N
                        break;
                    case 2:
                        summaryCountRow.set("SCAN_SUCCESS_COUNT", count);   //No I18N
                        break;
                    // Statuses 0 and 4 come back as separate grouped rows, so each adds to the
                    // running SCAN_FAILED_COUNT. For example, 3 and 2 give 5. This relies on the
                    // row having been zeroed beforehand.
                    case 0:
                    case 4:
                        Integer scanFailedCount = (Integer) summaryCountRow.get("SCAN_FAILED_COUNT"); // Additive: both statuses are counted as failed
                        if (scanFailedCount != null){
                            summaryCountRow.set("SCAN_FAILED_COUNT",(count + scanFailedCount));
                        }
                        break;
                }
                
                // Every grouped row adds to MANAGED_COMPUTER, including statuses with no case
                // above. The total is the sum of all status groups, e.g. 4 not scanned + 10
                // success + 5 failed = 19. A null column is left untouched rather than started.
                Integer managedCount = (Integer) summaryCountRow.get("MANAGED_COMPUTER");   //No I18N
                if (managedCount != null){
                    summaryCountRow.set("MANAGED_COMPUTER",(count + managedCount));
                }
                dataObject.updateRow(summaryCountRow);
            }
            return dataObject;
        } catch(DataAccessException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while generating audit summary count for technicians..",ex);
            throw ex;
        } catch(QueryConstructionException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"QueryConstructionException occurred while generating audit summary count for technicians..",ex);
            throw ex;
        } catch(SQLException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"SQLException occurred while generating audit summary count for technicians..",ex);
            throw ex;
        } catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while generating audit summary count for technicians..",e);
            throw e;
        }
        finally {
            // Close failures are only logged, so they never replace the exception or result of the
            // try block.
            try {
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            } catch(Exception e) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Could not close the connection!!",e);                          
            }
        }
    }

    
	private DataObject generateSWCountForTechnician(DataObject dataObject, Long technicianID) throws Exception {
        String sourceMethod = "generateSWCountForTechnician";
        Connection conn = null;
        DataSet ds = null;
        try {
            // Unlike the audit counts, the software counts always write into the first
            // InvTechCompleteSummary row, whatever the customer.
            Row summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));     //No I18N
            query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));   //No I18N
            query.addJoin(new Join("Resource","InvSWInstalled",new String[]{"RESOURCE_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));    //No I18N
            query.addJoin(new Join("Resource","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));   //No I18N
            query.addJoin(new Join("InvSWInstalled","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));           //No I18N
            // Inner joins through InvSW to InvManagedSW restrict the counts to software that has
            // an InvManagedSW entry.
            query.addJoin(new Join("InvSW","InvManagedSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));             //No I18N

            Criteria updatedScopeCriteria = SoMUtil.getInstance().getScopeCriteria();
            updatedScopeCriteria = updatedScopeCriteria.and(new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), new Long(technicianID), QueryConstants.EQUAL));   //No I18N
            updatedScopeCriteria = updatedScopeCriteria.and(new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(61), QueryConstants.EQUAL));         //No I18N
            query.setCriteria(updatedScopeCriteria);

            // The distinct MANAGED_SW_ID count keeps one software from being counted once per
            // computer it is installed on.
            Column selectCol = new Column("InvManagedSW","MANAGED_SW_ID").distinct().count();            //No I18N
            Column groupByColumn1 = new Column("Resource","CUSTOMER_ID");                                //No I18N
            Column groupByColumn2 = new Column("InvSW","SW_TYPE");                                       //No I18N
            Column groupByColumn3 = new Column("UserResourceMapping","LOGIN_ID");           //No I18N

            List list = new ArrayList();
            list.add(groupByColumn1);
            list.add(groupByColumn2);
            list.add(groupByColumn3);
            GroupByClause groupByClause = new GroupByClause(list);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(groupByColumn1);                            //No I18N
            query.addSelectColumn(groupByColumn2);                            //No I18N
            query.addSelectColumn(groupByColumn3);                            //No I18N
            query.addSelectColumn(selectCol);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get software count by sw type : "+relationalAPI.getSelectSQL(query));     //No I18N
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query,conn);
            while(ds.next()) {
                // Select order is CUSTOMER_ID, SW_TYPE, LOGIN_ID, count, so column 2 is the type
                // and column 4 the count.
                int swType =  (Integer) ds.getValue(2);
                Integer count =  (Integer) ds.getValue(4);
                switch(swType) {
                    case 1:
                        summaryCountRow.set("COMMERCIAL_SW",count);     //No I18N
                        break;
                    case 2:
                        summaryCountRow.set("NON_COMMERCIAL_SW",count); //No I18N
                        break;
                }
                // TOTAL_SW adds the count of every type row, including types other than 1 and 2.
                // For example, 7 type-1 and 3 type-2 rows give 10.
                Integer updatedCount = (Integer) summaryCountRow.get("TOTAL_SW");           //No I18N
                if(updatedCount != null) {
                    summaryCountRow.set("TOTAL_SW", (updatedCount + count));                //No I18N
                }

                //Queries to get prohibited software count
                updatedScopeCriteria = updatedScopeCriteria.and(new Criteria(Column.getColumn("InvSW","IS_USAGE_PROHIBITED"), new Integer(2), QueryConstants.EQUAL));
                query.setCriteria(updatedScopeCriteria);
                query.removeSelectColumn(groupByColumn2);
                list = new ArrayList();
                list.add(groupByColumn1);
                list.add(groupByColumn3);
                groupByClause = new GroupByClause(list);
                query.setGroupByClause(groupByClause);
                relationalAPI = RelationalAPI.getInstance();
                SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get software count by access type : "+relationalAPI.getSelectSQL(query));  //No I18N
                Connection connection = relationalAPI.getConnection();
                DataSet accessTypeDs = relationalAPI.executeQuery(query,connection);
                // Failures while reading the prohibited count are logged and swallowed. The type
                // counts gathered so far are still written back and the outer loop goes on.
                try {
                    while(accessTypeDs.next()) {
                        summaryCountRow.set("PROHIBITED_SW",(Integer)accessTypeDs.getValue(3));     //No I18N
                    }
                }
                catch(Exception e) {
                    SyMLogger.error(logger,sourceClass,sourceMethod, "Exception : ", e);
                } finally {
                    // This connection and DataSet are opened on each pass of the outer loop, so
                    // they are closed here rather than in the method's finally block.
                    try {
                        if(connection != null) {
                            connection.close();
                        }
                        if(accessTypeDs != null) {
                            accessTypeDs.close();
                        }
                    } catch(Exception e) {
                        SyMLogger.error(logger,sourceClass,sourceMethod,"Could not close the connection!!",e);                          
                    }
                }
                dataObject.updateRow(summaryCountRow);
            }
            return dataObject;
        }
        catch(DataAccessException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"DataAccessException occurred while getting software summary for technician..",ex);
            throw ex;
        } catch(QueryConstructionException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"QueryConstructionException occurred while getting software summary for technician..",ex);
            throw ex;
        } catch(SQLException ex) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"SQLException occurred while getting software summary for technician..",ex);
            throw ex;
        } catch(Exception e) {
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occurred while getting software summary for technician..",e);
            throw e;
        }
        finally {
            try {
                if(conn != null) {
                    conn.close();
                }
                if(ds != null) {
                    ds.close();
                }
            } catch(Exception e) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Could not close the connection!!",e);                          
            }
        }
    }
}
