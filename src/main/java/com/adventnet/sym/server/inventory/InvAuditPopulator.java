/*
 * Records inventory audit runs and their per-computer history in the database, through the
 * persistence layer that SyMUtil returns. An audit starts with populateInvAuditEntry or
 * getAuditIDForFullScan, which create an InvAuditEntry row and link computers to it through
 * InvAuditToComputerRel. updateAuditToComputerRel then records each computer's scan status, and
 * updateInvAuditEntry stamps the end time and marks the audit complete. The hardware, software and
 * device methods write one InvAuditHistory row paired with one detail row per change, and
 * deleteHistoryArchive and removeVirtualNWAdapterEntries prune that history afterwards. The static
 * synchronized methods serialize on the class object; populateInvAuditEntry, updateInvAuditEntry,
 * populateDeviceAudit, getAuditIDForFullScan and every lookup except isDeleteNeeded take no lock.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvAuditPopulator {

    /**
     * Class name passed to every SyMLogger call as the source class, while each method passes its
     * own method label.
     */
    private static String sourceClass = "InvAuditPopulator";

    /**
     * Shared logger under the "InventoryLog" name, used by every method here.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * No instances are made; every member is static.
     */
    private InvAuditPopulator() {
    }

    /**
     * Creates the audit header row with the start time set to now, the end time set to 0 and
     * completion set to false, so the audit reads as unfinished until updateInvAuditEntry runs.
     * AUDIT_COMPUTER_COUNT is the list size. Any failure here, including a null list, surfaces as
     * SyMException code 1001.
     */
    public static Long populateInvAuditEntry(List lisClients, int type) throws com.me.devicemanagement.framework.server.exception.SyMException {
        String sourceMethod = "populateInvAuditEntry";
        Long auditID = null;
        try {
            Row row = new Row("InvAuditEntry");
            row.set("AUDIT_START_TIME", new Long(System.currentTimeMillis()));
            row.set("AUDIT_END_TIME", new Long(0));
            row.set("AUDIT_COMPUTER_COUNT", new Integer(lisClients.size()));
            row.set("AUDIT_TYPE", new Integer(type));
            row.set("AUDIT_COMPLETION_STATUS", new Boolean(false));
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);

            // The ID is read from the same Row object after add, so the caller gets whatever
            // AUDIT_ID value the persistence layer left on it. That value then keys the relation
            // rows.
            auditID = (Long) row.get("AUDIT_ID");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Populated InvAuditEntry for the Audit ID {0}", auditID);

            // populateAuditToComputerRel logs and swallows its own errors, so this method can
            // still return an ID whose computer links were never written.
            populateAuditToComputerRel(auditID, lisClients);
        } catch (com.adventnet.persistence.DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured.", ex1);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex2);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex2);
        }
        return auditID;
    }

    /**
     * Builds one InvAuditToComputerRel row per client in a single data object and adds them all in
     * one call. Each element is turned into a Long via toString and Long.parseLong, so Long values
     * and numeric strings both work. A non-numeric element such as "abc" throws
     * NumberFormatException before the add, so no row of the batch is written. Errors are logged
     * and not rethrown.
     */
    public static synchronized void populateAuditToComputerRel(Long auditID, List lisClients) {
        String sourceMethod = "populateAuditToResourceRel";
        try {
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            int size = lisClients.size();
            for (int i = 0; i < size; i++) {									//No i18n
                Row row = new Row("InvAuditToComputerRel");
                row.set("RESOURCE_ID", new Long(Long.parseLong(lisClients.get(i).toString())));
                row.set("AUDIT_ID", auditID);
                row.set("AUDIT_TIME", new Long(System.currentTimeMillis()));
                dobj.addRow(row);
            }
            SyMUtil.getPersistence().add(dobj);
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured.", ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex2);
        }
    }

    /**
     * Upserts the link between one computer and one audit. If a row matches both IDs, it gets the
     * new AUDIT_TIME and SCAN_STATUS; otherwise a new row is inserted with the same values.
     * Holding the class lock keeps the lookup and the insert from interleaving with other
     * synchronized calls in the same JVM.
     */
    public static synchronized void updateAuditToComputerRel(Long auditID, Long resourceID, Integer status) throws com.me.devicemanagement.framework.server.exception.SyMException {
        String sourceMethod = "updateAuditToComputerRel";
        try {
            Column col1 = Column.getColumn("InvAuditToComputerRel", "RESOURCE_ID");	//No i18n
            Criteria cri1 = new Criteria(col1, resourceID, QueryConstants.EQUAL);
            Column col2 = Column.getColumn("InvAuditToComputerRel", "AUDIT_ID");	//No i18n
            Criteria cri2 = new Criteria(col2, auditID, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditToComputerRel"));
            query.addSelectColumn(Column.getColumn(null, "*"));						//No i18n
            // Both criteria are ANDed, so only the pair of resource and audit matches; below, one
            // row from the result is updated.
            query.setCriteria(cri1.and(cri2));
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Query formed : " + query);		//No i18n
            DataObject dobj = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject : " + dobj);
            // A non-empty result takes the update path; a null or empty result falls through to
            // the insert.
            if ((dobj != null) && (!dobj.isEmpty())) {
                Row row = dobj.getRow("InvAuditToComputerRel");
                row.set("AUDIT_TIME", new Long(System.currentTimeMillis()));		//No i18n
                row.set("SCAN_STATUS", status);
                dobj.updateRow(row);
                try {
                    SyMUtil.getPersistence().update(dobj);
                } catch (Exception ex) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured while UPDATING the DO : "+ dobj);
                    // The warning puts the data object contents in the log, and the exception is
                    // then rethrown so the outer handlers wrap it as SyMException 1001.
                    throw ex;
                }
            } else {
                // A null result gets a fresh data object so the insert path can still add the new
                // row.
                if(dobj == null) {
                    dobj = SyMUtil.getPersistence().constructDataObject();
                }
                Row newRow = new Row("InvAuditToComputerRel");
                newRow.set("AUDIT_ID", auditID);
                newRow.set("RESOURCE_ID", resourceID);
                newRow.set("AUDIT_TIME", new Long(System.currentTimeMillis()));		//No i18n
                newRow.set("SCAN_STATUS", status);
                dobj.addRow(newRow);
                try {
                    SyMUtil.getPersistence().add(dobj);
                } catch (Exception ex) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured while populating the DO : " + dobj);
                    throw ex;
                }
            }
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured", ex1);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured", ex2);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex2);
        }
    }

    /**
     * Marks the audit finished by stamping AUDIT_END_TIME with now and setting
     * AUDIT_COMPLETION_STATUS to true. An unknown audit ID changes nothing. Any error, including a
     * null data object from get, is only logged, so callers get no signal that the update failed.
     */
    public static void updateInvAuditEntry(Long auditID) {
        String sourceMethod = "updateInvAuditEntry";
        try {
            Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");			//No i18n
            Criteria cri = new Criteria(col, auditID, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("InvAuditEntry", cri);		//No i18n
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in : " + dobj);
            if (!dobj.isEmpty()) {
                Row row = dobj.getRow("InvAuditEntry");
                row.set("AUDIT_END_TIME", new Long(System.currentTimeMillis()));	//No i18n
                row.set("AUDIT_COMPLETION_STATUS", new Boolean(true));			//No i18n
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured : ", ex);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ", ex2);
        }
    }

    /**
     * Returns true only when the audit row exists and its AUDIT_COMPLETION_STATUS is a non-null
     * true. A missing row, a null status, an unfinished audit and any exception all return false,
     * so false does not tell an error apart from an open audit.
     */
    public static boolean getAuditCompletionStatus(Long auditID) {
        String sourceMethod = "getInvAuditEntry";
        try {
            Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");			//No i18n
            Criteria cri = new Criteria(col, auditID, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("InvAuditEntry", cri);		//No i18n
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in : " + dobj);
            if (dobj.isEmpty()) {
                return false;
            }
            Row row = dobj.getRow("InvAuditEntry");
            Object status = row.get("AUDIT_COMPLETION_STATUS");				//No i18n
            if ((status != null) && ((Boolean) status).booleanValue()) {
                return true;
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured : ", ex);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ", ex2);
        }
        return false;
    }

    /**
     * Writes one InvAuditHistory row plus one InvHWAuditHistory detail row per hardware change for
     * the computer, all in a single add. A first pass sorts hardware names by OPERATION_TYPE: 1
     * and 4 go to the added list, and every other value goes to the removed list. A null list
     * writes nothing. Any exception, such as a missing key or a non-Integer OPERATION_TYPE, is
     * wrapped in SyMException 1001.
     */
    public static synchronized void populateHWAudit(Long resID, Long auditID,
            JSONArray hwAuditList) throws SyMException {
        String sourceMethod = "populateHWAudit";
        try {
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            if (hwAuditList != null) {
                int size = hwAuditList.length();
                ArrayList addedHW = new ArrayList();
                ArrayList removedHW = new ArrayList();

                for (int i = 0; i < size; i++) {
                    // This pass parses a copy of each element from its string form, while the
                    // second pass casts the element itself to JSONObject, so elements must already
                    // be JSONObject instances for the second pass to succeed.
                    JSONObject hash = new JSONObject(hwAuditList.get(i).toString());
                    String hwName = hash.getString("HARDWARE_NAME");
                    int operationType = (Integer) hash.get("OPERATION_TYPE");
                    if (operationType == 1 || operationType == 4)
                    {
                        addedHW.add(hwName);
                    }
                    else {
                        removedHW.add(hwName);
                    }
                }
                // hardware both added and removed in the same audit
                removedHW.retainAll(addedHW);
                // Names left in removedHW take the paired path. Example: entries ("Disk A", op 1,
                // type 5) and ("Disk A", op 2, type 5) put "Disk A" in both lists, so both history
                // rows get OPERATION_TYPE -1. With HARDWARE_TYPE 4, 13 or 27, the original
                // operation types are kept instead.
                for (int i = 0; i < size; i++) {
                    JSONObject hash = (JSONObject) hwAuditList.get(i);
                    Row auditRow = new Row("InvAuditHistory");		//No i18n
                    auditRow.set("COMPUTER_ID", resID);
                    auditRow.set("AUDIT_ID", auditID);
                    String hwName = hash.getString("HARDWARE_NAME");
                    if (!removedHW.contains(hwName)) {
                        auditRow.set("OPERATION_TYPE", hash.get("OPERATION_TYPE"));	//No i18n
                    }
                    else {
                       // HARDWARE_TYPE is compared after parsing its string form, so both Integer
                       // and numeric-string values match here.
                       if (Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 4    //No I18N
                                || Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 13
                                || Integer.parseInt(hash.get("HARDWARE_TYPE").toString()) == 27) {   //No I18N
                            auditRow.set("OPERATION_TYPE", hash.get("OPERATION_TYPE")); //No I18N
                        } else {
                            auditRow.set("OPERATION_TYPE", new Integer(-1));
                        }
                    }

                    Row hwHistoryRow = new Row("InvHWAuditHistory");
                    // The detail row takes INV_AUDIT_HISTORY_ID from the audit row before either
                    // is added, and both rows go into the same data object, so they are persisted
                    // together.
                    hwHistoryRow.set("INV_AUDIT_HISTORY_ID", auditRow.get("INV_AUDIT_HISTORY_ID"));
                    hwHistoryRow.set("HARDWARE_TYPE", (Integer) hash.get("HARDWARE_TYPE"));
                    hwHistoryRow.set("HARDWARE_NAME", (String) hash.get("HARDWARE_NAME"));
                    hwHistoryRow.set("MANUFACTURER_NAME", (String) hash.get("MANUFACTURER_NAME"));
                    // The JSON key COMPONENT_DESC is stored in the HARDWARE_DESC column.
                    hwHistoryRow.set("HARDWARE_DESC", (String) hash.get("COMPONENT_DESC"));
                    hwHistoryRow.set("COMPONENT_ID", Long.parseLong(hash.get("COMPONENT_ID").toString()));
                    // HW_DETAILS is optional; without it the column is left unset.
                    if (hash.has("HW_DETAILS")) {				//No I18N
                        hwHistoryRow.set("HW_DETAILS", (String) hash.get("HW_DETAILS")); // No I18N
                    }
                    dobj.addRow(auditRow);
                    dobj.addRow(hwHistoryRow);
                }
                // The add is skipped when no rows were built, as happens for an empty list.
                if ((dobj != null) && (!dobj.isEmpty())) {
                    SyMUtil.getPersistence().add(dobj);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex);
        }
    }

    /**
     * Uses the same two-pass pairing as populateHWAudit, but keyed on the name from
     * InvSWUtils.getNormalizedSoftwareName, so two raw names that normalize alike count as one
     * software. Operation types 1 and 4 count as installed and all others as uninstalled. A name
     * in both lists gets OPERATION_TYPE -1 on each of its rows, with no type exception. Entries
     * with SW_FAMILY 3 produce no rows at all.
     */
    public static synchronized void populateSWAudit(Long resID, Long auditID,
            JSONArray swAuditList) throws SyMException {
        String sourceMethod = "populateSWAudit";
        try {
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            if (swAuditList != null) {
                int size = swAuditList.length();
                ArrayList installedSW = new ArrayList();
                ArrayList unInstalledSW = new ArrayList();
                for (int i = 0; i < size; i++) {
                    JSONObject hash = (JSONObject) swAuditList.get(i);
                    String swName = hash.getString("SOFTWARE_NAME");
                    String normalizedSWName = InvSWUtils.getNormalizedSoftwareName(swName);
                    // The normalized name is written into each element, and the element is put
                    // back at its index in the caller's array. This lets the second pass read the
                    // name, and the caller sees the added NORMALIZED_SOFTWARE_NAME key.
                    hash.put("NORMALIZED_SOFTWARE_NAME", normalizedSWName);
                    swAuditList.put(i, hash);
                    int operationType = (Integer) hash.get("OPERATION_TYPE");
                    if (operationType == 4 || operationType == 1) {
                        installedSW.add(normalizedSWName);
                    } else {
                        unInstalledSW.add(normalizedSWName);
                    }
                }
                unInstalledSW.retainAll(installedSW);
                for (int i = 0; i < size; i++) {
                    JSONObject hash = (JSONObject) swAuditList.get(i);
                    // Every element needs an Integer SW_FAMILY, even ones that are later skipped.
                    // A missing key or a non-Integer value fails the whole batch with SyMException
                    // 1001.
                    int swfamily = (Integer) hash.get("SW_FAMILY");
                    if (swfamily != 3) {
                        Row auditRow = new Row("InvAuditHistory");		//No i18n
                        auditRow.set("COMPUTER_ID", resID);
                        auditRow.set("AUDIT_ID", auditID);
                        String normalizedSWName = hash.getString("NORMALIZED_SOFTWARE_NAME");
                        if (!unInstalledSW.contains(normalizedSWName)) {
                            auditRow.set("OPERATION_TYPE", (Integer) hash.get("OPERATION_TYPE"));	//No i18n
                        } else {
                            auditRow.set("OPERATION_TYPE", new Integer(-1));
                        }
                        Row swHistoryRow = new Row("InvSWAuditHistory");					//No i18n
                        swHistoryRow.set("INV_AUDIT_HISTORY_ID", auditRow.get("INV_AUDIT_HISTORY_ID"));	//No i18n
                        swHistoryRow.set("SOFTWARE_ID", Long.parseLong(hash.get("SOFTWARE_ID").toString()));	//No i18n
                        swHistoryRow.set("SW_USAGE_TYPE", (Integer) hash.get("SW_USAGE_TYPE"));			//No i18n
                        // SOFTWARE_ID and INSTALLED_DATE go through toString and Long.parseLong,
                        // so numeric strings are accepted as well as numbers.
                        swHistoryRow.set("INSTALLED_DATE", Long.parseLong(hash.get("INSTALLED_DATE").toString()));
                        dobj.addRow(auditRow);
                        dobj.addRow(swHistoryRow);
                    }
                }
                if ((dobj != null) && (!dobj.isEmpty())) {
                    SyMUtil.getPersistence().add(dobj);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex);
        }
    }

    /**
     * Writes device changes as InvAuditHistory rows, each paired with an InvDeviceAuditHistory
     * row, using each Hashtable's OPERATION_TYPE unchanged. Unlike the hardware and software
     * methods, there is no add/remove pairing and no class lock. A null list writes nothing, and
     * failures become SyMException 1001.
     */
    public static void populateDeviceAudit(Long resID, Long auditID,
            List deviceAuditList) throws SyMException {
        String sourceMethod = "populateDeviceAudit";
        try {
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            if (deviceAuditList != null) {
                int size = deviceAuditList.size();
                for (int i = 0; i < size; i++) {
                    Hashtable hash = (Hashtable) deviceAuditList.get(i);
                    Row auditRow = new Row("InvAuditHistory");		//No i18n
                    auditRow.set("COMPUTER_ID", resID);
                    auditRow.set("AUDIT_ID", auditID);
                    auditRow.set("OPERATION_TYPE", (Integer) hash.get("OPERATION_TYPE"));	//No i18n

                    Row deviceHistoryRow = new Row("InvDeviceAuditHistory");					//No i18n
                    deviceHistoryRow.set("INV_AUDIT_HISTORY_ID", auditRow.get("INV_AUDIT_HISTORY_ID"));	//No i18n
                    deviceHistoryRow.set("DEVICE_TYPE", (String) hash.get("DEVICE_TYPE"));				//No i18n
                    deviceHistoryRow.set("DEVICE_NAME", (String) hash.get("DEVICE_NAME"));				//No i18n
                    deviceHistoryRow.set("MANUFACTURER_NAME", (String) hash.get("MANUFACTURER_NAME"));	//No i18n
                    deviceHistoryRow.set("COMPONENT_ID", Long.parseLong(hash.get("COMPONENT_ID").toString()));
                    dobj.addRow(auditRow);
                    dobj.addRow(deviceHistoryRow);
                }
                if ((dobj != null) && (!dobj.isEmpty())) {
                    SyMUtil.getPersistence().add(dobj);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, ex);
        }
    }

    /**
     * Trims a computer's audit history to the HISTORY_ARCHIVE_COUNT inventory parameter. A null
     * parameter skips trimming, and a non-numeric value throws NumberFormatException, which is
     * only logged. Each loop pass asks isDeleteNeeded with scan type "full", finds the smallest
     * AUDIT_ID stored for the computer and deletes that computer's rows for that audit.
     */
    public static synchronized void deleteHistoryArchive(Long resID) {
        String sourceMethod = "deleteHistoryArchive";
        Connection conn = null;
        DataSet ds = null;
        try {
            String historyArchive = InvDBUtil.getInvParameter("HISTORY_ARCHIVE_COUNT");		//No i18n
            if (historyArchive != null) {
                Integer archiveCount = new Integer(historyArchive);
                int value = archiveCount.intValue();
                // drop the oldest audit until the history fits the archive count
                while (isDeleteNeeded(resID, value, "full"))			//No i18n
                {
                    // Example: with an archive count of 3 and stored audits 10, 11, 12 and 13, the
                    // distinct count of 4 exceeds 3, so audit 10 is removed. The next count is 3,
                    // which is not greater than 3, so the loop stops.
                    Column col = Column.getColumn("InvAuditHistory", "COMPUTER_ID");	//No i18n
                    Criteria crit = new Criteria(col, resID, QueryConstants.EQUAL);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
                    // MIN(AUDIT_ID) yields a single value, and the read loop below keeps the last
                    // value it reads.
                    query.addSelectColumn(Column.getColumn("InvAuditHistory", "AUDIT_ID").minimum());	//No i18n
                    query.setCriteria(crit);
                    // -1 stays as the target ID when the query returns no data set.
                    Long auditID = new Long(-1);
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    conn = relationalAPI.getConnection();
                    ds = relationalAPI.executeQuery(query, conn);
                    if(ds != null) {
                        while (ds.next()) {
                            auditID = ds.getLong(1);
                        }
                        ds.close();
                        ds = null;
                    }
                    // The connection is closed and nulled inside each pass, so every pass opens
                    // its own and the finally block only closes what an exception left open.
                    conn.close();
                    conn = null;
                    Criteria delCrit = new Criteria(Column.getColumn("InvAuditHistory", "AUDIT_ID"), auditID, QueryConstants.EQUAL);				//No i18n
                    SyMUtil.getPersistence().delete(delCrit.and(crit));
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
        } finally{
            try {
                if (conn != null) {
                    conn.close();
                }
                if(ds != null){
                    ds.close();
                }
            } catch (SQLException ex) {
                SyMLogger.error(logger, sourceClass, "deleteHistoryArchive", "Exception occurred  : ", ex);
            }
        }

    }

    /**
     * Counts the distinct AUDIT_IDs in InvAuditHistory for the computer. For scan type "full",
     * compared case-insensitively, deletion is needed when the count exceeds historyCount; for any
     * other scan type, it is needed when the count reaches historyCount. Example with historyCount
     * 3 and 3 stored audits: "full" gives false, and another type gives true. Any failure,
     * including a null scanType, returns false.
     */
    public static synchronized boolean isDeleteNeeded(Long resID, int historyCount, String scanType) {
        String sourceMethod = "isDeleteNeeded";
        try {
            Column col = Column.getColumn("InvAuditHistory", "COMPUTER_ID");	//No i18n
            Criteria crit = new Criteria(col, resID, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            Column auditCol = new Column("InvAuditHistory", "AUDIT_ID").distinct().count();	//No i18n
            auditCol.setColumnAlias("COUNT");
            query.addSelectColumn(auditCol);
            query.setCriteria(crit);
            boolean isDeleteNeeded = false;
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                boolean isGreater = false;

                while (ds.next()) {
                    Integer count = (Integer) ds.getValue(1);
                    // A null count leaves isGreater false, so no deletion is reported.
                    if (count != null) {
                        isGreater = scanType.equalsIgnoreCase("full") ? // No i18n
                                (count.intValue() > historyCount) : (count.intValue() > historyCount - 1);
                    }
                }
                if (isGreater) {
                    isDeleteNeeded = true;
                }
                 ds.close();
            } catch(Exception ex) {
                throw ex;
            } finally {
                // Errors while closing the connection are ignored, so they cannot replace the
                // computed result.
                try{
                    if (conn != null){
                        conn.close();
                    }
                }catch (Exception e){}
            }
            return isDeleteNeeded;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
            return false;
        }
    }

    /**
     * Deletes hardware history entries across all computers by joining InvAuditHistory through
     * InvHWAuditHistory and InvHWComponent to InvHW. It keeps rows whose COMPONENT_TYPE is 22 and
     * whose HW_NAME matches any one of three patterns, then deletes the matching InvAuditHistory
     * rows by INV_AUDIT_HISTORY_ID in a single IN criterion. Errors are only logged.
     */
    public static synchronized void removeVirtualNWAdapterEntries() {
        String sourceMethod = "removeVirtualNWAdapterEntries";
        ArrayList auditID = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory", "InvHWAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvHWAuditHistory", "InvHWComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("InvHW", "COMPONENT_TYPE"), 22, QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn("InvHW", "HW_NAME"), "*WAN Miniport*", QueryConstants.LIKE);
            criteria = criteria.or(new Criteria(Column.getColumn("InvHW", "HW_NAME"), "*Cisco Systems VPN*", QueryConstants.LIKE));
            criteria = criteria.or(new Criteria(Column.getColumn("InvHW", "HW_NAME"), "*Cisco AnyConnect VPN*", QueryConstants.LIKE));
            // The three name patterns are ORed together and the result is ANDed with the type
            // check, so a row needs type 22 and any one of the names.
            criteria = crit.and(criteria);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            SyMLogger.debug(logger, sourceClass, sourceMethod, "query to remove Virtual NWAdapter Entries : " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dataObject = DataAccess.get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "GD : Going to remove : " + dataObject);
            // Only the InvAuditHistory rows of the joined result supply the IDs to delete.
            Iterator iter = dataObject.getRows("InvAuditHistory");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                auditID.add(row.get("INV_AUDIT_HISTORY_ID"));
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Audit ID's : " + auditID);
            DataAccess.delete("InvAuditHistory", new Criteria(Column.getColumn("InvAuditHistory", "INV_AUDIT_HISTORY_ID"), auditID.toArray(), QueryConstants.IN));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", e);
        }
    }

    /**
     * Returns true when an InvAuditEntry row with this ID exists; a null data object, an empty one
     * or any error returns false.
     */
    public static boolean isAuditIDPresent(Long auditID) {
        String sourceMethod = "getInvAuditEntry";
        try {
            Column col = Column.getColumn("InvAuditEntry", "AUDIT_ID");			//No i18n
            Criteria cri = new Criteria(col, auditID, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("InvAuditEntry", cri);		//No i18n
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject in : " + dobj);
            if ((dobj != null) && (!dobj.isEmpty())) {
                return true;
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured : ", ex);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured : ", ex2);
        }
        return false;
    }
    
    /**
     * Creates a one-computer audit (AUDIT_TYPE 1, computer count 1) and its computer link in a
     * single data object and add. It returns the AUDIT_ID read after the add from the first
     * InvAuditEntry row of that data object. Failures are logged and return null, so callers must
     * handle a null ID.
     */
    public static Long getAuditIDForFullScan(Long resourceID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().constructDataObject();
            
            Row invAuditEntryROw = new Row("InvAuditEntry");
            invAuditEntryROw.set("AUDIT_START_TIME", new Long(System.currentTimeMillis()));
            invAuditEntryROw.set("AUDIT_END_TIME", new Long(0));
            invAuditEntryROw.set("AUDIT_COMPUTER_COUNT", new Integer(1));
            invAuditEntryROw.set("AUDIT_TYPE", new Integer(1));
            invAuditEntryROw.set("AUDIT_COMPLETION_STATUS", new Boolean(false));
            
            Row invAuditToComputerRelRow = new Row("InvAuditToComputerRel");	//No I18N
            invAuditToComputerRelRow.set("RESOURCE_ID", resourceID);	//No I18N
            // The link row takes AUDIT_ID from the entry row before the add, and both rows are
            // persisted in the same add call.
            invAuditToComputerRelRow.set("AUDIT_ID",invAuditEntryROw.get("AUDIT_ID"));	//No I18N
            invAuditToComputerRelRow.set("AUDIT_TIME", new Long(System.currentTimeMillis()));	//No I18N
            
            dobj.addRow(invAuditEntryROw);
            dobj.addRow(invAuditToComputerRelRow);
            
            SyMUtil.getPersistence().add(dobj);
            
            return (Long) dobj.getFirstRow("InvAuditEntry").get("AUDIT_ID");
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass,"getAuditIDForFullScan", "Exception occured while getting the audit ID for full scan.", e);
        }
        return null;
    }
    
    /**
     * Performs the same existence check as isAuditIDPresent, but calls DataAccess directly and
     * returns a Boolean; errors are logged and give false.
     */
    public static Boolean isAuditIDPresentInDB(Long auditID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvAuditEntry", "AUDIT_ID"), auditID, QueryConstants.EQUAL);	//No I18N
            return !DataAccess.get("InvAuditEntry", criteria).isEmpty();	//No I18N
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getAuditIDForFullScan", "Exception occured while getting the audit ID for full scan.", e);
        }
        return false;
    }
}
