/*
 * Takes one computer's file-scan report as JSON and stores it in three tables: drive summaries per
 * rule, drive summaries per file type, and one last-successful-scan status row.
 * populateFileTypeData is the entry point. It reads the resource ID and both summary arrays, then
 * writes rules, file types and status in that order, but only when InvUtil reports inventory
 * computer data for that resource. Each summary writer loads the computer's existing rows into a
 * DataObject, adds or updates rows from the JSON, marks stale rows for deletion and commits once.
 * An empty array instead deletes every row the computer has in that table.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvFileScanDataPopulator {

    private static final String SOURCE_CLASS = "InvFileScanDataPopulator";
    /**
     * One static logger named by string, so every instance writes to the same "InvFileScanLog"
     * logger.
     */
    private static Logger logger = Logger.getLogger("InvFileScanLog");
    public void populateFileTypeData(JSONObject fileTypeJsonObj)
            throws JSONException, DataAccessException {
        String sourceMethod = "populateFileTypeData";
        // RESOURCE_ID is read through toString before parsing, so a numeric or a string JSON value
        // both work; a missing key throws JSONException before any database work.
        Long resourceID = Long.parseLong(fileTypeJsonObj.get("RESOURCE_ID").toString());
        // optLong gives 0 when LAST_SUCCESSFUL_FILE_SCAN is absent, and that 0 is then stored as
        // the last successful scan.
        long lastFileScanTime = fileTypeJsonObj.optLong("LAST_SUCCESSFUL_FILE_SCAN");
        // Both summary arrays are required: getJSONArray throws JSONException if either key is
        // missing, and that exception propagates without being logged.
        JSONArray rulesSummaryArray = fileTypeJsonObj.getJSONArray("FILE_SCAN_RULES_SUMMARY");
        JSONArray fileTypeSummaryArray = fileTypeJsonObj.getJSONArray("FILE_TYPES_SUMMARY");
        try{
            InvUtil invUtil = new InvUtil();
            // If the computer has no inventory data, none of the three tables is touched and the
            // method returns normally.
            if(invUtil.checkIfInventoryComputerDataPresent(resourceID)){
                populateRulesSummary(resourceID, rulesSummaryArray);
                populateFileTypeSummary(resourceID, fileTypeSummaryArray);
                populateFileScanStatus(resourceID, lastFileScanTime);
            }else{
                SyMLogger.info(logger, SOURCE_CLASS, sourceMethod, "Inventory Scan Data Not Populated and hence skipping the File Scan Data Population.");
            }
        }catch(DataAccessException e){
            SyMLogger.error(logger, SOURCE_CLASS, sourceMethod, "DataAccessExecption occured while populating File Type Data", e);
            throw e;
        }
    }

    /**
     * Deletes and then inserts, so after a successful run the computer has exactly one status row;
     * the delete and the add are separate calls.
     */
    private void populateFileScanStatus(long resourceID, long lastSuccessfulScan) throws DataAccessException{
        DataAccess.delete("InvComputerFileScanStatus", 
                new Criteria(Column.getColumn("InvComputerFileScanStatus", "COMPUTER_ID"), resourceID,QueryConstants.EQUAL));
        DataObject dObj = DataAccess.constructDataObject();
        Row fileScanStatusRow = new Row("InvComputerFileScanStatus");
        fileScanStatusRow.set("COMPUTER_ID", resourceID);
        fileScanStatusRow.set("LAST_SUCCESSFUL_SCAN", lastSuccessfulScan);
        dObj.addRow(fileScanStatusRow);
        DataAccess.add(dObj);
    }

    public void populateRulesSummary(long resourceID, JSONArray rulesSummaryArray) throws JSONException, DataAccessException{
        String logicalDrive = "";
        // The loaded DataObject is a working copy of this computer's rows, and changes reach the
        // database only at the update call below.
        DataObject dObj = DataAccess.get("InvComputerFileScanSummary", new Criteria(Column
                .getColumn("InvComputerFileScanSummary", "COMPUTER_ID"), resourceID,
                QueryConstants.EQUAL));
        if (rulesSummaryArray.length() > 0) {
            Column ruleIDCol = Column.getColumn("InvComputerFileScanSummary", "RULE_ID");
            Column logicalDriveCol = Column.getColumn("InvComputerFileScanSummary","LOGICAL_DRIVE");
            List<Long> ruleIDList = new ArrayList<>();
            for (int i = 0; i < rulesSummaryArray.length(); i++) {
                JSONObject rulesSummaryObj = rulesSummaryArray.getJSONObject(i);
                long ruleID = Long.parseLong(rulesSummaryObj.get("RULE_ID").toString());
                ruleIDList.add(ruleID);
                JSONArray driveSummaryArray = rulesSummaryObj.getJSONArray("DRIVE_SUMMARY");
                List<String> logicalDrivesProcessed = new ArrayList<>();
                if (driveSummaryArray != null) {
                    for (int j = 0; j < driveSummaryArray.length(); j++) {
                        JSONObject driveSummaryObj = driveSummaryArray.getJSONObject(j);
                        logicalDrive = driveSummaryObj.get("LOGICAL_DRIVE").toString();
                        // The first entry for a drive wins. For drives C:, C:, D:, rows are
                        // written for C: with the first entry's counts and for D:, and the second
                        // C: is ignored.
                        if (!logicalDrivesProcessed.contains(logicalDrive)) {// Logical Drive should be
                                                                             // written only once
                            logicalDrivesProcessed.add(logicalDrive);
                            int noOfFiles = driveSummaryObj.getInt("NO_OF_FILES");
                            long totalSize = driveSummaryObj.optLong("TOTAL_SIZE");
                            Row rulesSummaryRow = new Row("InvComputerFileScanSummary");
                            rulesSummaryRow.set("RULE_ID", ruleID);
                            rulesSummaryRow.set("COMPUTER_ID", resourceID);
                            rulesSummaryRow.set("LOGICAL_DRIVE", logicalDrive);
                            rulesSummaryRow.set("NO_OF_FILES", noOfFiles);
                            rulesSummaryRow.set("TOTAL_SIZE", totalSize);
                            // An unmatched row is added, a differing one is updated, and an
                            // identical one is left alone so unchanged data causes no write.
                            Row rowInDB = dObj.findRow(rulesSummaryRow);
                            if (rowInDB == null) {
                                dObj.addRow(rulesSummaryRow);
                            } else if (!rowInDB.equals(rulesSummaryRow)) {
                                dObj.updateRow(rulesSummaryRow);
                            }
                        }
                    }
                    // Drops this rule's rows for drives missing from the report. If rule 5 has
                    // rows for C: and E: and the report lists only C:, the E: row is marked for
                    // deletion.
                    dObj.deleteRows(
                            "InvComputerFileScanSummary",
                            new Criteria(ruleIDCol, ruleID, QueryConstants.EQUAL).and(new Criteria(
                                    logicalDriveCol, logicalDrivesProcessed.toArray(),
                                    QueryConstants.NOT_IN)));
                }
            }
            // Drops rows for rules missing from the report. If rules 5 and 7 are stored and only 5
            // is reported, rule 7's rows go. This works on the loaded copy, so only this computer
            // is affected.
            dObj.deleteRows("InvComputerFileScanSummary",
                    new Criteria(ruleIDCol, ruleIDList.toArray(), QueryConstants.NOT_IN));
            // Commits every add, update and delete marked on the working copy in one call.
            DataAccess.update(dObj);
        } else {
            // An empty rules array means the computer has no rule results, so all its rows are
            // deleted straight in the database and the loaded copy is discarded.
            DataAccess.delete("InvComputerFileScanSummary", new Criteria(Column.getColumn(
                    "InvComputerFileScanSummary", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        }
    }

    /**
     * Follows the same merge as populateRulesSummary, keyed by FILE_TYPE_ID instead of RULE_ID,
     * against the file types summary table.
     */
    public void populateFileTypeSummary(long resourceID, JSONArray fileTypeSummaryArray)
            throws DataAccessException, JSONException {
        String logicalDrive = "";
        DataObject dObj = DataAccess.get("InvComputerFileTypesSummary", new Criteria(Column
                .getColumn("InvComputerFileTypesSummary", "COMPUTER_ID"), resourceID,
                QueryConstants.EQUAL));
        // Collects every reported type ID, which sets the boundary for the final stale-type
        // delete.
        List<Long> typeIDList = new ArrayList<>();
        if (fileTypeSummaryArray.length() > 0) {
            Column typeIDCol = Column.getColumn("InvComputerFileTypesSummary", "FILE_TYPE_ID");
            Column logicalDriveCol = Column.getColumn("InvComputerFileTypesSummary",
                    "LOGICAL_DRIVE");
            // These two references are reused on each pass, and each row is built fresh before
            // use.
            Row typeSummaryRow = null;
            Row rowInDB = null;
            for (int i = 0; i < fileTypeSummaryArray.length(); i++) {
                JSONObject fileTypeSummaryObj = fileTypeSummaryArray.getJSONObject(i);
                long typeID = Long.parseLong(fileTypeSummaryObj.get("FILE_TYPE_ID").toString());
                typeIDList.add(typeID);
                JSONArray driveSummaryArray = fileTypeSummaryObj.getJSONArray("DRIVE_SUMMARY");
                List<String> logicalDrivesProcessed = new ArrayList<>();
                if (driveSummaryArray != null) {
                    for (int j = 0; j < driveSummaryArray.length(); j++) {
                        JSONObject driveSummaryObj = driveSummaryArray.getJSONObject(j);
                        logicalDrive = driveSummaryObj.get("LOGICAL_DRIVE").toString();
                        // Duplicate drive entries within one file type are skipped after the
                        // first, as in the rules merge.
                        if (!logicalDrivesProcessed.contains(logicalDrive)) {// Logical Drive should be
                                                                             // written only once
                            logicalDrivesProcessed.add(logicalDrive);
                            int noOfFiles = driveSummaryObj.getInt("NO_OF_FILES");
                            long totalSize = driveSummaryObj.optLong("TOTAL_SIZE");
                            typeSummaryRow = new Row("InvComputerFileTypesSummary");
                            typeSummaryRow.set("FILE_TYPE_ID", typeID);
                            typeSummaryRow.set("COMPUTER_ID", resourceID);
                            typeSummaryRow.set("LOGICAL_DRIVE", logicalDrive);
                            typeSummaryRow.set("NO_OF_FILES", noOfFiles);
                            typeSummaryRow.set("TOTAL_SIZE", totalSize);
                            rowInDB = dObj.findRow(typeSummaryRow);
                            if (rowInDB == null) {
                                dObj.addRow(typeSummaryRow);
                            } else if (!rowInDB.equals(typeSummaryRow)) {
                                dObj.updateRow(typeSummaryRow);
                            }
                        }
                    }
                    // Removes this type's rows for drives that no longer appear in its drive list.
                    dObj.deleteRows(
                            "InvComputerFileTypesSummary",
                            new Criteria(typeIDCol, typeID, QueryConstants.EQUAL).and(new Criteria(
                                    logicalDriveCol, logicalDrivesProcessed.toArray(),
                                    QueryConstants.NOT_IN)));
                }
            }
            // Removes rows for file types absent from the report, limited to this computer by the
            // loaded copy.
            dObj.deleteRows("InvComputerFileTypesSummary",
                    new Criteria(typeIDCol, typeIDList.toArray(), QueryConstants.NOT_IN));
            // Commits all marked changes to the file types table in one update.
            DataAccess.update(dObj);
        } else {
            // An empty array clears all of this computer's file type rows directly.
            DataAccess.delete("InvComputerFileTypesSummary", new Criteria(Column.getColumn(
                    "InvComputerFileTypesSummary", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        }
    }
}
