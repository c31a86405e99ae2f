/*
 * Turns the antivirus entries of a computer's inventory JSON into InvAntivirusStatus rows. New
 * rows are staged in the inventory populator's add data object, and changed or dropped rows in its
 * update data object. For a full scan, the stored rows are merged into the update object and each
 * reported entry is matched by name: it is added if new and updated if different. Stored names
 * that were not reported are then deleted. For a diff scan, an object keyed "0", "1" and "2" sends
 * each entry to the add, delete or update helper. setInventoryBasePopulator must run first,
 * because every other method dereferences that populator.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvAntiVirusDataPopulator {
    /**
     * Source of the computer name, resource ID, customer ID and the shared add and update data
     * objects; it stays null until setInventoryBasePopulator is given a non-null value.
     */
    private InventoryBasePopulator inventoryBasePopulator = null;

    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
        // Only the first non-null assignment takes hold, and later calls are ignored; passing null
        // leaves the field open for a later call.
        if (this.inventoryBasePopulator == null) {
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }

    /**
     * isDiffData picks the payload shape: an object of change lists, or an array holding the
     * complete current list. In the full path, a payload without the antivirus key changes
     * nothing.
     */
    public void populateAntivirusStatus(JSONObject inventoryData, boolean isDiffData) throws JSONException, DataAccessException, Exception {
        if (isDiffData) {
            populateDiffAntivirusStatus(inventoryData);
        } else if (inventoryData.has(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString())) {
            JSONArray antivirusJSONArray = inventoryData.getJSONArray(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString());
            // Collects only the reported names that already had a stored row; new names go to the
            // add data object instead, so the NOT_IN delete on the update object cannot touch
            // them.
            ArrayList<String> availableAntivirus = new ArrayList<String>();
            if (antivirusJSONArray != null) {
                // Loads this computer's stored antivirus rows and merges them into the update data
                // object, so the name lookups, updates and the final delete below all work against
                // those rows.
                DataObject antivirusDO = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
                if (antivirusDO != null) {
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(antivirusDO);
                }
                int size = antivirusJSONArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject antivirusData = antivirusJSONArray.getJSONObject(i);
                    if (antivirusData != null) {
                        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
                        // Each property is read with get, so an entry missing any of these keys
                        // throws JSONException and stops the whole loop.
                        String antivirusName = antivirusData.get(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString()).toString();
                        String installationPath = antivirusData.get(InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY.toString()).toString();
                        String lastAccessTime = antivirusData.get(InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY.toString()).toString();
                        String version = antivirusData.get(InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY.toString()).toString();
                        String manufacturer = antivirusData.get(InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY.toString()).toString();
                        // Both status values are passed through InvWMIDataHandler.getPropertyValue
                        // before storing, while the other fields are stored as their raw string
                        // form.
                        String protectionStatus = InvWMIDataHandler.getPropertyValue(antivirusData.get(InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY.toString()).toString());
                        String licenseStatus = InvWMIDataHandler.getPropertyValue(antivirusData.get(InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY.toString()).toString());

                        Row row = new Row("InvAntivirusStatus");
                        row.set("COMPUTER_ID", computerID);
                        row.set("ANTIVIRUS_NAME", antivirusName);
                        row.set("INSTALLATION_PATH", installationPath);
                        row.set("LAST_ACCESS_TIME", lastAccessTime);
                        row.set("VERSION", version);
                        row.set("MANUFACTURER", manufacturer);
                        row.set("PROTECTION_STATUS", protectionStatus);
                        row.set("LICENSE_STATUS", licenseStatus);

                        // The match uses the name alone, so two reported entries with the same
                        // name resolve to the same stored row.
                        Criteria criteria = new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), antivirusName, QueryConstants.EQUAL);
                        Row rowInDB = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvAntivirusStatus", criteria);
                        if (rowInDB != null) {
                            availableAntivirus.add(antivirusName);
                            // A row equal to the stored one is left alone, so only changed entries
                            // are marked for update.
                            if (!rowInDB.equals(row)) {
                                inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
                            }
                        } else {
                            // A name with no stored row is staged as a new row and is not added to
                            // availableAntivirus.
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
                        }
                    }
                }
                // Stored entries no longer reported by the agent are removed
                Criteria deleteCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), availableAntivirus.toArray(), QueryConstants.NOT_IN);
                // Worked example: stored names {A, B} with reported names {A, C} give
                // availableAntivirus = [A]. C is staged for insert, A is updated only if it
                // changed, and B matches NOT_IN [A] and is deleted.
                inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvAntivirusStatus", deleteCriteria);
            }
        }
    }

    /**
     * Applies an incremental change set, in order: additions, then removals, then updates. Entries
     * inside each list are handled in array order.
     */
    public void populateDiffAntivirusStatus(JSONObject inventoryData) throws Exception {

        if (inventoryData.has(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString())) {
            JSONObject antivirusJSONObject = inventoryData.getJSONObject(InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID.toString());
            // The stored rows are merged before any list is applied, so addAntivirusStatus can see
            // whether a name already exists.
            DataObject antivirusDO = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), InvSecurityConstants.ANTIVIRUS_STATUS_CLASS_ID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
            if (antivirusDO != null) {
                inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(antivirusDO);
            }

            // "0": added entries
            if (antivirusJSONObject.has("0")) {
                JSONArray addedObjArray = antivirusJSONObject.getJSONArray("0");
                int n = addedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject addedObject = addedObjArray.getJSONObject(i);
                    addAntivirusStatus(addedObject);
                }
            }

            // "1": removed entries
            if (antivirusJSONObject.has("1")) {
                JSONArray removedObjArray = antivirusJSONObject.getJSONArray("1");
                int n = removedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject removedObject = removedObjArray.getJSONObject(i);
                    deleteAntivirusStatus(removedObject);
                }
            }

            // "2": updated entries
            if (antivirusJSONObject.has("2")) {
                JSONArray updatedObjArray = antivirusJSONObject.getJSONArray("2");
                int n = updatedObjArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject updatedObj = updatedObjArray.getJSONObject(i);
                    updateAntivirusStatus(updatedObj);
                }
            }
        }
    }

    /**
     * Acts as an upsert against the merged rows. An unknown name is staged in the add data object,
     * a known name is updated only when its row differs, and an identical row is skipped.
     */
    public void addAntivirusStatus(JSONObject antivirusJSONObject) throws JSONException, DataAccessException {
        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
        // As in the full scan, every listed property must be present or get throws JSONException.
        String antivirusName = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString()).toString();
        String installationPath = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY.toString()).toString();
        String lastAccessTime = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY.toString()).toString();
        String version = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY.toString()).toString();
        String manufacturer = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY.toString()).toString();
        String protectionStatus = InvWMIDataHandler.getPropertyValue(antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY.toString()).toString());
        String licenseStatus = InvWMIDataHandler.getPropertyValue(antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY.toString()).toString());

        Row row = new Row("InvAntivirusStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("ANTIVIRUS_NAME", antivirusName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        row.set("LICENSE_STATUS", licenseStatus);

        Criteria criteria = new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), antivirusName, QueryConstants.EQUAL);
        Row rowInDB = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvAntivirusStatus", criteria);
        // The lookup matches ANTIVIRUS_NAME only, within whatever the update data object holds at
        // this point.
        if (rowInDB == null) {
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(row);
        } else if (!rowInDB.equals(row)) {
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
        }
    }

    /**
     * Unlike addAntivirusStatus, this does not check the rows already merged. It queries the
     * database for this computer's row with the given name, merges that result into the update
     * data object, and then updates it unconditionally.
     */
    public void updateAntivirusStatus(JSONObject antivirusJSONObject) throws JSONException, DataAccessException {
        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
        String antivirusName = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString()).toString();
        String installationPath = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY.toString()).toString();
        String lastAccessTime = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY.toString()).toString();
        String version = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY.toString()).toString();
        String manufacturer = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY.toString()).toString();
        String protectionStatus = InvWMIDataHandler.getPropertyValue(antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY.toString()).toString());
        String licenseStatus = InvWMIDataHandler.getPropertyValue(antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY.toString()).toString());

        // Both computer ID and name are matched, so another computer's entry with the same name is
        // not fetched.
        Criteria updateCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), antivirusName, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get("InvAntivirusStatus", updateCriteria);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dObj);

        Row row = new Row("InvAntivirusStatus");
        row.set("COMPUTER_ID", computerID);
        row.set("ANTIVIRUS_NAME", antivirusName);
        row.set("INSTALLATION_PATH", installationPath);
        row.set("LAST_ACCESS_TIME", lastAccessTime);
        row.set("VERSION", version);
        row.set("MANUFACTURER", manufacturer);
        row.set("PROTECTION_STATUS", protectionStatus);
        row.set("LICENSE_STATUS", licenseStatus);

        // No equality check is made here, so every entry in the "2" list is marked as updated even
        // when its values did not change.
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(row);
    }

    /**
     * Only the name is read from the entry; the other properties may be absent without error.
     */
    public void deleteAntivirusStatus(JSONObject antivirusJSONObject) throws JSONException, DataAccessException {
        Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
        String antivirusName = antivirusJSONObject.get(InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString()).toString();
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvAntivirusStatus", "ANTIVIRUS_NAME"), antivirusName, QueryConstants.EQUAL));
        // The delete goes straight to DataAccess with a computer-and-name criteria, rather than
        // being staged in the update or add data objects as the other changes are.
        DataAccess.delete(deleteCriteria);
    }
}
