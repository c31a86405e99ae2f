/*
 * Fetches inventory details for a batch of computers in one database query and returns them as one
 * JSON object per computer, keyed by computer ID. The public method builds a select query rooted
 * at InvComputer, joins the manufacturer, OS, component, CD-key, extension, scan-status,
 * license-status, managed-computer and Computer tables, restricts it to the requested IDs and
 * hands the resulting DataObject to getInvDetailsMap. That helper walks the InvComputer rows and
 * pulls the needed columns from every joined table using criteria on the same computer ID. The two
 * methods share no state; only the logger is static.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements InventoryUtilAPI; instances hold no fields, so one instance can serve any number of
 * calls.
 */
public class InventoryUtilApiImpl implements InventoryUtilAPI {

    private static final String className = InventoryUtilApiImpl.class.getName();
    private static final Logger logger = Logger.getLogger(className);

    /**
     * Returns a map from computer ID to a JSON object of inventory attributes for the given IDs,
     * or null if building or running the query throws; a computer absent from InvComputer gets no
     * entry.
     */
    @Override
    public Map<Long, JSONObject> getInvDetailsForResIDs(Long[] resourceIDs) {
        // Stays null unless the query and the mapping both finish, so null tells the caller that
        // an exception was logged, while an empty map means the query ran and matched nothing.
        Map<Long, JSONObject> invDetailsMap = null;
        DataObject resultDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            // Every join uses the same join type 1. Most hang directly off InvComputer; the CD-key
            // join goes through InvComponent and the license-status join goes through
            // InvComputerOSRel, so those two chain through the tables joined just before them.
            Criteria invManufCrit = new Criteria(Column.getColumn("InvComputer", "MANUFACTURER_ID"), Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), 0);
            query.addJoin(new Join("InvComputer", "InvManufacturer", invManufCrit, 1));

            Criteria compOSRelCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Column.getColumn("InvComputerOSRel", "COMPUTER_ID"), 0);
            query.addJoin(new Join("InvComputer", "InvComputerOSRel", compOSRelCrit, 1));

            Criteria invCompnentCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Column.getColumn("InvComponent", "COMPUTER_ID"), 0);
            query.addJoin(new Join("InvComputer", "InvComponent", invCompnentCrit, 1));

            Criteria invCDKeyCrit = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), Column.getColumn("InvSWInstalledCDKey", "COMPONENT_ID"), 0);
            query.addJoin(new Join("InvComponent", "InvSWInstalledCDKey", invCDKeyCrit, 1));

            Criteria invCompExtnCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Column.getColumn("InvComputerExtn", "COMPUTER_ID"), 0);
            query.addJoin(new Join("InvComputer", "InvComputerExtn", invCompExtnCrit, 1));

            // InvClientScanStatus, ManagedComputerExtn and Computer are keyed by RESOURCE_ID,
            // which is matched here to InvComputer.COMPUTER_ID, so the computer ID and the
            // resource ID are treated as the same value.
            Criteria invStatusCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), 0);
            query.addJoin(new Join("InvComputer", "InvClientScanStatus", invStatusCrit, 1));

            Criteria invLicenseCrit = new Criteria(Column.getColumn("InvComputerOSRel", "LICENSE_STATUS_ID"), Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS_ID"), 0);
            query.addJoin(new Join("InvComputerOSRel", "InvOSLicenseStatus", invLicenseCrit, 1));

            Criteria mgdExtnCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"), 0);
            query.addJoin(new Join("InvComputer", "ManagedComputerExtn", mgdExtnCrit, 1));

            Criteria computerCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), Column.getColumn("Computer", "RESOURCE_ID"), 0);
            query.addJoin(new Join("InvComputer", "Computer", computerCrit, 1));

            // Compares InvComputer.COMPUTER_ID with the whole resourceIDs array in one criteria,
            // so a single query covers every requested computer instead of one query per ID.
            Criteria resIDCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceIDs, 8);

            query.setCriteria(resIDCrit);
            // The key columns of each joined table are selected alongside the data columns so
            // their rows can be matched back to a computer. getInvDetailsMap reads its values from
            // these selected columns.
            query.addSelectColumn(Column.getColumn("InvComputerOSRel", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputerOSRel", "BUILD_NUMBER"));
            query.addSelectColumn(Column.getColumn("InvComputerOSRel", "LICENSE_STATUS_ID"));

            query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_TYPE"));
            query.addSelectColumn(Column.getColumn("InvComputer", "MODEL"));
            query.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG"));
            query.addSelectColumn(Column.getColumn("InvComputer", "ASSET_TAG"));
            query.addSelectColumn(Column.getColumn("InvComputer", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputer", "BOOT_UP_STATE"));
            query.addSelectColumn(Column.getColumn("InvComputer", "NO_OF_PROCESSORS"));
            query.addSelectColumn(Column.getColumn("InvComputer", "PRIMARY_OWNER_NAME"));

            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));

            query.addSelectColumn(Column.getColumn("InvComponent", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComponent", "COMPONENT_ID"));

            query.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "COMPONENT_ID"));
            query.addSelectColumn(Column.getColumn("InvSWInstalledCDKey", "PRODUCT_ID"));

            query.addSelectColumn(Column.getColumn("InvComputerExtn", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvComputerExtn", "PRODUCT_NUMBER"));
            query.addSelectColumn(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"));

            query.addSelectColumn(Column.getColumn("InvOSLicenseStatus", "LICENSE_STATUS_ID"));

            query.addSelectColumn(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN"));

            query.addSelectColumn(Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER"));
            query.addSelectColumn(Column.getColumn("ManagedComputerExtn", "OWNER_EMAIL_ID"));
            query.addSelectColumn(Column.getColumn("ManagedComputerExtn", "LOCATION"));
            query.addSelectColumn(Column.getColumn("ManagedComputerExtn", "DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("ManagedComputerExtn", "SEARCH_TAG"));

            query.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Computer", "SERVICE_PACK"));

            // The persistence layer returns a DataObject that groups the fetched rows by table,
            // which is the shape getInvDetailsMap reads from.
            resultDO = SyMUtil.getPersistence().get(query);
            invDetailsMap = getInvDetailsMap(resultDO);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the method returns the null set above.
            logger.log(Level.SEVERE, "An Exception occurred when getting data from Inv tables : {0}" , e);
        }
        return invDetailsMap;
    }

    /**
     * Builds one JSONObject per InvComputer row from a DataObject shaped by
     * getInvDetailsForResIDs. It returns an empty map when the DataObject is empty and, if an
     * exception stops the loop, a map holding only the computers processed before it.
     */
    private Map<Long, JSONObject> getInvDetailsMap(DataObject dataObject) {
        Map<Long, JSONObject> invDetailsMap = new HashMap<>();
        try {
            if (!dataObject.isEmpty()) {
                // InvComputer is the root table of the query, so iterating its rows visits each
                // fetched computer once and drives the lookups into the other tables.
                Iterator invCompItr = dataObject.getRows("InvComputer");
                while (invCompItr.hasNext()) {
                    JSONObject compDetailsJSON = new JSONObject();
                    Row invComputerRow = (Row) invCompItr.next();
                    // Used both as the map key and as the value for the per-row criteria below; a
                    // second InvComputer row with the same ID would replace the earlier map entry.
                    long resourceID = invComputerRow.getLong("COMPUTER_ID");
                    // Two criteria are needed: most lookups match through InvComputer.COMPUTER_ID,
                    // while the serial number is read from the CD-key table reached through
                    // InvComponent and uses the InvComponent one.
                    Criteria invComponentCriteria = new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), resourceID, 0);
                    Criteria invComputerCriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, 0);

                    //Read the required column values of this computer from the dataObject
                    compDetailsJSON.put("SERVICE_TAG", dataObject.getValue("InvComputer", "SERVICETAG", invComputerCriteria));
                    // The JSON key names differ from the column names in places, for example
                    // SERVICETAG is stored as SERVICE_TAG here and DESCRIPTION as Notes below.
                    compDetailsJSON.put("DEVICE_MANUFACTURER", dataObject.getValue("InvManufacturer", "MANUFACTURER_NAME", invComputerCriteria));
                    compDetailsJSON.put("DEVICE_MODEL", dataObject.getValue("InvComputer", "MODEL", invComputerCriteria));
                    compDetailsJSON.put("DEVICE_TYPE", dataObject.getValue("InvComputer", "COMPUTER_TYPE", invComputerCriteria));
                    compDetailsJSON.put("SERVICE_PACK", dataObject.getValue("Computer", "SERVICE_PACK", invComputerCriteria));
                    compDetailsJSON.put("BUILD_NUMBER", dataObject.getValue("InvComputerOSRel", "BUILD_NUMBER", invComputerCriteria));
                    compDetailsJSON.put("ASSET_TAG", dataObject.getValue("InvComputer", "ASSET_TAG", invComputerCriteria));
                    compDetailsJSON.put("PRODUCT_NUMBER", dataObject.getValue("InvComputerExtn", "PRODUCT_NUMBER", invComputerCriteria));
                    // SERIAL_NUMBER is filled from the installed CD key's PRODUCT_ID column, not
                    // from an InvComputer column.
                    compDetailsJSON.put("SERIAL_NUMBER", dataObject.getValue("InvSWInstalledCDKey", "PRODUCT_ID", invComponentCriteria));
                    compDetailsJSON.put("WARRANTY_EXPIRY_DATE", dataObject.getValue("InvComputerExtn", "WARRANTY_EXPIRY_DATE", invComputerCriteria));
                    compDetailsJSON.put("OWNER", dataObject.getValue("ManagedComputerExtn", "OWNER", invComputerCriteria));
                    compDetailsJSON.put("LOCATION", dataObject.getValue("ManagedComputerExtn", "LOCATION", invComputerCriteria));
                    compDetailsJSON.put("SEARCH_TAG", dataObject.getValue("ManagedComputerExtn", "SEARCH_TAG", invComputerCriteria));
                    compDetailsJSON.put("OWNER_EMAIL_ID", dataObject.getValue("ManagedComputerExtn", "OWNER_EMAIL_ID", invComputerCriteria));
                    // The key is the mixed-case Notes, unlike the other upper-case keys, so
                    // consumers must look it up with exactly this spelling.
                    compDetailsJSON.put("Notes", dataObject.getValue("ManagedComputerExtn", "DESCRIPTION", invComputerCriteria));
                    compDetailsJSON.put("LAST_SUCCESSFUL_SCAN", dataObject.getValue("InvClientScanStatus", "LAST_SUCCESSFUL_SCAN", invComputerCriteria));
                    compDetailsJSON.put("BOOT_UP_STATE", dataObject.getValue("InvComputer", "BOOT_UP_STATE", invComputerCriteria));
                    compDetailsJSON.put("NO_OF_PROCESSORS", dataObject.getValue("InvComputer", "NO_OF_PROCESSORS", invComputerCriteria));
                    compDetailsJSON.put("PRIMARY_OWNER_NAME", dataObject.getValue("InvComputer", "PRIMARY_OWNER_NAME", invComputerCriteria));
                    compDetailsJSON.put("LICENSE_STATUS_ID", dataObject.getValue("InvComputerOSRel", "LICENSE_STATUS_ID", invComputerCriteria));

                    // JsonObject is stored in Map for each resource ID of the Data Object
                    invDetailsMap.put(resourceID, compDetailsJSON);
                }
            } else {
                // An empty result is logged at INFO rather than treated as an error; the empty map
                // is still returned.
                logger.log(Level.INFO, "DataObject is empty unable to process auditing for Inventory based tables.");
            }
        } catch (Exception e) {
            // Logged and swallowed, so entries already put in the map are returned and later
            // computers are silently missing.
            logger.log(Level.SEVERE, "An Exception occurred when getting DO : {0}" , e);
        }
        return invDetailsMap;
    }
}
