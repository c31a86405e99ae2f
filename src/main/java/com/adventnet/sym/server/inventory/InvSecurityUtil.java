/*
 * Reads a computer's security tables into lists of column-to-text maps. Most readers go through
 * entries, which loads every column sorted ascending through the persistence layer. The BitLocker,
 * antivirus and other-firewall readers also pass the result through perComputer. The Mac firewall
 * reader runs a four-column query on a direct RelationalAPI connection instead. SIP is one column
 * of InvComputerExtn, and recovery-key access is a role check on the login.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A computer's security inventory as the reports and the API show it: BitLocker drives, antivirus, the Windows
 * firewall profiles, other firewalls, and the Mac FileVault, firewall and System Integrity Protection, each entry a
 * map of its columns as text. The BitLocker, antivirus and firewall lists come as one list per computer inside a
 * list.
 */
public class InvSecurityUtil {

    /**
     * Each row becomes a map from column name to text, with a null value written as "--". Rows are
     * ordered ascending by sortColumn.
     */
    private static List<HashMap<String, String>> entries(String table, Long resourceID, String sortColumn) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(new Criteria(Column.getColumn(table, "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(table, sortColumn, true));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        List<HashMap<String, String>> entries = new ArrayList<>();
        Iterator rows = dataObject.getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap<String, String> entry = new HashMap<>();
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                entry.put((String) column, value == null ? "--" : value.toString());
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * No rows give an empty outer list, not one holding an empty inner list. Otherwise the outer
     * list has exactly one element, the computer's entries.
     */
    private static List<List> perComputer(List<HashMap<String, String>> entries) {
        List<List> lists = new ArrayList<>();
        if (!entries.isEmpty()) {
            lists.add(entries);
        }
        return lists;
    }

    public static List<List> getParentBitlockerDetailsList(Long resourceID) throws DataAccessException {
        return perComputer(entries("InvBitlockerStatus", resourceID, "LOGICAL_DRIVE"));
    }

    public static List<List> getParentAntivirusDetailsList(Long resourceID) throws DataAccessException {
        return perComputer(entries("InvAntivirusStatus", resourceID, "ANTIVIRUS_NAME"));
    }

    public static List<List> getParentFirewallDetailsList(Long resourceID) throws DataAccessException {
        return perComputer(entries("InvFirewallStatus", resourceID, "FIREWALL_NAME"));
    }

    public static List<HashMap<String, String>> getWindowsFirewallDetailsList(Long resourceID) throws DataAccessException {
        // Every selected row has the same COMPUTER_ID, so this sort column sets no order among
        // them.
        return entries("InvWindowsFirewallStatus", resourceID, "COMPUTER_ID");
    }

    public static List<HashMap<String, String>> getMacFileVaultDetailsList(Long resourceID) throws DataAccessException {
        return entries("InvMacFileVaultStatus", resourceID, "FILEVAULT_NAME");
    }

    /** The Mac firewall entries (FIREWALL_NAME, GLOBAL_STATE, STEALTH_ENABLED, ALLOW_DOWNLOAD_SIGNED). */
    public static List<HashMap<String, String>> getMacFirewallDetailsList(Long resourceID) throws SQLException, QueryConstructionException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvMacFirewallStatus"));
        String[] columns = {"FIREWALL_NAME", "GLOBAL_STATE", "STEALTH_ENABLED", "ALLOW_DOWNLOAD_SIGNED"};
        for (String column : columns) {
            query.addSelectColumn(Column.getColumn("InvMacFirewallStatus", column));
        }
        query.setCriteria(new Criteria(Column.getColumn("InvMacFirewallStatus", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        List<HashMap<String, String>> entries = new ArrayList<>();
        // The connection is closed by try-with-resources, and the data set is closed in finally
        // before that, even when reading fails.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            try {
                while (dataSet.next()) {
                    HashMap<String, String> entry = new HashMap<>();
                    for (String column : columns) {
                        // Values are read by column name; null becomes "--", as in entries.
                        Object value = dataSet.getValue(column);
                        entry.put(column, value == null ? "--" : value.toString());
                    }
                    entries.add(entry);
                }
            } finally {
                dataSet.close();
            }
        }
        return entries;
    }

    /** The computer's System Integrity Protection state (MAC_SIP_ENABLED); empty when it was not reported. */
    public static HashMap<String, String> getMacSIPDetail(Long resourceID) throws DataAccessException {
        HashMap<String, String> sip = new HashMap<>();
        DataObject dataObject = SyMUtil.getPersistence().get("InvComputerExtn", new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        // The isEmpty check covers a computer with no extension row, and both that case and a null
        // value leave the map empty.
        Object value = dataObject.isEmpty() ? null : dataObject.getFirstValue("InvComputerExtn", "MAC_SIP_ENABLED");
        if (value != null) {
            sip.put("MAC_SIP_ENABLED", value.toString());
        }
        return sip;
    }

    /** BitLocker recovery keys are shown to inventory administrators only. */
    public static boolean isRecoveryKeyAccessible(Long loginID) {
        // A null login returns false without asking for the role.
        return loginID != null && DMUserHandler.isUserInRole(loginID, "Inventory_Admin");
    }
}
