/*
 * Reads the default file scan rules from a JSON file under the server home and copies them into a
 * customer's rule table, but only when that customer has no rows yet. It then writes the
 * customer's enabled rules to a JSON file under the client data directory, splitting each rule's
 * comma-separated extensions into an array, and has metadata generated for that file. The
 * remaining methods feed display code. They read per-computer scan status and summary rows, join
 * logical disk rows to their components to get drive sizes, and total file type sizes into graph
 * entries. They also format sizes and percentages. The logger is the only shared state, and each
 * method queries persistence afresh.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File scans: the default rules every customer starts with (conf/inventory/file-scan-rules.json under the server
 * home), the rules file each customer's agents read (client-data/<customer>/inventory/fileScanRules/fileScanRules.json),
 * and what the scans found per computer and drive (InvComputerFileScanSummary, InvComputerFileScanStatus).
 */
public class InvFileScanUtil {

    /**
     * Used by the methods that log and swallow an exception instead of throwing it: the default
     * rules reader and the occupied percentage.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");

    /** The default rules: {"rules": [{"ruleName": ..., "fileExtensions": "ext,ext"}]}; no rules when the file cannot be read. */
    public static JSONObject getFileScanRulesConfFileJSONObject() {
        // server.home is read as a system property. If it is unset, the concatenation starts with
        // "null", the read fails and the catch below returns no rules.
        String file = System.getProperty("server.home") + File.separator + "conf" + File.separator + "inventory" + File.separator + "file-scan-rules.json";
        try {
            // The whole file is decoded as UTF-8 and parsed in one step, so a malformed file is
            // caught the same way as a missing one.
            return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the default file scan rules " + file, ex);
            // Returning an empty "rules" array instead of null lets populateDefaultFileScanRules
            // loop zero times rather than fail.
            return new JSONObject().put("rules", new JSONArray());
        }
    }

    /** Gives the customer the default rules, once: a customer that has rules keeps them. */
    public static void populateDefaultFileScanRules(JSONObject defaultRules, Long customerID) throws Exception {
        // Any existing row for the customer, enabled or not, counts as having rules, so defaults
        // are never merged into an existing set. Once rules have been added, a second call returns
        // here.
        if (!SyMUtil.getPersistence().get("InvFileScanRules", new Criteria(Column.getColumn("InvFileScanRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).isEmpty()) {
            return;
        }
        // optJSONArray gives null when "rules" is absent or is not an array, and the null check in
        // the loop condition then skips the loop.
        JSONArray rules = defaultRules.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            // getString throws when a rule lacks ruleName or fileExtensions, which ends the loop
            // and passes the exception to the caller.
            JSONObject rule = rules.getJSONObject(i);
            InvFileScanRulesUtil.addRuletoDB(customerID, "new", rule.getString("ruleName"), rule.getString("fileExtensions"), "DC-SYSTEM-USER");
        }
    }

    /** Writes the customer's enabled rules (ruleID, ruleName, extensions, path) for the agents and publishes them. */
    public void generateFileScanRulesClientDataJSONFile(Long customerID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvFileScanRules"));
        // A left join keeps an enabled rule that has no extension row; such a rule is written with
        // an empty extensions array.
        query.addJoin(new Join("InvFileScanRules", "InvFileScanRulesExtn", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        // A null table with "*" selects the columns of both joined tables, which the extension
        // lookup below needs.
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("InvFileScanRules", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvFileScanRules", "IS_RULE_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)));
        query.addSortColumn(new SortColumn("InvFileScanRules", "RULE_ID", true));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        JSONArray rules = new JSONArray();
        Iterator rows = dataObject.getRows("InvFileScanRules");
        while (rows.hasNext()) {
            Row rule = (Row) rows.next();
            // Looks up the rule's extension row in the already fetched DataObject rather than
            // running a new query; the result is null when the left join found none.
            Row extn = dataObject.getRow("InvFileScanRulesExtn", new Criteria(Column.getColumn("InvFileScanRulesExtn", "RULE_ID"), rule.get("RULE_ID"), QueryConstants.EQUAL));
            JSONArray extensions = new JSONArray();
            if (extn != null && extn.get("FILE_EXTENSION") != null) {
                // Example: FILE_EXTENSION "doc, pdf,,txt " gives ["doc","pdf","txt"], because each
                // piece is trimmed and the empty pieces left by doubled or trailing commas are
                // dropped.
                for (String extension : extn.get("FILE_EXTENSION").toString().split(",")) {
                    if (!extension.trim().isEmpty()) {
                        extensions.put(extension.trim());
                    }
                }
            }
            // With org.json, put with a null value leaves the key out, so a rule with no
            // PATH_TO_SCAN has no "path" entry in the file.
            rules.put(new JSONObject().put("ruleID", rule.get("RULE_ID")).put("ruleName", rule.get("RULE_NAME"))
                    .put("extensions", extensions).put("path", rule.get("PATH_TO_SCAN")));
        }
        // The customer id is its own folder level, so each customer gets a separate rules file.
        String folder = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "inventory" + File.separator + "fileScanRules";
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folder)) {
            ApiFactoryProvider.getFileAccessAPI().createDirectory(folder);
        }
        // try-with-resources closes the stream before generateMetaData runs, so the file is
        // complete when its metadata is generated, and the stream is closed even if the write
        // throws.
        try (OutputStream out = ApiFactoryProvider.getFileAccessAPI().writeFile(folder + File.separator + "fileScanRules.json")) {
            // The file is written even when no rule is enabled; it then holds {"rules":[]}.
            out.write(new JSONObject().put("rules", rules).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reached only after the write succeeds; an exception earlier skips metadata generation.
        DCMetaDataUtil.getInstance().generateMetaData("InvFileScanRules", customerID, true, false);
    }

    /** Whether the technician has a scheduled file scan for the customer. */
    public boolean isFileScanScheduleConfiguredForCustomer(Long customerID, Long loginID) throws DataAccessException {
        // True whenever a task id exists for the technician under the
        // inventory_scheduled_file_scan key; whether that schedule is enabled is not checked here.
        return InventoryConfigurationUtil.getInstance().getTaskIDForTechnician("inventory_scheduled_file_scan", loginID, customerID) != null;
    }

    /** Whether a file scan of the computer has found anything. */
    public boolean isFileScanSummaryPresentForComputer(Long resourceID) throws DataAccessException {
        // A single summary row for the computer, on any drive, makes this true.
        return !SyMUtil.getPersistence().get("InvComputerFileScanSummary", new Criteria(Column.getColumn("InvComputerFileScanSummary", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL)).isEmpty();
    }

    /** When the computer's last file scan succeeded (MM/dd/yyyy HH:mm); "--" when it never did. */
    public static String getLastFileScanTime(Long resourceID) throws DataAccessException {
        DataObject status = SyMUtil.getPersistence().get("InvComputerFileScanStatus", new Criteria(Column.getColumn("InvComputerFileScanStatus", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        // A missing status row gives null here, which the check below turns into "--".
        Object time = status.isEmpty() ? null : status.getFirstValue("InvComputerFileScanStatus", "LAST_SUCCESSFUL_SCAN");
        // The value is taken as epoch milliseconds, and a non-numeric value or one of 0 or less
        // gives "--". A new SimpleDateFormat is built on each call because instances of that class
        // are not thread-safe. It formats in the server's default time zone.
        return time instanceof Number && ((Number) time).longValue() > 0 ? new SimpleDateFormat("MM/dd/yyyy HH:mm").format(((Number) time).longValue()) : "--";
    }

    /** The drives the computer's file scans found files on, in order. */
    public static List<String> getLogicalDrivesList(Long resourceID) throws DataAccessException {
        List<String> drives = new ArrayList<>();
        Iterator rows = SyMUtil.getPersistence().get("InvComputerFileScanSummary", new Criteria(Column.getColumn("InvComputerFileScanSummary", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL)).getRows("InvComputerFileScanSummary");
        while (rows.hasNext()) {
            String drive = (String) ((Row) rows.next()).get("LOGICAL_DRIVE");
            // Summary rows repeat a drive once per entry, so repeats are skipped; null drive
            // values are left out.
            if (drive != null && !drives.contains(drive)) {
                drives.add(drive);
            }
        }
        // sort(null) uses natural String order, which is case-sensitive, so "C:" comes before "D:"
        // and upper case sorts before lower case.
        drives.sort(null);
        return drives;
    }

    /** A size in bytes in its largest whole unit, to two places (e.g. "1.5 GB"). */
    public static String memorySizeUnitTransformer(long sizeInBytes) {
        return InvDBUtil.formatHWSize(sizeInBytes);
    }

    /** What share of the drive (its size, InvLogicalDisk) the files take, to two places, with "%"; "--" when the size is not known. */
    public static String getOccupiedPercentage(String drive, Long sizeOccupied, Long computerID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
            query.addJoin(new Join("InvLogicalDisk", "InvComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("InvLogicalDisk", "*"));
            query.setCriteria(new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("InvLogicalDisk", "NAME"), drive, QueryConstants.EQUAL, false)));
            DataObject disk = SyMUtil.getPersistence().get(query);
            // When several disks of the computer match the name, the first row's SIZE is used.
            Object size = disk.isEmpty() ? null : disk.getFirstValue("InvLogicalDisk", "SIZE");
            // A size of zero or below returns "--" before the division, so there is never a
            // division by zero.
            if (!(size instanceof Number) || ((Number) size).longValue() <= 0 || sizeOccupied == null) {
                return "--";
            }
            // The share is computed as a double and then rounded half-up to two places. Example:
            // 1500 bytes occupied on a 4000-byte drive gives 1500*100.0/4000 = 37.5, shown as
            // "37.50%".
            return BigDecimal.valueOf(sizeOccupied * 100.0 / ((Number) size).longValue()).setScale(2, RoundingMode.HALF_UP).toPlainString() + "%";
        } catch (Exception ex) {
            // Any failure, the query included, is logged and shown as "--", so callers never
            // receive an exception from this method.
            logger.log(Level.WARNING, "Exception while reading the size of drive " + drive + " of " + computerID, ex);
            return "--";
        }
    }

    /** The rule's file extensions (comma separated); "--" when it has none. */
    public String getAssociatedFileTypes(long ruleID) throws DataAccessException {
        DataObject extn = SyMUtil.getPersistence().get("InvFileScanRulesExtn", new Criteria(Column.getColumn("InvFileScanRulesExtn", "RULE_ID"), ruleID, QueryConstants.EQUAL));
        // Only the first extension row for the rule is read.
        Object extensions = extn.isEmpty() ? null : extn.getFirstValue("InvFileScanRulesExtn", "FILE_EXTENSION");
        // A null or zero-length value gives "--"; otherwise the stored text is returned unchanged.
        return extensions == null || extensions.toString().isEmpty() ? "--" : extensions.toString();
    }

    /** The used and free space (usedSpace, freeSpace, in bytes) of the computer's drive (InvLogicalDisk by name). */
    public Hashtable<String, Long> getLogicalDriveInfo(Long resourceID, String drive) throws Exception {
        // An unknown drive name matches no rows and yields 0 used and 0 free.
        return driveInfo(resourceID, new Criteria(Column.getColumn("InvLogicalDisk", "NAME"), drive, QueryConstants.EQUAL, false));
    }

    /** The used and free space (usedSpace, freeSpace, in bytes) of all the computer's drives together. */
    public Hashtable<String, Long> getAllDriveInfo(Long resourceID) throws Exception {
        // A null criterion makes driveInfo sum every logical disk of the computer.
        return driveInfo(resourceID, null);
    }

    /**
     * Sums SIZE and FREE_SPACE over the matched disk rows, counting null or non-numeric values as
     * 0, and reports usedSpace as total size minus total free. Example: disks of 500 and 250 bytes
     * with 100 and 50 free give usedSpace 600 and freeSpace 150.
     */
    private Hashtable<String, Long> driveInfo(Long resourceID, Criteria driveCriteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvLogicalDisk"));
        query.addJoin(new Join("InvLogicalDisk", "InvComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("InvLogicalDisk", "*"));
        Criteria criteria = new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
        // The drive criterion is only ever added to the computer criterion, so results never leave
        // the one computer.
        query.setCriteria(driveCriteria == null ? criteria : criteria.and(driveCriteria));
        long size = 0;
        long free = 0;
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("InvLogicalDisk");
        while (rows.hasNext()) {
            Row disk = (Row) rows.next();
            size += disk.get("SIZE") instanceof Number ? ((Number) disk.get("SIZE")).longValue() : 0;
            free += disk.get("FREE_SPACE") instanceof Number ? ((Number) disk.get("FREE_SPACE")).longValue() : 0;
        }
        Hashtable<String, Long> info = new Hashtable<>();
        info.put("usedSpace", size - free);
        info.put("freeSpace", free);
        return info;
    }

    /**
     * The graph of the file types the computer's scans found on the drive (all drives when none
     * is given): one entry per type (InvComputerFileTypesSummary with InvFileTypes), named by its
     * extension, valued by the size of its files, largest first.
     */
    public java.util.LinkedList<com.me.devicemanagement.framework.webclient.graphs.GraphEntry> getComputerFileTypeInfoGraphEntries(Long resourceID, String logicalDrive) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputerFileTypesSummary"));
        query.addJoin(new Join("InvComputerFileTypesSummary", "InvFileTypes", new String[]{"FILE_TYPE_ID"}, new String[]{"FILE_TYPE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("InvComputerFileTypesSummary", "*"));
        query.addSelectColumn(Column.getColumn("InvFileTypes", "*"));
        Criteria criteria = new Criteria(Column.getColumn("InvComputerFileTypesSummary", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
        // With no drive given, the filter is the computer alone, and sizes from all drives add up
        // per extension.
        if (logicalDrive != null && !logicalDrive.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("InvComputerFileTypesSummary", "LOGICAL_DRIVE"), logicalDrive, QueryConstants.EQUAL, false));
        }
        query.setCriteria(criteria);
        DataObject summary = SyMUtil.getPersistence().get(query);
        java.util.Map<String, Long> sizes = new java.util.HashMap<>();
        Iterator rows = summary.getRows("InvComputerFileTypesSummary");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row type = summary.getRow("InvFileTypes", new Criteria(Column.getColumn("InvFileTypes", "FILE_TYPE_ID"), row.get("FILE_TYPE_ID"), QueryConstants.EQUAL));
            // When no InvFileTypes row for the id is in the result, the FILE_TYPE_ID's string form
            // is used as the entry's name.
            String extension = type == null ? String.valueOf(row.get("FILE_TYPE_ID")) : (String) type.get("FILE_EXTENSION");
            long size = row.get("TOTAL_SIZE") instanceof Number ? ((Number) row.get("TOTAL_SIZE")).longValue() : 0;
            // merge adds up rows with the same extension. Example: "pdf" with 300 bytes on C: and
            // 200 on D: becomes one entry of 500.
            sizes.merge(extension, size, Long::sum);
        }
        List<java.util.Map.Entry<String, Long>> ordered = new ArrayList<>(sizes.entrySet());
        // Sorted by size, largest first. Ties have no fixed order, because the entries come from a
        // HashMap.
        ordered.sort((first, second) -> Long.compare(second.getValue(), first.getValue()));
        java.util.LinkedList<com.me.devicemanagement.framework.webclient.graphs.GraphEntry> entries = new java.util.LinkedList<>();
        com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil util = com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil.getInstance();
        int index = 0;
        for (java.util.Map.Entry<String, Long> size : ordered) {
            com.me.devicemanagement.framework.webclient.graphs.GraphEntry entry = new com.me.devicemanagement.framework.webclient.graphs.GraphEntry();
            entry.setName(size.getKey());
            entry.setLabel(size.getKey());
            entry.setValue(size.getValue());
            // index advances once per entry, so the largest type takes the first colour of
            // GraphUtil's colour map, the next type the second, and so on.
            entry.setColor(util.getColorFromColorMap(index++));
            entries.add(entry);
        }
        return entries;
    }

    /** Bytes as GB. */
    public double convertBytesToGB(Long bytes) {
        // Uses binary gigabytes: 1073741824 bytes give 1.0, and null gives 0.
        return bytes == null ? 0 : bytes / (1024.0 * 1024 * 1024);
    }
}
