package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Keeps per-technician software counts in InvTechSWSummary, InvTechSWDomainSummary and
 * InvTechSWBranchSummary in step with the managed-software installation data. The technician id
 * stored in each summary row is a LOGIN_ID.
 */
public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private static String sourceClass = "InvSWUtils";

    /**
     * Writes (software, technician, count) entries into InvTechSWSummary. A positive count inserts
     * or overwrites SW_COUNT. A zero count removes an existing row. Each map must carry
     * SOFTWARE_ID, TECH_ID and an Integer MANAGED_INSTALLATION_COUNT.
     */
    public void addOrUpdateInvTechSummary(List<HashMap> swTechSummaryList, List<Long> swList) throws DataAccessException {
        ArrayList<Long> techList = new ArrayList<>();
        ArrayList<Long> softwareList = new ArrayList<>();

        // Existing rows for every id in swList are loaded in one read, so the loop below looks
        // rows up in memory. An entry whose software is not in swList never finds its row and is
        // treated as new.
        Criteria techSummaryCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), swList.toArray(), 8);
        DataObject techSWDomainDO = DataAccess.get("InvTechSWSummary", techSummaryCriteria);

        for (HashMap swDetails : swTechSummaryList) {
            // Ids go through toString, so Long or String values both parse. A missing key throws
            // NullPointerException, and a count that is not an Integer fails the cast.
            long softwareID = Long.parseLong(swDetails.get("SOFTWARE_ID").toString());
            long techID = Long.parseLong(swDetails.get("TECH_ID").toString());
            int managedInstallationCount = (Integer) swDetails.get("MANAGED_INSTALLATION_COUNT");
            // Every technician is collected here, including those with positive counts, and the
            // whole list feeds the delete criteria.
            techList.add(techID);

            Criteria crit = new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareID, 0);
            crit = crit.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), techID, 0));
            Row techSWDomainRow = techSWDomainDO.getRow("InvTechSWSummary", crit);

            // With no existing row and a zero count, nothing is written for that entry.
            if (techSWDomainRow == null && managedInstallationCount > 0) {
                techSWDomainRow = new Row("InvTechSWSummary");
                techSWDomainRow.set("TECH_ID", techID);
                techSWDomainRow.set("SOFTWARE_ID", softwareID);
                techSWDomainRow.set("SW_COUNT", managedInstallationCount);
                techSWDomainDO.addRow(techSWDomainRow);
            } else {
                if (techSWDomainRow != null) {
                    if (managedInstallationCount > 0) {
                        techSWDomainRow.set("SW_COUNT", managedInstallationCount);
                        techSWDomainDO.updateRow(techSWDomainRow);
                    }
                    // An existing row with a zero count is not updated here. Its software id is
                    // queued for the delete that follows.
                    if (managedInstallationCount == 0) {
                        softwareList.add(softwareID);
                    }
                }
            }
        }
        // Inserts and updates are written in a single call before any row is deleted.
        DataAccess.update(techSWDomainDO);
        if (softwareList.size() > 0) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), techList.toArray(), 8)
                    .and(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
            DataAccess.delete("InvTechSWSummary", deleteCriteria);
        }
    }

    /**
     * Recomputes InvTechSWSummary for the given software ids from current installations. Errors
     * are logged and never rethrown.
     */
    public void updateTechSummary(List<Long> softwareList) {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String sourceMethod = "updateTechSummary";
        Connection conn = null;
        DataSet ds = null;
        try {
            // The inner try handles query and data errors. The outer try only catches SQLException
            // thrown by close calls in the finally block.
            try {
                ArrayList<HashMap> swDetailsHashMapList = new ArrayList<>();
                SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
                query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
                installationCountCol.setColumnAlias("sw_count");
                Column managedSWIdCol = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
                Column loginIdCol;
                // In MSP mode a computer is credited to every login mapped to its resource's
                // customer. Otherwise it is credited to logins mapped directly to the resource.
                if (isMSP) {
                    query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
                    query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
                    loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
                } else {
                    query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    loginIdCol = Column.getColumn("UserResourceMapping", "LOGIN_ID");
                }
                // This select order fixes the positions read below: 1 is the software id, 2 is the
                // summed count and 3 is the login id.
                query.addSelectColumn(managedSWIdCol);
                query.addSelectColumn(installationCountCol);
                query.addSelectColumn(loginIdCol);
                Criteria criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), softwareList.toArray(), 8);
                // Only computers whose MANAGED_STATUS is 61 are counted.
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
                query.setCriteria(criteria);
                // Grouping by software and login gives one summed count per pair. For example, two
                // computers with INSTALLATION_COUNT 1 and 2, both mapped to login 5, produce one
                // row for login 5 with a count of 3.
                List groupByColList = new ArrayList();
                groupByColList.add(managedSWIdCol);
                groupByColList.add(loginIdCol);
                GroupByClause groupByClause = new GroupByClause(groupByColList);
                query.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        // The cast assumes the driver returns the summed column as an Integer.
                        int managedInstalltionCount = (Integer) ds.getValue(2);
                        long techID = (Long) ds.getValue(3);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", managedInstalltionCount);

                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                    // The first result is closed here because ds is reassigned below, and only the
                    // last value is closed in finally.
                    ds.close();
                }

                // Summary rows whose software has no managed installation left get a count of 0
                DerivedTable derivedTable = new DerivedTable("SubQuery", query);
                // The first query is reused as a derived table, so its filters decide whether a
                // software still counts as installed.
                SelectQuery newQuery = new SelectQueryImpl(new Table("InvTechSWSummary"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWSummary", "TECH_ID"));
                // The join matches on software id only. A summary row is therefore zeroed only
                // when its software has no aggregated row for any technician.
                newQuery.addJoin(new Join(Table.getTable("InvTechSWSummary"), derivedTable,
                        new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"},
                        1));
                Criteria newCrit = new Criteria(Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
                // The derived column is referenced by its lowercase name. A null value means the
                // summary row found no match.
                newCrit = newCrit.and(new Criteria(Column.getColumn("SubQuery", "managed_sw_id", "managed_sw_id"), null, 0));
                newQuery.setCriteria(newCrit);

                // This query runs on the same connection as the first one.
                ds = RelationalAPI.getInstance().executeQuery(newQuery, conn);
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "New Query is --- " + RelationalAPI.getInstance().getSelectSQL(newQuery));
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        long techID = (Long) ds.getValue(2);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        // A zero count makes addOrUpdateInvTechSummary delete the existing summary
                        // row.
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", 0);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                }
                // Nothing is written when neither query returns a row.
                if (swDetailsHashMapList.size() > 0) {
                    addOrUpdateInvTechSummary(swDetailsHashMapList, softwareList);
                }
            } catch (DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while closing steam conn : ", e);
        }
    }

    /**
     * Same recomputation for InvTechSWDomainSummary. strDomain filters computers by
     * DOMAIN_NETBIOS_NAME, and domainID is only passed on to the writer. Errors are logged, not
     * rethrown.
     */
    public void updateTechSWDomainSummary(List<Long> softwareList, Long domainID, String strDomain) {
        String sourceMethod = "updateTechSWDomainSummary";
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        Connection conn = null;
        DataSet ds = null;
        try {
            try {
                ArrayList<HashMap> swDetailsHashMapList = new ArrayList<>();
                SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
                query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                // Resource is always joined here because the domain filter reads it. For that
                // reason the MSP branch below does not join it again.
                query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
                installationCountCol.setColumnAlias("sw_count");
                Column managedSWIdCol = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
                Column loginIdCol;
                if (isMSP) {
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
                    query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
                    loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
                } else {
                    query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    loginIdCol = Column.getColumn("UserResourceMapping", "LOGIN_ID");
                }
                // Positions read below: 1 is the software id, 2 is the summed count and 3 is the
                // login id.
                query.addSelectColumn(managedSWIdCol);
                query.addSelectColumn(installationCountCol);
                query.addSelectColumn(loginIdCol);
                Criteria criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), softwareList.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0))
                        .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), strDomain, 0, false));
                query.setCriteria(criteria);
                List groupByColList = new ArrayList();
                groupByColList.add(managedSWIdCol);
                groupByColList.add(loginIdCol);
                GroupByClause groupByClause = new GroupByClause(groupByColList);
                query.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        // The cast assumes the summed column comes back as an Integer.
                        int managedInstallationCount = (Integer) ds.getValue(2);
                        long techID = (Long) ds.getValue(3);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", managedInstallationCount);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                    // Closed here because ds is reassigned to the second result below.
                    ds.close();
                }

                // Summary rows whose software has no managed installation left get a count of 0
                DerivedTable derivedTable = new DerivedTable("SubQuery", query);
                // Summary rows for these software ids with no aggregated match, joined on software
                // id alone, are collected with a count of 0.
                SelectQuery newQuery = new SelectQueryImpl(new Table("InvTechSWDomainSummary"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWDomainSummary", "TECH_ID"));
                newQuery.addJoin(new Join(Table.getTable("InvTechSWDomainSummary"), derivedTable,
                        new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"},
                        1));
                Criteria newCrit = new Criteria(Column.getColumn("InvTechSWDomainSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
                newCrit = newCrit.and(new Criteria(Column.getColumn("SubQuery", "managed_sw_id", "managed_sw_id"), null, 0));
                newQuery.setCriteria(newCrit);

                ds = RelationalAPI.getInstance().executeQuery(newQuery, conn);
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "New Query is --- " + RelationalAPI.getInstance().getSelectSQL(newQuery));
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        long techID = (Long) ds.getValue(2);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", 0);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                }
                // In MSP mode both queries still run, but nothing is written.
                if (swDetailsHashMapList.size() > 0 && !isMSP) {
                    addOrUpdateInvTechDomainSummary(swDetailsHashMapList, domainID, softwareList);
                }
            } catch (DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while closing steam conn : ", e);
        }
    }

    /**
     * Same recomputation for InvTechSWBranchSummary, limited to computers whose BRANCH_OFFICE_ID
     * equals branchOfficeID. Errors are logged, not rethrown.
     */
    public void updateTechSWBranchSummary(List<Long> softwareList, Long branchOfficeID) {
        // Log entries from this method are tagged with this name rather than the method's own
        // name.
        String sourceMethod = "updateTechSWBOSummary";
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        Connection conn = null;
        DataSet ds = null;
        try {
            try {
                ArrayList<HashMap> swDetailsHashMapList = new ArrayList<>();
                SelectQuery query = new SelectQueryImpl(new Table("InvComputerToManagedSWRel"));
                query.addJoin(new Join("InvComputerToManagedSWRel", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
                query.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column installationCountCol = Column.getColumn("InvComputerToManagedSWRel", "INSTALLATION_COUNT").summation();
                installationCountCol.setColumnAlias("sw_count");
                Column managedSWIdCol = Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID");
                Column loginIdCol;
                if (isMSP) {
                    // Resource is joined only in MSP mode, where its CUSTOMER_ID leads to the
                    // login mapping.
                    query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    query.addJoin(new Join("Resource", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
                    query.addJoin(new Join("LoginUserCustomerMapping", "AaaLogin", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, 2));
                    loginIdCol = Column.getColumn("AaaLogin", "LOGIN_ID");
                } else {
                    query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    loginIdCol = Column.getColumn("UserResourceMapping", "LOGIN_ID");
                }
                // Positions read below: 1 is the software id, 2 is the summed count and 3 is the
                // login id.
                query.addSelectColumn(managedSWIdCol);
                query.addSelectColumn(installationCountCol);
                query.addSelectColumn(loginIdCol);
                Criteria criteria = new Criteria(Column.getColumn("InvComputerToManagedSWRel", "MANAGED_SW_ID"), softwareList.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0))
                        .and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchOfficeID, 0));
                query.setCriteria(criteria);
                List groupByColList = new ArrayList();
                groupByColList.add(managedSWIdCol);
                groupByColList.add(loginIdCol);
                GroupByClause groupByClause = new GroupByClause(groupByColList);
                query.setGroupByClause(groupByClause);
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        int managedInstalltionCount = (Integer) ds.getValue(2);
                        long techID = (Long) ds.getValue(3);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", managedInstalltionCount);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                    // Closed here because ds is reassigned to the second result below.
                    ds.close();
                }
                // Summary rows whose software has no managed installation left get a count of 0
                DerivedTable derivedTable = new DerivedTable("SubQuery", query);
                SelectQuery newQuery = new SelectQueryImpl(new Table("InvTechSWBranchSummary"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"));
                newQuery.addSelectColumn(Column.getColumn("InvTechSWBranchSummary", "TECH_ID"));
                // Matching is on software id only, so a branch summary row gets a zero count only
                // when its software has no aggregated row for any technician.
                newQuery.addJoin(new Join(Table.getTable("InvTechSWBranchSummary"), derivedTable,
                        new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"},
                        1));
                Criteria newCrit = new Criteria(Column.getColumn("InvTechSWBranchSummary", "SOFTWARE_ID"), softwareList.toArray(), 8);
                newCrit = newCrit.and(new Criteria(new Column("SubQuery", "managed_sw_id", "managed_sw_id"), null, 0));
                newQuery.setCriteria(newCrit);

                ds = RelationalAPI.getInstance().executeQuery(newQuery, conn);
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "New Query is --- " + RelationalAPI.getInstance().getSelectSQL(newQuery));
                if (ds != null) {
                    while (ds.next()) {
                        long softwareID = (Long) ds.getValue(1);
                        long techID = (Long) ds.getValue(2);

                        HashMap softwareDetailsHash = new HashMap();
                        softwareDetailsHash.put("SOFTWARE_ID", softwareID);
                        softwareDetailsHash.put("TECH_ID", techID);
                        softwareDetailsHash.put("MANAGED_INSTALLATION_COUNT", 0);
                        swDetailsHashMapList.add(softwareDetailsHash);
                    }
                }
                // In MSP mode the counts are computed but never written.
                if (swDetailsHashMapList.size() > 0 && !isMSP) {
                    addOrUpdateInvBranchTechSummary(swDetailsHashMapList, branchOfficeID, softwareList);
                }
            } catch (DataAccessException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (QueryConstructionException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } catch (SQLException e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while Updating Technician Summary for software ID : ", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while closing steam conn : ", e);
        }
    }

}
