/*
 * Computes InvComputerExtn changes for a bulk batch in two passes: first it collects the resource
 * IDs of valid scans carrying computer section "20", then it reads all their stored rows in one IN
 * query. For each computer it either updates the stored row where a tracked value differs or
 * builds a new row, and stages the change in that computer's InventoryData through
 * setUpdatationDataToDO or setAdditionDataToDO. A failure reading the stored rows abandons the
 * whole batch; a failure on one computer marks only that scan with error 2000.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds InvComputerExtn changes for a batch of scans, as InventoryDataPopulatorUtil.populateComputerExtnData does for
 * one: the model number (property 2019), the product number of HP computers (2017) while it is not the user's own
 * (PRODUCT_NUMBER_UPDATE_TYPE 0) and the Mac System Integrity Protection state (2020). Nothing is written here.
 */
public class InvComputerExtnBulkPopulator {

    private static String sourceClass = "InvComputerExtnBulkPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");

    public static void populateComputerExtnData(ArrayList<InventoryData> invDataList) {
        String sourceMethod = "populateComputerExtnData";
        ArrayList<Long> applicableList = new ArrayList<>();
        for (InventoryData invData : invDataList) {
            if (invData.isValidData() && invData.agentData.has("20")) {
                applicableList.add(invData.resourceID);
            }
        }
        // An empty list returns early, which also avoids running an IN query with no values.
        if (applicableList.isEmpty()) {
            return;
        }
        DataObject storedDO = null;
        try {
            storedDO = DataAccess.get("InvComputerExtn", new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), applicableList.toArray(), QueryConstants.IN));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting the stored InvComputerExtn rows :", e);
            // Without the stored rows no computer can be compared, so no change is staged for any
            // computer of the batch.
            return;
        }
        for (InventoryData invData : invDataList) {
            try {
                // Reuses the first pass's filter, so invalid scans and scans without section "20"
                // are skipped here as well.
                if (!applicableList.contains(invData.resourceID)) {
                    continue;
                }
                JSONObject computerData = InventoryDataHandler.getJSONObject(invData.agentData.optJSONObject("20"));
                if (computerData == null) {
                    continue;
                }
                // The manufacturer (property 2007) is lower-cased so the HP test below matches
                // "HP" or "Hewlett-Packard" in any case.
                String manufacturerName = InventoryDataHandler.getValueFromJSONObject(computerData, 2007).toLowerCase();
                String modelNumber = placeholder(InventoryDataHandler.getValueFromJSONObject(computerData, 2019));
                // For other makers the product number is always "--"; for example a manufacturer
                // "Dell Inc." gives "--" even when property 2017 holds a value.
                String productNumber = manufacturerName.contains("hp") || manufacturerName.contains("hewlett")
                        ? placeholder(InventoryDataHandler.getValueFromJSONObject(computerData, 2017)) : "--";
                // Null means the scan did not report the SIP state, which leaves the stored
                // MAC_SIP_ENABLED untouched.
                String macSIPEnabled = computerData.has("2020") ? computerData.optString("2020") : null;
                // The stored row is looked up in the batch's data object, not the database, so
                // each computer costs no extra query.
                Row stored = storedDO.getRow("InvComputerExtn", new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL));
                if (stored != null) {
                    ArrayList<String> tables = new ArrayList<>();
                    tables.add("InvComputerExtn");
                    // A data object holding only this computer's row, so the update staged below
                    // carries just this computer's change.
                    DataObject updateDO = storedDO.getDataObject(tables, stored);
                    Row row = updateDO.getFirstRow("InvComputerExtn");
                    boolean isModified = false;
                    // Only a product number still set automatically (update type 0) is
                    // overwritten; any other type keeps the stored value, and the null check keeps
                    // toString from failing.
                    if (row.get("PRODUCT_NUMBER_UPDATE_TYPE") != null && row.get("PRODUCT_NUMBER_UPDATE_TYPE").toString().equals("0")
                            && !productNumber.equals(row.get("PRODUCT_NUMBER"))) {
                        row.set("PRODUCT_NUMBER", productNumber);
                        isModified = true;
                    }
                    if (!modelNumber.equals(row.get("MODEL_NUMBER"))) {
                        row.set("MODEL_NUMBER", modelNumber);
                        isModified = true;
                    }
                    if (macSIPEnabled != null && !macSIPEnabled.equals(row.get("MAC_SIP_ENABLED"))) {
                        row.set("MAC_SIP_ENABLED", macSIPEnabled);
                        isModified = true;
                    }
                    // DB_UPDATED_TIME moves only when a value changed, so a rescan with identical
                    // data stages nothing.
                    if (isModified) {
                        row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                        updateDO.updateRow(row);
                        invData.setUpdatationDataToDO(updateDO);
                    }
                } else if (!modelNumber.equals("--") || !productNumber.equals("--") || macSIPEnabled != null) {
                    Row row = new Row("InvComputerExtn");
                    row.set("COMPUTER_ID", invData.resourceID);
                    row.set("PRODUCT_NUMBER", productNumber);
                    // New rows start with automatic update types (0) and zero shipping and
                    // warranty dates.
                    row.set("PRODUCT_NUMBER_UPDATE_TYPE", 0);
                    row.set("SHIPPING_DATE", 0);
                    row.set("SHIPPING_DATE_UPDATE_TYPE", 0);
                    row.set("WARRANTY_EXPIRY_DATE", 0);
                    row.set("EXPIRY_DATE_UPDATE_TYPE", 0);
                    row.set("WARRANTY_STATUS", 2);
                    row.set("MODEL_NUMBER", modelNumber);
                    row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                    if (macSIPEnabled != null) {
                        row.set("MAC_SIP_ENABLED", macSIPEnabled);
                    }
                    DataObject additionData = new WritableDataObject();
                    additionData.addRow(row);
                    invData.setAdditionDataToDO(additionData);
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating the computer extension data for " + invData.computerName, e);
                // Marks only this computer's scan as failed; the loop continues with the next
                // computer.
                invData.errorCode = 2000L;
                invData.failureMsg = "Problem in populating computer extension data";
            }
        }
    }

    /** "" and "-" are stored as "--". */
    private static String placeholder(String value) {
        // Null is mapped to "--" as well, so the equals calls made on the result never meet a
        // null.
        return value == null || value.equals("") || value.equals("-") ? "--" : value;
    }
}
