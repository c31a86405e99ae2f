/*
 * Resolves manufacturer names from inventory scan data to InvManufacturer IDs. It checks a shared
 * name-to-ID cache map first, then the pending add and update data objects of the
 * ProcessedScanDataStore, then the database. If no row is found, it queues a new manufacturer row.
 * getManufacturerID(JSONObject, int) reads the name through a class-specific property ID and
 * passes it to getManufacturerID(String), which writes found IDs back to the cache map. Most
 * methods log and swallow their exceptions and return a default value.
 */
package com.adventnet.sym.server.inventory.InvQueueData;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvObject;
import com.adventnet.sym.server.inventory.ProcessedScanDataStore;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvManufacturerUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Key under which the whole manufacturer name-to-ID map is stored in the cache.
     */
    private static final String MANUFACTURERS_CACHE = "MANUFACTURERS_CACHE";

    /**
     * Supplies inventoryNWAddDO and inventoryUpdateDO; the instance methods read both and add new
     * rows to the first, so it must be non-null.
     */
    private ProcessedScanDataStore processedScanDataStore;

    public InvManufacturerUtil(ProcessedScanDataStore processedScanDataStore) {
        super();
        this.processedScanDataStore = processedScanDataStore;
    }

    public static DataObject getManufacturerDO(Criteria crit) {
        DataObject invManufactureDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvManufacturer"));
            // Selects every column of the InvManufacturer rows matching crit; the method returns
            // null when the query throws.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            invManufactureDO = DataAccess.get(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching invmanufacturer table", e);
        }
        return invManufactureDO;
    }

    public static String getManufacturerName(JSONObject inventoryData, int propertyID) {
        // Returned when propertyID is 0, inventoryData is null, or the value is "-", "--" or
        // empty, so all of these map to one manufacturer row named Unknown.
        String strMfgName = "Unknown";
        try {
            if (propertyID != 0) {
                if (inventoryData != null) {
                    strMfgName = InvBulkPopulatorUtil.getPropertyValueFromJSONObject(inventoryData, propertyID);
                    if (strMfgName.equalsIgnoreCase("-") || strMfgName.equalsIgnoreCase("--") || strMfgName.equalsIgnoreCase("")) {
                        strMfgName = "Unknown";
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting manufacturer name from DO : ", ex);
        }
        return strMfgName;
    }

    /**
     * This method will add a new manufacturer row into the inventoryNWAddDO of processedScanDataStore
     * @param strMfgName - manufacturer name
     * @return newMfgRow manufacturer Row
     */
    public Row addManufacturerRowToCommonDO(String strMfgName) {
        Row newMfgRow = null;
        try {
            logger.log(Level.FINEST, "Going to add manufacturer to CommonDO: "+strMfgName);

            newMfgRow = new Row("InvManufacturer");
            newMfgRow.set("MANUFACTURER_NAME", strMfgName);
            // MANUFACTURER_ID is not set here, so the ID that getManufacturerID reads back from
            // this row is whatever the Row holds before it is persisted.
            newMfgRow.set("DB_UPDATED_TIME", System.currentTimeMillis());

            processedScanDataStore.inventoryNWAddDO.addRow(newMfgRow);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while adding new invmanufacturerRow to DO", e);
        }
        return newMfgRow;
    }

    /**
     * Looks up the manufacturer row in the pending add DO, then the update DO, then the database.
     * @param strMfgName - manufacturer name
     * @return Row, or null if not found; an error is thrown, so no duplicate row gets added
     */
    public Row getManufacturerRow(String strMfgName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), strMfgName, QueryConstants.EQUAL, false);
            // Pending adds are checked first, so a name queued earlier in the same scan reuses
            // that row instead of adding a second one.
            Row mfgRow = processedScanDataStore.inventoryNWAddDO.getRow("InvManufacturer", crit);
            if (mfgRow == null) {
                mfgRow = processedScanDataStore.inventoryUpdateDO.getRow("InvManufacturer", crit);
            }
            if (mfgRow == null) {
                DataObject dobj = getManufacturerDO(crit);
                // If the query failed and dobj is null, this throws and the error is rethrown.
                mfgRow = dobj.getRow("InvManufacturer", crit);
            }
            return mfgRow;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting Manufacturer row for : " + strMfgName, ex);
            throw new RuntimeException(ex);
        }
    }
    
    static public boolean isUVHValue(Object manID) {
        // Matches on the class name text, so any class whose name contains this substring counts;
        // a null manID throws NullPointerException.
        if(manID.getClass().toString().contains("UniqueValueHolder")) {
            return true;
        }
        return false;
    }

    /**
     * This method will return the manufacturer id from InvManufacturerTable.
     * If the manufacturer was not present, a row will be added to the InvManufacturerTable and the
     * corresponding manufacturer id will be returned
     * @param strMfgName - manufacturer name.
     * @return manufacturer id, or null on error
     */
    public Object getManufacturerID(String strMfgName) {
        Object manufacturerID = null;
        try {
            HashMap<String, Object> invManufacturerHash = getManufacturersFromCache();

            // The cache is keyed by the exact name string; a hit skips every data object and
            // database lookup.
            if (invManufacturerHash.containsKey(strMfgName)) {
                manufacturerID = invManufacturerHash.get(strMfgName);
            }
            else {
                Row mfgRow = getManufacturerRow(strMfgName);
                logger.log(Level.FINEST, "Manufacturer row : {0}", new Object[]{mfgRow});
                if (mfgRow == null) {
                    logger.log(Level.FINEST, "New Manufacturer Identified");
                    mfgRow = addManufacturerRowToCommonDO(strMfgName);
                    // The ID of a newly queued row is not cached; later calls for the same name
                    // find the row in the add DO through getManufacturerRow.
                    manufacturerID = mfgRow.get("MANUFACTURER_ID");
                } else {
                    manufacturerID = mfgRow.get("MANUFACTURER_ID");
                    // Only IDs that are not UniqueValueHolder instances are cached, and the whole
                    // map is then written back.
                    if(!isUVHValue(manufacturerID)) {
                        invManufacturerHash.put(strMfgName, manufacturerID);
                        updateManufacturersFromCache(invManufacturerHash);
                    }
                }
            }
        } catch (Exception ex) {
            // On any failure, including the exception rethrown by getManufacturerRow, the method
            // returns null or whatever ID was assigned before the error.
            logger.log(Level.SEVERE, "Exception while setting Manufacturer ID : " + ex);
        }
        return manufacturerID;
    }
    
    
    public static String getManufacturerNameFromID(DataObject dobj, Object manufacturerID ) {
        // The lowercase default is returned when no row matches in dobj or the database, or when
        // the lookup throws.
        String name = "unknown";
        try{
            Criteria manCri = new Criteria(new Column("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, QueryConstants.EQUAL);
            Row hwManRow = null;
            
            if(dobj != null)
            {
                hwManRow = dobj.getRow("InvManufacturer", manCri);
            }
            // Persistence is queried only when dobj is null or holds no row with this ID.
            if(hwManRow == null){
                DataObject dataObject =  SyMUtil.getPersistence().get("InvManufacturer", manCri);
                if(dataObject != null && !dataObject.isEmpty()){
                    hwManRow = dataObject.getRow("InvManufacturer");
                }
            }
            if(hwManRow != null)
            {
                name = (String)hwManRow.get("MANUFACTURER_NAME");
            }
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting Manufacturer ID : " + ex);
        }
        return name;
    }
    

    public Object getManufacturerID(JSONObject inventoryData, int nClassID) {
        // This -1L survives only if getManufacturerPropertyID throws, because getManufacturerName
        // and getManufacturerID(String) catch their own errors; a failed lookup in
        // getManufacturerID(String) returns null instead.
        Object manufacturerID = -1l;
        try {
            int propertyID = InvObject.getManufacturerPropertyID(nClassID);
            String strMfgName = getManufacturerName(inventoryData, propertyID);
            manufacturerID = getManufacturerID(strMfgName);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting Manufacturer ID : " + ex);
        }
        return manufacturerID;
    }

    public static HashMap<String, Object> getManufacturersFromCache() {
        HashMap<String, Object> manufacturersHash = new HashMap<String, Object>();
        Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(MANUFACTURERS_CACHE, 2);
        // When the cache has no entry, the new empty map is returned, so the first caller to cache
        // an ID starts the map.
        if (cacheObject != null) {
            manufacturersHash = (HashMap) cacheObject;
        }
        return manufacturersHash;
    }

    public static void updateManufacturersFromCache(HashMap<String, Object> invManufacturerHash) {
        // Replaces the whole map under MANUFACTURERS_CACHE with the given one rather than merging
        // entries.
        ApiFactoryProvider.getCacheAccessAPI().putCache(MANUFACTURERS_CACHE, invManufacturerHash, 2);
    }

}
