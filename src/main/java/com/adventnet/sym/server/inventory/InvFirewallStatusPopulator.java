/*
 * Applies one computer's firewall scan to the InvFirewallStatus table through the shared add and
 * update data objects of the InventoryBasePopulator it is given. A full scan loads the computer's
 * stored rows into the update object, marks them all deleted, and adds one row per reported
 * firewall, so the new list replaces the old. A diff scan's object holds added, removed and
 * updated lists under keys "0", "1" and "2". Additions go to the add object, updates merge the
 * stored row into the update object and overwrite it, and removals are deleted from the database
 * at once. setInventoryBasePopulator must be called before any populate method, since every path
 * reads the computer's ID through it.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvFirewallStatusPopulator {


    private static String sourceClass = "InvFirewallStatusPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Supplies the computer's ID, name and customer, along with the pending add and update data
     * objects.
     */
    private InventoryBasePopulator inventoryBasePopulator = null;

    /**
     * The first non-null populator set is kept; once the field holds one, later calls are ignored.
     */
    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
        if (this.inventoryBasePopulator == null) {
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }

    /**
     * isDiffData selects the diff path, which expects an object under the class ID; otherwise the
     * value is read as a full array of firewall entries.
     */
    public void populateFirewallsStatus(JSONObject inventoryData, boolean isDiffData) throws JSONException, DataAccessException, Exception {
        if (isDiffData) {
            populateDiffFirewallsStatus(inventoryData);
        } else {
            if (inventoryData.has(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString())) {
                JSONArray firewallStatusArray = inventoryData.getJSONArray(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString());
                if (firewallStatusArray != null) {
                    int size = firewallStatusArray.length();
                    // Loads the computer's stored firewall rows for its customer so they can be
                    // replaced.
                    DataObject firewallStatusDO = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(),
                            inventoryBasePopulator.getInventoryDataPopulator().getResourceID(),
                            InvSecurityConstants.FIREWALL_STATUS_CLASS_ID,
                            inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),
                            false);
                    if (firewallStatusDO != null) {
                        // Merging the stored rows and then deleting every InvFirewallStatus row in
                        // the update object marks them for removal; the rows added below take
                        // their place.
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(firewallStatusDO);
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvFirewallStatus", (Criteria) null);
                    }
                    for (int i = 0; i < size; i++) {
                        JSONObject firewallStatusData = firewallStatusArray.getJSONObject(i);
                        if (firewallStatusData != null) {
                            String firewallName = firewallStatusData.optString(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString());
                            String installationPath = firewallStatusData.optString(InvSecurityConstants.FIREWALL_INSTALLED_PATH_PROPERTY.toString());
                            String lastAccessTime = firewallStatusData.optString(InvSecurityConstants.FIREWALL_LAST_ACCESS_TIME_PROPERTY.toString());
                            String version = firewallStatusData.optString(InvSecurityConstants.FIREWALL_VERSION_PROPERTY.toString());
                            String manufacturer = firewallStatusData.optString(InvSecurityConstants.FIREWALL_MANUFACTURER_PROPERTY.toString());
                            String protectionStatus = firewallStatusData.optString(InvSecurityConstants.FIREWALL_PROTECTION_STATUS_PROPERTY.toString());
                            Row row = new Row("InvFirewallStatus");
                            // COMPUTER_ID comes from the populator, not from the JSON entry.
                            row.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                            row.set("FIREWALL_NAME", firewallName);
                            row.set("INSTALLATION_PATH", installationPath);
                            row.set("LAST_ACCESS_TIME", lastAccessTime);
                            row.set("VERSION", version);
                            row.set("MANUFACTURER", manufacturer);
                            row.set("PROTECTION_STATUS", protectionStatus);
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the three diff lists in a fixed order: additions, then removals, then updates. Only
     * additions and updates wait in data objects.
     */
    public void populateDiffFirewallsStatus(JSONObject inventoryData) throws Exception {
        if (inventoryData.has(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString())) {
            JSONObject firewallJSONObject = inventoryData.getJSONObject(InvSecurityConstants.FIREWALL_STATUS_CLASS_ID.toString());
            if (firewallJSONObject.has("0")) {
                JSONArray addedObjArray = firewallJSONObject.getJSONArray("0");
                int n = addedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject addedObject = addedObjArray.getJSONObject(i);
                    // Added rows are not written until the shared add object is saved.
                    Row row = addFirewallStatus(
                            addedObject, inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
                }
            }
            if (firewallJSONObject.has("1")) {
                JSONArray removedObjArray = firewallJSONObject.getJSONArray("1");
                int n = removedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject removedObject = removedObjArray.getJSONObject(i);
                    // Each removal is applied to the database immediately, unlike additions and
                    // updates.
                    deleteFirewallStatus(removedObject);
                }
            }
            if (firewallJSONObject.has("2")) {
                JSONArray updatedObjArray = firewallJSONObject.getJSONArray("2");
                int n = updatedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject updatedObj = updatedObjArray.getJSONObject(i);
                    updateFirewallStatus(updatedObj);
                }
            }
        }
    }

    /**
     * Static, and uses the same column mapping as full-scan rows; any absent property becomes an
     * empty string.
     */
    public static Row addFirewallStatus(JSONObject firewallData, long computerID) throws JSONException, DataAccessException {
        String firewallName = firewallData.optString(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString());
        String installationPath = firewallData.optString(InvSecurityConstants.FIREWALL_INSTALLED_PATH_PROPERTY.toString());
        String lastAccessTime = firewallData.optString(InvSecurityConstants.FIREWALL_LAST_ACCESS_TIME_PROPERTY.toString());
        String version = firewallData.optString(InvSecurityConstants.FIREWALL_VERSION_PROPERTY.toString());
        String manufacturer = firewallData.optString(InvSecurityConstants.FIREWALL_MANUFACTURER_PROPERTY.toString());
        String protectionStatus = firewallData.optString(InvSecurityConstants.FIREWALL_PROTECTION_STATUS_PROPERTY.toString());
        Row row = new Row("InvFirewallStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("FIREWALL_NAME", firewallName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        return row;
    }

    /**
     * Reads the stored row by computer and firewall name and merges it into the update object so
     * that updateRow can find it. It then overwrites every column with the scanned values, with
     * missing properties becoming empty strings.
     */
    public void updateFirewallStatus(JSONObject firewallJSONObject) throws JSONException, DataAccessException {
        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
        String firewallName = firewallJSONObject.optString(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString());
        String installationPath = firewallJSONObject.optString(InvSecurityConstants.FIREWALL_INSTALLED_PATH_PROPERTY.toString());
        String lastAccessTime = firewallJSONObject.optString(InvSecurityConstants.FIREWALL_LAST_ACCESS_TIME_PROPERTY.toString());
        String version = firewallJSONObject.optString(InvSecurityConstants.FIREWALL_VERSION_PROPERTY.toString());
        String manufacturer = firewallJSONObject.optString(InvSecurityConstants.FIREWALL_MANUFACTURER_PROPERTY.toString());
        String protectionStatus = firewallJSONObject.optString(InvSecurityConstants.FIREWALL_PROTECTION_STATUS_PROPERTY.toString());
        Criteria updateCriteria = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvFirewallStatus", "FIREWALL_NAME"), firewallName, QueryConstants.EQUAL));

        // One database read is made for each updated firewall.
        DataObject dObj = DataAccess.get("InvFirewallStatus", updateCriteria);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dObj);
        Row row = new Row("InvFirewallStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("FIREWALL_NAME", firewallName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);

    }

    /**
     * Removes the matching row right away through DataAccess.delete. A missing name property
     * throws JSONException before anything is deleted.
     */
    public void deleteFirewallStatus(JSONObject firewallJSONObject) throws JSONException, DataAccessException {
        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
        String firewallName = firewallJSONObject.get(InvSecurityConstants.FIREWALL_NAME_PROPERTY.toString()).toString();
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvFirewallStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("InvFirewallStatus", "FIREWALL_NAME"), firewallName, QueryConstants.EQUAL));
        DataAccess.delete(deleteCriteria);
    }
}
