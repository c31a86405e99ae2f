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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.inventory.constants.InvAlertConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.DateTime;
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
     * Stores one InvCustTechUnInstalledSW row per software and computer pair found in this audit's
     * history, for the given domain and customer. When the technician does not manage all
     * computers, only that technician's mapped computers are included.
     */
    private void summarizeUninstalledSW(String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeUninstalledSW";
        try {
            boolean isAdded = false;
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID, 0);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            Criteria crit2 = new Criteria(col2, new Integer(3), 0);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);
            crit3 = crit3.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object)customerID, 0));
            String id1 = "INV_AUDIT_HISTORY_ID";
            SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory", "InvSWAuditHistory", new String[] { id1 }, new String[] { id1 }, 2));
            query.addJoin(new Join("InvAuditHistory", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
            // The distinct marker keeps repeated audit-history rows for the same software and
            // computer from producing duplicate summary rows.
            query.addSelectColumn(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID").distinct());
            query.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID"));
            // The UserResourceMapping join is added only for a technician who does not manage all
            // computers. It limits the results to resources mapped to that login. With a null
            // technicianID no restriction is added.
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                crit3 = crit3.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            query.setCriteria(crit1.and(crit2.and(crit3)));
            List<Object> arrList = new ArrayList<Object>();
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    Object[] value = new Object[2];
                    value[0] = ds.getValue(1);
                    value[1] = ds.getValue(2);
                    // Rows without a software id or computer id cannot be looked up or attributed,
                    // so they are skipped.
                    if ((value[0] == null) || (value[1] == null)) {
                        continue;
                    }
                    // Software no longer found by id is skipped silently.
                    Row swRow = InvDBUtil.getSWRowByID((Long)value[0]);
                    if (swRow != null) {
                        Row row = new Row("InvCustTechUnInstalledSW");
                        row.set("CUSTOMER_ID", (Object)customerID);
                        row.set("TECH_ID", (Object)technicianID);
                        row.set("DOMAIN_NETBIOS_NAME", (Object)domainName);
                        row.set("SOFTWARE_NAME", (Object)((String)swRow.get("SOFTWARE_NAME")));
                        row.set("SOFTWARE_VERSION", (Object)((String)swRow.get("SOFTWARE_VERSION")));
                        row.set("RESOURCE_ID", (Object)((Long)value[1]));
                        dobj.addRow(row);
                        if (!isAdded) {
                            isAdded = true;
                        }
                    }
                }
                ds.close();
            }
            catch (Exception ex2) {
                // Rethrown so the outer catch logs it. The finally block still closes the
                // connection first. The dataset is closed only on the normal path.
                throw ex2;
            }
            finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (Exception ex3) {
                    InvAlertsHandler.logger.log(Level.SEVERE, " Exception while closing conneciton ", ex3);
                }
            }
            // Persisted only when at least one row was built, and only after the connection above
            // is closed. A failed query persists nothing.
            if (isAdded) {
                SyMUtil.getPersistence().add(dobj);
            }
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "\t\tUNINSTALLED SW : " + arrList);
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
        }
        catch (Exception ex) {
            // All failures are logged and swallowed. The caller gets no signal that the summary is
            // missing.
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
    }
    
    /**
     * Stores one InvCustTechNewlyIdentifiedHW row per hardware name and type found in this audit.
     * Each row holds the number of matching computers and their comma separated names.
     */
    private void summarizeNewlyDetectedHW(Long auditID, String domainName, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeNewlyDetectedHW";
        Connection connection = null;
        DataSet dataset = null;
        try {
            SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            selectQuery.addJoin(new Join("InvAuditHistory", "InvHWAuditHistory", new String[] { "INV_AUDIT_HISTORY_ID" }, new String[] { "INV_AUDIT_HISTORY_ID" }, 2));
            selectQuery.addJoin(new Join("InvHWAuditHistory", "InvHWComponent", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
            selectQuery.addJoin(new Join("InvHWComponent", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addJoin(new Join("InvHWComponent", "InvHW", new String[] { "HW_ID" }, new String[] { "HW_ID" }, 2));
            List groupByCols = new ArrayList();
            groupByCols.add(Column.getColumn("InvHWAuditHistory", "HARDWARE_NAME"));
            groupByCols.add(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"));
            final GroupByClause groupByClause = new GroupByClause(groupByCols);
            selectQuery.setGroupByClause(groupByClause);
            selectQuery.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"));
            // COUNT over joined rows in each HARDWARE_NAME/HARDWARE_TYPE group, later stored as
            // DETECTED_COUNT. A computer matching the group through several component rows is
            // counted once per row.
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());
            final String dbName = DBUtil.getActiveDBName();
            // Each database gets its own aggregate for the comma separated NAME list. The select
            // order (name, type, count, list) fixes the indexes 1 to 4 read in the loop below, so
            // reorder these together.
            final boolean isMSSQL = dbName.equalsIgnoreCase("mssql");
            // Aggregated, comma separated computer names for each hardware group
            Column computerNameList;
            if (isMSSQL) {
                computerNameList = Column.createFunction("ARRAY_STRING_ARRAY_ARG", new Object[] { new Column("Resource", "NAME") });
            }
            else {
                computerNameList = Column.createFunction("STRING_AGG", new Object[] { new Column("Resource", "NAME"), "," });
            }
            computerNameList.setColumnAlias("computer_list");
            computerNameList.setType(1);
            selectQuery.addSelectColumn(computerNameList);
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), (Object)4, 0));
            if (technicianID != null && !DMUserHandler.isUserManagingAllComputers(technicianID)) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            selectQuery.setCriteria(criteria);
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Summarize Newly Detected Hardware Query  :" + RelationalAPI.getInstance().getSelectSQL(selectQuery));
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            final DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            while (dataset.next()) {
                // toString() on a null column throws, and the outer catch swallows it. Because the
                // add happens after the loop, one null name, type, count or computer list drops
                // every group for this audit, not just that row.
                final String hwName = dataset.getValue(1).toString();
                final String hwType = dataset.getValue(2).toString();
                final String computers = dataset.getValue(4).toString();
                final Row row = new Row("InvCustTechNewlyIdentifiedHW");
                row.set("CUSTOMER_ID", (Object)customerID);
                row.set("TECH_ID", (Object)technicianID);
                row.set("DOMAIN_NETBIOS_NAME", (Object)domainName);
                row.set("HW_NAME", (Object)hwName);
                row.set("HW_TYPE", (Object)hwType);
                // Parsing the string form accepts whichever integer type the driver returns for
                // COUNT.
                row.set("DETECTED_COUNT", (Object)Integer.parseInt(dataset.getValue(3).toString()));
                row.set("DETECTED_COMPUTERS", (Object)computers);
                String installedComp = computers;
                // The full list goes to DETECTED_COMPUTERS and a short form to COMPUTERS_TRIMMED.
                // For example, a 300-character list becomes its first 249 characters plus "...",
                // which is 252 characters. A list of exactly 250 characters is kept whole.
                if (computers != null && computers.length() > 250) {
                    installedComp = computers.substring(0, 249) + "...";
                }
                row.set("COMPUTERS_TRIMMED", (Object)installedComp);
                dobj.addRow(row);
            }
            // Unlike the other summaries, this add runs even when no group was found.
            SyMUtil.getPersistence().add(dobj);
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
        finally {
            // The dataset is closed before its connection. A failure while closing is logged, not
            // thrown.
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex2) {
                SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception while closing connection : ", ex2);
            }
        }
    }
    
    /**
     * Stores an InvCustTechRemovedHW row for each hardware item in this audit's history. Items
     * already recorded as removed for the same computer, customer and technician are skipped.
     */
    private void summarizeRemovedHW(String domainName, Long auditID, Long customerID, Long technicianID) {
        String sourceMethod = "summarizeRemovedHW";
        try {
            boolean isAdded = false;
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            Column col1 = Column.getColumn("InvAuditHistory", "AUDIT_ID");
            Criteria crit1 = new Criteria(col1, auditID, 0);
            Column col2 = Column.getColumn("InvAuditHistory", "OPERATION_TYPE");
            Criteria crit2 = new Criteria(col2, new Integer(3), 0);
            Column col3 = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
            Criteria crit3 = new Criteria(col3, domainName, 0, false);
            crit3 = crit3.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            String id1 = "INV_AUDIT_HISTORY_ID";
            String id2 = "RESOURCE_ID";
            SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory", "InvHWAuditHistory", new String[] { id1 }, new String[] { id1 }, 2));
            query.addJoin(new Join("InvAuditHistory", "Resource", new String[] { "COMPUTER_ID" }, new String[] { id2 }, 2));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "INV_AUDIT_HISTORY_ID"));
            query.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory", "HARDWARE_TYPE"));
            
            boolean isAdmin = InvDBUtil.isUserManagingAllComputers(technicianID);
            if (technicianID != null && !isAdmin) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
                crit3 = crit3.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0));
            }
            query.setCriteria(crit1.and(crit2.and(crit3)));
            List<Object> arrList = new ArrayList<Object>();
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    Object[] value = new Object[4];
                    value[0] = ds.getValue(1);
                    value[1] = ds.getValue(2);
                    value[2] = ds.getValue(3);
                    value[3] = ds.getValue(4);
                    if ((value[0] == null) || (value[1] == null) || (value[2] == null) || (value[3] == null)) {
                        continue;
                    }
                    
                    // HARDWARE_TYPE is cast straight to Integer, outside the per-row try below. A
                    // value of another type throws here, which is rethrown and aborts the whole
                    // method, so no removed-hardware rows are persisted for this audit.
                    Row hwRow = InvDBUtil.getInvHWRowByID(value[2].toString(), ((Integer) value[3]).intValue());
                    if (hwRow != null) {
                        // A failure in the per-row lookups is logged and skips only that row, so
                        // the rest of the batch is still collected.
                        try {
                            // Duplicates are keyed on hardware name, component type, domain,
                            // computer, customer and technician.
                            Row removedRow = InvDBUtil.getInvRemovedHWRowByID(hwRow.get("HW_NAME").toString(), hwRow.get("COMPONENT_TYPE").toString(),
                                    domainName, Long.parseLong(value[1].toString()), customerID, technicianID);
                            // Skip hardware already recorded as removed or already queued in this batch
                            if (removedRow == null && !InvDBUtil.checkRowExists(dobj,hwRow.get("HW_NAME").toString(),
                                    hwRow.get("COMPONENT_TYPE").toString(),domainName,
                                    Long.parseLong(value[1].toString()),customerID, technicianID)) {
                                Row row = new Row("InvCustTechRemovedHW");
                                row.set("HW_NAME", (Object)((String)hwRow.get("HW_NAME")));
                                row.set("HW_TYPE", (Object)hwRow.get("COMPONENT_TYPE").toString());
                                row.set("CUSTOMER_ID", (Object)customerID);
                                row.set("TECH_ID", (Object)technicianID);
                                row.set("DOMAIN_NETBIOS_NAME", (Object)domainName);
                                row.set("RESOURCE_ID", (Object)((Long)value[1]));
                                dobj.addRow(row);
                                if (!isAdded) {
                                    isAdded = true;
                                }
                            }
                        }
                        catch (Exception ex4) {
                            InvAlertsHandler.logger.log(Level.SEVERE, " Exception while adding removed hardware to InvRemovedHW table ", ex4);
                        }
                    }
                }
                ds.close();
            }
            catch (Exception ex2) {
                throw ex2;
            }
            finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (Exception ex3) {
                    InvAlertsHandler.logger.log(Level.SEVERE, " Exception while closing conneciton ", ex3);
                }
            }
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "\t\tREMOVED HW (AUDIT) : " + arrList);
            SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "=========================================");
            if (isAdded) {
                SyMUtil.getPersistence().add(dobj);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
    }
    /**
     * For each of the customer's software whose license usage matches the REMAINING_COPIES
     * criterion, this resets the alert history, raises an UNDER_LICENSE alert and records a
     * summary row. taskID and resID are only passed through to licenseAlertCheck.
     */
    private void generateUnderLicenseAlert(Long resID, Long taskID, Long customerID, Long technicianID) {
        String sourceMethod = "generateUnderLicenseAlert";
        try {
            Properties invDetails = new Properties();
            boolean isAdded = false;
            DataObject newdobj = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
            selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseUsage", "REMAINING_COPIES"), (Object)0L, 7));
            // Selecting all columns loads the joined InvSW rows into the DataObject as well. Only
            // the InvSWLicenseUsage rows are iterated.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator iter = dobj.getRows("InvSWLicenseUsage");
                while (iter.hasNext()) {
                    Row row = (Row)iter.next();
                    Long swID = (Long)row.get("SOFTWARE_ID");
                    // invDetails is reused across iterations. Every key read by licenseAlertCheck
                    // is rewritten before each call, so values from the previous software do not
                    // leak into the next alert.
                    invDetails.put("$software_id$", swID);
                    // Earlier alert history for this software is deleted before the row and
                    // license lookups. It is removed even when those lookups return null and no
                    // new alert is raised.
                    deleteLicAlertHisDetails(swID, 1);
                    Row swRow = InvDBUtil.getSWRowByID(swID);
                    HashMap hash = getSWLicenseDetails(swID);
                    if (swRow != null && hash != null) {
                        Row summaryRow = new Row("InvCustTechUnderLicSWAlert");
                        summaryRow.set("CUSTOMER_ID", (Object)customerID);
                        summaryRow.set("TECH_ID", (Object)technicianID);
                        summaryRow.set("SOFTWARE_NAME", (Object)((String)swRow.get("SOFTWARE_NAME")));
                        summaryRow.set("SOFTWARE_VERSION", (Object)((String)swRow.get("SOFTWARE_VERSION")));
                        summaryRow.set("PURCHASED_COUNT", (Object)((Integer)hash.get("PURCHASED_COUNT")));
                        summaryRow.set("USED_COUNT", (Object)((Integer)hash.get("USED_COPIES")));
                        summaryRow.set("SHORTAGE_COUNT", (Object)((Integer)hash.get("SHORTAGE_COUNT")));
                        invDetails.put("$customer_id$", (Long)swRow.get("CUSTOMER_ID"));
                        invDetails.put("$tech_id$", technicianID);
                        newdobj.addRow(summaryRow);
                        if (!isAdded) {
                            isAdded = true;
                        }
                        String swName = (String)swRow.get("SOFTWARE_NAME");
                        String swVersion = (String)swRow.get("SOFTWARE_VERSION");
                        // Unboxing a null SW_TYPE throws and ends the loop. Alerts already raised
                        // by licenseAlertCheck for earlier software stay raised, but no summary
                        // rows are stored, because newdobj is only added after the loop.
                        int softwareType = (Integer)swRow.get("SW_TYPE");
                        invDetails.put("$software_type$", this.getSoftwareAlertTypeName(softwareType));
                        long purchaseDateVal;
                        long expiryDateVal;
                        // A missing date is formatted as 0 rather than leaving the key out, so the
                        // alert template always gets both date keys.
                        if (hash.get("PURCHASE_DATE") == null) {
                            purchaseDateVal = 0L;
                        }
                        else {
                            purchaseDateVal = Long.parseLong(hash.get("PURCHASE_DATE").toString());
                        }
                        if (hash.get("EXPIRY_DATE") == null) {
                            expiryDateVal = 0L;
                        }
                        else {
                            expiryDateVal = Long.parseLong(hash.get("EXPIRY_DATE").toString());
                        }
                        String dateFormat = "MMM dd, yyyy";
                        invDetails.put("$purchased_date$", DateTime.longdateToString(purchaseDateVal, dateFormat));
                        invDetails.put("$expiry_date$", DateTime.longdateToString(expiryDateVal, dateFormat));
                        invDetails.put("$software_name$", swName);
                        invDetails.put("$software_version$", swVersion);
                        invDetails.put("$purchase_licenses$", (Integer)hash.get("PURCHASED_COUNT"));
                        invDetails.put("$used_licenses$", (Integer)hash.get("USED_COPIES"));
                        invDetails.put("$shortage_licenses$", (Integer)hash.get("SHORTAGE_COUNT"));
                        this.licenseAlertCheck(resID, taskID, invDetails, InvAlertConstants.UNDER_LICENSE);
                    }
                }
                SyMLogger.debug(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Under Licensed SW : " + dobj);
                // Summary rows are written once, after every alert check has run.
                if (isAdded) {
                    SyMUtil.getPersistence().add(newdobj);
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvAlertsHandler.logger, InvAlertsHandler.sourceClass, sourceMethod, "Exception occured.", (Throwable)ex);
        }
    }

}
