/*
 * Turns device-driver data from agent scans into pending inventory changes and audit entries for a
 * batch of resources, without writing to the database itself. populateDeviceDriverData sorts the
 * batch into resources to process and full-scan resources to clear, loads their stored driver rows
 * with one joined query, then handles each resource: full scans go through populateFullData and
 * deleteDataNotPresent, diff scans through separate added, removed and updated arrays. The helpers
 * share that loaded DataObject and the ProcessedScanDataStore. The store's inventoryNWAddDO
 * collects new InvDevice rows and its deleteQueryArrayList collects queued delete queries, while
 * new rows, replaced rows and component IDs to delete are handed to each InventoryData. Exceptions
 * that reach the per-resource catch mark that InventoryData with error code 2000 and a failure
 * message.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.inventory.InvQueueData.InvBulkPopulatorUtil;
import com.adventnet.sym.server.inventory.InvQueueData.InvManufacturerUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InvDeviceDriverBulkPopulator
{
    private static String sourceClass = "InvDeviceDriverBulkPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * Batch-wide store passed in by the caller: its inventoryNWAddDO collects InvDevice rows
     * created here so later lookups in the same batch reuse them, its deleteQueryArrayList
     * receives the queued whole-resource delete, and each InvDeviceDriverData parser is given it
     * too.
     */
    private ProcessedScanDataStore processedScanDataStore;
    public InvDeviceDriverBulkPopulator(ProcessedScanDataStore processedScanDataStore){
        this.processedScanDataStore = processedScanDataStore;
    }
    
    /**
     * Loads the stored InvDeviceDriver rows of all given resources in one query, inner-joined to
     * InvComponent, InvDevice, InvDeviceType and InvManufacturer, so a driver row lacking any of
     * those parents is not returned. The returned DO also carries the joined InvDevice rows, which
     * getDeviceRow searches first. An empty list skips the query and returns an empty writable DO;
     * any failure, including a null list, is logged and rethrown as SyMException 1001.
     */
    public static DataObject getINVDeviceDriverDO(ArrayList<Long> rids) throws SyMException 
    {
        DataObject deviceDriverDO = new WritableDataObject();
        try 
        {
            if(rids.size() > 0)
            {
                
                String componentID = "COMPONENT_ID";
                SelectQuery query = new SelectQueryImpl(Table.getTable("InvDeviceDriver"));
                // One IN criterion over every resource ID lets a single query serve the whole
                // batch instead of one query per resource.
                Criteria criteria = new Criteria(Column.getColumn("InvDeviceDriver", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
                query.addJoin(new Join("InvDeviceDriver", "InvComponent", new String[]{componentID}, new String[]{componentID}, Join.INNER_JOIN));
                query.addJoin(new Join("InvDeviceDriver", "InvDevice", new String[]{"DEVICE_ID"}, new String[]{"DEVICE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("InvDevice", "InvDeviceType", new String[]{"DEVICE_TYPE_ID"}, new String[]{"DEVICE_TYPE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("InvDevice", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
                // Selecting all columns keeps the joined tables' rows in the result, which the
                // lookups of InvDevice rows and manufacturer names rely on later.
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.setCriteria(criteria);
                deviceDriverDO = SyMUtil.getPersistence().get(query);
			}
            return deviceDriverDO;
        }
        catch (Exception ex) 
        {
            SyMLogger.error(logger, sourceClass, "getINVDeviceDriverDO", "Exception while getting device driver info", ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Entry point for one batch. A first pass classifies each resource, the driver DO is then
     * loaded for the applicable ones, full-scan resources without data get a queued delete, and a
     * second pass builds the changes for each applicable resource. Results go to each
     * InventoryData, as addition data, update data, component IDs to delete and audit hashtables
     * in deviceAuditList, and new InvDevice rows go to the shared store.
     */
    public void populateDeviceDriverData(ArrayList<InventoryData> invDataList) {
        String sourceMethod="populateDeviceDriverData";
        ArrayList applicableList = new ArrayList();
        ArrayList deletionList = new ArrayList();
        // Column list and table name for class ID 42, used to build each InvDeviceDriver row from
        // JSON; when the name is null, added devices and full-scan data are skipped.
        ArrayList columnsList = InvDBUtil.getInvTableColumnList(42);
        String strTableName   = InvDBUtil.getTableName(42);
        // One DO shared by every resource in the batch; it is replaced by the joined result below
        // and stays empty if that load throws.
        DataObject invDeviceDriverDO = new WritableDataObject();
        try{
        //initializing the do for population
        for(InventoryData invData : invDataList) {
            // A resource whose exclusions contain class ID 42 is neither processed nor cleared, so
            // its stored driver rows stay as they are.
            if(!invData.excludedClassIDs.contains(42)){
                if (invData.isValidData()) {
                    JSONObject inventoryData = invData.agentData;
                    // Key present: the resource goes to the second pass, whether the scan is full
                    // or diff.
                    if(inventoryData.has(Integer.toString(42)))
                    {
                        applicableList.add(invData.resourceID);
                        continue;
                    }
                    //check if data does not contain this class ID but is not diff scan. If so add it to delete list
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for device driver  from agent");
                    // Only a full scan lacking the key sends the resource to deletion, which
                    // clears all its driver rows; a diff scan lacking it leaves the rows alone.
                    // Example: resource 7 on a full scan with no key 42 lands in deletionList,
                    // while resource 8 on a diff scan with no key is skipped.
                    if (invData.isDiffScan == false) {
                        deletionList.add(invData.resourceID);
                    }
                }
            }
            else{
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Device Driver is in exclusion list for customer"+invData.customerID);
            }
        }
            // Loaded for applicable resources only. If this call throws, the error is logged and
            // those resources are marked failed and skipped, rather than processed against an empty DO.
            invDeviceDriverDO=getINVDeviceDriverDO(applicableList);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Inventory System device driver DO for population :" + invDeviceDriverDO);
        } catch(Exception e){
            // Also reached if the classification loop throws, in which case resources after the
            // failing one are neither processed nor queued for deletion.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing systemUserData and getting DO :", e);
            for(InventoryData invData : invDataList) {
                if(applicableList.contains(invData.resourceID)) {
                    invData.errorCode = 2000L;
                    invData.failureMsg = "Problem in populating device driver data";
                }
            }
            applicableList.clear();
        }
        // Runs even after the catch above, so full-scan resources classified before a failure
        // still get their delete queued. The delete is only added to the store's query list here,
        // not executed.
        if (deletionList != null && deletionList.size() > 0) {
            deleteDeviceDriverDataForRID(deletionList);
        }
        // Second pass: only valid resources still in applicableList are handled, and each one
        // collects its own audit hashtables in listHistory.
        for(InventoryData invData:invDataList) {
            if(invData.isValidData() && applicableList.contains(invData.resourceID)) {
                List listHistory = new ArrayList();
                try{
                    /*
                     * Populate added devices
                     */
                    JSONArray addedDevices = new JSONArray();
                    JSONArray removedDevices = new JSONArray();
                    JSONArray updatedDevices = new JSONArray();
                    // A diff scan carries arrays under keys "0", "1" and "2" inside the class-42
                    // object, read as added, removed and updated devices. A missing key leaves
                    // that list empty, and optJSONArray yields null for a non-array value, which
                    // the null checks below allow for.
                    if (invData.isDiffScan) {
                        //in case it diff scan and the class id is present
                        JSONObject deviceData = invData.agentData.optJSONObject(Integer.toString(42));
                        // The key exists for every applicable resource, but optJSONObject returns
                        // null when its value is not an object; that case is only logged and
                        // leaves all three lists empty.
                        if(deviceData != null){
                            if(deviceData.has("0")){
                                addedDevices = deviceData.optJSONArray("0");
                            }
                            if(deviceData.has("1")){
                                removedDevices = deviceData.optJSONArray("1");
                            }
                            if(deviceData.has("2")){
                                updatedDevices = deviceData.optJSONArray("2");
                            }
                        }
                        else{
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for device driver from agent");
                        }
					}
                    else {
                        // A full scan carries the complete device list as one array. The three
                        // diff arrays stay empty, so the added, removed and updated blocks below
                        // do nothing for this resource.
                        JSONArray deviceData = invData.agentData.optJSONArray(Integer.toString(42));
                        ArrayList modifiedIDs = new ArrayList();
                        // populateFullData must run first because it fills modifiedIDs with the
                        // component IDs of rows it replaced; deleteDataNotPresent then queues
                        // deletion of every loaded row of this resource not in that list.
                        List fullDataList = populateFullData(invDeviceDriverDO,deviceData, strTableName, columnsList, invData, modifiedIDs);
                        //Should delete all the data related to computer id and class id not present in asset agent.
                        deleteDataNotPresent(invDeviceDriverDO, modifiedIDs, invData);
                        if (fullDataList.size() > 0) {
                            listHistory.addAll(fullDataList);
                        }
                    }
                    // A null table name blocks only the added-device step; removed and updated
                    // devices below are still processed.
                    if (strTableName == null) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI Parsed row is null");
                    }
                    else{
                        // Each added device resolves or creates its InvDevice row and always gets
                        // a new component and driver row; the returned audit hashtable is kept
                        // only when it is non-empty.
                        if(addedDevices != null && addedDevices.length()>0){
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added devices");
                            int noOfDevice = addedDevices.length();
                            for (int i = 0; i < noOfDevice; i++) {
                                try{
                                    JSONObject device = addedDevices.getJSONObject(i);
                                    Hashtable hash = addDeviceData(invDeviceDriverDO,device, strTableName, columnsList, invData);
                                    if (hash != null && hash.size() > 0) {
                                        listHistory.add(hash);
                                    }
                                } catch (NullPointerException e) {
                                    SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding software details : ", e);
                                }
                            }
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added device driver ");
                        } 
                    }
                    
                    /*
                     * Removing not installed devices
                     */
                    if (removedDevices != null && removedDevices.length() > 0) {
                        int noOfDevice = removedDevices.length();
                        for (int i = 0; i < noOfDevice; i++) {
                            try{
                                JSONObject device = removedDevices.getJSONObject(i);
                                Hashtable hash = deleteDeviceData(invDeviceDriverDO,device, invData);
                                if (hash != null && hash.size() > 0) {
                                    listHistory.add(hash);
                                }
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while removing device data : ", e);
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed removing device drivers");
                    }
				
                    /*
                     * Updating the device details
                     */
                    if (updatedDevices != null && updatedDevices.length() > 0) {
                        int noOFDevices = updatedDevices.length();
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate updated device driver ");
                        for (int i = 0; i < noOFDevices; i++) {
                            try{
                                JSONObject device = updatedDevices.getJSONObject(i);
                                updateDeviceDriverData(device,invDeviceDriverDO, strTableName, columnsList, invData);
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while updating device driver data : ", e);
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating updated device driver ");
                    }
                    
				}catch(Exception e){
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating device driver details", e);
					invData.errorCode = 2000L;
                    invData.failureMsg = "Problem in populating device driver data";
				}
                // Runs after the catch, so a failed resource still keeps the audit entries
                // gathered before the failure.
                invData.deviceAuditList.addAll(listHistory);
			}
		}
	}
    
    /**
     * Builds one delete covering all given resources' InvDeviceDriver rows and queues it in the
     * shared store instead of running it. Failures are logged and not rethrown, so the caller
     * cannot tell whether the delete was queued.
     */
    public void deleteDeviceDriverDataForRID(ArrayList<Long> rids){
        try
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl("InvDeviceDriver");
            Criteria deleteCriteria = new Criteria(new Column("InvDeviceDriver", "COMPUTER_ID"),rids.toArray(), QueryConstants.IN);
            deleteQuery.setCriteria(deleteCriteria);
            SyMLogger.debug(logger, sourceClass, "deleteDeviceDriverDataForRID", "Delete Query for Device Drivers" + deleteQuery.toString());
            processedScanDataStore.deleteQueryArrayList.add(deleteQuery);
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "deleteDeviceDriverDataForRID", "Exception while deleting device driver data: ", e);
        }
    }
    
    /**
     * Finds loaded InvDeviceDriver rows of this resource whose COMPONENT_ID was not touched by the
     * full scan and queues those component IDs for deletion through invData. Example: loaded rows
     * with component IDs 11, 12 and 13 and modifiedDO holding 11 and 13 queue only 12. Driver rows
     * created during this scan are not in the loaded DO, so they are never flagged. Failures are
     * rethrown as SyMException 1001.
     */
    private static void deleteDataNotPresent(DataObject invDeviceDriverDO, ArrayList modifiedDO, InventoryData invData) throws SyMException {
        try {
            Criteria deviceInstanceCri = new Criteria(new Column("InvDeviceDriver", "COMPONENT_ID"),
                    modifiedDO.toArray(), QueryConstants.NOT_IN);
            // The loaded DO holds rows of every resource in the batch, so this criterion restricts
            // the match to the current resource.
            Criteria ridCri = new Criteria(new Column("InvDeviceDriver", "COMPUTER_ID"),
                    invData.resourceID, QueryConstants.EQUAL);
            Iterator iterator = invDeviceDriverDO.getRows("InvDeviceDriver", deviceInstanceCri.and(ridCri));
            while (iterator.hasNext()) {
                Row deviceDriverRow = (Row) iterator.next();
                invData.addDeleteComponentID((Long) deviceDriverRow.get("COMPONENT_ID"));
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "deleteDataNotPresent", "Exception occurred while deleting device driver details not present : ", e);
            throw new SyMException(1001, e);
        }
    }
    
    /**
     * Full-scan helper: passes each device object to addOrUpdateDevice, which fills modifiedIDs
     * with replaced component IDs, and returns the audit hashtables of newly added drivers. A null
     * table name or a null or empty array returns an empty list. An exception other than
     * NullPointerException ends the whole list and is rethrown as SyMException 1001.
     */
    private List populateFullData(DataObject invDeviceDriverDO,JSONArray deviceData, String strTableName, ArrayList columnsList, InventoryData invData, ArrayList modifiedIDs)
        throws SyMException {
        String sourceMethod = "addOrUpdateDevices";
        List listHistory = new ArrayList();
        try{
            if (strTableName == null) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI Parsed row is null");
            }
            else{
                if(deviceData != null && deviceData.length()>0){
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added devices");
                    int noOfDevice = deviceData.length();
                    for (int i = 0; i < noOfDevice; i++) {
                        try{
                            JSONObject device = deviceData.getJSONObject(i);
                            Hashtable hash = addOrUpdateDevice(invDeviceDriverDO,device, strTableName, columnsList, invData, modifiedIDs);
                            if (hash != null && hash.size() > 0) {
                                listHistory.add(hash);
                            }
                        } catch (NullPointerException e) {
                            SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding or updating device driver details : ", e);
                        }
                    }
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added device driver ");
                } 
            }
            return listHistory;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while adding or updating device driver details : ", e);
            throw new SyMException(1001, e);
        }
    }
    
    /**
     * Full-scan handling of one device: finds or creates its InvDevice row, then looks for a
     * driver row of this resource with the same DEVICE_INSTANCE_ID. A match is replaced in place,
     * recorded in modifedIDs, and returns null since updates make no audit entry; no match creates
     * a new component and driver row and returns their audit hashtable. operType starts at 1 and
     * becomes 4 when the InvDevice row had to be created, and is passed into that audit entry.
     */
    private Hashtable addOrUpdateDevice(DataObject invDeviceDriverDO, JSONObject deviceData, String strTableName, ArrayList columnsList, InventoryData invData, ArrayList modifedIDs) throws SyMException { 
        String sourceMethod = "addOrUpdateDevices";
		int operType = 1;
        try{
            InvDeviceDriverData deviceDriverData = new InvDeviceDriverData(processedScanDataStore);
            deviceDriverData.setInvDeviceDriverData(deviceData);
			Row deviceRow = getDeviceRow(invDeviceDriverDO,deviceDriverData, invData.customerID);
			if(deviceRow == null)
			{
				operType = 4;
                deviceRow = new Row("InvDevice");
				deviceRow = createInvDeviceRow(deviceRow, deviceDriverData, invData.customerID);
			}
			if(deviceRow == null){
				return null;
			}
            // Matching by instance ID within the resource, not by device, means a device whose
            // name or type changed still replaces the same driver row.
            Criteria deviceInstanceCri = new Criteria(new Column("InvDeviceDriver", "DEVICE_INSTANCE_ID"),
                    deviceDriverData.deviceInstanceId, QueryConstants.EQUAL);
            Criteria ridCri = new Criteria(new Column("InvDeviceDriver", "COMPUTER_ID"),
                    invData.resourceID, QueryConstants.EQUAL);
			Row deviceDriverRow = invDeviceDriverDO.getRow("InvDeviceDriver", deviceInstanceCri.and(ridCri));
            if(deviceDriverRow != null) {
                ArrayList list = new ArrayList();
                list.add("InvDeviceDriver");
                // Extracts the matched InvDeviceDriver row into its own DO so only that row is
                // handed over as update data.
                DataObject updateDO = invDeviceDriverDO.getDataObject(list, deviceDriverRow);
                Row newDeviceDriverRow=createDriverRow(deviceData, strTableName, columnsList);
                // The rebuilt row keeps the stored COMPONENT_ID so it replaces the existing row
                // rather than adding one, and takes DEVICE_ID from the resolved device row, which
                // differs when the device name, type or manufacturer changed.
                newDeviceDriverRow.set("COMPONENT_ID", deviceDriverRow.get("COMPONENT_ID"));
                newDeviceDriverRow.set("DEVICE_ID", deviceRow.get("DEVICE_ID"));
                newDeviceDriverRow.set("COMPUTER_ID", invData.resourceID);
                updateDO.updateRow(newDeviceDriverRow);
                invData.setUpdatationDataToDO(updateDO);
                // Marks this component as still present so deleteDataNotPresent leaves it.
                modifedIDs.add(deviceDriverRow.get("COMPONENT_ID"));
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                        "successfully updated the device " + deviceDriverData.deviceName);
                return null;
            }
            else{
                Hashtable hash = createDeviceDriverRow(deviceRow, deviceData, strTableName, columnsList, operType, invData);
                return hash;
            }
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while adding or updating populating device data : ", e);
			throw new SyMException(1001, e);
		}
	}
    
    /**
     * Diff-scan handling of one added device: resolves or creates the InvDevice row, then creates
     * a new component and driver row; unlike addOrUpdateDevice it does not look for a stored
     * driver row first. A null device returns null, operType becomes 4 when the device row was
     * created, and every exception is rethrown as SyMException 1001.
     */
    private Hashtable addDeviceData(DataObject deviceObject, JSONObject deviceData, String strTableName, ArrayList columnsList, InventoryData invData) throws SyMException {
		String sourceMethod="addDeviceData";
		int operType = 1;
		try{
			if(deviceData == null)
			{
				return null;
			}
            InvDeviceDriverData deviceDriverData = new InvDeviceDriverData(processedScanDataStore);
			deviceDriverData.setInvDeviceDriverData(deviceData);
			Row deviceRow = getDeviceRow(deviceObject,deviceDriverData, invData.customerID);
			if(deviceRow == null)
			{
				operType = 4;
                deviceRow = new Row("InvDevice");
				deviceRow = createInvDeviceRow(deviceRow, deviceDriverData, invData.customerID);
			}
			Hashtable hash = createDeviceDriverRow(deviceRow, deviceData, strTableName, columnsList, operType, invData);
			return hash;
		}
		catch(SyMException e){
			SyMLogger.error(logger, sourceClass,sourceMethod, "SyMException occurred while populating software data : ", e);
			throw new SyMException(1001, e);
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while populating software data : ", e);
			throw new SyMException(1001, e);
		}
	}
	
	/**
	 * Fills the given InvDevice row from the parsed driver data, stamps DETECTED_TIME with the
	 * current time in milliseconds, and adds it to the shared inventoryNWAddDO. Being there lets
	 * getDeviceRow find it for later devices in the batch with the same name, customer, type and
	 * manufacturer, so they share one row, except when isUVHValue makes getDeviceRow skip the
	 * search. Returns the same row it was given; failures are rethrown as SyMException 1001.
	 */
	public Row createInvDeviceRow(Row deviceRow,InvDeviceDriverData deviceDriverData,Long custID)
			throws SyMException {
        String sourceMethod = "getInvHWRow";
        try {

            deviceRow.set("MANUFACTURER_ID", deviceDriverData.manufacturerID);
            deviceRow.set("DEVICE_TYPE_ID", deviceDriverData.deviceTypeId);
            deviceRow.set("DETECTED_TIME", System.currentTimeMillis());
            deviceRow.set("CUSTOMER_ID", custID);
            deviceRow.set("DEVICE_NAME", deviceDriverData.deviceName);
            processedScanDataStore.inventoryNWAddDO.addRow(deviceRow);
            return deviceRow;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while creating new device driver row", ex);
            throw new SyMException(1001, ex);
        }

	}
    
    /**
     * Resolves the InvDevice row matching device name, customer, device type and manufacturer,
     * stopping at the first source that has one. When InvManufacturerUtil.isUVHValue is true for
     * the manufacturer ID, no search is made and null is returned, so every caller creates a new
     * InvDevice row. A null result otherwise means no source had a match.
     */
    private Row getDeviceRow(DataObject dobj,InvDeviceDriverData deviceDriverData,Long custId) throws Exception {
        String sourceMethod = "getDeviceRowInDO";
        Row deviceRow = null;
        SyMLogger.debug(logger, sourceClass, "getHardwareRow", "Started method : getHardwareRow(...)");
        if(!InvManufacturerUtil.isUVHValue(deviceDriverData.manufacturerID)){

            Criteria devName = new Criteria(Column.getColumn("InvDevice", "DEVICE_NAME"), deviceDriverData.deviceName, QueryConstants.EQUAL,false);
            Criteria cusID = new Criteria(Column.getColumn("InvDevice", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
            Criteria deviceType = new Criteria(Column.getColumn("InvDevice", "DEVICE_TYPE_ID"), deviceDriverData.deviceTypeId, QueryConstants.EQUAL, false);
            Criteria manID =new  Criteria(Column.getColumn("InvDevice", "MANUFACTURER_ID"), deviceDriverData.manufacturerID, QueryConstants.EQUAL);

            // Look in the loaded DO first, then in the pending additions, and finally in the DB
            if(dobj != null && !dobj.isEmpty()) {
                deviceRow = dobj.getRow("InvDevice", devName.and(cusID).and(deviceType).and(manID));
            }
            if(deviceRow == null) {
                deviceRow = processedScanDataStore.inventoryNWAddDO.getRow("InvDevice", devName.and(cusID).and(deviceType).and(manID));
            }
            if (deviceRow == null) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Getting from DB since device row is not found in both DO");
                SelectQuery query = new SelectQueryImpl(Table.getTable("InvDevice"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.setCriteria(devName.and(cusID).and(deviceType).and(manID));
                DataObject deviceDO = DataAccess.get(query);
                if (deviceDO != null && !deviceDO.isEmpty()) {
                    // When the database holds several matching rows, only the first InvDevice row
                    // of the result is used.
                    deviceRow = deviceDO.getRow("InvDevice");
                }
            }
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "InvDevice row : {0}", new Object[]{deviceRow});
        SyMLogger.debug(logger, sourceClass, "getDeviceRow", "Ended method : getDeviceRow(...)");
        return deviceRow;
    }
    
    /**
     * Builds an InvDeviceDriver row from the JSON with the class-42 column list, then overwrites
     * DRIVER_DATE and INSTALLED_DATE from the values under keys 4207 and 4212. A numeric string is
     * stored as its Long value, for example "12345" becomes 12345L; any other string goes through
     * InvWMIDataHandler.convertDateToMillis. Failures are rethrown as SyMException 1001.
     */
    private static Row createDriverRow(JSONObject deviceData,String strTableName, ArrayList columnsList) throws SyMException {
        String sourceMethod = "createInstalledRow";
        Row deviceDriverRow = new Row(strTableName);
        try {
            deviceDriverRow = InvBulkPopulatorUtil.createInvRowByClassID(deviceData, deviceDriverRow, columnsList);
            Long date = 0L;
            String dateStr = InventoryDataHandler.getValueFromJSONObject(deviceData, 4207);
            // NumberUtils.isNumber also accepts decimals such as "1.5", which new Long rejects
            // with NumberFormatException; that ends up as SyMException 1001 from the catch below.
            if(NumberUtils.isNumber(dateStr))
            {
                date = new Long(dateStr);
            }
            else
            {
                date = InvWMIDataHandler.convertDateToMillis(dateStr);
            }
            deviceDriverRow.set("DRIVER_DATE",date);
            dateStr =  InventoryDataHandler.getValueFromJSONObject(deviceData, 4212);
            if(NumberUtils.isNumber(dateStr))
            {
                date = new Long(dateStr);
            }
            else
            {
                date= InvWMIDataHandler.convertDateToMillis(dateStr);
            }
            deviceDriverRow.set("INSTALLED_DATE",date);
		
            return deviceDriverRow;
        }catch (SyMException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating driver data : ", e);
			throw new SyMException(1001, e);
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating driver data : ", e);
			throw new SyMException(1001, e);
		}
	}
    
    /**
     * Creates the records for a driver that is not yet stored: a new InvComponent row for this
     * resource and a driver row linked to it by COMPONENT_ID and to the device by DEVICE_ID, both
     * placed in a fresh DO handed to invData as addition data. The component row is built first
     * because the driver row takes its COMPONENT_ID. It then builds the audit hashtable, reading
     * manufacturer and device type names from the JSON under keys 4204 and 4203.
     */
    private static Hashtable createDeviceDriverRow(Row deviceRow, JSONObject deviceData, String strTableName, ArrayList columnsList, int operType, InventoryData invData) throws SyMException {
		String sourceMethod = "createDeviceDriverRow";
		try{
            DataObject additionDO=new WritableDataObject();
			Row deviceDriverRow =createDriverRow(deviceData, strTableName, columnsList);
			Row componentRow = InventoryDataHandler.createInvComponentRow(5, invData.resourceID);
            additionDO.addRow(componentRow);
            if (deviceDriverRow!=null) {
                deviceDriverRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                deviceDriverRow.set("COMPUTER_ID", invData.resourceID);
                // The device row may be one just created by createInvDeviceRow and not yet stored,
                // so DEVICE_ID is whatever that row holds at this point.
                deviceDriverRow.set("DEVICE_ID", deviceRow.get("DEVICE_ID"));
                additionDO.addRow(deviceDriverRow);
            }
            invData.setAdditionDataToDO(additionDO);
			/*
			 * Create required rows to be added in History tables
			 */
			String manufName = InventoryDataHandler.getManufacturerName(deviceData,4204);
			String deviceType = InventoryDataHandler.geDeviceTypeName(deviceData,4203);
			return constructDeviceHistory(deviceRow,deviceDriverRow, deviceType, manufName, operType, invData.computerName);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating Device Driver data : ", e);
			throw new SyMException(1001, e);
		}
    }
    
    /**
     * Builds one audit hashtable for a driver change from the driver row's COMPONENT_ID, the
     * InvDevice row's DEVICE_NAME, the given names and the operation type, through a new
     * InvHistoryHandler for the computer name. Any failure is rethrown as SyMException 1001.
     */
    private static Hashtable constructDeviceHistory(Row deviceRow,Row deviceDriverRow, String deviceType, String manufName, int operationType, String computerName) throws SyMException {
		String sourceMethod = "constructDeviceHistory";
		try{
            Object componentId = deviceDriverRow.get("COMPONENT_ID");
			String deviceName = (String) deviceRow.get("DEVICE_NAME");
           
            InvHistoryHandler historyObj = new InvHistoryHandler(computerName);
            Hashtable hash = historyObj.getDeviceAuditData(componentId, deviceType, manufName, deviceName, operationType);
            return hash;
        }
        catch(SyMException e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while constructing device history data : ", e);
            throw new SyMException(1001, e);
        }
        catch(Exception e){
            SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while constructing device history data : ", e);
            throw new SyMException(1001, e);
        }
    }
    
    /**
     * Diff-scan removal of one device: resolves its InvDevice row, then finds this resource's
     * driver row by DEVICE_ID and DEVICE_INSTANCE_ID in the loaded DO. When found with a non-zero
     * component ID, it builds an audit entry with operation type 3, queues the component ID for
     * deletion on invData and deletes the InvComponent row in the shared DO. Audit names come from
     * the manufacturer ID and device type ID rather than from the JSON as on the add path. Returns
     * null when the device, its InvDevice row or its driver row is missing.
     */
    private Hashtable deleteDeviceData(DataObject invDeviceDriverDO,JSONObject deviceData, InventoryData invData) throws SyMException {
		String sourceMethod = "deleteSoftware";
		Hashtable deviceRemovedTable = null;
		try{         
            if(deviceData != null){
                InvDeviceDriverData deviceDriverData = new InvDeviceDriverData(processedScanDataStore);
                deviceDriverData.setInvDeviceDriverData(deviceData);
                String manufName = InvManufacturerUtil.getManufacturerNameFromID(invDeviceDriverDO,deviceDriverData.manufacturerID);
                String deviceType = InvDBUtil.getDeviceTypeName(deviceDriverData.deviceTypeId);
                Row deviceRow = getDeviceRow(invDeviceDriverDO, deviceDriverData, invData.customerID);
                if(deviceRow != null){
                    Long deviceID = (Long) deviceRow.get("DEVICE_ID");
                    Criteria deviceCri = new Criteria(new Column("InvDeviceDriver", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
                    Criteria deviceInstanceCri = new Criteria(new Column("InvDeviceDriver", "DEVICE_INSTANCE_ID"),
                            deviceDriverData.deviceInstanceId, QueryConstants.EQUAL);
                    Criteria ridInstanceCri = new Criteria(new Column("InvDeviceDriver", "COMPUTER_ID"),
                            invData.resourceID, QueryConstants.EQUAL);
                    Row row = invDeviceDriverDO.getRow("InvDeviceDriver", deviceCri.and(deviceInstanceCri).and(
                            ridInstanceCri));
                    // Starting at 0 means only a driver row that was found and holds a non-zero ID
                    // leads to any deletion.
                    Long componentID = 0L;
                    if (row != null) {
                        componentID = (Long) row.get("COMPONENT_ID");
                        if(componentID != 0){
                            deviceRemovedTable = constructDeviceHistory(deviceRow,row,deviceType, manufName, 3, invData.computerName);
                            invData.addDeleteComponentID(componentID);
                            deviceCri = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
                            // Deletes the matching InvComponent row inside the batch's shared DO,
                            // in addition to the component ID queued on invData.
                            invDeviceDriverDO.deleteRows("InvComponent", deviceCri);
						}
                    }
                    else {
                        SyMLogger
                                .debug(logger, sourceClass, sourceMethod, "Device driver not found in computer database");
                    }
                }
				else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Device not found in computer database");
                }
			}
            return deviceRemovedTable;
        } catch (SyMException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while removing removed device data : ", e);
            throw new SyMException(1001, e);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting removed device data : ", e);
            throw new SyMException(1001, e);
        }
    }
    
    /**
     * Diff-scan update of one device: resolves or creates the InvDevice row, then replaces this
     * resource's driver row matched by DEVICE_INSTANCE_ID, keeping its COMPONENT_ID and handing a
     * one-row DO to invData as update data. When no driver row exists nothing is updated, though a
     * newly created InvDevice row stays queued in inventoryNWAddDO. No audit entry is produced;
     * failures are rethrown as SyMException 1001.
     */
    private void updateDeviceDriverData(JSONObject deviceData, DataObject invDeviceDriverDO,String strTableName,ArrayList columnsList, InventoryData invData) throws SyMException {
		String sourceMethod="updateSoftwareData";
		try{    
            if(deviceData != null){
                InvDeviceDriverData deviceDriverData = new InvDeviceDriverData(processedScanDataStore);
                deviceDriverData.setInvDeviceDriverData(deviceData);
                Row deviceRow = getDeviceRow(invDeviceDriverDO,deviceDriverData, invData.customerID);
                if(deviceRow == null){
                    //insert new Row
                    deviceRow = new Row("InvDevice");
                    deviceRow = createInvDeviceRow(deviceRow,deviceDriverData,invData.customerID);
                }
                if(deviceRow != null){
                    Criteria deviceInstanceCri = new Criteria(new Column("InvDeviceDriver", "DEVICE_INSTANCE_ID"),
                            deviceDriverData.deviceInstanceId, QueryConstants.EQUAL);
                    Criteria ridCri = new Criteria(new Column("InvDeviceDriver", "COMPUTER_ID"),
                            invData.resourceID, QueryConstants.EQUAL);
                    Row deviceDriverRow = invDeviceDriverDO.getRow("InvDeviceDriver", deviceInstanceCri.and(ridCri));
                    if(deviceDriverRow != null) {
                        ArrayList list = new ArrayList();
                        list.add("InvDeviceDriver");
                        DataObject updateDO = invDeviceDriverDO.getDataObject(list, deviceDriverRow);
                        Row newDeviceDriverRow=createDriverRow(deviceData, strTableName, columnsList);
                        newDeviceDriverRow.set("COMPONENT_ID", deviceDriverRow.get("COMPONENT_ID"));
                        newDeviceDriverRow.set("DEVICE_ID", deviceRow.get("DEVICE_ID"));
                        newDeviceDriverRow.set("COMPUTER_ID", invData.resourceID);
                        updateDO.updateRow(newDeviceDriverRow);
                        invData.setUpdatationDataToDO(updateDO);
                        SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "successfully updated the device " + deviceDriverData.deviceName);
                    }
					else {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Device not found in computer database");
                    }
			    }
			}
		}
        catch(SyMException e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while updating device data : ", e);
            throw new SyMException(1001, e);
        }
        catch(Exception e){
			SyMLogger.error(logger, sourceClass,sourceMethod, "Exception occurred while updating device data : ", e);
			throw new SyMException(1001, e);
		}
    }

}
