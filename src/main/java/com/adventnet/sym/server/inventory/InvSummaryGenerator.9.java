package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Fills the per-technician counts on an InvTechCompleteSummary row of the given DataObject. Each
 * method changes that row and returns the same DataObject it was given.
 */
public class InvSummaryGenerator {

    private static Logger logger = Logger.getLogger("InvSummaryGenerationLog");
    private static String sourceClass = "InvSummaryGenerator";

    /**
     * Sets COMMERCIAL_SW, NON_COMMERCIAL_SW, TOTAL_SW and PROHIBITED_SW from live inventory.
     * Errors are logged and rethrown unchanged.
     */
    private static DataObject generateSWCountForTechnicianFromSummary(DataObject dataObject, Long technicianID, Long customerID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "generateSWCountForTechnician";

        Connection conn = null;
        DataSet ds = null;
        try {
            Row summaryCountRow;
            // In MSP mode the DataObject holds a summary row for each customer, so the row is
            // picked by customer. Otherwise the first row is used. A matching row must already
            // exist.
            if (isMSP) {
                summaryCountRow = dataObject.getRow("InvTechCompleteSummary", new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerID, 0));
            }
            else {
                summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            }
            SelectQuery query = new SelectQueryImpl(new Table("InvManagedSW"));
            query.addJoin(new Join("InvManagedSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            query.addJoin(new Join("InvManagedSW", "InvSW", new String[] {"MANAGED_SW_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            query.addJoin(new Join("InvSWInstalled", "Resource", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, 2));
            query.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
            // Distinct count, so software installed on several computers counts once in each
            // group.
            Column swCountCol = new Column("InvManagedSW", "MANAGED_SW_ID").distinct().count();
            Column customerIDCol = new Column("Resource", "CUSTOMER_ID");
            Column swTypeCol = new Column("InvSW", "SW_TYPE");

            Column loginIDCol;
            // In MSP mode a technician reaches computers through their customer. Otherwise the
            // technician reaches them through the per-resource user mapping. loginIDCol follows
            // whichever mapping is joined and is used in both the filter and the grouping.
            if (isMSP) {
                query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, 2));
                query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] {"DC_USER_ID"}, new String[] {"USER_ID"}, 2));
                loginIDCol = new Column("AaaLogin", "LOGIN_ID");
            }
            else {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
                loginIDCol = new Column("UserResourceMapping", "LOGIN_ID");
            }
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria().and(new Criteria(loginIDCol, technicianID, 0)).and(new Criteria(customerIDCol, customerID, 0));

            query.setCriteria(criteria);
            // The first three select columns match the group columns. Rows are read by position: 1
            // customer, 2 software type, 3 login, 4 count. Reordering the addSelectColumn calls
            // breaks the getValue indices below.
            List groupByColsList = new ArrayList();
            groupByColsList.add(customerIDCol);
            groupByColsList.add(swTypeCol);
            groupByColsList.add(loginIDCol);
            GroupByClause groupByClause = new GroupByClause(groupByColsList);
            query.setGroupByClause(groupByClause);

            query.addSelectColumn(customerIDCol);
            query.addSelectColumn(swTypeCol);
            query.addSelectColumn(loginIDCol);
            query.addSelectColumn(swCountCol);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to get software count by sw type : " + relationalAPI.getSelectSQL(query));
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next()) {
                int swType = (Integer) ds.getValue(2);
                Integer count = (Integer) ds.getValue(4);
                // Types other than 1 and 2 set neither column but are still added to TOTAL_SW.
                switch (swType) {
                case 1:
                    summaryCountRow.set("COMMERCIAL_SW", count);
                    break;
                case 2:
                    summaryCountRow.set("NON_COMMERCIAL_SW", count);
                    break;
                }
                // TOTAL_SW grows only when it already holds a value; a null TOTAL_SW stays null.
                // For example, a starting 10 with rows counting 4 and 6 ends at 20.
                Integer totalSW = (Integer) summaryCountRow.get("TOTAL_SW");
                if (totalSW != null) {
                    summaryCountRow.set("TOTAL_SW", count + totalSW);
                }
            }
            // Reuses the first query and keeps all of its filters, adding IS_USAGE_PROHIBITED = 2.
            // Dropping software type from both select and group leaves customer, login, count, so
            // the count moves to index 3.
            criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), 0));
            query.setCriteria(criteria);
            query.removeSelectColumn(swTypeCol);
            groupByColsList = new ArrayList();
            groupByColsList.add(customerIDCol);
            groupByColsList.add(loginIDCol);
            groupByClause = new GroupByClause(groupByColsList);
            query.setGroupByClause(groupByClause);

            relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get software count by access type : " + relationalAPI.getSelectSQL(query));
            // Uses its own connection, closed in the inner finally. conn from the first query
            // stays open until the outer finally.
            Connection connection = relationalAPI.getConnection();
            DataSet prohibitedDs = relationalAPI.executeQuery(query, connection);
            try {
                while (prohibitedDs.next()) {
                    // Customer and login are each filtered to one value, so at most one group is
                    // expected. If there are several, the last row wins.
                    summaryCountRow.set("PROHIBITED_SW", (Integer) prohibitedDs.getValue(3));
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
            } finally {
                try {
                    if (connection != null) {

                        connection.close();
                    }
                    if (prohibitedDs != null) {

                        prohibitedDs.close();
                    }
                } catch (Exception e) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                }
            }
            dataObject.updateRow(summaryCountRow);
        }catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting software summary for technician..", ex);
            throw ex;
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting software summary for technician..", e);
            throw e;
        } finally {
            // Close failures are only logged, so they never replace the exception or the return
            // value.
            try {
                if (conn != null) {

                    conn.close();
                }
                if (ds != null) {

                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }
        }
        return dataObject;
    }
    
    /**
     * Sets UNDER_LICENSED, OVER_LICENSED, IN_COMPLIANCE and LIC_EXPIRED from license usage, then
     * adds the counts for licenses of uninstalled software.
     */
    private static DataObject generateSWComplianceCountForTechnician(DataObject dataObject, Long technicianID, Long customerID) throws Exception {

        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "generateSWComplianceCountForTechnician";

        Connection conn = null;
        DataSet ds = null;
        try {
            Row summaryCountRow;
            if (isMSP) {
                summaryCountRow = dataObject.getRow("InvTechCompleteSummary", new Criteria(Column.getColumn("InvTechCompleteSummary", "CUSTOMER_ID"), customerID, 0));
            }
            else {
                summaryCountRow = dataObject.getFirstRow("InvTechCompleteSummary");
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel", new String[] {"SOFTWARE_ID"}, new String[] {"MANAGED_SW_ID"}, 2));
            selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, 2));
            selectQuery.addJoin(new Join("InvSWLicense", "InvSWLicenseDetails", new String[] {"LICENSE_ID"}, new String[] {"LICENSE_ID"}, 2));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            selectQuery.addJoin(new Join("InvSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
            Column groupByColumn3;
            Criteria criteria = SoMUtil.getInstance().getScopeCriteria();


            // Only MSP mode filters by customer, on InvSWLicense.CUSTOMER_ID. Otherwise customerID
            // reaches only addLicenseCountForUninstalledSoftwares.
            if (isMSP) {
                selectQuery.addJoin(new Join("InvSWInstalled", "Resource", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, 2));
                selectQuery.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, 2));
                selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
                selectQuery.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[] {"DC_USER_ID"}, new String[] {"LOGIN_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long(technicianID.longValue()), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"), new Long(customerID.longValue()), 0));
                groupByColumn3 = new Column("AaaLogin", "LOGIN_ID");

            }
            else {
                selectQuery.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[] {"COMPUTER_ID"}, new String[] {"RESOURCE_ID"}, 2));
                
                selectQuery.addJoin(new Join("UserResourceMapping", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), new Long(technicianID.longValue()), 0));
                groupByColumn3 = new Column("UserResourceMapping", "LOGIN_ID");
            }

            selectQuery.setCriteria(criteria);
            // Distinct count, so a license linked to many installations counts once in each group.
            Column selectCol = new Column("InvSWLicense", "LICENSE_ID").distinct().count();
            Column groupByColumn1 = new Column("InvSWLicense", "CUSTOMER_ID");
            Column groupByColumn2 = new Column("InvSWLicenseUsage", "COMPLIANT_STATUS");
            List list = new ArrayList();

            list.add(groupByColumn1);
            list.add(groupByColumn2);
            list.add(groupByColumn3);
            GroupByClause groupByClause = new GroupByClause(list);
            selectQuery.setGroupByClause(groupByClause);

            selectQuery.addSelectColumn(groupByColumn1);
            selectQuery.addSelectColumn(groupByColumn2);
            selectQuery.addSelectColumn(groupByColumn3);
            selectQuery.addSelectColumn(selectCol);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get sw compliance type count : " + relationalAPI.getSelectSQL(selectQuery));
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, conn);

            while (ds.next()) {
                // Positional read: 2 is COMPLIANT_STATUS, 4 is the license count, matching the
                // select order above. Statuses other than 0, 1 and 2 set nothing.
                int complaintStatus = (Integer) ds.getValue(2);
                Integer count = (Integer) ds.getValue(4);
                switch (complaintStatus) {
                case 0:
                    summaryCountRow.set("UNDER_LICENSED", count);
                    break;
                case 1:
                    summaryCountRow.set("OVER_LICENSED", count);
                    break;
                case 2:
                    summaryCountRow.set("IN_COMPLIANCE", count);
                    break;
                }
                // This block runs once for each compliance row. If there are no such rows,
                // LIC_EXPIRED is not touched.
                long timeNow = System.currentTimeMillis();
                // One day is 24*60*60*1000 = 86,400,000 ms. The L suffix keeps the product in long
                // arithmetic.
                timeNow -= (24*60*60*1000L);
                // licenses whose expiry date lies more than a day back, leaving out unset (0) dates
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(timeNow), 6));
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"), new Long(0), 5));
                selectQuery.setCriteria(criteria);
                // Without the status column the rows hold customer, login, count, so the count is
                // read at index 3.
                selectQuery.removeSelectColumn(groupByColumn2);
                list = new ArrayList();
                list.add(groupByColumn1);
                list.add(groupByColumn3);
                groupByClause = new GroupByClause(list);
                selectQuery.setGroupByClause(groupByClause);

                relationalAPI = RelationalAPI.getInstance();
                SyMLogger.info(logger, sourceClass, sourceMethod, "Query to get expired license count by access type : " + relationalAPI.getSelectSQL(selectQuery));
                // Its own connection, closed in the finally below. conn stays open for the outer
                // result set.
                Connection connection = relationalAPI.getConnection();
                DataSet expiredDs = relationalAPI.executeQuery(selectQuery, connection);
                try {
                    while (expiredDs.next()) {
                        summaryCountRow.set("LIC_EXPIRED", (Integer) expiredDs.getValue(3));
                    }
                } catch (Exception e) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
                } finally {
                    try {
                        if (connection != null) {

                            connection.close();
                        }
                        if (expiredDs != null) {

                            expiredDs.close();
                        }
                    } catch (Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
                    }
                }
            }
            // Runs after the loop whether or not any compliance rows came back.
            addLicenseCountForUninstalledSoftwares(summaryCountRow, customerID);
            dataObject.updateRow(summaryCountRow);
        }catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (QueryConstructionException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "QueryConstructionException occurred while getting software summary for technician..", ex);
            throw ex;
        } catch (SQLException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SQLException occurred while getting software summary for technician..", ex);
            throw ex;
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting software summary for technician..", e);
            throw e;
        } finally {
            try {
                if (conn != null) {

                    conn.close();
                }
                if (ds != null) {

                    ds.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection!!", e);
            }

        }
        return dataObject;
    }
}
