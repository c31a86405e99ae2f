/*
 * Turns agent software scans into queued inventory changes for a batch of computers.
 * populateSoftwareData sorts each InventoryData by scan type, bulk-loads the computers' existing
 * installs through getINVSoftwareDO, then routes each SID's software JSON through the add, remove,
 * update and unchanged paths. Those paths look up InvSW and InvSWExtn rows in the loaded
 * DataObject, in the shared ProcessedScanDataStore and in the database. New rows, updates and
 * delete queries are handed to InventoryData or merged into the store so later computers reuse
 * them, and each change's history JSON ends up in swAuditList. Static passes remove lower
 * duplicate versions and send prohibited-software notifications.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.InvQueueData.InvBulkPopulatorUtil;
import com.adventnet.sym.server.inventory.InvQueueData.InvManufacturerUtil;
import com.adventnet.sym.server.inventory.InvQueueData.InvSWData;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is bound to one ProcessedScanDataStore for its life; the instance methods read from
 * and merge into that store's inventoryNWAddDO and inventoryUpdateDO, while most static helpers
 * work only on the DataObjects and InventoryData passed in, plus the database.
 */
public class InvSoftwareBulkPopulator {

    /**
     * SID key that marks the operating-system entry in a scan: createSWInsRow sends it to
     * addOrUpdateOSData, populateUserSoftWareData reads its value as one object with user_id
     * forced to 0, and deleteForSpecificSIDs leaves it out of the SID list.
     */
    public static final String OS_INDEX = "OS_EXT";
    /**
     * Source class label passed to every SyMLogger call.
     */
    private static String sourceClass = "InvSoftwareBulkPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Receives a second copy of the uninstall debug line written by deleteSoftware, next to the
     * general InventoryLog.
     */
    private static Logger invUnslogger = Logger.getLogger("InvUninstallLogger");
    /**
     * Passed as the first argument of createInvComponentRow only when addOrUpdateOSData creates a
     * component for the OS entry; the other component-creating paths pass the literal 50.
     */
    private static final int softwareCategory = 3;
    private DataObject softwareDO = null;
    private DataObject softwareAddDO = null;
    public ArrayList swListForAppDef = new ArrayList();
    /**
     * Resolves MANUFACTURER_ID when a new InvSW row has to be created.
     */
    private InvManufacturerUtil invManufacturerUtil;
    /**
     * getInvSWRow, getSWExtnRow, createInvSWRow and the extension-creating paths read or merge
     * into inventoryNWAddDO, and getInvSWRow also reads and merges into inventoryUpdateDO, so a
     * row created or updated for one computer is found again for the next computer in the batch
     * instead of being created twice.
     */
    private ProcessedScanDataStore processedScanDataStore;

    /**
     * Hands the same store to the manufacturer helper that getManufacturerID is later called on
     * when a new InvSW row is created.
     */
    public InvSoftwareBulkPopulator(ProcessedScanDataStore processedScanDataStore) {
        this.processedScanDataStore = processedScanDataStore;
        this.invManufacturerUtil = new InvManufacturerUtil(processedScanDataStore);
    }

    /**
     * Loads, in one query, every InvSWInstalled row of the given computers with its InvComponent,
     * InvSW, InvSWExtn, InvSWToOSRel, user-relation and InvSystemUsers rows. The result is the
     * in-memory DataObject that most lookups here search before the database. Returns null when
     * the query throws; the exception is logged, not rethrown.
     */
    private static DataObject getINVSoftwareDO(ArrayList<Long> rids, boolean isUserData) {
        try {
            // An empty computer list returns null without running a query.
            if (rids.size() <= 0) {
                return null;
            }

            final String componentID = "COMPONENT_ID";
            final String swID = "SOFTWARE_ID";

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            // The IN criteria covers all the computer IDs at once, so one DataObject holds rows of
            // several computers and the lookups that need a single computer add their own
            // COMPUTER_ID condition.
            Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);

            // Inner joins keep only installs that have both an InvComponent row and an InvSW row;
            // the extension and OS relation joins are left joins, so an install without them is
            // still loaded.
            query.addJoin(new Join("InvSWInstalled", "InvComponent", new String[]{componentID}, new String[]{componentID}, Join.INNER_JOIN));
            Join join1 = new Join("InvSWInstalled", "InvSW", new String[]{swID}, new String[]{swID}, Join.INNER_JOIN);
            Join join2 = new Join("InvSW", "InvSWExtn", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN);
            Join osRelJoin = new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(osRelJoin);
            // With isUserData the user joins are inner, so only installs mapped to a system user
            // come back; otherwise they are left joins and system-wide installs without a user
            // relation are kept too. populateSoftwareData loads both variants and
            // populateUserSoftWareData picks one per SID.
            if (isUserData) {
                Join join3 = new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.INNER_JOIN);
                Join usersJoin = new Join("InvSWInstalledToUserRel", "InvSystemUsers", new String[]{"USER_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
                query.addJoin(join3);
                query.addJoin(usersJoin);
            } else {
                Join join3 = new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.LEFT_JOIN);
                Join usersJoin = new Join("InvSWInstalledToUserRel", "InvSystemUsers", new String[]{"USER_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
                query.addJoin(join3);
                query.addJoin(usersJoin);
            }
            // Selecting every column fills the DataObject with rows of each joined table, which
            // later getRow calls on InvSW, InvSWExtn, InvSWToOSRel, InvSWInstalledToUserRel and
            // InvSystemUsers depend on.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);

            relationalAPI.getSelectSQL(query);
            DataObject dobj = SyMUtil.getPersistence().get(query);

            // The SQL is logged at INFO on every call, after the data has been fetched.
            logger.log(Level.INFO, "Query for Existing SW: " + relationalAPI.getSelectSQL(query));

            return dobj;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting software DataObject for : " + rids.toString(), ex);
            return null;
        }

    }

    /**
     * Finds the shared InvSW row for the scanned name, version and customer, searching the loaded
     * DataObject, then the batch's new rows, then its pending updates, and finally the database. A
     * found row may have its uninstall flags and SW_FAMILY raised from the scan, and always gets
     * the scan's edition. Returns null when no source has the software, and wraps any failure in
     * SyMException.
     */
    private Row getInvSWRow(DataObject softwareObject, InventoryData invData, InvSWData invSWData) throws SyMException {
        final String sourceMethod = "getInvSWRow";
        Row row = null;
        try {
            // Remembers which in-memory DataObject supplied the row; each miss below overwrites
            // it, so it only names the row's source once a row has been found.
            DataObject memoryDO = softwareObject;
            // The same combined criteria object is reused for all four sources, so every lookup
            // matches on exactly the same name, version and customer conditions.
            Criteria crit1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), invSWData.swName, QueryConstants.EQUAL, false);
            Criteria crit2 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), invSWData.swVersion, QueryConstants.EQUAL, false);
            Criteria crit3 = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), invData.customerID, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2).and(crit3);
            // First source: the bulk-loaded DataObject passed by the caller.
            row = softwareObject.getRow("InvSW", crit1);
            if (row == null) {
                // Second source: rows created earlier in this batch, such as InvSW rows registered
                // by createInvSWRow for another computer.
                row = processedScanDataStore.inventoryNWAddDO.getRow("InvSW", crit1);
                memoryDO = processedScanDataStore.inventoryNWAddDO;
            }
            if (row == null) {
                // Third source: rows queued as updates earlier in this batch, which is where the
                // merge at the end of this method puts database rows it changed.
                row = processedScanDataStore.inventoryUpdateDO.getRow("InvSW", crit1);
                memoryDO = processedScanDataStore.inventoryUpdateDO;
            }
            DataObject additionDO;
            boolean isFromDB = false;
            if (row == null) {
                // Database fallback. On a miss the row stays null and additionDO holds the empty
                // result; isFromDB is set either way but only matters once a row exists.
                DataObject dataObject = DataAccess.get("InvSW", crit1);
                if (dataObject != null && !dataObject.isEmpty()) {
                    row = dataObject.getRow("InvSW");
                }
                additionDO = dataObject;
                isFromDB = true;
            } else {
                ArrayList list = new ArrayList();
                list.add("InvSW");
                additionDO = memoryDO.getDataObject(list, row);
            }
            if (row != null) {
                boolean isDBUpdateNeeded = false;
                String is_uninstallable_fromDB = (String) row.get("IS_UNINSTALLABLE");
                boolean isUninstallable = false;
                // An uninstall string containing msiexec.exe, in any case, marks the software
                // MSI-uninstallable. A stored flag that is already Yes, or is null, is never
                // changed. Example: stored No plus a new msiexec string sets Yes and
                // INSTALLED_FORMAT MSI and EXE; stored Not Available sets Yes and MSI.
                if (invSWData.swUninstallStr != null) {
                    String temp = invSWData.swUninstallStr.toLowerCase();
                    if (temp.contains("msiexec.exe")) {
                        isUninstallable = true;
                    }

                    if (is_uninstallable_fromDB != null && !is_uninstallable_fromDB.equalsIgnoreCase("Yes")) {
                        if (isUninstallable) {
                            row.set("IS_UNINSTALLABLE", "Yes");
                            if (is_uninstallable_fromDB.equalsIgnoreCase("Not Available")) {
                                row.set("INSTALLED_FORMAT", "MSI");
                            } else {
                                row.set("INSTALLED_FORMAT", "MSI and EXE");
                            }
                            isDBUpdateNeeded = true;
                        }
                    }
                }
                // A null or -- family leaves the stored one alone; any other value is compared as
                // text with the stored family and written back as an int, so a non-numeric family
                // throws and surfaces as SyMException.
                if (invSWData.swFamily != null && !"--".equalsIgnoreCase(invSWData.swFamily)) {
                    if (!row.get("SW_FAMILY").toString().equalsIgnoreCase(invSWData.swFamily)) {
                        row.set("SW_FAMILY", Integer.parseInt(invSWData.swFamily));
                        isDBUpdateNeeded = true;
                    }
                }
                // Edition is copied every time but does not set isDBUpdateNeeded, so an
                // edition-only change alters the row object here without queuing a database
                // update.
                row.set("EDITION_TYPE", invSWData.editionType);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row : {0}", new Object[]{row});
                // Only rows read from the database are queued: the single-row DataObject goes to
                // InventoryData as an update and is merged into inventoryUpdateDO, where the third
                // lookup finds it for the next computer. Rows found in memory are only changed in
                // place.
                if (isDBUpdateNeeded) {
                    if (isFromDB) {
                        additionDO.updateRow(row);
                        invData.setUpdatationDataToDO(additionDO);
                        processedScanDataStore.inventoryUpdateDO.merge(additionDO);
                    }
                }

            }
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + softwareObject);
            SyMLogger.error(logger, sourceClass, sourceMethod, ": Error occured for SW : " + invSWData.swName + "V." + invSWData.swVersion, ex);
            throw new SyMException(1001, ex);
        }
        return row;
    }

    /**
     * Finds the InvSWExtn row for a software ID and architecture, searching the given DataObject,
     * then the batch's new rows, and the database last. The database is skipped when
     * InvBulkPopulatorUtil.isUVHValue is true for the ID, so IDs of that kind are resolved from
     * memory alone. A DataAccessException is logged and gives null, as does a miss everywhere.
     */
    private Row getSWExtnRow(DataObject softwareObject, Object softwareID, String architecture) throws SyMException {
        final String sourceMethod = "getInvSWRow";
        Row row = null;
        try {
            Criteria crit1 = new Criteria(Column.getColumn("InvSWExtn", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL, false);
            Criteria crit2 = new Criteria(Column.getColumn("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL, false);
            crit1 = crit1.and(crit2);
            row = softwareObject.getRow("InvSWExtn", crit1);
            if (row == null) {
                row = processedScanDataStore.inventoryNWAddDO.getRow("InvSWExtn", crit1);
                if (row == null && !InvBulkPopulatorUtil.isUVHValue(softwareID)) {
                    DataObject dataObject = DataAccess.get("InvSWExtn", crit1);
                    if (dataObject != null && !dataObject.isEmpty()) {
                        row = dataObject.getRow("InvSWExtn");
                    }
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while reading invswextn table for software id " + softwareID, e);
        }
        return row;
    }

    /**
     * Reads from the database the InvSWExtn row for the software whose ARCHITECTURE equals the
     * given one or is null. With no match, either getFirstRow throws or the logging of its result
     * does, so the method returns null; every exception is logged at INFO only.
     */
    public static Row getSWExtnRowFromDB(Long swID, String architecture) throws DataAccessException {
        String sourceMethod = "getSWExtnRowFromDB";
        try {
            Criteria criteria = new Criteria(new Column("InvSWExtn", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
            // A row with null ARCHITECTURE also satisfies the criteria, so an extension stored
            // without an architecture serves every architecture of that software.
            criteria = criteria.and(new Criteria(new Column("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL).or(new Criteria(new Column("InvSWExtn", "ARCHITECTURE"), null, QueryConstants.EQUAL)));
            DataObject dobj = SyMUtil.getPersistence().get("InvSWExtn", criteria);
            logger.log(Level.INFO, dobj.getFirstRow("InvSWExtn").toString());
            return dobj.getFirstRow("InvSWExtn");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting invswextn row: " + e);
        }
        return null;
    }

    /**
     * Fills a new InvSW row from the scan and registers it, with an InvManagedSW row, in the
     * batch's inventoryNWAddDO, where getInvSWRow finds it for later computers. SOFTWARE_ID is
     * never set here; it is read from the row the caller passes. Returns the same row, or null
     * after logging any exception.
     */
    public Row createInvSWRow(Row swRow, Long customerId, InvSWData invSWData) {
        String sourceMethod = "getSWRow";
        try {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE NAME : " + invSWData.swName);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE VERSION : " + invSWData.swVersion);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "SOFTWARE EDITION : " + invSWData.editionType);

            // Uses the same msiexec.exe test as getInvSWRow: a match gives Yes and MSI, anything
            // else, including a null uninstall string, gives No and EXE.
            boolean isUninstallable = false;
            String temp = "";
            if (invSWData.swUninstallStr != null) {
                temp = (invSWData.swUninstallStr).toLowerCase();
                if (temp.contains("msiexec.exe")) {
                    isUninstallable = true;
                }
            }

            // The name goes into both SOFTWARE_NAME and DISPLAY_NAME, and both time columns get
            // the current clock.
            swRow.set("CUSTOMER_ID", customerId);
            swRow.set("SOFTWARE_NAME", invSWData.swName);
            swRow.set("DISPLAY_NAME", invSWData.swName);
            swRow.set("SOFTWARE_VERSION", invSWData.swVersion);
            swRow.set("EDITION_TYPE", invSWData.editionType);
            swRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            if (isUninstallable) {
                swRow.set("IS_UNINSTALLABLE", "Yes");
                swRow.set("INSTALLED_FORMAT", "MSI");
            } else {
                swRow.set("IS_UNINSTALLABLE", "No");
                swRow.set("INSTALLED_FORMAT", "EXE");
            }
            swRow.set("DETECTED_TIME", System.currentTimeMillis());
            // A null or -- family leaves SW_FAMILY unset. A non-numeric value throws before either
            // row is added, so the method returns null and nothing is registered in the store.
            if (invSWData.swFamily != null && !"--".equalsIgnoreCase(invSWData.swFamily)) {
                swRow.set("SW_FAMILY", Integer.parseInt(invSWData.swFamily));
            }
            // The managed-software row carries the new software ID in both of its columns and is
            // added together with the InvSW row.
            Row managedSWRow = new Row("InvManagedSW");
            managedSWRow.set("SOFTWARE_ID", swRow.get("SOFTWARE_ID"));
            managedSWRow.set("MANAGED_SW_ID", swRow.get("SOFTWARE_ID"));
            processedScanDataStore.inventoryNWAddDO.addRow(swRow);
            processedScanDataStore.inventoryNWAddDO.addRow(managedSWRow);
            return swRow;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting InvSW row for : " + invSWData.swName + "V." + invSWData.swVersion);
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while gettin InvSW row.", ex);
        }
        return null;
    }

    /**
     * Builds audit JSON for one software change using the static
     * InventoryDataPopulator.computerName, then adds SW_FAMILY and SOFTWARE_NAME from the InvSW
     * row, which the four-argument overload does not add. Both failure kinds are logged and
     * rethrown as SyMException 1001.
     */
    private static JSONObject constructSWHistory(Row softwareRow, Row swInstalledRow, int operationType) throws SyMException {
        final String sourceMethod = "constructSWHistory";
        try {
            InvHistoryHandler historyObj = new InvHistoryHandler(InventoryDataPopulator.computerName);
            JSONObject hash = historyObj.getSWAuditData(softwareRow, swInstalledRow, operationType);
            hash.put("SW_FAMILY", softwareRow.get("SW_FAMILY"));
            hash.put("SOFTWARE_NAME", softwareRow.get("SOFTWARE_NAME"));
            return hash;
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while constructing software history data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while constructing software history data : ", e);
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while constructing software history data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Builds an unsaved install row from the scan: the table name comes from
     * InvDBUtil.getTableName(18), columnsList columns are copied from the JSON by
     * createInvRowByClassID, then install date, uninstall string, users, computer and times are
     * set explicitly. Callers set COMPONENT_ID, SOFTWARE_ID and SOFTWARE_EXTN_ID afterwards. When
     * getTableName returns null the row stays null and the first set call fails, which surfaces as
     * SyMException.
     */
    private static Row createInstalledRow(JSONObject softwareData, ArrayList columnsList, InventoryData invData, InvSWData invSWData) throws SyMException {
        final String sourceMethod = "createInstalledRow";
        Row swInstalledRow = null;
        try {
            String strTableName = InvDBUtil.getTableName(18);
            if (strTableName != null) {
                swInstalledRow = new Row(strTableName);
                InvBulkPopulatorUtil.createInvRowByClassID(softwareData, swInstalledRow, columnsList);
            }
            swInstalledRow.set("INSTALLED_DATE", invSWData.softwareInstalledDate);
            swInstalledRow.set("UNINSTALL_STRING", invSWData.swUninstallStr);
            swInstalledRow.set("INSTALLED_DATE_STR", invSWData.dateInStr);
            swInstalledRow.set("INSTALLED_USERS_LOGIN", invSWData.installedUsers);
            swInstalledRow.set("COMPUTER_ID", invData.resourceID);
            swInstalledRow.set("DETECTED_TIME", System.currentTimeMillis());
            swInstalledRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
            return swInstalledRow;
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Builds audit JSON for one software change through InvHistoryHandler for the given computer.
     * Callers pass operation type 3 from the removal paths and 1 from the add paths in
     * updateSoftwareData, while addSoftwareData passes 1 or, when it had to create the InvSW row,
     * 4. Any failure becomes SyMException 1001.
     */
    private static JSONObject constructSWHistory(Row softwareRow, Row swInstalledRow, int operationType, String computerName) throws SyMException {

        final String sourceMethod = "constructSWHistory";
        try {
            InvHistoryHandler historyObj = new InvHistoryHandler(computerName);
            JSONObject hash = historyObj.getSWAuditData(softwareRow, swInstalledRow, operationType);
            return hash;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while constructing software history data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Handles the OS entry, whose install is tracked through InvComputerOSRel. When the computer
     * already has an OS relation, its COMPONENT_ID is reused and the install row is queued as an
     * update; otherwise a new component, install row and key row go into additionDO. The
     * InvComputerOSRel row is then rebuilt and updated or added the same way. Returns the install
     * row found in the OS data, or the new one when none was found.
     */
    private static Row addOrUpdateOSData(DataObject additionDO, Row softwareRow, Row swExtnRow, JSONObject softwareData, ArrayList columnsList, InventoryData invData, InvSWData invSWData) throws SyMException {
        final String sourceMethod = "addOrUpdateOSData";
        Row swInstalledRow = null;
        Row newSWInstalledRow;
        try {
            Row componentRow = null;
            Row computerOSRelRow = null;
            // The OS install row is built from the scan like any other install; only its component
            // and relation handling differ.
            newSWInstalledRow = createInstalledRow(softwareData, columnsList, invData, invSWData);
            newSWInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
            newSWInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
            // OS data is read per computer from InvOSDataPopulatorNew, not from the bulk-loaded
            // software DataObject.
            DataObject osDO = InvOSDataPopulatorNew.getOSInfoDOAll(invData.resourceID);
            if (osDO != null && !osDO.isEmpty() && osDO.getRow("InvComputerOSRel") != null) {
                computerOSRelRow = osDO.getRow("InvComputerOSRel");
                Object compID = computerOSRelRow.get("COMPONENT_ID");
                // Reusing the existing component ID makes the new row replace the old OS install
                // in place instead of adding a second one for the computer.
                newSWInstalledRow.set("COMPONENT_ID", compID);
                swInstalledRow = osDO.getRow("InvSWInstalled", new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), compID, QueryConstants.EQUAL));
                ArrayList list = new ArrayList();
                list.add("InvSWInstalled");
                DataObject updateDO = osDO.getDataObject(list, swInstalledRow);
                // updateRow with the new row replaces the old install inside the single-row
                // DataObject cut from osDO, and that DataObject is queued as an update.
                updateDO.updateRow(newSWInstalledRow);
                invData.setUpdatationDataToDO(updateDO);
            } else {
                //Insert row to InvComponent as we don't have entry for InvSWinstalled
                componentRow = InventoryDataHandler.createInvComponentRow(softwareCategory, invData.resourceID);
                // The component was created with softwareCategory; a key row holding only
                // COMPONENT_ID is added with it, unlike createSWInsRow, which adds one only when
                // the scan flags a CD key.
                newSWInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                Row msRow = new Row("InvSWInstalledCDKey");
                msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                additionDO.addRow(componentRow);
                additionDO.addRow(newSWInstalledRow);
                additionDO.addRow(msRow);
            }

            //Updating InvComputerOSRel table
            Row invComputerOSRelRowNew = InvOSDataPopulatorNew.createInvComputerOSRelRow(invData);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "objectRow row from createInvComputerOSRelRow: " + invComputerOSRelRowNew);
            // A null row from createInvComputerOSRelRow skips the relation step, leaving only the
            // install row changes.
            if (invComputerOSRelRowNew != null) {
                invComputerOSRelRowNew.set("COMPUTER_ID", invData.resourceID);
                invComputerOSRelRowNew.set("COMPONENT_ID", newSWInstalledRow.get("COMPONENT_ID"));
                invComputerOSRelRowNew.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
                invComputerOSRelRowNew.set("DB_UPDATED_TIME", System.currentTimeMillis());
                // computerOSRelRow is non-null only when the existing OS relation was found above,
                // so the update-or-insert choice matches the one made for the install row.
                if (computerOSRelRow != null) {
                    ArrayList list = new ArrayList();
                    list.add("InvComputerOSRel");
                    DataObject updateDO = osDO.getDataObject(list, computerOSRelRow);
                    updateDO.updateRow(invComputerOSRelRowNew);
                    invData.setUpdatationDataToDO(updateDO);
                } else {
                    additionDO.addRow(invComputerOSRelRowNew);
                }
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        return swInstalledRow == null ? newSWInstalledRow : swInstalledRow;
    }

    /**
     * Builds the rows for one newly seen install and adds them to additionDO, except for the OS
     * entry, which addOrUpdateOSData handles. A new component and install row are always created;
     * a user relation is added for user SIDs, a CD key row when the scan flags one, and prohibited
     * software is recorded for notification. Returns the install row.
     */
    private static Row createSWInsRow(DataObject additionDO, Row softwareRow, Row swExtnRow, JSONObject softwareData, ArrayList columnsList, String sid, InventoryData invData, InvSWData invSWData) throws SyMException {
        final String sourceMethod = "createSWInsRow";
        try {
            Row swInstalledRow = null;
            if (sid.equalsIgnoreCase(OS_INDEX)) {
                return addOrUpdateOSData(additionDO, softwareRow, swExtnRow, softwareData, columnsList, invData, invSWData);
            }
            // Every non-OS install gets a fresh component with the literal 50 as first argument;
            // the choice between adding and updating is made by the callers, not here.
            Row componentRow = InventoryDataHandler.createInvComponentRow(50, invData.resourceID);
            swInstalledRow = createInstalledRow(softwareData, columnsList, invData, invSWData);
            swInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
            swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
            swInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));

            // The user relation is added when the SID's user ID is non-zero, or for any known user
            // during a user scan; a null user ID never gets one. The ID is cast to Integer, so a
            // value of another type fails as SyMException.
            Object userID = invData.invUserData.getUserID(sid);
            if ((userID != null) && (((Integer) userID).intValue() != 0 || invData.isUserScan)) {
                Object userComponentID = invData.invUserData.getUserComponentIDFromAll(sid, false);
                Row swUserRow = new Row("InvSWInstalledToUserRel");
                SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping.get(user_id) : " + userComponentID);
                swUserRow.set("SW_INSTALLED_ID", componentRow.get("COMPONENT_ID"));
                swUserRow.set("USER_COMPONENT_ID", userComponentID);
                swUserRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                additionDO.addRow(swUserRow);
            }

            // The component row joins the user relation in the same additionDO, so both are queued
            // together when the caller hands additionDO to InventoryData.
            additionDO.addRow(componentRow);
            if (swInstalledRow != null) {
                additionDO.addRow(swInstalledRow);
            }

            if (invSWData.isCdKeyUpdate) {
                Row msRow = new Row("InvSWInstalledCDKey");
                msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                msRow.set("CD_KEY", invSWData.cdKey);
                msRow.set("PRODUCT_ID", invSWData.productId);
                // The lookup by the template row guards against adding the same key row twice to
                // additionDO.
                if (additionDO.getRow("InvSWInstalledCDKey", msRow) == null) {
                    additionDO.addRow(msRow);
                }
            }

            // IS_USAGE_PROHIBITED 2 puts the install in prohibitedSWList under name plus version,
            // e.g. Foo and 1.2 give Foo1.2; a second install of the same pair replaces the first
            // entry. sendProhibitedSWNotifications later walks this map, and
            // deleteInvComponentEntries removes entries for the versions it deletes.
            if (((Integer) softwareRow.get("IS_USAGE_PROHIBITED")).intValue() == 2) {
                HashMap prohibitedSoftwares = invData.prohibitedSWList;
                String key = softwareRow.get("SOFTWARE_NAME").toString().concat(softwareRow.get("SOFTWARE_VERSION").toString());
                prohibitedSoftwares.put(key, swInstalledRow);
            }
            return swInstalledRow;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }

    }

    /**
     * Adds one scanned software to a computer. It logs an Installed alert entry, finds the InvSW
     * row or creates it, finds the InvSWExtn row or constructs one into inventoryNWAddDO, builds
     * the install rows, refreshes the OS and app identifier relation, and queues the install rows
     * as additions. Returns the history JSON, or null for null input; every failure becomes
     * SyMException 1001.
     */
    private JSONObject addSoftwareData(DataObject softwareObject, JSONObject softwareData, ArrayList columnsList, String sid, InventoryData invData) throws SyMException {
        final String sourceMethod = "addSoftwareData";
        int operType = 1;
        try {
            if (softwareData == null) {
                return null;
            }

            // Parses the scan object once, with the computer's time offset and the SID; all later
            // steps read the parsed fields.
            InvSWData invSWData = new InvSWData();
            invSWData.setInvSWData(softwareData, invData.computerOffsetTime, sid);

            Properties prop = new Properties();
            prop.setProperty("state", "Installed");
            prop.setProperty("$computer_name$", invData.computerName);
            prop.setProperty("$domain_name$", invData.domainName);
            prop.setProperty("$software_name$", invSWData.swName);
            prop.setProperty("$software_version$", invSWData.swVersion);
            prop.setProperty("$software_architecture$", invSWData.architecture);
            prop.setProperty("$manufacturer_name$", invSWData.manufacturerName);
            prop.setProperty("$sid$", sid);
            // The alert entry is written before any lookup, so it is logged even when the database
            // work below fails.
            InvAlertsHandler alertsObj = new InvAlertsHandler();
            alertsObj.doSWLogFileHandling();
            alertsObj.logSWEntries(prop);

            Row softwareRow = getInvSWRow(softwareObject, invData, invSWData);
            Row swExtnRow = null;
            boolean isNewSWAdded = false;
            // A miss in every source switches the operation type to 4 and the InvSW row is built
            // from scratch.
            if (softwareRow == null) {
                operType = 4;
                softwareRow = new Row("InvSW");
                // New software needs its manufacturer ID on the row before createInvSWRow copies
                // the rest of the scan into it.
                Object manufacturerID = invManufacturerUtil.getManufacturerID(softwareData, 18);
                softwareRow.set("MANUFACTURER_ID", manufacturerID);
                softwareRow = createInvSWRow(softwareRow, invData.customerID, invSWData);
                isNewSWAdded = true;
            }
            DataObject additionDO = new WritableDataObject();
            Row swExtnRowDB = null;
            // For a just-created InvSW row the lookup is skipped, and the null swExtnRowDB makes
            // the next block construct an extension.
            if (!isNewSWAdded) {
                swExtnRowDB = getSWExtnRow(softwareObject, softwareRow.get("SOFTWARE_ID"), invSWData.architecture);
                swExtnRow = swExtnRowDB;
            }
            if (swExtnRowDB == null) {
                swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, invSWData.architecture);
                DataObject newAddition = new WritableDataObject();
                newAddition.addRow(swExtnRow);
                // Merging into inventoryNWAddDO, not additionDO, lets getSWExtnRow find this
                // extension for the next computer with the same software.
                processedScanDataStore.inventoryNWAddDO.merge(newAddition);
            }
            Row swInstalledRow = createSWInsRow(additionDO, softwareRow, swExtnRow, softwareData, columnsList, sid, invData, invSWData);


            // Runs for new and existing software alike, queuing the InvSWToOSRel row for the
            // computer's OS type before the install rows are queued.
            addOrUpdateOSandAppIdentifier(softwareObject, softwareData, softwareRow, invData);

            invData.setAdditionDataToDO(additionDO);
            // The history carries the operation type chosen above: 4 for new software, otherwise
            // 1.
            return constructSWHistory(softwareRow, swInstalledRow, operType, invData.computerName);
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }

    }

    /**
     * Memory-only extension lookup by software ID where ARCHITECTURE equals the given one or is
     * null; unlike the other getSWExtnRow overload it never falls back to the store or the
     * database.
     */
    public static Row getSWExtnRow(Long swID, String architecture, DataObject softwareDO) throws DataAccessException {
        Criteria criteria = new Criteria(new Column("InvSWExtn", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL).or(new Criteria(new Column("InvSWExtn", "ARCHITECTURE"), null, QueryConstants.EQUAL)));
        return softwareDO.getRow("InvSWExtn", criteria);
    }

    /**
     * Picks which of several install components of one software belongs to the SID, returning 0
     * when none qualifies. An empty list gives 0 and a single component is returned as is, without
     * any SID check. For a system SID, meaning a null or 0 user ID outside a user scan, it is the
     * first component with no user relation; otherwise the one mapped to the user's component.
     * Example: components 11 and 12, with only 11 mapped to a user, give 12 for a system SID.
     */
    public static Long getSidBasedComponentID(DataObject softwareDO, InventoryData invData, String sid, ArrayList componentIds) throws DataAccessException {
        Long componentID = 0L;
        if (componentIds.size() > 1) {
            Object userID = invData.invUserData.getUserID(sid);
            if ((userID == null || ((Integer) userID).intValue() == 0) && !invData.isUserScan) {
                // System software: pick the first component that is not mapped to any user
                for (Iterator iterator = componentIds.iterator(); iterator.hasNext();) {
                    Object compID = iterator.next();
                    Criteria userCompMappingCriteria = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"), compID, QueryConstants.EQUAL);
                    Row systemUserRow = softwareDO.getRow("InvSWInstalledToUserRel", userCompMappingCriteria);
                    if (systemUserRow == null) {
                        componentID = (Long) compID;
                        break;
                    }
                }
            } else {
                // When the user has no component ID, or no relation links it to any listed
                // component, the result stays 0.
                Long usercomponentID = (Long) invData.invUserData.getUserComponentID(sid);
                if (usercomponentID != null) {
                    Criteria criteria = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), usercomponentID, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"), componentIds.toArray(), QueryConstants.IN));
                    Row row = softwareDO.getRow("InvSWInstalledToUserRel", criteria);
                    if (row != null) {
                        componentID = (Long) row.get("SW_INSTALLED_ID");
                    }
                }
            }
        } else if (componentIds.size() > 0) {
            componentID = (Long) componentIds.get(0);
        }
        return componentID;
    }

    /**
     * Queues, rather than runs, a delete of the computer's InvSWProhibitedExcReq rows for this
     * software; the removal paths call it right after queuing the component delete.
     */
    private static void deleteProhibitedSW(InventoryData invData, Long swID) {
        Criteria prohibitedCrit1 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), invData.resourceID, QueryConstants.EQUAL);
        Criteria prohibitedCrit2 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
        Criteria prohibitedSwCriteria = prohibitedCrit1.and(prohibitedCrit2);
        DeleteQuery deleteQuery = new DeleteQueryImpl("InvSWProhibitedExcReq");
        deleteQuery.setCriteria(prohibitedSwCriteria);
        invData.addDeleteQuery(deleteQuery);
    }

    /**
     * Removes one software the agent reported as uninstalled for a SID. It finds the InvSW row,
     * collects this computer's installs of it whose extension ID is 0 or the matching extension,
     * lets getSidBasedComponentID pick the SID's component, then queues its deletion and the
     * prohibited-exception cleanup. Returns the removal history, or null when nothing is found.
     */
    private JSONObject deleteSoftware(DataObject softwareDO, InventoryData invData, InvSWData invSWData, String sid) throws SyMException {
        final String sourceMethod = "deleteSoftware";
        JSONObject swRemovedTable = null;
        try {
            Row softwareRow = getInvSWRow(softwareDO, invData, invSWData);
            if (softwareRow != null) {
                Long swID = (Long) softwareRow.get("SOFTWARE_ID");
                Row swExtnRow = getSWExtnRow(swID, invSWData.architecture, softwareDO);
                ArrayList<Long> extnID = new ArrayList<Long>();
                // 0 is always in the list so installs stored without an extension,
                // SOFTWARE_EXTN_ID 0, still match. Example: extension 42 found gives IN (0, 42);
                // none found gives IN (0).
                extnID.add(0L);
                if (swExtnRow != null) {
                    extnID.add((Long) swExtnRow.get("SOFTWARE_EXTN_ID"));
                }

                Criteria ridCriteria = new Criteria(new Column("InvSWInstalled", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
                Criteria softwareCri = new Criteria(new Column("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
                softwareCri = softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), extnID.toArray(), QueryConstants.IN));
                softwareCri = softwareCri.and(ridCriteria);

                Iterator swInsIterator = softwareDO.getRows("InvSWInstalled", softwareCri);

                ArrayList componentIds = new ArrayList();
                while (swInsIterator.hasNext()) {
                    Row row = (Row) swInsIterator.next();
                    if (row != null) {
                        componentIds.add(row.get("COMPONENT_ID"));
                    }
                }
                Long componentID = getSidBasedComponentID(softwareDO, invData, sid, componentIds);

                // The component is queued for deletion even when its install row is not in
                // softwareDO; in that case no history is returned.
                if (componentID != 0L) {
                    Row swInstalledRow = softwareDO.getRow("InvSWInstalled", new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
                    if (swInstalledRow != null) {
                        swRemovedTable = constructSWHistory(softwareRow, swInstalledRow, 3, invData.computerName);
                    }
                    // Deletion is queued by component ID on InventoryData; the rows themselves
                    // stay in softwareDO.
                    invData.addDeleteComponentID(componentID);
                    deleteProhibitedSW(invData, swID);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, invSWData.swName + " is un-installed from " + invData.computerName);
                    SyMLogger.debug(invUnslogger, sourceClass, sourceMethod, invSWData.swName + " is un-installed from " + invData.computerName);
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
                }
            } else {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
            }
            return swRemovedTable;
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while deleting uninstalled software data : ", e);
            throw new SyMException(1001, e);
        } catch (com.adventnet.persistence.DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting uninstalled software data : ", e);
            throw new SyMException(1001, e);
        }

    }

    /**
     * Parses a removed-software object, without the time offset used for installs, logs an
     * Uninstalled alert entry, then delegates to deleteSoftware. Null input returns null.
     */
    private JSONObject deleteRemovedSoftware(DataObject softwareDO, JSONObject softwareData, InventoryData invData, String sid) throws SyMException {
        final String sourceMethod = "deleteRemovedSoftware";
        try {
            if (softwareData == null) {
                return null;
            }

            InvSWData invSWData = new InvSWData();
            invSWData.setInvSWDeletedData(softwareData, sid);

            Properties prop = new Properties();
            prop.setProperty("state", "Uninstalled");
            prop.setProperty("$computer_name$", invData.computerName);
            prop.setProperty("$domain_name$", invData.domainName);
            prop.setProperty("$software_name$", invSWData.swName);
            prop.setProperty("$software_version$", invSWData.swVersion);
            prop.setProperty("$software_architecture$", invSWData.architecture);
            prop.setProperty("$manufacturer_name$", invSWData.manufacturerName);
            prop.setProperty("$sid$", sid);
            InvAlertsHandler alertsObj = new InvAlertsHandler();
            alertsObj.doSWLogFileHandling();
            alertsObj.logSWEntries(prop);


            return deleteSoftware(softwareDO, invData, invSWData, sid);

        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while deleting uninstalled software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Applies one updated software for a SID and returns up to two history entries. If the InvSW
     * row exists and the computer has an install of it, the install row is rebuilt from the scan
     * under its old component ID. If the InvSW row exists without an install, or does not exist,
     * deleteOldSWVersion first removes the earlier install of that name and architecture and a new
     * install is added. The OS and app identifier relation is refreshed in every case.
     */
    private JSONArray updateSoftwareData(DataObject softwareObject, JSONObject softwareData, ArrayList columnsList, String sid, InventoryData invData) throws SyMException {
        final String sourceMethod = "updateSoftwareData";
        JSONArray swHistory = new JSONArray();
        try {
            if (softwareData != null) {
                InvSWData invSWData = new InvSWData();
                invSWData.setInvSWData(softwareData, invData.computerOffsetTime, sid);

                Row softwareRow = getInvSWRow(softwareObject, invData, invSWData);
                if (softwareRow != null) {

                    Long swID = (Long) softwareRow.get("SOFTWARE_ID");
                    Row swExtnRow = getSWExtnRow(swID, invSWData.architecture, softwareObject);
                    ArrayList<Long> extnID = new ArrayList<Long>();
                    // As in deleteSoftware, 0 stays in the IN list so installs without an
                    // extension link are found too.
                    extnID.add(0L);
                    if (swExtnRow != null) {
                        extnID.add((Long) swExtnRow.get("SOFTWARE_EXTN_ID"));
                    }

                    Criteria ridCriteria = new Criteria(new Column("InvSWInstalled", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
                    Criteria softwareCri = new Criteria(new Column("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
                    softwareCri = softwareCri.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), extnID.toArray(), QueryConstants.IN));
                    softwareCri = softwareCri.and(ridCriteria);

                    // This lookup carries no SID or user condition, so with several installs of
                    // the same software on the computer it takes whichever row getRow returns
                    // first.
                    Row swInstalledRow = softwareObject.getRow("InvSWInstalled", softwareCri);


                    if (swInstalledRow != null) {
                        // The rebuilt row keeps the old COMPONENT_ID, so the update replaces the
                        // existing install rather than creating one; user relations are not
                        // touched.
                        Row newSWInstalledRow = createInstalledRow(softwareData, columnsList, invData, invSWData);
                        newSWInstalledRow.set("COMPONENT_ID", swInstalledRow.get("COMPONENT_ID"));
                        newSWInstalledRow.set("SOFTWARE_ID", swID);
                        newSWInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));
                        ArrayList list = new ArrayList();
                        list.add("InvSWInstalled");
                        DataObject updateDO = softwareObject.getDataObject(list, swInstalledRow);
                        updateDO.updateRow(newSWInstalledRow);
                        invData.setUpdatationDataToDO(updateDO);
                        // Key rows are replaced, not updated: a delete of every key row of the
                        // component is queued, then the new key row goes to InventoryData through
                        // setAdditionDataToExtnDO.
                        if (invSWData.isCdKeyUpdate) {
                            DataObject extnDO = new WritableDataObject();
                            long componentId = (Long) swInstalledRow.get("COMPONENT_ID");
                            DeleteQuery deleteQuery = new DeleteQueryImpl("InvSWInstalledCDKey");
                            deleteQuery.setCriteria(new Criteria(new Column("InvSWInstalledCDKey", "COMPONENT_ID"), Long.valueOf(componentId), QueryConstants.EQUAL));
                            invData.addDeleteQuery(deleteQuery);

                            Row msRow = new Row("InvSWInstalledCDKey");
                            msRow.set("COMPONENT_ID", swInstalledRow.get("COMPONENT_ID"));
                            msRow.set("CD_KEY", invSWData.cdKey);
                            msRow.set("PRODUCT_ID", invSWData.productId);
                            if (extnDO.getRow("InvSWInstalledCDKey", msRow) == null) {
                                extnDO.addRow(msRow);
                            }
                            invData.setAdditionDataToExtnDO(extnDO);
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "successfully updated the software " + invSWData.swName + "_" + invSWData.swVersion + "_" + invSWData.swUninstallStr + "_" + invSWData.editionType);
                    } //If version is different than what we have
                    else {
                        // Removal history is appended before the addition history, so the audit
                        // lists the old version leaving first.
                        JSONObject removedHash = deleteOldSWVersion(invSWData.swName, invSWData.architecture, sid, invData);
                        if (removedHash != null && removedHash.length() > 0) {
                            swHistory.put(removedHash);
                        }
                        // Without an extension row in memory the database is tried, and only then
                        // is a new one constructed and merged into inventoryNWAddDO.
                        if (swExtnRow == null) {
                            swExtnRow = getSWExtnRowFromDB((Long) softwareRow.get("SOFTWARE_ID"), invSWData.architecture);
                            if (swExtnRow == null) {
                                swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, invSWData.architecture);
                                DataObject newAddition = new WritableDataObject();
                                newAddition.addRow(swExtnRow);
                                processedScanDataStore.inventoryNWAddDO.merge(newAddition);
                                logger.log(Level.INFO, swExtnRow.toString() + " NEW ROW CONSTRUCTED FOR INVSWEXTN TABLE");
                            }
                        }
                        DataObject additionDO = new WritableDataObject();
                        Row swInsRow = createSWInsRow(additionDO, softwareRow, swExtnRow, softwareData, columnsList, sid, invData, invSWData);
                        // Install rows for the new version are queued as additions before the
                        // history is built.
                        invData.setAdditionDataToDO(additionDO);
                        JSONObject addedHash = constructSWHistory(softwareRow, swInsRow, 1, invData.computerName);
                        if (addedHash != null && addedHash.length() > 0) {
                            swHistory.put(addedHash);
                        }
                    }
                } //Fresh software entry
                else {
                    // No InvSW row exists for this name and version, so after removing the earlier
                    // version a new InvSW row, its extension and the install are created, as in
                    // addSoftwareData but with history type 1.
                    JSONObject removedHash = deleteOldSWVersion(invSWData.swName, invSWData.architecture, sid, invData);
                    if (removedHash != null && removedHash.length() > 0) {
                        swHistory.put(removedHash);
                    }
                    softwareRow = new Row("InvSW");
                    Object manufacturerID = invManufacturerUtil.getManufacturerID(softwareData, 18);
                    softwareRow.set("MANUFACTURER_ID", manufacturerID);
                    // createInvSWRow fills softwareRow in place and registers it, so its return
                    // value is not needed here.
                    createInvSWRow(softwareRow, invData.customerID, invSWData);
                    Row swExtnRow = InventoryDataHandler.constructSWExtnRow(softwareRow, invSWData.architecture);
                    DataObject additionDO = new WritableDataObject();
                    additionDO.addRow(swExtnRow);
                    processedScanDataStore.inventoryNWAddDO.merge(additionDO);
                    additionDO = new WritableDataObject();
                    Row swInstalledRow = createSWInsRow(additionDO, softwareRow, swExtnRow, softwareData, columnsList, sid, invData, invSWData);
                    invData.setAdditionDataToDO(additionDO);
                    JSONObject addedHash = constructSWHistory(softwareRow, swInstalledRow, 1, invData.computerName);
                    if (addedHash != null && addedHash.length() > 0) {
                        swHistory.put(addedHash);
                    }
                }

                // Runs after whichever branch was taken, with softwareRow being the existing or
                // newly built InvSW row.
                addOrUpdateOSandAppIdentifier(softwareObject, softwareData, softwareRow, invData);
            }
            return swHistory;
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while updating software data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ", e);
            throw new SyMException(1001, e);
        }

    }

    /**
     * Queues the InvSWToOSRel row linking the software to the computer's OS type, with the app
     * identifier read from the scan. For an ID that isUVHValue reports, a new relation row is
     * added outright; for others the existing relation in softwareObject, if any, is reused and
     * written through updateBlindly as an update.
     */
    public static void addOrUpdateOSandAppIdentifier(DataObject softwareObject, JSONObject softwareData, Row softwareRow, InventoryData invData) throws Exception {
        String appIdentifier = InventoryDataHandler.getValueFromJSONObject(softwareData, 1818);
        if (InvBulkPopulatorUtil.isUVHValue(softwareRow.get("SOFTWARE_ID"))) {
            Row swOSRelRow = new Row("InvSWToOSRel");
            swOSRelRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
            swOSRelRow.set("OS_PLATFORM", invData.osType);
            swOSRelRow.set("APP_IDENTIFIER", appIdentifier);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(swOSRelRow);
            invData.setAdditionDataToDO(dataObject);
        } else {
            Criteria swCriteria = new Criteria(Column.getColumn("InvSWToOSRel", "SOFTWARE_ID"), softwareRow.get("SOFTWARE_ID"), QueryConstants.EQUAL);
            Criteria osCriteria = new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), invData.osType, QueryConstants.EQUAL);
            Row swOSRelRow = softwareObject.getRow("InvSWToOSRel", swCriteria.and(osCriteria));
            // A missing relation becomes a new row, so updateBlindly receives either the loaded
            // row with its values overwritten or a fresh one.
            swOSRelRow = swOSRelRow == null ? new Row("InvSWToOSRel") : swOSRelRow;
            DataObject dataObject = new WritableDataObject();
            swOSRelRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
            swOSRelRow.set("OS_PLATFORM", invData.osType);
            swOSRelRow.set("APP_IDENTIFIER", appIdentifier);
            dataObject.updateBlindly(swOSRelRow);
            invData.setUpdatationDataToDO(dataObject);
        }

    }

    /**
     * Builds install rows for a new version much as createSWInsRow does, but takes the user
     * mapping, user component mapping and prohibited list from the cache entries userMapping,
     * userComponentMapping and prohibitedSoftwares instead of InventoryData, reads CD key and
     * product ID straight from the JSON, and adds rows to the softwareAddDO field. Only
     * DataAccessException is wrapped in SyMException; other runtime exceptions pass through.
     */
    public void createInsNewSWVersion(JSONObject softwareData, Row softwareRow, Row swInstalledRow, Row swExtnRow, String sid, InventoryData invData) throws SyMException {

        final String sourceMethod = "createInsNewSWVersion";
        try {
            //Insert row to InvComponent for the new installed entry
            Row componentRow = InventoryDataHandler.createInvComponentRow(50, invData.resourceID);
            swInstalledRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
            swInstalledRow.set("SOFTWARE_ID", softwareRow.get("SOFTWARE_ID"));
            swInstalledRow.set("SOFTWARE_EXTN_ID", swExtnRow.get("SOFTWARE_EXTN_ID"));

            swInstalledRow.set("DETECTED_TIME", System.currentTimeMillis());
            swInstalledRow.set("DB_UPDATED_TIME", System.currentTimeMillis());

            Hashtable<String, Integer> userMapping = (Hashtable<String, Integer>) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
            // A missing cache entry is treated as an empty map, so the SID then has no user ID and
            // gets no user relation.
            if (userMapping == null) {
                userMapping = new Hashtable();
            }
            Object userID = userMapping.get(sid);
            if ((userID != null) && (((Integer) userID).intValue() != 0 || InventoryDataPopulator.isUserScan)) {
                Hashtable<String, Object> userComponentMapping = (Hashtable<String, Object>) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
                if (userComponentMapping == null) {
                    userComponentMapping = new Hashtable();
                }
                Row swUserRow = new Row("InvSWInstalledToUserRel");
                SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping.get(user_id) : " + userComponentMapping.get(sid));
                swUserRow.set("SW_INSTALLED_ID", componentRow.get("COMPONENT_ID"));
                swUserRow.set("USER_COMPONENT_ID", userComponentMapping.get(sid));
                swUserRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                softwareAddDO.addRow(swUserRow);
            }

            // The component row is always added; the install row only when non-null.
            softwareAddDO.addRow(componentRow);
            if (swInstalledRow != null) {
                softwareAddDO.addRow(swInstalledRow);
            }

            String cdKey = InventoryDataHandler.getValueFromJSONObject(softwareData, 1807);
            String productId = InventoryDataHandler.getValueFromJSONObject(softwareData, 1810);
            // A key row is added when either value is something other than --, - or empty.
            // Example: CD key -- with product ID ABC adds a row; both -- add none.
            if (((cdKey.compareTo("--") != 0) && (cdKey.compareTo("-") != 0) && (cdKey.compareTo("") != 0)) || ((productId.compareTo("--") != 0) && (productId.compareTo("-") != 0) && (productId.compareTo("") != 0))) {
                Row msRow = new Row("InvSWInstalledCDKey");
                msRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                msRow.set("CD_KEY", cdKey);
                msRow.set("PRODUCT_ID", productId);
                if (softwareAddDO.getRow("InvSWInstalledCDKey", msRow) == null) {
                    softwareAddDO.addRow(msRow);
                }
            }

            // Same prohibited check as createSWInsRow, but recorded in the cached map rather than
            // in invData.prohibitedSWList.
            if (((Integer) softwareRow.get("IS_USAGE_PROHIBITED")).intValue() == 2) {
                HashMap prohibitedSoftwares = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("prohibitedSoftwares", 2);
                if (prohibitedSoftwares == null) {
                    prohibitedSoftwares = new HashMap();
                }
                String key = softwareRow.get("SOFTWARE_NAME").toString().concat(softwareRow.get("SOFTWARE_VERSION").toString());
                prohibitedSoftwares.put(key, swInstalledRow);
                // The map is written back to the cache after each addition.
                ApiFactoryProvider.getCacheAccessAPI().putCache("prohibitedSoftwares", prohibitedSoftwares, 2);
            }
        } catch (com.adventnet.persistence.DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Removes the install of another version of this name and architecture for the SID. The
     * version is the first InvSW row of getPrevSWVersionDO, whose result is sorted newest
     * DETECTED_TIME first. Diff scans reload the user-joined rows of this computer to pick the
     * component, while full scans use the rows loaded by getPrevSWVersionDO. Returns null when
     * nothing is removed.
     */
    public JSONObject deleteOldSWVersion(String swName, String architecture, String sid, InventoryData invData) throws SyMException {

        final String sourceMethod = "deleteOldSWVersion";
        JSONObject removedSWHash = null;
        try {
            DataObject oldSWDO = getPrevSWVersionDO(swName, architecture, invData.resourceID);
            Row oldSWRow = oldSWDO.getRow("InvSW");
            if (oldSWRow != null) {
                Long oldSWID = (Long) oldSWRow.get("SOFTWARE_ID");
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Previous sw version to be uninstalled" + swName + "_" + oldSWRow.get("SOFTWARE_VERSION"));
                // No COMPUTER_ID condition is needed because getPrevSWVersionDO already limited
                // the result to this computer.
                Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), oldSWID, QueryConstants.EQUAL);
                Iterator swInsIterator = oldSWDO.getRows("InvSWInstalled", criteria);
                ArrayList componentIds = new ArrayList();
                while (swInsIterator.hasNext()) {
                    Row row = (Row) swInsIterator.next();
                    if (row != null) {
                        componentIds.add((Long) row.get("COMPONENT_ID"));
                    }
                }
                Long componentID;
                if (invData.isDiffScan) {
                    ArrayList applicableList = new ArrayList();
                    applicableList.add(invData.resourceID);
                    // Loads this computer's user-mapped installs so the user relations
                    // getSidBasedComponentID checks are present.
                    DataObject softwareDO = getINVSoftwareDO(applicableList, Boolean.TRUE);
                    componentID = getSidBasedComponentID(softwareDO, invData, sid, componentIds);
                } else {
                    componentID = getSidBasedComponentID(oldSWDO, invData, sid, componentIds);
                }
                // A result of 0 means no install of the old version belongs to this SID, so
                // nothing is queued and null is returned.
                if (componentID != 0L) {
                    Row swInstalledRow = oldSWDO.getRow("InvSWInstalled", new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
                    removedSWHash = constructSWHistory(oldSWRow, swInstalledRow, 3, invData.computerName);

                    invData.addDeleteComponentID(componentID);
                    deleteProhibitedSW(invData, oldSWID);
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Software not found in computer database");
                }
            }
            return removedSWHash;
        } catch (com.adventnet.persistence.DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Criteria: same software name, this computer, and either the scanned architecture or an
     * install stored with SOFTWARE_EXTN_ID 0. The left join to the user relation brings those rows
     * along so getSidBasedComponentID can tell system from user installs in full scans.
     */
    public static DataObject getPrevSWVersionDO(String swName, String architecture, Long rid) throws DataAccessException {
        SelectQuery oldSWQuery = new SelectQueryImpl(new Table("InvSW"));
        Join swInsJoin = new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
        Join swExtnJoin = new Join("InvSWInstalled", "InvSWExtn", new String[]{"SOFTWARE_EXTN_ID"}, new String[]{"SOFTWARE_EXTN_ID"}, Join.INNER_JOIN);
        Join swInsUserJoin = new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.LEFT_JOIN);
        SortColumn detectedTimeSort = new SortColumn(new Column("InvSW", "DETECTED_TIME"), false);

        Criteria criteria = new Criteria(new Column("InvSW", "SOFTWARE_NAME"), swName, QueryConstants.EQUAL);
        Criteria criteria1 = new Criteria(new Column("InvSWInstalled", "COMPUTER_ID"), rid, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(new Column("InvSWExtn", "ARCHITECTURE"), architecture, QueryConstants.EQUAL).or(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), 0L, QueryConstants.EQUAL));
        criteria = criteria.and(criteria1).and(criteria2);
        oldSWQuery.addJoin(swInsJoin);
        oldSWQuery.addJoin(swExtnJoin);
        oldSWQuery.addJoin(swInsUserJoin);
        oldSWQuery.addSelectColumn(new Column(null, "*"));
        oldSWQuery.addSortColumn(detectedTimeSort);
        oldSWQuery.setCriteria(criteria);
        return DataAccess.get(oldSWQuery);
    }

    /**
     * Turns a SID's software array into lowercase name+version+architecture keys, matching the
     * keys deleteUninstalledSW builds from stored rows. Example: Foo, 1.2 and x64 give foo1.2x64.
     * An entry that throws NullPointerException is logged and skipped; any other error, such as
     * reading the first element of an empty array, becomes SyMException.
     */
    private static ArrayList getNormalizedData(JSONArray softwaresForSID, InventoryData invData) throws SyMException {

        final String sourceMethod = "getNormalizedData";
        ArrayList softwareKeys = new ArrayList();

        try {

            // A null array, or one whose first element is JSON null, yields an empty list;
            // JSONObject.NULL equals null in org.json.
            if ((softwaresForSID != null) && (softwaresForSID.get(0) != null) && (!softwaresForSID.get(0).equals(null))) {
                int noOFSoftwares = softwaresForSID.length();
                for (int i = 0; i < noOFSoftwares; i++) {
                    try {
                        JSONObject software = softwaresForSID.getJSONObject(i);
                        String swName = InventoryDataHandler.getSoftwareName(software);
                        String swVersion = InventoryDataHandler.getValueFromJSONObject(software, 1802);
                        String architecture = InventoryDataHandler.getSWArchitecture(software);
                        // Concatenation happens before lowercasing, so differences in case between
                        // the scan and the database do not change the key.
                        String softwareKeyString = swName.concat(swVersion).concat(architecture).toLowerCase();
                        softwareKeys.add(softwareKeyString);
                    } catch (NullPointerException e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while forming software key string : ", e);
                    }
                }
            }
            return softwareKeys;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, invData.computerName + ": Error occured for while creating key to check removed software : ", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Collects the install component IDs mapped to the SID's user on this computer from the loaded
     * DataObject. With no InvSystemUsers row for the SID, user component 0 is searched, so only
     * relations stored with USER_COMPONENT_ID 0 would be returned. Failures become SyMException.
     */
    private static ArrayList getSWInstalledIDListForSID(DataObject dobj, String sid, Long rid) throws Exception {
        ArrayList swInstalledCompIDList = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("InvSystemUsers", "SID"), sid, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), rid, QueryConstants.EQUAL));
            // The user row is matched by SID and computer because the DataObject can hold users of
            // several computers.
            Row sysUserRow = dobj.getRow("InvSystemUsers", crit);
            Long userComponentID = 0L;

            if (sysUserRow != null) {
                userComponentID = (Long) sysUserRow.get("COMPONENT_ID");
            }
            Criteria userCompCriteria = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), userComponentID, QueryConstants.EQUAL);
            Iterator rows = dobj.getRows("InvSWInstalledToUserRel", userCompCriteria);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                swInstalledCompIDList.add(row.get("SW_INSTALLED_ID"));
            }
            return swInstalledCompIDList;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSWInstalledIDListForSID", InventoryDataPopulator.computerName + ": Error occured for while creating key to check removed software : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Removes every install of the SID that the scan no longer lists: each selected stored install
     * is turned into a name+version+architecture key and deleted when the key is missing from
     * swNamesList, with an Uninstalled alert, history type 3 and prohibited-exception cleanup. An
     * empty swNamesList removes every selected install. Returns the removal histories.
     */
    private JSONArray deleteUninstalledSW(ArrayList swNamesList, DataObject softwareDO, InventoryData invData, String sid) throws SyMException {
        final String sourceMethod = "deleteUninstalledSW";
        try {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Software names list to check :  " + swNamesList);
            JSONArray lisDeletedHistory = new JSONArray();
            ArrayList swInstalledList = getSWInstalledIDListForSID(softwareDO, sid, invData.resourceID);
            Criteria compIDCrit = new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), swInstalledList.toArray(), QueryConstants.IN);
            Criteria ridCrit = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
            // Installs are iterated from a clone of softwareDO, while the InvSW and InvSWExtn
            // lookups below read the original.
            DataObject softwareDataObject = (DataObject) softwareDO.clone();
            Iterator iter;
            int userID = invData.invUserData.getUserID(sid);
            // For a system SID (user ID 0), or when the SID has no mapped installs, every install
            // on the computer is read; otherwise only the SID's mapped components.
            if (userID == 0 || swInstalledList.size() <= 0) {
                iter = softwareDataObject.getRows("InvSWInstalled", ridCrit);
            } else {
                iter = softwareDataObject.getRows("InvSWInstalled", ridCrit.and(compIDCrit));
            }

            while (iter.hasNext()) {
                // For a system SID a row stays valid only if no user relation points to its
                // component, so user installs are never removed while checking the system SID.
                boolean isValidRow = (userID == 0) ? Boolean.FALSE : Boolean.TRUE;
                Row swInstalledRow = (Row) iter.next();
                Long compID = (Long) swInstalledRow.get("COMPONENT_ID");
                if (userID == 0) {
                    compIDCrit = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "SW_INSTALLED_ID"), compID, QueryConstants.EQUAL);
                    Iterator userCompItr = softwareDataObject.getRows("InvSWInstalledToUserRel", compIDCrit);
                    if (userID == 0 && !userCompItr.hasNext()) {
                        isValidRow = Boolean.TRUE;
                    }
                }
                if (isValidRow) {
                    Long swID = (Long) swInstalledRow.get("SOFTWARE_ID");
                    Criteria crit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
                    // Installs whose software has SW_FAMILY 2 give a null swRow here and are
                    // therefore never removed by this method.
                    crit = crit.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(2), QueryConstants.NOT_EQUAL));
                    Row swRow = softwareDO.getRow("InvSW", crit);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "InvSW row : {0}", new Object[]{swRow});
                    Criteria swExtnCri = new Criteria(new Column("InvSWExtn", "SOFTWARE_EXTN_ID"), swInstalledRow.get("SOFTWARE_EXTN_ID"), QueryConstants.EQUAL);
                    Row swExtnRow = softwareDO.getRow("InvSWExtn", swExtnCri);
                    // An install whose extension ID has no InvSWExtn row falls back to any
                    // extension of the same software, so its architecture can still form the key.
                    if (swExtnRow == null) {
                        swExtnRow = softwareDO.getRow("InvSWExtn", new Criteria(new Column("InvSWExtn", "SOFTWARE_ID"), swID, QueryConstants.EQUAL));
                    }
                    // Example: stored Foo 1.2 x64 gives foo1.2x64; when the scan keys hold only
                    // foo1.3x64 the install is removed and its component queued for deletion.
                    if (swRow != null && swExtnRow != null && !swNamesList.isEmpty()) {
                        String swNameToTest = (String) swRow.get("SOFTWARE_NAME");
                        String swVerToTest = (String) swRow.get("SOFTWARE_VERSION");
                        Long manufacturerId = (Long) swRow.get("MANUFACTURER_ID");
                        String manufacturerName = InvManufacturerUtil.getManufacturerNameFromID(null, manufacturerId);
                        String swArch = swExtnRow.get("ARCHITECTURE").toString();
                        String testStr = (swNameToTest + swVerToTest + swArch);
                        // The key is built from stored values and lowercased, the same way
                        // getNormalizedData builds the scan keys.
                        boolean isDBKeyPresentInKeyList = swNamesList.contains(testStr.toLowerCase());
                        if (!isDBKeyPresentInKeyList) {
                            Properties props = new Properties();
                            props.put("state", "Uninstalled");
                            props.put("$computer_name$", invData.computerName);
                            props.put("$domain_name$", invData.domainName);
                            props.put("$software_name$", swNameToTest);
                            props.put("$software_version$", swVerToTest);
                            props.put("$manufacturer_name$", manufacturerName);
                            props.put("$software_architecture$", swArch);
                            props.put("$sid$", sid);
                            InvAlertsHandler alertHandler = new InvAlertsHandler();
                            alertHandler.doSWLogFileHandling();
                            alertHandler.logSWEntries(props);
                            // The component is queued for deletion before the history is built, so
                            // an exception from constructSWHistory leaves the delete queued and
                            // ends the loop as SyMException.
                            invData.addDeleteComponentID(compID);
                            JSONObject deletedHash = constructSWHistory(swRow, swInstalledRow, 3, invData.computerName);
                            if (deletedHash != null && deletedHash.length() > 0) {
                                lisDeletedHistory.put(deletedHash);
                            }
                            deleteProhibitedSW(invData, swID);
                        }
                    } else if (swRow != null && swExtnRow != null && swNamesList.isEmpty()) {
                        String swNameToTest = (String) swRow.get("SOFTWARE_NAME");
                        String swVerToTest = (String) swRow.get("SOFTWARE_VERSION");
                        Long manufacturerId = (Long) swRow.get("MANUFACTURER_ID");
                        String manufacturerName = InvManufacturerUtil.getManufacturerNameFromID(null, manufacturerId);
                        String swArch = swExtnRow.get("ARCHITECTURE").toString();
                        boolean isDBKeyPresentInKeyList = Boolean.FALSE;
                        if (!isDBKeyPresentInKeyList) {
                            Properties props = new Properties();
                            props.put("state", "Uninstalled");
                            props.put("$computer_name$", invData.computerName);
                            props.put("$domain_name$", invData.domainName);
                            props.put("$software_name$", swNameToTest);
                            props.put("$software_version$", swVerToTest);
                            props.put("$manufacturer_name$", manufacturerName);
                            props.put("$software_architecture$", swArch);
                            props.put("$sid$", sid);
                            InvAlertsHandler alertHandler = new InvAlertsHandler();
                            alertHandler.doSWLogFileHandling();
                            alertHandler.logSWEntries(props);
                            invData.addDeleteComponentID(compID);
                            JSONObject deletedHash = constructSWHistory(swRow, swInstalledRow, 3, invData.computerName);
                            if (deletedHash != null && deletedHash.length() > 0) {
                                lisDeletedHistory.put(deletedHash);
                            }
                            deleteProhibitedSW(invData, swID);
                        }
                    }

                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted Hardware history list : {0}", new Object[]{lisDeletedHistory});
            return lisDeletedHistory;

        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }

    /**
     * Returns the install rows in dobj for one software, narrowed to the extension when swExtnID
     * is given and, for a user SID or during a user scan, to components mapped to that user. A
     * null user component ID leaves the user filter off. Failures become SyMException.
     */
    public static Iterator getInvSWInstalledRows(InventoryData invData, DataObject dobj, Object swID, int user_id, String sid, Object swExtnID) throws SyMException {

        final String sourceMethod = "getInvSWInstalledRows";
        try {
            Criteria crit = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
            if (swExtnID != null) {
                crit = crit.and(new Criteria(new Column("InvSWInstalled", "SOFTWARE_EXTN_ID"), swExtnID, QueryConstants.EQUAL));
            }
            if (user_id > 0 || invData.isUserScan) {
                Object userComponentID = invData.invUserData.getUserComponentIDFromAll(sid, false);
                ArrayList compIDs = new ArrayList();
                if (userComponentID != null) {
                    Criteria criteria = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), userComponentID, QueryConstants.EQUAL);
                    Iterator iterator = dobj.getRows("InvSWInstalledToUserRel", criteria);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        compIDs.add(row.get("SW_INSTALLED_ID"));
                    }
                    crit = crit.and(new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), compIDs.toArray(), QueryConstants.IN));
                }
            }
            Iterator iterator = dobj.getRows("InvSWInstalled", crit);
            return iterator;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
            SyMLogger.error(logger, sourceClass, sourceMethod, invData.computerName + ": Error occured.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Static lookup by name, version and the static InventoryDataPopulator.customerID, searching
     * the given DataObject and then the database. When a row is found and an uninstall string is
     * given, the row can be replaced by one freshly built by InventoryDataHandler.getSWRow,
     * depending on the stored IS_UNINSTALLABLE value.
     */
    private static Row getInvSWRow(DataObject softwareObject, String swName, String swVersion, String swUninstallStr, String editionType, String swFamily) throws SyMException {
        final String sourceMethod = "getInvSWRow";
        try {

            Criteria crit1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, QueryConstants.EQUAL, false);
            Criteria crit2 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVersion, QueryConstants.EQUAL, false);
            Criteria crit3 = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), InventoryDataPopulator.customerID, QueryConstants.EQUAL);
            crit1 = crit1.and(crit2).and(crit3);
            Row row = softwareObject.getRow("InvSW", crit1);
            if (row == null) {
                DataObject dataObject = DataAccess.get("InvSW", crit1);
                if (dataObject != null && !dataObject.isEmpty()) {
                    row = dataObject.getRow("InvSW");
                }
            }
            if (row != null) {
                String tempStr = (String) row.get("IS_UNINSTALLABLE");
                if (swUninstallStr != null) {
                    boolean isUninstallable = false;
                    String temp = swUninstallStr.toLowerCase();
                    if (temp.contains("msiexec.exe")) {
                        isUninstallable = true;
                    }

                    if (isUninstallable && tempStr.compareTo("Yes") != 0 || tempStr.compareTo("No") != 0) {
                        row = InventoryDataHandler.getSWRow(swName, swVersion, swUninstallStr, InventoryDataPopulator.customerID, editionType, swFamily);
                    }
                }
            }
            return row;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + softwareObject);
            SyMLogger.error(logger, sourceClass, sourceMethod, ": Error occured for SW : " + swName + "V." + swVersion, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Decides whether a software in a full or unchanged list is new to this SID or already
     * installed, then sends it to addSoftwareData or updateSoftwareData. Exceptions are logged and
     * an empty or partial history is returned, so one bad entry does not stop the caller's loop
     * over the SID.
     */
    private JSONArray addOrUpdateUnChangedData(JSONObject softwareData, DataObject softwareDO, InventoryData invData, String sid, int user_id, ArrayList columnsList) throws SyMException {
        JSONArray listHistory = new JSONArray();
        try {
            InvSWData invSWData = new InvSWData();
            invSWData.setInvSWData(softwareData, invData.computerOffsetTime, sid);
            if (softwareData != null) {
                Row softwareRow = getInvSWRow(softwareDO, invData, invSWData);
                boolean isAdd = Boolean.FALSE;
                // The condition reduces to: a row was found and isUVHValue is false for its ID;
                // every other case is an addition.
                if (softwareRow != null && !(softwareRow != null && InvBulkPopulatorUtil.isUVHValue(softwareRow.get("SOFTWARE_ID")))) {
                    Row swExtnRow = getSWExtnRow(softwareDO, softwareRow.get("SOFTWARE_ID"), invSWData.architecture);
                    Object extnID = null;
                    if (swExtnRow != null) {
                        extnID = swExtnRow.get("SOFTWARE_EXTN_ID");
                    }
                    Iterator swInstalledRows = getInvSWInstalledRows(invData, softwareDO, softwareRow.get("SOFTWARE_ID"), user_id, sid, extnID);
                    // No install row for the SID makes the software an addition even though the
                    // InvSW row exists, for example when another computer already has it.
                    if (swInstalledRows == null || !swInstalledRows.hasNext()) {
                        isAdd = Boolean.TRUE;
                    }
                } else {
                    isAdd = Boolean.TRUE;
                }
                if (isAdd) {
                    JSONObject addedHash = addSoftwareData(softwareDO, softwareData, columnsList, sid, invData);
                    if (addedHash != null && addedHash.length() > 0) {
                        listHistory.put(addedHash);
                    }
                } else {
                    JSONArray updatedList = updateSoftwareData(softwareDO, softwareData, columnsList, sid, invData);
                    if (updatedList != null && updatedList.length() > 0) {
                        for (int j = 0; j < updatedList.length(); j++) {
                            listHistory.put(updatedList.get(j));
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addOrUpdateUnChangedData", "Exception occurred while populating adding or updating user specific software data : ", e);
        }
        return listHistory;
    }

    /**
     * Processes a JSON object keyed by SID. Each SID gets its own DataObject merged from the user
     * or non-user bulk load; the OS entry goes straight to addOrUpdateUnChangedData, while other
     * SIDs first have stored installs missing from the scan removed, then each scanned software
     * added or updated. alertType filters which histories are kept.
     */
    private JSONArray populateUserSoftWareData(JSONObject softwareData, DataObject softwareNonUserDO, DataObject softwareUserDO, InventoryData invData, int alertType) throws SyMException {
        final String sourceMethod = "populateUserSoftWareData";
        JSONArray listHistory = new JSONArray();
        ArrayList columnsList = InvDBUtil.getInvTableColumnList(18);
        try {
            if (softwareData != null) {
                int noOFSoftware = 0;
                Iterator<String> sidIte = softwareData.keys();
                while (sidIte.hasNext()) {
                    String sid = sidIte.next();
                    // optJSONArray returns null when the value is an object rather than an array,
                    // which the OS branch below handles.
                    JSONArray softwaresForSID = softwareData.optJSONArray(sid);
                    int user_id = invData.invUserData.getUserID(sid);
                    DataObject softwareDO = new WritableDataObject();
                    // A system SID outside a user scan searches the installs loaded with left user
                    // joins, so system-wide installs are present; user SIDs search the user-joined
                    // load.
                    if (user_id == 0 && !invData.isUserScan) {
                        softwareDO.merge(softwareNonUserDO);
                    } else {
                        softwareDO.merge(softwareUserDO);
                    }
                    // The OS entry may arrive as an object or as an array whose first element is
                    // used; it is always handled with user_id 0 and its history is not collected.
                    if (sid != null && sid.equalsIgnoreCase(OS_INDEX)) {
                        user_id = 0;
                        JSONObject osData = softwareData.optJSONObject(sid);
                        if (osData == null) {
                            osData = softwaresForSID.getJSONObject(0);
                        }
                        addOrUpdateUnChangedData(osData, softwareDO, invData, sid, user_id, columnsList);
                    } else {
                        ArrayList softwareKeys = getNormalizedData(softwaresForSID, invData);
                        // Removal runs only when at least one key was built, so an empty or
                        // unusable array for a SID removes nothing here.
                        if (softwareKeys.size() > 0) {
                            JSONArray removedList = deleteUninstalledSW(softwareKeys, softwareDO, invData, sid);
                            // Removal histories are kept unless alertType is 1 or 2, and addition
                            // and update histories below unless it is 0 or 2. So 0 keeps removals
                            // only, 1 additions only, 2 neither, and any other value both.
                            if (removedList != null && removedList.length() > 0 && alertType != 1 && alertType != 2) {
                                for (int i = 0; i < removedList.length(); i++) {
                                    listHistory.put(removedList.getJSONObject(i));
                                }
                            }
                        }

                        // Same first-element check as getNormalizedData; each software is handled
                        // in its own try so a NullPointerException skips just that entry.
                        if ((softwaresForSID != null) && (softwaresForSID.get(0) != null) && (!softwaresForSID.get(0).equals(null))) {
                            noOFSoftware = softwaresForSID.length();
                            for (int i = 0; i < noOFSoftware; i++) {
                                try {
                                    JSONObject software = softwaresForSID.getJSONObject(i);
                                    JSONArray addedList = addOrUpdateUnChangedData(software, softwareDO, invData, sid, user_id, columnsList);
                                    if (addedList != null && addedList.length() > 0 && alertType != 0 && alertType != 2) {
                                        for (int j = 0; j < addedList.length(); j++) {
                                            listHistory.put(addedList.getJSONObject(j));
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while populating user specific software data : ", e);
                                }
                            }
                        }
                    }
                }
            }
            return listHistory;
        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Entry point for a batch. A first pass sorts valid computers into lists for the non-user
     * load, the user-joined load, and a deletion list for full scans without software data; after
     * three bulk loads, a second pass applies each computer's scan and collects its history into
     * swAuditList. A failure for one computer is logged, sets errorCode 2000 and a failure
     * message, and does not stop the others.
     */
    public void populateSoftwareData(ArrayList<InventoryData> invDataList) {
        final String sourceMethod = "populateSoftwareData";
        ArrayList applicableList = new ArrayList();
        ArrayList applicableListUserBased = new ArrayList();
        ArrayList deletionList = new ArrayList();

        for (InventoryData invData : invDataList) {
            try {
                if (invData.isValidData()) {
                    JSONObject inventoryData = invData.agentData;
                    if (inventoryData.has(Integer.toString(18))) {
                        // User scans need only the user-joined load; diff scans need the non-user
                        // load, plus the user load when their software data has key 3, which is
                        // handled by populateUserSoftWareData; full scans need both.
                        if (invData.isUserScan) {
                            applicableListUserBased.add(invData.resourceID);
                        } else if (invData.isDiffScan) {
                            JSONObject softwareData = invData.agentData.optJSONObject(Integer.toString(18));
                            if (softwareData != null) {
                                if (softwareData.has("3")) {
                                    applicableListUserBased.add(invData.resourceID);
                                    applicableList.add(invData.resourceID);
                                } else {
                                    applicableList.add(invData.resourceID);
                                }
                            }
                        } else {
                            applicableList.add(invData.resourceID);
                            applicableListUserBased.add(invData.resourceID);
                        }
                    } else {
                        // Without software data a full scan is queued for removal of all the
                        // computer's stored software, while a diff scan leaves it untouched.
                        if (!invData.isDiffScan) {
                            deletionList.add(invData.resourceID);
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for software from agent");
                    }
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing software data for agent " + invData.computerName, e);
            }
        }

        // Each list is loaded once for the whole batch.
        DataObject invSWDO = getINVSoftwareDO(applicableList, Boolean.FALSE);
        DataObject invSWUserBasedDO = getINVSoftwareDO(applicableListUserBased, Boolean.TRUE);
        DataObject invdelSWDO = getINVSoftwareDO(deletionList, Boolean.FALSE);

        // The column list used to build install rows is read once and passed to every add and
        // update.
        ArrayList columnsList = InvDBUtil.getInvTableColumnList(18);
        for (InventoryData invData : invDataList) {
            JSONArray listHistory = new JSONArray();
            // ALERTTYPE from InvUtil.AuditGenerate selects which history entries are kept below.
            Hashtable hashAuditGenerate = InvUtil.AuditGenerate(invData.resourceID, 18);
            int alertType = (Integer) hashAuditGenerate.get("ALERTTYPE");
            try {
                // Computers on the deletion list fail this check and take the deletion branch
                // instead.
                if (applicableList.contains(invData.resourceID) || applicableListUserBased.contains(invData.resourceID)) {
                    // A user scan searches the user-joined load, every other scan the non-user
                    // load, even when the computer is also on the user list.
                    DataObject softwareDO = invData.isUserScan ? invSWUserBasedDO : invSWDO;

                    JSONObject addedSoftwares = new JSONObject();
                    JSONObject removedSoftwares = new JSONObject();
                    JSONObject updatedSoftwares = new JSONObject();
                    JSONObject unchangedSoftwares = new JSONObject();

                    // For diff scans the keys 0, 1, 2 and 3 of the software data feed the add,
                    // remove, update and unchanged handling below; a missing key leaves an empty
                    // object that is skipped.
                    if (invData.isDiffScan) {
                        JSONObject softwareData = invData.agentData.optJSONObject(Integer.toString(18));
                        if (softwareData != null) {
                            if (softwareData.has("0")) {
                                addedSoftwares = softwareData.optJSONObject("0");
                            }
                            if (softwareData.has("1")) {
                                removedSoftwares = softwareData.optJSONObject("1");
                            }
                            if (softwareData.has("2")) {
                                updatedSoftwares = softwareData.optJSONObject("2");
                            }
                            if (softwareData.has("3")) {
                                unchangedSoftwares = softwareData.optJSONObject("3");
                            }
                        } else {
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for software from agent");
                        }
                    } else {
                        // A full scan passes the 18 object, keyed by SID; a user scan passes the
                        // whole agent data object instead.
                        JSONObject softwareData = !invData.isUserScan ? invData.agentData.optJSONObject(Integer.toString(18)) : invData.agentData;
                        if (softwareData != null) {
                            JSONArray swHistory = populateUserSoftWareData(softwareData, invSWDO, invSWUserBasedDO, invData, alertType);
                            for (int i = 0; i < swHistory.length(); i++) {
                                listHistory.put(swHistory.getJSONObject(i));
                            }
                        }
                    }

                    if (addedSoftwares != null && addedSoftwares.length() > 0) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added softwares");
                        Iterator<String> sidIte = addedSoftwares.keys();
                        while (sidIte.hasNext()) {
                            String sid = sidIte.next();
                            JSONArray softwaresForSID = addedSoftwares.optJSONArray(sid);
                            // A SID whose value is not an array is skipped.
                            if (softwaresForSID != null) {
                                int noOFSoftware = softwaresForSID.length();
                                for (int i = 0; i < noOFSoftware; i++) {
                                    try {
                                        JSONObject software = softwaresForSID.getJSONObject(i);
                                        JSONObject hash = addSoftwareData(softwareDO, software, columnsList, sid, invData);
                                        // Added histories follow the same alertType rule as in
                                        // populateUserSoftWareData, but removal and update
                                        // histories of a diff scan are kept for every alertType.
                                        if (hash != null && hash.length() > 0 && alertType != 0 && alertType != 2) {
                                            listHistory.put(hash);
                                        }
                                    } catch (NullPointerException e) {
                                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding software details : ", e);
                                    }
                                }
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added softwares");
                    }

                    if (removedSoftwares != null && removedSoftwares.length() > 0) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate deleted softwares");
                        Iterator<String> sidIte = removedSoftwares.keys();
                        while (sidIte.hasNext()) {
                            String sid = sidIte.next();
                            JSONArray softwaresForSID = removedSoftwares.optJSONArray(sid);
                            if (softwaresForSID != null) {
                                int noOFSoftware = softwaresForSID.length();
                                for (int i = 0; i < noOFSoftware; i++) {
                                    try {
                                        JSONObject software = softwaresForSID.getJSONObject(i);
                                        JSONObject hash = deleteRemovedSoftware(softwareDO, software, invData, sid);
                                        if (hash != null && hash.length() > 0) {
                                            listHistory.put(hash);
                                        }
                                    } catch (NullPointerException e) {
                                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting software details : ", e);
                                    }
                                }
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating removed softwares");
                    }
                    if (updatedSoftwares != null && updatedSoftwares.length() > 0) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate updated softwares");
                        Iterator<String> sidIte = updatedSoftwares.keys();
                        while (sidIte.hasNext()) {
                            String sid = sidIte.next();
                            JSONArray softwaresForSID = updatedSoftwares.optJSONArray(sid);
                            if (softwaresForSID != null) {
                                int noOFSoftware = softwaresForSID.length();
                                for (int i = 0; i < noOFSoftware; i++) {
                                    try {
                                        JSONObject software = softwaresForSID.getJSONObject(i);
                                        JSONArray updatedList = updateSoftwareData(softwareDO, software, columnsList, sid, invData);
                                        if (updatedList != null && updatedList.length() > 0) {
                                            for (int j = 0; j < updatedList.length(); j++) {
                                                listHistory.put(updatedList.getJSONObject(j));
                                            }
                                        }

                                    } catch (NullPointerException e) {
                                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while updating software data : ", e);
                                    }
                                }
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating updated softwares");
                    }

                    // Unchanged software goes through the same SID loop as a full scan, so stored
                    // installs whose keys are not in a SID's unchanged list pass through
                    // deleteUninstalledSW as well.
                    if (unchangedSoftwares != null && unchangedSoftwares.length() > 0) {
                        JSONArray unchangedList = populateUserSoftWareData(unchangedSoftwares, invSWDO, invSWUserBasedDO, invData, alertType);
                        if (unchangedList != null && unchangedList.length() > 0) {
                            for (int i = 0; i < unchangedList.length(); i++) {
                                listHistory.put(unchangedList.getJSONObject(i));
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating unchanged softwares");
                    }

                    // SIDs are read from the 18 object even for user scans, whose software was
                    // processed from the whole agent data.
                    JSONObject softwareData = invData.agentData.optJSONObject(Integer.toString(18));
                    Iterator<String> keys = softwareData.keys();
                    ArrayList sidlist = new ArrayList();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        sidlist.add(key);
                    }
                    String SYSTEM_SID;
                    // The system SID string depends on the computer's OS type: 2 selects one
                    // value, every other type the other.
                    int osType = InvDBUtil.getOSType(invData.resourceID);
                    if (osType == 2) {
                        SYSTEM_SID = "S-1-1-0";
                    } else {
                        SYSTEM_SID = "S-1-5-18";
                    }

                    //DELETION ONLY IF FULL SCAN
                    if (!sidlist.contains(SYSTEM_SID) && !invData.isDiffScan) {
                        ArrayList softwareKeys = new ArrayList();
                        JSONArray removedList = deleteUninstalledSW(softwareKeys, invSWDO, invData, SYSTEM_SID);
                        if (removedList != null && removedList.length() > 0 && alertType != 1 && alertType != 2) {
                            for (int i = 0; i < removedList.length(); i++) {
                                listHistory.put(removedList.getJSONObject(i));
                            }
                        }
                    }

                } else if (deletionList.contains(invData.resourceID)) {
                    ArrayList resID = new ArrayList();
                    resID.add(invData.resourceID);
                    // Computers without software data have every system user's installs removed;
                    // those removal histories are kept unless alertType is 1 or 2.
                    JSONArray delSWHistory = deleteSoftwaresforAll(resID, invdelSWDO, invData);
                    if (alertType != 1 && alertType != 2) {
                        for (int i = 0; i < delSWHistory.length(); i++) {
                            listHistory.put(delSWHistory.getJSONObject(i));
                        }
                    }
                }
                // History reaches the computer's swAuditList only after all parts succeed; an
                // exception before this point drops the entries gathered for this computer.
                for (int i = 0; i < listHistory.length(); i++) {
                    invData.swAuditList.put(listHistory.getJSONObject(i));
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating software data for " + invData.computerName, e);
                invData.errorCode = 2000L;
                invData.failureMsg = "Problem in populating software data";
            }
            // Runs after the try, so when InvUtil.updateSWListAlert is true for the computer the
            // collected history is discarded, even after a failure.
            invData.swAuditList = InvUtil.updateSWListAlert(invData.resourceID) ? new JSONArray() : invData.swAuditList;
        }
    }

    /**
     * Removes all installs of each system user of the computers whose SID is absent from the
     * current scan's 18 object, ignoring the OS entry key. Null pointer, data access and
     * SyMException failures are caught and logged, and the histories gathered so far are returned.
     */
    private JSONArray deleteForSpecificSIDs(ArrayList resID, DataObject invdelSWDO, InventoryData invData) throws Exception {
        final String sourceMethod = "deleteForSpecificSIDs";
        JSONArray listHistory = new JSONArray();
        ArrayList<String> sidlist = new ArrayList();
        JSONObject softwareData = invData.agentData.optJSONObject(Integer.toString(18));
        Iterator<String> keys = softwareData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            sidlist.add(key);
        }
        if (sidlist.contains(OS_INDEX)) {
            sidlist.remove(OS_INDEX);
        }

        try {
            DataObject invSystemUsersDO = InvSystemUsersBulkPopulator.getINVSystemUsersDO(resID);
            Iterator sids = invSystemUsersDO.getRows("InvSystemUsers");
            while (sids.hasNext()) {
                Row userRow = (Row) sids.next();
                String sid = (String) userRow.get("SID");
                Criteria ridCrit = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
                // This loop only writes the computer's install rows to the debug log, once per
                // system user.
                Iterator itr = invdelSWDO.getRows("InvSWInstalled", ridCrit);
                while (itr.hasNext()) {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, itr.next().toString());
                }
                ArrayList softwareKeys = new ArrayList();

                // SIDs present in the scan are left alone; each absent one is cleared with an
                // empty key list.
                if (!sidlist.contains(sid)) {
                    JSONArray removedList = deleteUninstalledSW(softwareKeys, invdelSWDO, invData, sid);
                    if (removedList != null && removedList.length() > 0) {
                        for (int i = 0; i < removedList.length(); i++) {
                            listHistory.put(removedList.getJSONObject(i));
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting software data for " + invData.computerName, e);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting software data for " + invData.computerName, e);
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting software data for " + invData.computerName, e);
        }

        return listHistory;

    }

    /**
     * Removes every install of every system user known for the computers, using empty key lists;
     * populateSoftwareData calls it for full scans that sent no software data. Data access and
     * SyMException failures are logged and the histories gathered so far are returned.
     */
    private JSONArray deleteSoftwaresforAll(ArrayList resID, DataObject invdelSWDO, InventoryData invData) throws Exception {
        final String sourceMethod = "deleteSoftwaresforAll";
        JSONArray listHistory = new JSONArray();
        try {
            DataObject invSystemUsersDO = InvSystemUsersBulkPopulator.getINVSystemUsersDO(resID);
            Iterator sids = invSystemUsersDO.getRows("InvSystemUsers");
            while (sids.hasNext()) {
                Row userRow = (Row) sids.next();
                String sid = (String) userRow.get("SID");
                ArrayList softwareKeys = new ArrayList();
                JSONArray removedList = deleteUninstalledSW(softwareKeys, invdelSWDO, invData, sid);
                if (removedList != null && removedList.length() > 0) {
                    for (int i = 0; i < removedList.length(); i++) {
                        listHistory.put(removedList.getJSONObject(i));
                    }
                }
            }
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting software data for " + invData.computerName, e);
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting software data for " + invData.computerName, e);
        }

        return listHistory;

    }

    /**
     * For each loaded InvSW row whose name is in swNameList, checks every computer in the batch;
     * if the computer has an install and the row's version differs from the name's maximum, the
     * software ID is marked and its name+version entry removed from that computer's
     * prohibitedSWList. The InvComponent rows of all loaded installs of marked software are then
     * deleted and their audit history removed. Always returns null; errors are only logged.
     */
    private static List deleteInvComponentEntries(DataObject dobj, ArrayList swNameList, HashMap<String, String> swVersionMap, ArrayList<InventoryData> inventoryData) {
        String sourceMethod = "deleteInvComponentEntries";
        try {
            ArrayList swList = new ArrayList();
            ArrayList excludeList = new ArrayList();
            Criteria crit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swNameList.toArray(), QueryConstants.IN);
            Iterator iterator = dobj.getRows("InvSW", crit);

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long swID = (Long) row.get("SOFTWARE_ID");
                String swName = (String) row.get("SOFTWARE_NAME");
                String currentVersion = (String) row.get("SOFTWARE_VERSION");
                // swVersionMap holds one version per name, the last one read in deleteDuplicateSW,
                // so the same maximum is applied to every computer and architecture.
                String maxVersion = swVersionMap.get(swName);

                Criteria sidCriteria = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
                for (InventoryData invData : inventoryData) {
                    Criteria ridCriteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
                    Row swInsRow = dobj.getRow("InvSWInstalled", sidCriteria.and(ridCriteria));
                    if (swInsRow != null) {
                        // Plain string comparison: any version text other than the stored maximum
                        // marks the software.
                        int result = currentVersion.compareTo(maxVersion);
                        if (result != 0) {
                            swList.add(swID);
                            // Removing the entry keeps sendProhibitedSWNotifications from
                            // reporting a version whose component is being deleted.
                            invData.prohibitedSWList.remove(swName.concat(currentVersion));
                        }
                    }
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting software with versions : " + swList.toString());
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Exclude Software version is : " + excludeList.toString());

            // The delete criteria cover every loaded install of a marked software ID on any
            // computer in dobj, not only the one that triggered the mark.
            Criteria delCrit1 = new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), swList.toArray(), QueryConstants.IN);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Deletion criteria is : " + delCrit1);
            Iterator iter = dobj.getRows("InvSWInstalled", delCrit1);
            ArrayList compIDs = new ArrayList();

            while (iter.hasNext()) {
                Row tempRow = (Row) iter.next();
                if (tempRow != null) {
                    Long compID = (Long) tempRow.get("COMPONENT_ID");
                    compIDs.add(compID);
                }
            }

            Criteria criteria = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), compIDs.toArray(), QueryConstants.IN);
            // Like deleteDuplicateSWAuditEntry, this delete runs immediately through the
            // persistence layer rather than being queued on InventoryData.
            SyMUtil.getPersistence().delete(criteria);
            InvSoftwareBulkPopulator.deleteDuplicateSWAuditEntry(swList);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, " Error occured.", ex);
        }
        return null;
    }

    /**
     * Builds a query that, for the given computers, returns MAX(SOFTWARE_VERSION) per computer,
     * name, architecture and user component. Groups with only one install are dropped by the COUNT > 1
     * condition, and SW_FAMILY 2 is excluded. For example, versions 3.8 and 3.9 of one name, both
     * system-wide x64, give one row (name, 3.9). Returns null for an empty list.
     */
    public static SelectQuery getMaxSWVersionSQL(ArrayList rids) throws Exception {
        SelectQuery selectQuery = null;
        try {
            if (rids.size() > 0) {
                selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
                //Creating select column list
                Column versionCol = Column.getColumn("InvSW", "SOFTWARE_VERSION").maximum();
                versionCol.setColumnAlias("SOFTWARE_VERSION");
                selectQuery.addSelectColumn(versionCol);
                selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));

                //Constructing select query
                selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled"), Table.getTable("InvSW"), new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled"), Table.getTable("InvSWExtn"), new String[]{"SOFTWARE_EXTN_ID"}, new String[]{"SOFTWARE_EXTN_ID"}, Join.INNER_JOIN));

                // The left join lets installs without a user relation group under a null user
                // component, so system-wide and per-user duplicates are grouped separately.
                selectQuery.addJoin(new Join(Table.getTable("InvSWInstalled"), Table.getTable("InvSWInstalledToUserRel"), new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.LEFT_JOIN));

                //Add criteria
                Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), Integer.valueOf(2), QueryConstants.NOT_EQUAL);
                Criteria criteria2 = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
                Criteria criteria = criteria1.and(criteria2);
                selectQuery.setCriteria(criteria);
                List groupColList = new ArrayList();
                groupColList.add(Column.getColumn("InvSW", "SOFTWARE_NAME"));
                groupColList.add(Column.getColumn("InvSWExtn", "ARCHITECTURE"));
                groupColList.add(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"));
                groupColList.add(Column.getColumn("InvSWInstalled", "COMPUTER_ID"));
                GroupByClause groupByClause = new GroupByClause(groupColList, new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME").count(), 1, QueryConstants.GREATER_THAN));
                selectQuery.setGroupByClause(groupByClause);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, com.adventnet.sym.server.util.SyMUtil.getCurrentMethodName(), "Exception occurred while obtaining SQL String..", e);
            throw e;
        }
        return selectQuery;
    }

    /**
     * Deletes the InvAuditHistory rows referenced by InvSWAuditHistory entries of the given
     * software IDs. The IDs are collected first and deleted by an IN criteria on the parent table;
     * when none are found no delete runs. Errors are only logged.
     */
    public static void deleteDuplicateSWAuditEntry(ArrayList swIds) {
        try {
            ArrayList auditHistory = new ArrayList();
            SelectQuery query = new SelectQueryImpl(new Table("InvSWAuditHistory"));
            query.addSelectColumn(Column.getColumn("InvSWAuditHistory", "INV_AUDIT_HISTORY_ID"));
            query.addJoin(new Join("InvSWAuditHistory", "InvAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID"), swIds.toArray(), QueryConstants.IN);
            query.setCriteria(criteria);
            DataObject dataObj = SyMUtil.getPersistence().get(query);
            if (dataObj != null) {

                Iterator iterator = dataObj.getRows("InvSWAuditHistory");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    auditHistory.add(row.get("INV_AUDIT_HISTORY_ID"));
                }
            }

            if (auditHistory.size() > 0) {
                criteria = new Criteria(Column.getColumn("InvAuditHistory", "INV_AUDIT_HISTORY_ID"), auditHistory.toArray(), QueryConstants.IN);
                DataAccess.delete(criteria);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, com.adventnet.sym.server.util.SyMUtil.getCurrentMethodName(), "Exception occurred while deleting duplicate audit entry..", e);
        }
    }

    /**
     * Removes lower duplicate versions for a batch: the valid computers' installs are loaded
     * without user joins, the max-version query runs on its own connection, and each result row
     * gives a name and its maximum version to deleteInvComponentEntries. The data set and
     * connection are closed in finally, each close guarded separately so one failure does not skip
     * the other.
     */
    public static void deleteDuplicateSW(ArrayList<InventoryData> invDataList) {
        String sourceMethod = "deleteDuplicateSW";
        Connection conn = null;
        DataSet ds = null;
        try {
            ArrayList list = InvDataPopulatorUtil.getValidResourceIDs(invDataList);
            DataObject invSWDO = getINVSoftwareDO(list, Boolean.FALSE);
            //Constructing query that fetches the maximum version of every duplicate software(Eg: python.version2)
            SelectQuery swQuery = InvSoftwareBulkPopulator.getMaxSWVersionSQL(list);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            // The query runs through RelationalAPI on the connection opened here, so the result is
            // a DataSet read row by row rather than a DataObject.
            ds = relApi.executeQuery(swQuery, conn);
            HashMap<String, String> swVersionMap = new HashMap<>();
            ArrayList<String> swNameList = new ArrayList<>();
            while (ds.next()) {

                String softwareVersion = (String) ds.getValue("SOFTWARE_VERSION");
                String softwareName = (String) ds.getValue("SOFTWARE_NAME");
                // A name returned by several groups, for example on two computers, keeps the last
                // version read and appears in the list more than once; deleteInvComponentEntries
                // uses the list only in an IN criteria.
                swVersionMap.put(softwareName, softwareVersion);
                swNameList.add(softwareName);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Duplicate entry found for " + softwareName);
            }

            deleteInvComponentEntries(invSWDO, swNameList, swVersionMap, invDataList);

        } catch (Exception e) {
            Logger.getLogger("InventoryLog").log(Level.SEVERE, "Exception while sending prohibited sw notifications");
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                Logger.getLogger("InventoryLog").log(Level.SEVERE, "Exception while closing dataset");
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                Logger.getLogger("InventoryLog").log(Level.SEVERE, "Exception while closing connection");
            }
        }
    }

    /**
     * Sends one notification per entry in each computer's prohibitedSWList, passing the recorded
     * install row with the computer's ID, logged-on user and name. The try encloses the whole
     * loop, so one failed notification stops those of the remaining entries and computers.
     */
    public static void sendProhibitedSWNotifications(ArrayList<InventoryData> invDataList) {
        try {
            for (InventoryData invData : invDataList) {
                HashMap prohibitedSoftwares = invData.prohibitedSWList;
                if (prohibitedSoftwares != null && prohibitedSoftwares.size() > 0) {
                    Set keySet = prohibitedSoftwares.keySet();
                    Iterator iterator = keySet.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        Row swInstalledRow = (Row) prohibitedSoftwares.get(key);
                        InvSWDataPopulator.sendProhibitedSWInstalledNotification(swInstalledRow, invData.resourceID, invData.loggedOnUser, invData.computerName);
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger("InventoryLog").log(Level.SEVERE, "Exception while sending prohibited sw notifications");
        }
    }

}
