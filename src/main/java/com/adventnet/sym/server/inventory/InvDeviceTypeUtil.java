/*
 * Resolves a device type name from scan data to its InvDeviceType ID, creating a row when the name
 * is unknown. The lookup checks the store's pending-add and pending-update DataObjects before the
 * database, so a type created earlier in the same batch is found before it is persisted.
 * getDeviceTypeId runs lookup and creation under one class-wide lock, so concurrent callers of it
 * cannot both add the same new name.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.logging.Logger;

import org.json.JSONObject;

public class InvDeviceTypeUtil {

    public static String sourceClass = "invDeviceTypeUtil";
    
    private static Logger logger = Logger.getLogger("InventoryLog");
    
    
    /**
     * Holds the current scan's pending DataObjects. New rows go into inventoryNWAddDO rather than
     * straight to the database.
     */
    private ProcessedScanDataStore processedScanDataStore;
    
    public InvDeviceTypeUtil(ProcessedScanDataStore processedScanDataStore){
        this.processedScanDataStore = processedScanDataStore;
    }
    
    /**
     * Returns the matching row from pending adds, then pending updates, then the database, or null
     * when none has the name. Any failure is rethrown as RuntimeException.
     */
    public Row geDeviceTypeRow(String strDeviceTypeName) {
		String sourceMethod = "geDeviceTypeRow";
		try {
			Criteria crit = new Criteria(Column.getColumn("InvDeviceType", "DEVICE_TYPE"),strDeviceTypeName, QueryConstants.EQUAL,false);
			Row deviceTypeRow=null;
			// The lock is reentrant, so taking it again when called from getDeviceTypeId is
			// harmless. Here it guards only the in-memory DataObjects.
			synchronized(InvDeviceTypeUtil.class){
			// First check the rows pending addition
        	deviceTypeRow = processedScanDataStore.inventoryNWAddDO.getRow("InvDeviceType", crit);
        	if(deviceTypeRow == null)
        	{
 				// Then check the rows pending update
 				deviceTypeRow = processedScanDataStore.inventoryUpdateDO.getRow("InvDeviceType", crit);
        	}
			}
			// Now check in persistence
			if(deviceTypeRow == null)
			{
				
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvDeviceType"));
				// Selecting every column returns full rows, so DEVICE_TYPE_ID is present on the
				// result.
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.setCriteria(crit);
				DataObject dobj = DataAccess.get(query);
	            
				if(dobj !=null && !dobj.isEmpty())
				{
					deviceTypeRow  = dobj.getRow("InvDeviceType", crit);
				}
			}
			return deviceTypeRow;
        } catch(Exception ex) {
			SyMLogger.warning(logger,sourceClass,sourceMethod,"Exception while getting Device Type row for : "+strDeviceTypeName);
			SyMLogger.error(logger,sourceClass,sourceMethod,"Exception occured while getting Device Type row.",ex);
			// getDeviceTypeId treats this as a failed lookup and creates no row.
			throw new RuntimeException(ex);
		}
	}
    
    public Long createDeviceTypeRow(String strDeviceType) throws Exception {
		SyMLogger.debug(logger, sourceClass, "createDeviceTypeRow","New Device Type is identified : " + strDeviceType);
        Row newDeviceTypeRow = new Row("InvDeviceType");
        newDeviceTypeRow.set("DEVICE_TYPE", strDeviceType);
        // Generating values now gives the row its DEVICE_TYPE_ID before it is persisted. That lets
        // the ID be returned and lets later lookups find the row in inventoryNWAddDO.
        DataAccess.generateValues(newDeviceTypeRow);
        processedScanDataStore.inventoryNWAddDO.addRow(newDeviceTypeRow);
        Long deviceTypeId = (Long) newDeviceTypeRow.get("DEVICE_TYPE_ID");			
        return deviceTypeId;
    }
    
    public Long getDeviceTypeId(JSONObject inventoryData) {
        String sourceMethod = "getDeviceTypeId";
        Long deviceTypeId=0L;

		try{
			// Device type property
			int propertyID = 4203;

        	String strDeviceType = InventoryDataHandler.geDeviceTypeName(inventoryData, propertyID);
        	// Holding the lock across both lookup and creation makes check-then-add atomic among
        	// callers of this method.
        	synchronized(InvDeviceTypeUtil.class){
        	Row deviceTypeRow = geDeviceTypeRow(strDeviceType);
			SyMLogger.debug(logger,sourceClass,sourceMethod,"Device Type row : {0}",new Object[]{deviceTypeRow});

        	if(deviceTypeRow != null){
        		deviceTypeId = (Long) deviceTypeRow.get("DEVICE_TYPE_ID");			
        	}
        	else { 
        		deviceTypeId = createDeviceTypeRow(strDeviceType);
        	}
        	}
        }
        catch(Exception ex){
			// Any failure, including the RuntimeException from geDeviceTypeRow, is logged and
			// leaves the returned ID at 0.
			SyMLogger.warning(logger,sourceClass,sourceMethod,"Exception while getting Device type ID : "+ex);
        }
        
        return deviceTypeId;
    }
}
