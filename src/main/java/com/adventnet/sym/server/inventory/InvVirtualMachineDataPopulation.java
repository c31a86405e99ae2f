/*
 * Turns one inventory scan's virtual-machine changes for a single computer into rows in the
 * InvVirtualMachine, InvVMDetails, InvVMAdditionalDetails, InvVMMemory, InvVMProcessor,
 * InvVMNetwork and InvVMOSDetails tables. populateVirtualMachine takes the JSON section for each
 * VM class ID in a fixed order and hands it to populateVirtualMachineDetails. That method walks
 * the section's added, removed and updated lists and routes each entry to the add, delete or
 * update method for its class. New rows are queued in the add DataObject and changed rows are
 * merged into the update DataObject, both reached through the populator given to
 * setInventoryBasePopulator, while deletions and IP resets go straight to DataAccess. Every
 * database lookup is scoped to the populator's resource ID as COMPUTER_ID and to the GUID the
 * entry carries. The child classes find their VM through InvVMDetails rows queued earlier in the
 * same run, so the populator must be set first and the class order matters.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.adventnet.sym.server.inventory.InvSecurityConstants.*;

public class InvVirtualMachineDataPopulation {
    /**
     * Source of the resource ID used as COMPUTER_ID and of the shared add and update DataObjects.
     * Every instance method that reads or writes VM rows dereferences it, so it must be set before
     * populateVirtualMachine runs.
     */
    private InventoryBasePopulator inventoryBasePopulator = null;
    
    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
		// Once a non-null populator is held, later calls are ignored, so an instance stays bound
		// to the first populator it is given; passing null leaves the field open for a later call.
		if (this.inventoryBasePopulator == null) {
			this.inventoryBasePopulator = inventoryBasePopulator;
		}
	}

    /**
     * Each top-level key is a class ID in string form. A missing key skips that class, and
     * getJSONObject throws JSONException if the key holds something other than an object.
     */
    public void populateVirtualMachine(JSONObject inventoryData)throws JSONException, DataAccessException{
    	// Computer-system entries go first because the memory, processor, network and OS add
    	// methods look up the VM's InvVMDetails row in the add DataObject, and that row is only
    	// there once addVirtualMachine has queued it.
    	if(inventoryData.has(VM_COMPUTER_SYSTEM_CLASS_ID.toString())) {
    	    JSONObject virtualMachineJSONObject = inventoryData.getJSONObject(VM_COMPUTER_SYSTEM_CLASS_ID.toString());
    	    populateVirtualMachineDetails(virtualMachineJSONObject, VM_COMPUTER_SYSTEM_CLASS_ID);
    	}
    	if(inventoryData.has(VM_MEMORY_CLASS_ID.toString())) {
    	    JSONObject virtualMachineJSONObject = inventoryData.getJSONObject(VM_MEMORY_CLASS_ID.toString());
    	    populateVirtualMachineDetails(virtualMachineJSONObject, VM_MEMORY_CLASS_ID);
    	}
    	if(inventoryData.has(VM_PROCESSOR_CLASS_ID.toString())) {
    	    JSONObject virtualMachineJSONObject = inventoryData.getJSONObject(VM_PROCESSOR_CLASS_ID.toString());
    	    populateVirtualMachineDetails(virtualMachineJSONObject, VM_PROCESSOR_CLASS_ID);
    	}
    	if(inventoryData.has(VM_NETWORK_CLASS_ID.toString())) {
    	    JSONObject virtualMachineJSONObject = inventoryData.getJSONObject(VM_NETWORK_CLASS_ID.toString());
    	    // Network must be handled before OS, because addOSDetails writes the guest IP address
    	    // onto the InvVMNetwork row queued here. If that row is missing for a VM queued in
    	    // this run, the IP address is not written there.
    	    populateVirtualMachineDetails(virtualMachineJSONObject, VM_NETWORK_CLASS_ID);
    	}
    	if(inventoryData.has(VM_OS_CLASS_ID.toString())) {
    	    JSONObject virtualMachineJSONObject = inventoryData.getJSONObject(VM_OS_CLASS_ID.toString());
    	    populateVirtualMachineDetails(virtualMachineJSONObject, VM_OS_CLASS_ID);
    	}
    }
    
    /**
     * A class section may carry the keys "0", "1" and "2", handled in that order as added, removed
     * and updated lists, and a class ID matching none of the branches leaves its entries
     * untouched. An update for a VM queued by the add pass finds no stored row, falls back to the
     * add method and is skipped there as a duplicate.
     */
    public void populateVirtualMachineDetails(JSONObject virtualMachineJSONObject,Integer classID)throws JSONException, DataAccessException{ 
	    if (virtualMachineJSONObject.has("0")) { // Added List
	    	JSONArray addedObjArray = virtualMachineJSONObject.getJSONArray("0");
	    	int n = addedObjArray.length();
	    	for (int i = 0; i < n; i++) {
	    		JSONObject addedObject = addedObjArray.getJSONObject(i);
	    		if(classID == VM_COMPUTER_SYSTEM_CLASS_ID) {
		    		addVirtualMachine(addedObject);
	    		} else if(classID == VM_MEMORY_CLASS_ID) {
	    			addMemoryDetails(addedObject);
	    		} else if(classID == VM_PROCESSOR_CLASS_ID) {
	    			addProcessorDetails(addedObject);
	    		} else if(classID == VM_NETWORK_CLASS_ID) {
	    			addNetworkDetails(addedObject);
	    		} else if(classID == VM_OS_CLASS_ID) {
		    		addOSDetails(addedObject);
	    		}
	       	}
	    }
	    // Removals for the memory, processor and network classes pass their own GUID key but all
	    // go through deleteVirtualMachine, which deletes from InvVirtualMachine; only the OS class
	    // has its own path, which keeps the VM and clears its IP address.
	    if (virtualMachineJSONObject.has("1")) { // Removed List
	    	JSONArray removedObjArray = virtualMachineJSONObject.getJSONArray("1");
	   		int n = removedObjArray.length();
	   		for (int i = 0; i < n; i++) {
	   			JSONObject removedObject = removedObjArray.getJSONObject(i);
	    		if(classID == VM_COMPUTER_SYSTEM_CLASS_ID) {
		   			deleteVirtualMachine(removedObject, VM_GUID);
	    		} else if(classID == VM_MEMORY_CLASS_ID) {
	    			deleteVirtualMachine(removedObject, VM_MEMORY_GUID);
	    		} else if(classID == VM_PROCESSOR_CLASS_ID) {
	    			deleteVirtualMachine(removedObject, VM_PROCESSOR_GUID);
	    		} else if(classID == VM_NETWORK_CLASS_ID) {
	    			deleteVirtualMachine(removedObject, VM_NETWORK_GUID);
	    		} else if(classID == VM_OS_CLASS_ID) {
	    			deleteOSDetails(removedObject);
	    		}
	   		}
	    }
	    // Each update method falls back to the matching add method when the stored rows are not
	    // found, so an updated entry can also create rows.
	    if (virtualMachineJSONObject.has("2")) { // Updated List
	   		JSONArray updatedObjArray = virtualMachineJSONObject.getJSONArray("2");
	   		int n = updatedObjArray.length();
	   		for (int i = 0; i < n; i++) {
	   			JSONObject updatedObj = updatedObjArray.getJSONObject(i);
	    		if(classID == VM_COMPUTER_SYSTEM_CLASS_ID) {
		   			updateVirtualMachine(updatedObj);
	    		} else if(classID == VM_MEMORY_CLASS_ID) {
	    			updateMemoryDetails(updatedObj);
	    		} else if(classID == VM_PROCESSOR_CLASS_ID) {
	    			updateProcessorDetails(updatedObj);
	    		} else if(classID == VM_NETWORK_CLASS_ID) {
	    			updateNetworkDetails(updatedObj);
	    		} else if(classID == VM_OS_CLASS_ID) {
	    			updateOSDetails(updatedObj);
	    		}
	   		}
	    }
    }
    
    /**
     * Queues a new VM only when it is neither stored for this computer nor already queued with the
     * same GUID, so a repeated added entry, or an update that fell back here, adds nothing the
     * second time.
     */
    private void addVirtualMachine(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
    	SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
    	// Both joins are inner, so a VM counts as stored only if it has both an InvVMDetails and
    	// an InvVMAdditionalDetails row.
    	query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
    	query.addJoin(new Join("InvVirtualMachine", "InvVMAdditionalDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria  = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_GUID.toString()).toString(),QueryConstants.EQUAL,false));	
        query.setCriteria(criteria);
        DataObject dobj = DataAccess.get(query);
        if (dobj == null || dobj.isEmpty()) {
			// The queued-row check matches on GUID alone, without a COMPUTER_ID term.
			Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_GUID.toString()).toString(), QueryConstants.EQUAL);
			Row oldVMDetailsRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMDetails", criteriaGUID);
			if (oldVMDetailsRow == null) {
				// Every field below is read with get, which throws JSONException when the key is
				// absent, so an entry missing any of these keys ends the whole populate call with
				// that exception.
				Row VMRow = new Row("InvVirtualMachine");
		    	Long VMPlatformID = InvVMDataPopulator.setPlatformID(virtualMachineJSONObject.get(VM_PLATFORM.toString()).toString());
	            VMRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
	            VMRow.set("VM_PLATFORM", VMPlatformID);
	            
	           	Row VMDetailsRow = new Row("InvVMDetails");
	            // VM_ID is never set on VMRow here; the detail rows copy whatever VM_ID that row
	            // reports. That shared value ties the three queued rows together, and the child
	            // add methods later read it back from InvVMDetails.
	            VMDetailsRow.set("VM_ID", VMRow.get("VM_ID"));
	            VMDetailsRow.set("VM_INSTANCE_ID", 123);
	            VMDetailsRow.set("NAME", virtualMachineJSONObject.get(VM_NAME.toString()).toString());
	            VMDetailsRow.set("CAPTION", virtualMachineJSONObject.get(VM_CAPTION.toString()).toString());
	            VMDetailsRow.set("GUID", virtualMachineJSONObject.get(VM_GUID.toString()).toString());
	            // Dates and up time go through checkValueLong, so a value such as JSON null or an
	            // empty string is stored as 0 instead of failing.
	            VMDetailsRow.set("INSTALLED_DATE", checkValueLong(virtualMachineJSONObject.get(VM_INSTALLED_DATE.toString())));

	    		Row VMAdditionalDetailsRow = new Row("InvVMAdditionalDetails");
	    		VMAdditionalDetailsRow.set("VM_ID", VMRow.get("VM_ID"));
	            VMAdditionalDetailsRow.set("UP_TIME", checkValueLong(virtualMachineJSONObject.get(VM_UP_TIME.toString())));
	            VMAdditionalDetailsRow.set("HEALTH_STATUS_ID", virtualMachineJSONObject.get(VM_HEALTH_STATE.toString()).toString());
	            VMAdditionalDetailsRow.set("ENABLED_STATUS_ID", virtualMachineJSONObject.get(VM_ENABLED_STATE.toString()).toString());
	            VMAdditionalDetailsRow.set("SUB_TYPE_ID", InvVMDataPopulator.setSubTypeID(virtualMachineJSONObject.get(VM_SUB_TYPE.toString())));
	            VMAdditionalDetailsRow.set("NOTES", virtualMachineJSONObject.get(VM_NOTES.toString()).toString());
	            
				// All three rows go into the add DataObject together; nothing is written to the
				// database by this method.
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMRow);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMDetailsRow);
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMAdditionalDetailsRow);
			}
		}
    }
	
	/**
	 * guidID is the JSON key that carries the VM GUID for the calling class, for example
	 * VM_MEMORY_GUID for a memory removal. The delete is scoped to this computer and that GUID, is
	 * run through DataAccess at once instead of being queued, and deletes nothing when no stored
	 * VM matches.
	 */
	private void deleteVirtualMachine(JSONObject virtualMachineJSONObject, Integer guidID) throws JSONException, DataAccessException{
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String GUID = virtualMachineJSONObject.get(guidID.toString()).toString();

		DeleteQuery deleteQuery = new DeleteQueryImpl("InvVirtualMachine");
		deleteQuery.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), computerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL));
        deleteQuery.setCriteria(deleteCriteria);
        DataAccess.delete(deleteQuery);
	}
	
	/**
	 * Clears the guest IP through removeIPAddress, then deletes only the InvVMOSDetails rows for
	 * the VM matched by this computer and GUID, leaving the VM and its other rows in place.
	 */
	private void deleteOSDetails(JSONObject virtualMachineJSONObject) throws JSONException, DataAccessException {
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String GUID = virtualMachineJSONObject.get(VM_OS_GUID.toString()).toString();
		removeIPAddress(virtualMachineJSONObject);
		
		DeleteQuery deleteQuery = new DeleteQueryImpl("InvVMOSDetails");
		
		deleteQuery.addJoin(new Join("InvVMOSDetails", "InvVirtualMachine", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		deleteQuery.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), computerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL));
        deleteQuery.setCriteria(deleteCriteria);
        DataAccess.delete(deleteQuery);
	}

	/**
	 * Resets the VM's stored IP address to the "--" placeholder that addNetworkDetails starts
	 * with. Only the row returned by getRow is changed, and the change is written through
	 * DataAccess directly rather than through the update DataObject.
	 */
	private void removeIPAddress(JSONObject virtualMachineJSONObject) throws JSONException, DataAccessException {
		Long computerID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
		String GUID = virtualMachineJSONObject.get(VM_OS_GUID.toString()).toString();
	       
	    SelectQuery query = new SelectQueryImpl(Table.getTable("InvVMNetwork"));
		query.addJoin(new Join("InvVMNetwork", "InvVirtualMachine", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));

		Criteria deleteCriteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), computerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(deleteCriteria);
		
		DataObject dobj = SyMUtil.getPersistence().get(query);
		Row row = dobj.getRow("InvVMNetwork");
		if(row != null){
		   row.set("IP_ADDRESS", "--");
		   dobj.updateRow(row);
		}
		// The update is sent whether or not a network row was found and changed.
		DataAccess.update(dobj);
	}

	/**
	 * Looks up the stored VM with the same two inner joins as addVirtualMachine. When it is
	 * missing, the entry goes to addVirtualMachine, which repeats the lookup and then checks the
	 * add DataObject, so an update for a VM seen for the first time creates it.
	 */
	private void updateVirtualMachine(JSONObject virtualMachineJSONObject) throws JSONException, DataAccessException{
    	SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
    	query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("InvVirtualMachine", "InvVMAdditionalDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria  = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_GUID.toString()).toString(), QueryConstants.EQUAL,false));
    	query.setCriteria(criteria);
        DataObject dobj = DataAccess.get(query);
        if (dobj == null || dobj.isEmpty()) {
        	addVirtualMachine(virtualMachineJSONObject);
        } else {
            // The three fetched rows are changed in place and the whole DataObject is merged into
            // the update DataObject; COMPUTER_ID and VM_ID keep their stored values.
            Row VMRow = dobj.getRow("InvVirtualMachine");
            Long VMPlatformID = InvVMDataPopulator.setPlatformID(virtualMachineJSONObject.get(VM_PLATFORM.toString()).toString());
            VMRow.set("VM_PLATFORM", VMPlatformID);
            
	        Row VMDetailsRow = dobj.getRow("InvVMDetails");
            VMDetailsRow.set("VM_INSTANCE_ID", 123);
            VMDetailsRow.set("NAME", virtualMachineJSONObject.get(VM_NAME.toString()).toString());
            VMDetailsRow.set("CAPTION", virtualMachineJSONObject.get(VM_CAPTION.toString()).toString());
            VMDetailsRow.set("GUID", virtualMachineJSONObject.get(VM_GUID.toString()).toString());
            VMDetailsRow.set("INSTALLED_DATE", checkValueLong(virtualMachineJSONObject.get(VM_INSTALLED_DATE.toString())));
            
        	Row VMAdditionalDetailsRow = dobj.getRow("InvVMAdditionalDetails");
            VMAdditionalDetailsRow.set("UP_TIME", checkValueLong(virtualMachineJSONObject.get(VM_UP_TIME.toString())));
            VMAdditionalDetailsRow.set("HEALTH_STATUS_ID", virtualMachineJSONObject.get(VM_HEALTH_STATE.toString()).toString());
            VMAdditionalDetailsRow.set("ENABLED_STATUS_ID", virtualMachineJSONObject.get(VM_ENABLED_STATE.toString()).toString());
            VMAdditionalDetailsRow.set("SUB_TYPE_ID", InvVMDataPopulator.setSubTypeID(virtualMachineJSONObject.get(VM_SUB_TYPE.toString())));
            VMAdditionalDetailsRow.set("NOTES", virtualMachineJSONObject.get(VM_NOTES.toString()).toString());
            
            dobj.updateRow(VMRow);
            dobj.updateRow(VMDetailsRow);
            dobj.updateRow(VMAdditionalDetailsRow);
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
        }
	}
		
	/**
	 * Memory can only be attached to a VM whose InvVMDetails row is queued in the add DataObject
	 * in this run; for any other GUID the entry is dropped here. A memory row already queued for
	 * that VM_ID makes a second added entry change nothing.
	 */
	private void addMemoryDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
		String GUID = virtualMachineJSONObject.get(VM_MEMORY_GUID.toString()).toString();
		Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
		Row VMDetailsRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMDetails", criteriaGUID);
		if (VMDetailsRow != null) {
			Row row = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMMemory", new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
			if (row == null) {
		    	Row VMMemoryRow = new Row("InvVMMemory");
		    	VMMemoryRow.set("VM_ID", VMDetailsRow.get("VM_ID"));
		    	VMMemoryRow.set("ALLOCATED_MEMORY_MB", checkValueLong(virtualMachineJSONObject.get(VM_ALLOCATED_MEMORY.toString())));
		    	// The GB value is rounded to the nearest whole GB, so 1536 MB gives 2 GB. The cast
		    	// relies on checkValueLong having stored a Long in the MB column.
		    	VMMemoryRow.set("ALLOCATED_MEMORY_GB", Math.round((long)VMMemoryRow.get("ALLOCATED_MEMORY_MB")/1024f));
		    	VMMemoryRow.set("IS_DYNAMIC_MEMORY", virtualMachineJSONObject.get(VM_IS_DYNAMIC_MEMORY.toString()).toString());
		    	VMMemoryRow.set("MEMORY_LIMIT_MB", checkValueLong(virtualMachineJSONObject.get(VM_MEMORY_LIMIT.toString())));
		    	// A non-numeric limit becomes 0 through checkValueLong, so its GB column is 0 too;
		    	// a limit of 512 MB gives 0.5, which Math.round takes up to 1, while 511 MB gives
		    	// 0.
		    	VMMemoryRow.set("MEMORY_LIMIT_GB", Math.round((long)VMMemoryRow.get("MEMORY_LIMIT_MB")/1024f));
		    	VMMemoryRow.set("RESERVATION_IN_MB", checkValueLong(virtualMachineJSONObject.get(VM_RESERVATION.toString())));
		    	// Math.round on a float returns an int, so the GB columns hold Integer values
		    	// while the MB columns hold Long.
		    	VMMemoryRow.set("RESERVATION_IN_GB", Math.round((long)VMMemoryRow.get("RESERVATION_IN_MB")/1024f));
		    	VMMemoryRow.set("WEIGHT", checkValueLong(virtualMachineJSONObject.get(VM_WEIGHT.toString())));
		    	VMMemoryRow.set("INSTANCE_ID", virtualMachineJSONObject.get(VM_MEMORY_INSTANCE_ID.toString()).toString());
		    	inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMMemoryRow);
			}
		}
	}
	
	/**
	 * The inner join on InvVMMemory means a stored VM without a memory row counts as missing and
	 * goes to addMemoryDetails, which only acts if the VM itself is queued in the add DataObject.
	 */
	private void updateMemoryDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
    	SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
    	query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("InvVirtualMachine", "InvVMMemory", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria  = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_MEMORY_GUID.toString()).toString(), QueryConstants.EQUAL,false));
    	query.setCriteria(criteria);
        DataObject dobj = DataAccess.get(query);
        if (dobj == null || dobj.isEmpty()) {
        	addMemoryDetails(virtualMachineJSONObject);
        } else {
            // Only the InvVMMemory row is marked updated; the VM and details rows fetched by the
            // join go into the merge unchanged.
            Row VMMemoryRow = dobj.getRow("InvVMMemory");
            VMMemoryRow.set("ALLOCATED_MEMORY_MB", checkValueLong(virtualMachineJSONObject.get(VM_ALLOCATED_MEMORY.toString())));
	    	// The GB values are recomputed from the new MB values with the same rounding as
	    	// addMemoryDetails, so 2048 MB gives 2.
	    	VMMemoryRow.set("ALLOCATED_MEMORY_GB", Math.round((long)VMMemoryRow.get("ALLOCATED_MEMORY_MB")/1024f));
	    	VMMemoryRow.set("IS_DYNAMIC_MEMORY", virtualMachineJSONObject.get(VM_IS_DYNAMIC_MEMORY.toString()).toString());
	    	VMMemoryRow.set("MEMORY_LIMIT_MB", checkValueLong(virtualMachineJSONObject.get(VM_MEMORY_LIMIT.toString())));
	    	VMMemoryRow.set("MEMORY_LIMIT_GB", Math.round((long)VMMemoryRow.get("MEMORY_LIMIT_MB")/1024f));
	    	VMMemoryRow.set("RESERVATION_IN_MB", checkValueLong(virtualMachineJSONObject.get(VM_RESERVATION.toString())));
	    	VMMemoryRow.set("RESERVATION_IN_GB", Math.round((long)VMMemoryRow.get("RESERVATION_IN_MB")/1024f));
	    	VMMemoryRow.set("WEIGHT", checkValueLong(virtualMachineJSONObject.get(VM_WEIGHT.toString())));
	    	VMMemoryRow.set("INSTANCE_ID", virtualMachineJSONObject.get(VM_MEMORY_INSTANCE_ID.toString()).toString());
            dobj.updateRow(VMMemoryRow);
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
        }
	}
	
	/**
	 * Follows the same pattern as addMemoryDetails: the VM must be queued in the add DataObject,
	 * and a processor row already queued for that VM_ID stops a second one.
	 */
	private void addProcessorDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
		String GUID = virtualMachineJSONObject.get(VM_PROCESSOR_GUID.toString()).toString();
		Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
		Row VMDetailsRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMDetails", criteriaGUID);
		if (VMDetailsRow != null) {
			Row row = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMProcessor", new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
			if (row == null) {
		    	Row VMProcessorRow = new Row("InvVMProcessor");
		    	VMProcessorRow.set("VM_ID", VMDetailsRow.get("VM_ID"));
		    	VMProcessorRow.set("INSTANCE_ID", virtualMachineJSONObject.get(VM_PROCESSOR_INSTANCE_ID.toString()).toString());
		    	// Count, limit, reservation and weight are parsed by checkValueLong, so values
		    	// with a sign or decimal point, such as "-1" or "12.5", are stored as 0.
		    	VMProcessorRow.set("LOGICAL_PROCESSOR_COUNT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_COUNT.toString())));
		    	VMProcessorRow.set("LIMIT_PERCENT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_LIMIT.toString())));
		    	VMProcessorRow.set("RESERVE_PERCENT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_RESERVATION.toString())));
		    	VMProcessorRow.set("RELATIVE_WEIGHT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_WEIGHT.toString())));
		    	
		    	inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMProcessorRow);
			}
		}
	}

	/**
	 * Same lookup as updateMemoryDetails with InvVMProcessor in the inner join; a match is edited
	 * in place and merged, and anything else falls to addProcessorDetails.
	 */
	private void updateProcessorDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
		query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("InvVirtualMachine", "InvVMProcessor", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
	    query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria  = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_PROCESSOR_GUID.toString()).toString(), QueryConstants.EQUAL,false));
    	query.setCriteria(criteria);
        DataObject dobj = DataAccess.get(query);
        if (dobj != null && !dobj.isEmpty()) {
            Row VMProcessorRow = dobj.getRow("InvVMProcessor");
            VMProcessorRow.set("INSTANCE_ID", virtualMachineJSONObject.get(VM_PROCESSOR_INSTANCE_ID.toString()).toString());
	    	VMProcessorRow.set("LOGICAL_PROCESSOR_COUNT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_COUNT.toString())));
	    	VMProcessorRow.set("LIMIT_PERCENT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_LIMIT.toString())));
	    	VMProcessorRow.set("RESERVE_PERCENT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_RESERVATION.toString())));
	    	VMProcessorRow.set("RELATIVE_WEIGHT", checkValueLong(virtualMachineJSONObject.get(VM_PROCESSOR_WEIGHT.toString())));
            dobj.updateRow(VMProcessorRow);
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
        } else {
        	addProcessorDetails(virtualMachineJSONObject);
        }
	}
	
	/**
	 * Network rows start with IP_ADDRESS set to the "--" placeholder, which OS handling replaces
	 * with the guest address when it finds this row.
	 */
	private void addNetworkDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
		String GUID = virtualMachineJSONObject.get(VM_NETWORK_GUID.toString()).toString();
		Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
		Row VMDetailsRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMDetails", criteriaGUID);
		if (VMDetailsRow != null) {
			Row row = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMNetwork", new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
			if (row == null) {
				Row VMNetworkRow = new Row("InvVMNetwork");
				VMNetworkRow.set("VM_ID", VMDetailsRow.get("VM_ID"));
				VMNetworkRow.set("MAC_ADDRESS", virtualMachineJSONObject.get(VM_MAC_ADDRESS.toString()).toString());
				VMNetworkRow.set("IS_STATIC_MAC_ENABLE", virtualMachineJSONObject.get(VM_IS_STATIC_MAC_ENABLE.toString()).toString());
				VMNetworkRow.set("IP_ADDRESS", "--");
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMNetworkRow);
			}
		}
	}
		
	/**
	 * Only MAC_ADDRESS and IS_STATIC_MAC_ENABLE are refreshed; the stored IP_ADDRESS is left as it
	 * is, since that column is written by the OS handling and by removeIPAddress.
	 */
	private void updateNetworkDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
	    query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
	    query.addJoin(new Join("InvVirtualMachine", "InvVMNetwork", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria  = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_NETWORK_GUID.toString()).toString(), QueryConstants.EQUAL,false));
		query.setCriteria(criteria);
        DataObject dobj = DataAccess.get(query);
        if (dobj != null && !dobj.isEmpty()) {
        	Row VMNetworkRow = dobj.getRow("InvVMNetwork");
        	VMNetworkRow.set("MAC_ADDRESS", virtualMachineJSONObject.get(VM_MAC_ADDRESS.toString()).toString());
			VMNetworkRow.set("IS_STATIC_MAC_ENABLE", virtualMachineJSONObject.get(VM_IS_STATIC_MAC_ENABLE.toString()).toString());
            dobj.updateRow(VMNetworkRow);
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
        } else {
        	addNetworkDetails(virtualMachineJSONObject);
        }
	}
	
	/**
	 * Has two paths. When the VM's InvVMDetails row is queued in the add DataObject, the OS row is
	 * built against that queued VM; otherwise the VM is looked up in the database for this
	 * computer.
	 */
	private void addOSDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
		String GUID = virtualMachineJSONObject.get(VM_OS_GUID.toString()).toString();
		Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
		Row VMDetailsRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMDetails", criteriaGUID);
		if (VMDetailsRow != null) {
			Row row = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMOSDetails", new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
			// A second OS entry for the same queued VM finds the queued OS row and changes
			// nothing, the IP address included.
			if (row == null) {
				Row VMOSRow = new Row("InvVMOSDetails");
				// The network row is read from the add DataObject, so the IP address is written
				// only if a network row for this VM is already queued in this run.
				Row VMNetworkRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMNetwork", new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
		    	VMOSRow.set("VM_ID", VMDetailsRow.get("VM_ID"));
		    	VMOSRow.set("OPERATING_SYSTEM", virtualMachineJSONObject.get(VM_OS_NAME.toString()).toString());
		    	VMOSRow.set("OS_VERSION", virtualMachineJSONObject.get(VM_OS_VERSION.toString()).toString());
		    	inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMOSRow);
		    	if (VMNetworkRow != null) {
		    		VMNetworkRow.set("IP_ADDRESS", virtualMachineJSONObject.get(VM_IP_ADDRESS.toString()).toString());
		    		// The network row is still in the add DataObject, so the IP change is applied
		    		// there with updateRow rather than through the update DataObject.
		    		inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().updateRow(VMNetworkRow);
		    	}
			}
		} else {
		    // Left joins on network and OS details let a stored VM match even when it has neither
		    // row, which is what lets updateOSDetails fall back here for a VM with no stored OS
		    // row.
		    SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
			query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("InvVirtualMachine", "InvVMNetwork", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("InvVirtualMachine", "InvVMOSDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
		    query.addSelectColumn(Column.getColumn(null, "*"));
	        Criteria criteria  = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_OS_GUID.toString()).toString(), QueryConstants.EQUAL,false));
	    	query.setCriteria(criteria);
	        DataObject dobj = DataAccess.get(query);
	        // A GUID found neither queued nor stored for this computer is ignored.
	        if (dobj != null && !dobj.isEmpty()) {
	        	Row VMNetworkRow = dobj.getRow("InvVMNetwork");
	        	Row VMOSOldRow = dobj.getRow("InvVMOSDetails");
	        	// VM_ID is taken from the InvVirtualMachine row because the left-joined OS row may
	        	// be absent.
	        	Object vmID = dobj.getRow("InvVirtualMachine").get("VM_ID");
	        	Row row = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRow("InvVMOSDetails", new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), vmID, QueryConstants.EQUAL));
	        	// An OS row is created only when none exists in the database and none is queued.
	        	// This keeps one OS row per VM even if the same GUID is added twice. The IP address
	        	// is written only when the VM has a stored network row.
	        	if (row == null && VMOSOldRow == null) {
					Row VMOSRow = new Row("InvVMOSDetails");
			    	VMOSRow.set("VM_ID", vmID);
			    	VMOSRow.set("OPERATING_SYSTEM", virtualMachineJSONObject.get(VM_OS_NAME.toString()).toString());
			    	VMOSRow.set("OS_VERSION", virtualMachineJSONObject.get(VM_OS_VERSION.toString()).toString());
			    	inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(VMOSRow);
			    	if (VMNetworkRow != null) {
			    		VMNetworkRow.set("IP_ADDRESS", virtualMachineJSONObject.get(VM_IP_ADDRESS.toString()).toString());
			            // Here the network row comes from the database, so its change is merged
			            // into the update DataObject while the new OS row goes to the add
			            // DataObject.
			            dobj.updateRow(VMNetworkRow);
			            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
			    	}
	        	}
	        }
		}
	}
	
	/**
	 * The network join is a left join, so a VM without a network row still matches and only its OS
	 * fields change.
	 */
	private void updateOSDetails(JSONObject virtualMachineJSONObject) throws DataAccessException, JSONException {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
		query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("InvVirtualMachine", "InvVMOSDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("InvVirtualMachine", "InvVMNetwork", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
	    query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria  = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(VM_OS_GUID.toString()).toString(), QueryConstants.EQUAL,false));
    	query.setCriteria(criteria);
        DataObject dobj = DataAccess.get(query);
        // This update needs the VM and its OS row to exist. The network row's IP change, when the
        // VM has a network row, is applied to the update DataObject after the merge.
        if (dobj != null && !dobj.isEmpty()) {
        	Row VMOSRow = dobj.getRow("InvVMOSDetails");
        	Row VMNetworkRow = dobj.getRow("InvVMNetwork");
        	VMOSRow.set("OPERATING_SYSTEM", virtualMachineJSONObject.get(VM_OS_NAME.toString()).toString());
	    	VMOSRow.set("OS_VERSION", virtualMachineJSONObject.get(VM_OS_VERSION.toString()).toString());
            dobj.updateRow(VMOSRow);
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
            if (VMNetworkRow != null) {
                VMNetworkRow.set("IP_ADDRESS", virtualMachineJSONObject.get(VM_IP_ADDRESS.toString()).toString());
                inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(VMNetworkRow);
            }
        } else {
        	// A VM stored without an OS row reaches this fallback, where the left-joined lookup in
        	// addOSDetails creates the OS row and fills in the IP address when a network row
        	// exists.
        	addOSDetails(virtualMachineJSONObject);
        }
	}		
	
	/**
	 * Returns the value as a Long when its string form is made only of digits, and 0 otherwise.
	 * For example 4096 or "4096" give 4096, while null, JSON null (whose toString is "null"), "",
	 * "-1" and "1.5" all give 0. A digit string too long for a long, such as twenty nines, passes
	 * the digit check but makes Long.parseLong throw NumberFormatException.
	 */
	public static Long checkValueLong(Object temp) {
		if(temp != null && (temp == null || StringUtils.isNumeric(temp.toString()))){
		    return Long.parseLong(temp.toString());
		} else {
			return (long) 0;
		}
	}
	
	/**
	 * Treats null, "-" and "--" as 0 and parses anything else with Integer.parseInt, so "7" gives
	 * 7 while "" or "abc" throws NumberFormatException.
	 */
	public static int checkValueint(String temp) {
		if(temp != null && temp.compareTo("-") != 0 && temp.compareTo("--") != 0){
		   return Integer.parseInt(temp);
		} else {
			   return 0;
		}
	}
}
