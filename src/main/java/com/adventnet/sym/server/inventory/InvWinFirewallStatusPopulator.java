/*
 * Turns Windows firewall status entries from an inventory JSON payload into
 * InvWindowsFirewallStatus rows for one computer. A full scan replaces what is stored: the current
 * rows are loaded, merged into the shared update object and marked deleted, then one new row per
 * array entry goes into the add object. A diff scan reads an object keyed "0", "1" and "2" and
 * adds, deletes or updates rows. The resource, computer name, customer ID and both data objects
 * come from the InventoryBasePopulator, so setInventoryBasePopulator must be called before any
 * instance method here.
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

public class InvWinFirewallStatusPopulator {

    private static String sourceClass = "InvWinFirewallStatusPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Holds the resource ID and the shared add and update data objects. It stays null until set,
     * and every instance method dereferences it.
     */
    private InventoryBasePopulator inventoryBasePopulator = null;

    /**
     * The first call that stores a non-null value wins and later calls are ignored. A call passing
     * null leaves the field open to be set again.
     */
    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator){
        if(this.inventoryBasePopulator == null){
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }

    /**
     * With isDiffData true the payload is read as a diff object. Otherwise it must hold a JSON
     * array under the class ID key, and if that key is absent nothing is changed.
     */
    public void populateWinFirewallsStatus(JSONObject inventoryData, boolean isDiffData) throws JSONException, DataAccessException,Exception {
        if(isDiffData){
            populateDiffWinFirewallsStatus(inventoryData);
        }
        else if(inventoryData.has(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID.toString())){
            JSONArray winFirewallArray = inventoryData.getJSONArray(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID.toString());
            if(winFirewallArray!=null){
                int size = winFirewallArray.length();
                // The rows already stored for this computer are read before any new row is built,
                // so they can be replaced rather than duplicated.
                DataObject winFirewallStatusDO  = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(),inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID,inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
                if(winFirewallStatusDO!=null) {
                    // Merging and then deleting with a null criteria marks every merged
                    // InvWindowsFirewallStatus row for removal. After saving, only the rows added
                    // below remain. When nothing is stored, the method only adds rows.
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(winFirewallStatusDO);
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvWindowsFirewallStatus",(Criteria)null);
                }
                // Each array element yields one row, so an array of two entries queues two rows. A
                // non-object element makes getJSONObject throw.
                for(int i=0; i<size; i++){
                    JSONObject winFirewallStatusData = winFirewallArray.getJSONObject(i);
                    if(winFirewallStatusData!=null) {
                        String stdProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallStatusData.optString(InvSecurityConstants.STANDARD_PROFILE_STATUS_PROPERTY.toString()));
                        String domainProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallStatusData.optString(InvSecurityConstants.DOMAIN_PROFILE_STATUS_PROPERTY.toString()));
                        String publicProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallStatusData.optString(InvSecurityConstants.PUBLIC_PROFILE_STATUS_PROPERTY.toString()));
                        // optBoolean gives false and optString gives an empty string when a
                        // property is missing.
                        Boolean isExternalFirewallEnabled = winFirewallStatusData.optBoolean(InvSecurityConstants.EXTERNAL_FIREWALL_ENABLED_PROPERTY.toString());
                        String externalFirewallName = winFirewallStatusData.optString(InvSecurityConstants.EXTERNAL_FIREWALL_NAME_PROPERTY.toString());

                        Row row = new Row("InvWindowsFirewallStatus");
                        row.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                        row.set("STANDARD_PROFILE_STATUS",stdProfileStatus);
                        row.set("DOMAIN_PROFILE_STATUS",domainProfileStatus);
                        row.set("PUBLIC_PROFILE_STATUS",publicProfileStatus);
                        row.set("IS_EXTERNAL_FIREWALL_ENABLED", isExternalFirewallEnabled);
                        row.set("EXTERNAL_FIREWALL_NAME", externalFirewallName);
                        // The rows are only queued in the add object. Writing them to the database
                        // happens outside this class.
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
                    }
                }
            }
        }
    }

    /**
     * The keys "0", "1" and "2" hold added, removed and changed entries. They are handled in that
     * order, so a delete runs after the adds from the same diff.
     */
    public void populateDiffWinFirewallsStatus(JSONObject inventoryData) throws Exception{
        if(inventoryData.has(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID.toString())){
            JSONObject winFirewallJSONObject = inventoryData.getJSONObject(InvSecurityConstants.WINDOWS_FIREWALL_STATUS_CLASS_ID.toString());
            if (winFirewallJSONObject.has("0")) {
                JSONArray addedObjArray = winFirewallJSONObject.getJSONArray("0");
                int n = addedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject addedObject = addedObjArray.getJSONObject(i);
                    // The row takes the current resource ID, not any ID carried in the entry.
                    Row row = addWinFirewallStatus(addedObject,inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
                }
            }
            //deleted value
            if (winFirewallJSONObject.has("1")) {
                JSONArray removedObjArray = winFirewallJSONObject.getJSONArray("1");
                int n = removedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject removedObject = removedObjArray.getJSONObject(i);
                    // Each removed entry triggers a delete of all rows for this computer. The
                    // entry's own contents are never read.
                    deleteWinFirewallStatus(removedObject);
                }
            }
            //updated value
            if (winFirewallJSONObject.has("2")) {
                JSONArray updatedObjArray = winFirewallJSONObject.getJSONArray("2");
                int n = updatedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject updatedObj = updatedObjArray.getJSONObject(i);
                    updateWinFirewallStatus(updatedObj);
                }
            }
        }
    }

    /**
     * A static method that builds a detached row without touching the database. The diff add path
     * and the update path both use it, and it maps the same five properties as the full scan.
     */
    public static Row addWinFirewallStatus(JSONObject winFirewallJSONObject,Long computerID) throws JSONException,DataAccessException {

        String stdProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallJSONObject.optString(InvSecurityConstants.STANDARD_PROFILE_STATUS_PROPERTY.toString()));
        String domainProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallJSONObject.optString(InvSecurityConstants.DOMAIN_PROFILE_STATUS_PROPERTY.toString()));
        String publicProfileStatus = InvWMIDataHandler.getPropertyValue(winFirewallJSONObject.optString(InvSecurityConstants.PUBLIC_PROFILE_STATUS_PROPERTY.toString()));
        Boolean isExternalFirewallEnabled = winFirewallJSONObject.optBoolean(InvSecurityConstants.EXTERNAL_FIREWALL_ENABLED_PROPERTY.toString());
        String externalFirewallName = winFirewallJSONObject.optString(InvSecurityConstants.EXTERNAL_FIREWALL_NAME_PROPERTY.toString());

        Row row = new Row("InvWindowsFirewallStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("STANDARD_PROFILE_STATUS",stdProfileStatus);
        row.set("DOMAIN_PROFILE_STATUS",domainProfileStatus);
        row.set("PUBLIC_PROFILE_STATUS",publicProfileStatus);
        row.set("IS_EXTERNAL_FIREWALL_ENABLED", isExternalFirewallEnabled);
        row.set("EXTERNAL_FIREWALL_NAME", externalFirewallName);
        return row;
    }

    /**
     * The stored row is loaded by COMPUTER_ID and merged into the update object, so updateRow has
     * a row to replace. Each profile status passes through InvWMIDataHandler.getPropertyValue
     * before it is stored.
     */
    public void updateWinFirewallStatus(JSONObject winFirewallJSONObject) throws JSONException,DataAccessException {

        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();

        Criteria updateCriteria = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
        // Unlike the data objects, this read goes straight to the database at call time.
        DataObject dObj = DataAccess.get("InvWindowsFirewallStatus", updateCriteria);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dObj);

        // The replacement row carries all five columns from the entry. Any property missing from
        // the entry overwrites the stored value with an empty string or false.
        Row row = addWinFirewallStatus(winFirewallJSONObject, computerID);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
    }

    public void deleteWinFirewallStatus(JSONObject winFirewallJSONObject) throws DataAccessException {

        // Only the computer ID selects the rows to remove. The JSON argument is not used.
        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL);
        // Unlike adds and updates, the delete runs against the database immediately rather than
        // being queued. It removes every firewall status row stored for this computer.
        DataAccess.delete(deleteCriteria);
    }

}
