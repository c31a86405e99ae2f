/*
 * Turns the Mac firewall and FileVault entries of a batch of agent scans into pending table
 * changes, with both public entry points handing their class ID, table, name column and row
 * builder to populate. populate first sorts the computers into those whose scan carries the class
 * and valid full scans without it. It reads the stored rows of the first group in one query, then,
 * computer by computer, attaches additions, delete queries and updates to each InventoryData. The
 * stored rows read up front are used only for updates from diff scans, and a failure marks only
 * the computer it happened on.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds InvMacFirewallStatus and InvMacFileVaultStatus changes for a batch of scans, as InvFirewallBulkPopulator does
 * for firewalls: a full scan replaces the computer's rows with those reported, a diff scan adds ("0"), removes ("1")
 * and updates ("2") by name. Nothing is written here: rows and delete queries are attached to each InventoryData.
 */
public class InvMacSecurityBulkPopulator {

    private static String sourceClass = "InvMacSecurityBulkPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");

    /** Builds a row of the table from one reported entry. */
    private interface RowBuilder {
        /**
         * Implemented by macFirewallRow and fileVaultRow through method references; computerID is
         * the InventoryData's resourceID.
         */
        Row build(JSONObject data, Long computerID);
    }

    public static void populateMacFirewallsStatus(ArrayList<InventoryData> invDataList) {
        // The name property picks the entry a removal or update refers to, and the name column
        // matches it against stored rows.
        populate(invDataList, InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID, "InvMacFirewallStatus", "FIREWALL_NAME",
                InvSecurityConstants.MAC_FIREWALL_NAME_PROPERTY, InvMacSecurityBulkPopulator::macFirewallRow);
    }

    public static void populateMacFileVaultStatus(ArrayList<InventoryData> invDataList) {
        populate(invDataList, InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID, "InvMacFileVaultStatus", "FILEVAULT_NAME",
                InvSecurityConstants.MAC_FILEVAULT_NAME_PROPERTY, InvMacSecurityBulkPopulator::fileVaultRow);
    }

    /** The states are numbers; an absent one is stored as -1. */
    private static Row macFirewallRow(JSONObject data, Long computerID) {
        Row row = new Row("InvMacFirewallStatus");
        row.set("COMPUTER_ID", computerID);
        // optString gives an empty name when the property is missing, so an update for such an
        // entry looks for a stored row with an empty name.
        row.set("FIREWALL_NAME", data.optString(InvSecurityConstants.MAC_FIREWALL_NAME_PROPERTY.toString()));
        row.set("GLOBAL_STATE", state(data, InvSecurityConstants.MAC_FIREWALL_GLOBAL_STATE_PROPERTY));
        row.set("STEALTH_ENABLED", state(data, InvSecurityConstants.MAC_FIREWALL_STEALTH_PROPERTY));
        row.set("ALLOW_DOWNLOAD_SIGNED", state(data, InvSecurityConstants.MAC_FIREWALL_DOWNLOAD_SIGNED_PROPERTY));
        return row;
    }

    /**
     * Reads the property as text, so a JSON number or a numeric string both work: 1 or "1" gives
     * 1, a missing key gives -1, and text that is not an integer throws NumberFormatException,
     * which populate catches as a failure of that computer.
     */
    private static int state(JSONObject data, Integer property) {
        String value = data.optString(property.toString(), "");
        return value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    /** Absent properties are stored as empty strings. */
    private static Row fileVaultRow(JSONObject data, Long computerID) {
        Row row = new Row("InvMacFileVaultStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("FILEVAULT_NAME", data.optString(InvSecurityConstants.MAC_FILEVAULT_NAME_PROPERTY.toString()));
        row.set("FILEVAULT_STATUS", data.optString(InvSecurityConstants.MAC_FILEVAULT_STATUS_PROPERTY.toString()));
        row.set("HAS_PRIVATE_KEY", data.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_PRIVATE_KEY_PROPERTY.toString()));
        row.set("HAS_INSTITUTIONAL_KEY", data.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_INSTITUTE_KEY_PROPERTY.toString()));
        row.set("AUTHENTICATED_USERS", data.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_USERS_PROPERTY.toString()));
        row.set("SUPPORT_AUTH_RESTART", data.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_RESTART_PROPERTY.toString()));
        return row;
    }

    /**
     * Valid scans that carry the class go to the applicable list; valid full scans without it have all their stored
     * rows cleared; a diff scan without it is left untouched, and invalid scans are skipped.
     */
    private static void populate(ArrayList<InventoryData> invDataList, Integer classID, String table, String nameColumn, Integer nameProperty, RowBuilder builder) {
        // For example "populateInvMacFirewallStatus", so log lines show which table was being
        // handled.
        String sourceMethod = "populate" + table;
        ArrayList<Long> applicableList = new ArrayList<>();
        ArrayList<Long> deletionList = new ArrayList<>();
        // First pass only sorts the computers, so that the stored rows can be read in a single
        // query before any changes are built.
        for (InventoryData invData : invDataList) {
            if (invData.isValidData()) {
                // The agent data keys each class by the decimal text of its ID.
                if (invData.agentData.has(classID.toString())) {
                    applicableList.add(invData.resourceID);
                } else if (!invData.isDiffScan) {
                    deletionList.add(invData.resourceID);
                }
            }
        }
        // Stays null when no computer applies or the read fails; updates then fail per computer at
        // the check below, while additions and removals still go ahead.
        DataObject storedDO = null;
        try {
            if (!applicableList.isEmpty()) {
                // One IN query for every applicable computer, so the loop below finds old rows in
                // memory instead of querying once per computer.
                storedDO = DataAccess.get(table, new Criteria(Column.getColumn(table, "COMPUTER_ID"), applicableList.toArray(), QueryConstants.IN));
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting the stored " + table + " rows :", e);
        }
        for (InventoryData invData : invDataList) {
            try {
                if (applicableList.contains(invData.resourceID)) {
                    JSONArray added = null;
                    JSONArray removed = null;
                    JSONArray updated = null;
                    // A diff scan sends an object whose keys "0", "1" and "2" hold arrays of
                    // added, removed and updated entries; any of them may be absent.
                    if (invData.isDiffScan) {
                        JSONObject data = invData.agentData.optJSONObject(classID.toString());
                        if (data != null) {
                            added = data.optJSONArray("0");
                            removed = data.optJSONArray("1");
                            updated = data.optJSONArray("2");
                        }
                    } else {
                        // The full delete is queued before the additions, so the reported rows
                        // replace every stored one.
                        deleteDataBeforeFullScan(invData, table);
                        // A full scan sends a plain array of every entry, and all of them are
                        // treated as additions.
                        added = invData.agentData.optJSONArray(classID.toString());
                    }
                    if (added != null && added.length() > 0) {
                        DataObject additionData = new WritableDataObject();
                        for (int i = 0; i < added.length(); i++) {
                            additionData.addRow(builder.build(added.getJSONObject(i), invData.resourceID));
                        }
                        invData.setAdditionDataToDO(additionData);
                    }
                    if (removed != null && removed.length() > 0) {
                        Criteria deleteCriteria = null;
                        for (int i = 0; i < removed.length(); i++) {
                            // Each removal matches by computer and name; get throws when an entry
                            // has no name, which fails this computer.
                            Criteria criteria = byName(table, nameColumn, invData.resourceID, removed.getJSONObject(i).get(nameProperty.toString()).toString());
                            // ORs the names into one criteria so a single DeleteQuery removes them
                            // all, e.g. names A and B give (computer and A) or (computer and B).
                            deleteCriteria = deleteCriteria == null ? criteria : deleteCriteria.or(criteria);
                        }
                        DeleteQuery deleteQuery = new DeleteQueryImpl(table);
                        deleteQuery.setCriteria(deleteCriteria);
                        invData.addDeleteQuery(deleteQuery);
                    }
                    for (int i = 0; updated != null && i < updated.length(); i++) {
                        // Checked per entry, so a computer with no updates never fails because the
                        // stored rows are missing.
                        if (storedDO == null) {
                            throw new Exception("Stored " + table + " rows could not be read");
                        }
                        Row row = builder.build(updated.getJSONObject(i), invData.resourceID);
                        Row oldRow = storedDO.getRow(table, byName(table, nameColumn, invData.resourceID, (String) row.get(nameColumn)));
                        // An update naming a row that is not stored is dropped, not added.
                        if (oldRow != null) {
                            ArrayList<String> tables = new ArrayList<>();
                            tables.add(table);
                            // Takes out a DataObject holding just the old row, so updateRow
                            // applies the new values to it and it can be attached to this computer
                            // alone.
                            DataObject updateDO = storedDO.getDataObject(tables, oldRow);
                            updateDO.updateRow(row);
                            invData.setUpdatationDataToDO(updateDO);
                        }
                    }
                } else if (deletionList.contains(invData.resourceID)) {
                    deleteDataBeforeFullScan(invData, table);
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating " + table + " data for " + invData.computerName, e);
                invData.errorCode = 2000L;
                invData.failureMsg = "Problem in populating mac security data";
            }
        }
    }

    /**
     * Matches at most the rows of one computer with one name value.
     */
    private static Criteria byName(String table, String nameColumn, Long computerID, String name) {
        return new Criteria(Column.getColumn(table, "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL));
    }

    /** Queues a delete of every row of the table for this computer on invData. */
    private static void deleteDataBeforeFullScan(InventoryData invData, String table) {
        DeleteQuery deleteQuery = new DeleteQueryImpl(table);
        deleteQuery.setCriteria(new Criteria(Column.getColumn(table, "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL));
        invData.addDeleteQuery(deleteQuery);
    }
}
