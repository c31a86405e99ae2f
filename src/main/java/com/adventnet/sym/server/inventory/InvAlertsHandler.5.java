package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvAlertsHandler implements SdpRequestConstants {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAlertsHandler";

    /**
     * Writes one summary row per prohibited software found in this audit and sends an alert for
     * each. All rows are persisted together after the loop, but alerts go out inside it. An
     * exception part way through is only logged, so earlier alerts are already sent while no rows
     * are saved.
     */
    private void summarizeProhibitedSW(Long taskID, String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeProhibitedSW";
        try {
            String computerName = "";
            String softwareName = "";
            String softwareVersion = "";
            Properties invDetails = new Properties();
            // hash1 counts installs within this audit only; hash2 passes a null audit, so it
            // counts installs across the whole domain. Only hash1's keys are iterated, and hash2
            // supplies TOTAL_INSTALL_COUNT for each of them.
            HashMap hash1 = getKeyValuePairData(getProhibitedSWQuery(domainName, auditID, customerID, technicianID));
            HashMap hash2 = getKeyValuePairData(getProhibitedSWQuery(domainName, null, customerID, technicianID));

            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            SelectQuery pswQuery = getProhibitedSWToComputerRelQuery(domainName, auditID, customerID, technicianID);
            DataObject relDobj = getProhibitedSWToComputerRelDO(domainName, auditID, customerID, technicianID);
            Iterator iterator = hash1.keySet().iterator();
            while (iterator.hasNext()) {
                Long swID = (Long) iterator.next();
                Row swRow = InvDBUtil.getSWRowByID(swID);
                // invDetails is one Properties reused for every software. Each key is overwritten
                // on every pass rather than cleared, and $software_id$ is set even when the row
                // lookup fails.
                invDetails.put("$software_id$", swID);
                // Each call gets its own clone, so nothing it changes on the query carries over to
                // the next software ID.
                String computers = getComputersBySWID((SelectQuery) pswQuery.clone(), swID, false, null);
                if (swRow != null) {
                    softwareName = (String) swRow.get("SOFTWARE_NAME");
                    softwareVersion = (String) swRow.get("SOFTWARE_VERSION");
                    invDetails.put("$tech_id$", technicianID);
                    invDetails.put("$customer_id$", customerID);
                    int softwareType = ((Integer) swRow.get("SW_TYPE")).intValue();
                    invDetails.put("$software_type$", getSoftwareAlertTypeName(softwareType));
                    Row row = new Row("InvCustTechPSWSummary");
                    row.set("CUSTOMER_ID", customerID);
                    row.set("TECH_ID", technicianID);
                    row.set("DOMAIN_NETBIOS_NAME", domainName);
                    row.set("SOFTWARE_NAME", softwareName);
                    row.set("SOFTWARE_VERSION", softwareVersion);
                    row.set("TOTAL_INSTALL_COUNT", (Integer) hash2.get(swID));
                    row.set("CURRSCAN_INSTALL_COUNT", (Integer) hash1.get(swID));
                    String installedComp = computers;
                    if (computers != null) {
                        // Lists longer than 250 characters keep their first 249 and gain "...". A
                        // 300-character list becomes 252 characters, while INSTALLED_COMPUTERS
                        // keeps the full text.
                        if (computers.length() > 250) {
                            installedComp = computers.substring(0, 249) + "...";
                        }
                    }
                    row.set("COMPUTERS_TRIMMED", installedComp);
                    row.set("INSTALLED_COMPUTERS", computers);
                    invDetails.put("$domain_name$", domainName);
                    invDetails.put("$software_name$", softwareName);
                    invDetails.put("$software_version$", softwareVersion);
                    dobj.addRow(row);
                    HashMap compHash = getComputersBySWIDHash(relDobj, swID);
                    iterateHashAndSend(taskID, compHash, invDetails, InvAlertConstants.PROHIBITED_SW_IDENTIFIED);
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row return null for SW_ID : " + swID);
                }
            }

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Prohibited SW DataObject in " + domainName + " : " + dobj);
            if (dobj != null && !dobj.isEmpty()) {
                SyMUtil.getPersistence().add(dobj);
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught Exception while generating Prohibited SW alerts : ", ex);
        }

    }

    /**
     * Counts computers per prohibited software, grouped by SOFTWARE_ID. Select column 1 is the ID
     * and column 2 the count. A non-null auditID limits the count to computers in that audit.
     */
    private SelectQuery getProhibitedSWQuery(String domainName, Long auditID, Long customerID, Long technicianID) throws Exception {
        try {
            if (auditID != null) {
                SyMLogger.info(logger, sourceClass, "getProhibitedSWQuery", "Audit ID is not null");
            } else {
                SyMLogger.info(logger, sourceClass, "getProhibitedSWQuery", "Audit ID is null");
            }
            Column col = Column.getColumn("InvSW", "IS_USAGE_PROHIBITED");
            // Only software whose IS_USAGE_PROHIBITED equals 2 is counted.
            Criteria crit2 = new Criteria(col, new Integer(2), 0);

            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);

            Join join1 = null;
            // With an audit, computers are reached through InvAuditToComputerRel. Without one,
            // Resource is joined straight from the install table.
            if (auditID != null) {
                join1 = new Join("InvComputerToManagedSWRel", "InvAuditToComputerRel", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2);
            }
            Join join2 = new Join("InvComputerToManagedSWRel", "InvSW", new String[]{"MANAGED_SW_ID"}, new String[]{"SOFTWARE_ID"}, 2);
            Join join3 = null;
            if (auditID != null) {
                join3 = new Join("InvAuditToComputerRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            } else {
                join3 = new Join("InvComputerToManagedSWRel", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2);
            }

            Column col2 = Column.getColumn("InvSW", "SOFTWARE_ID");
            List groupColList = new ArrayList();
            groupColList.add(col2);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            crit2 = crit2.and(crit3);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputerToManagedSWRel"));
            // join1 must be added before join3, because join3 starts from InvAuditToComputerRel
            // when an audit is given.
            if (join1 != null) {
                query.addJoin(join1);
            }
            query.addJoin(join2);
            query.addJoin(join3);

            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID").count());
            //add user restriction if any            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            // This join hangs off Resource, so it must come after join3. The restriction applies
            // only to a non-null technician who does not manage all computers.
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                crit2 = crit2.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            if (auditID != null) {

                Column col1 = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID");
                Criteria crit1 = new Criteria(col1, auditID, 0);
                query.setCriteria(crit1.and(crit2));
            } else {
                query.setCriteria(crit2);
            }
            query.setGroupByClause(groupByClause);

            return query;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Summarizes software newly detected in this audit, grouped by name and version rather than
     * ID. Software with different IDs but the same name and version therefore shares one row.
     */
    private void summarizeNewlyDetectedSW(Long auditID, String domainName, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeNewlyDetectedSW";
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            selectQuery.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory",
                           new String[] {"INV_AUDIT_HISTORY_ID"}, new String[] {"INV_AUDIT_HISTORY_ID"}, 2));
            selectQuery.addJoin(new Join("InvSWAuditHistory", "InvSW",
                            new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            selectQuery.addJoin(new Join("InvAuditHistory", "Resource",
                            new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));             
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            groupByCols.add(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            GroupByClause groupByClause = new GroupByClause(groupByCols);
            selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());

            String dbName = DBUtil.getActiveDBName();
            boolean isMSSQL = dbName.equalsIgnoreCase("mssql");
            Column computerNameList;
            // The aggregate that joins computer names differs by database. On MSSQL a different
            // function is called; elsewhere names are joined with commas. Either way it fills
            // select column 4.
            if (isMSSQL) {
                computerNameList = Column.createFunction("ARRAY_STRING_ARRAY_ARG", new Object[] { new Column("Resource", "NAME") });
            } else {
                computerNameList = Column.createFunction("STRING_AGG", new Object[] { new Column("Resource", "NAME"), ","});
            }
            computerNameList.setColumnAlias("computer_list");
            computerNameList.setType(1);
            selectQuery.addSelectColumn(computerNameList);

            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0));
            // Only history rows whose OPERATION_TYPE is 4 are counted.
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), 4, 0));

            // When the technician is null, the restriction is skipped and all computers matching
            // the other criteria are counted.
            if (technicianID != null && !DMUserHandler.isUserManagingAllComputers(technicianID)) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            selectQuery.setCriteria(criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Summarize Newly Detected Software Query  :" + relapi.getSelectSQL(selectQuery));
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();

            while (ds.next()) {
                // Column positions follow the addSelectColumn order: 1 name, 2 version, 3 count, 4
                // computer list.
                String swName = ds.getValue(1).toString();
                String swVersion = ds.getValue(2).toString();
                String computers = ds.getValue(4).toString();
                Row row = new Row("InvCustTechNewlyDetectedSW");
                row.set("CUSTOMER_ID", customerID);
                row.set("TECH_ID", technicianID);
                row.set("DOMAIN_NETBIOS_NAME", domainName);
                row.set("SOFTWARE_NAME", swName);
                row.set("SOFTWARE_VERSION", swVersion);
                row.set("DETECTED_COUNT", Integer.parseInt(ds.getValue(3).toString()));
                // The full list is stored before computers is reassigned to the trimmed form, so
                // these two lines must stay in this order.
                row.set("DETECTED_COMPUTERS", computers);
                if ((computers != null) && (computers.length() > 250)) {
                    computers = computers.substring(0, 249) + "...";
                }
                row.set("COMPUTERS_TRIMMED", computers);
                dobj.addRow(row);
            }

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly Detected SW DataObject in " + domainName + " : " + dobj);
            if ((dobj != null) && (!dobj.isEmpty())) {
                SyMUtil.getPersistence().add(dobj);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while generating New detected SW alert : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while generating New detected SW alert : ", ex);
        } finally {
            try {
                // The data set is closed before its connection. Close failures are only logged.
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing connection : ", e);
            }
        }
    }

    /**
     * Writes one row per software newly installed in this audit. Failures are logged and never
     * reach the caller.
     */
    public void summarizeNewlyInstalledSW(String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeNewlyInstalledSW";
        try {
            HashMap hash1 = new HashMap();

            SelectQuery query = getNewlyInstalledSWQuery(domainName, auditID, true, customerID, technicianID);
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    Object key = ds.getValue(1);
                    // With bIncludeResID true, column 2 is the highest COMPUTER_ID in the group
                    // and column 3 the install count.
                    Object[] value = new Object[2];
                    value[0] = ds.getValue(2);
                    value[1] = ds.getValue(3);
                    hash1.put(key, value);
                }
                ds.close();
            } catch (Exception ex) {
                // A query failure skips the rest of the method and is logged by the outer catch.
                // The connection is still closed in finally.
                throw ex;
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex2) {
                    logger.log(Level.SEVERE, " Exception while closing conneciton ", ex2);
                }
            }
            // A null audit and no resource column give a domain-wide count per software, which is
            // used as TOTAL_INSTALL_COUNT.
            HashMap hash2 = getKeyValuePairData(getNewlyInstalledSWQuery(domainName, null, false, customerID, technicianID));
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            Iterator iterator = hash1.keySet().iterator();
            while (iterator.hasNext()) {
                Long swID = (Long) iterator.next();
                Row swRow = InvDBUtil.getSWRowByID(swID);
                if (swRow != null) {
                    Row row = new Row("InvCustTechNewlyInstalledSW");
                    row.set("CUSTOMER_ID", customerID);
                    row.set("TECH_ID", technicianID);
                    row.set("DOMAIN_NETBIOS_NAME", domainName);
                    row.set("SOFTWARE_NAME", (String) swRow.get("SOFTWARE_NAME"));
                    row.set("SOFTWARE_VERSION", (String) swRow.get("SOFTWARE_VERSION"));
                    row.set("TOTAL_INSTALL_COUNT", (Integer) hash2.get(swID));
                    Object[] value = (Object[]) (Object[]) hash1.get(swID);
                    // Only one computer is recorded per software: the highest ID among those that
                    // installed it in this audit.
                    row.set("RECENTLY_INSTALLED_RESID", (Long) value[0]);
                    row.set("CURRSCAN_INSTALL_COUNT", (Integer) value[1]);
                    dobj.addRow(row);
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row return null for SW_ID : " + swID);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Newly Installed SW DataObject in " + domainName + " : " + dobj);
            if (dobj != null && !dobj.isEmpty()) {
                SyMUtil.getPersistence().add(dobj);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught Exception while generating New Installed SW alerts : ", ex);
        }
    }

    /**
     * Counts install history per software, grouped by SOFTWARE_ID. bIncludeResID inserts the
     * maximum COMPUTER_ID as column 2, which moves the count from column 2 to column 3.
     */
    private SelectQuery getNewlyInstalledSWQuery(String domainName, Long auditID, boolean bIncludeResID, Long customerID, Long technicianID) throws Exception {
        String sourceMethod = "getNewlyInstalledSWQuery";
        try {
            Column col11 = Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID");
            List groupColList = new ArrayList();
            groupColList.add(col11);
            GroupByClause groupByClause = new GroupByClause(groupColList);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            // Only history rows whose OPERATION_TYPE is 1 are counted, limited to the given
            // customer and domain.
            Criteria crit2 = new Criteria(col2, new Integer(1), 0);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);
            crit2 = crit2.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            crit2 = crit2.and(crit3);
            String id1 = "INV_AUDIT_HISTORY_ID";
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[]{id1}, new String[]{id1}, 2));
            query.addJoin(new Join("InvAuditHistory", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));           
            query.addSelectColumn(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID"));
            if (bIncludeResID) {
                query.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID").maximum());
            }
            query.addSelectColumn(new Column("InvSWAuditHistory", "SOFTWARE_ID").count());
            //add user restriction if any            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                crit2 = crit2.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            // A null auditID drops the audit filter, so every matching history row for the domain
            // is counted.
            if (auditID != null) {

                Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
                Criteria crit1 = new Criteria(col1, auditID, 0);
                query.setCriteria(crit1.and(crit2));
            } else {
                query.setCriteria(crit2);
            }
            query.setGroupByClause(groupByClause);

            return query;
        } catch (Exception ex) {
            throw ex;
        }
    }
}
