/*
 * Turns agent-reported virtual machine inventory, which is JSON keyed by class ID, into row
 * additions, row updates and delete queries that are attached to each InventoryData.
 * populateVirtualMachineData runs one pass per class in a fixed order: computer system, memory,
 * processor, network, then OS. Each pass picks the resources that carry that class and loads their
 * stored VM rows with one joined select. It then applies, per resource, either the diff-scan
 * entries ("0" added, "1" removed, "2" updated) or the full-scan array. The instance fields carry
 * new rows and deletion state from one pass to the next, so later passes can attach component rows
 * to VMs added earlier, and they are reset after the last pass.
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
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold state: the three fields below are filled during populateVirtualMachineData and
 * cleared at its end, so a direct call to the public populateVM leaves that state in place for
 * whatever runs next on the same instance.
 */
public class InvVirtualmachineBulkPopulator {
    
    /**
     * Holds every row added so far in the current run, merged in by setVMAdditionDataToDO; the add
     * methods look here for VMs added by the computer-system pass and skip rows already present.
     */
    private DataObject invVMAddDO = new WritableDataObject();
    /**
     * Accumulates the update DataObjects that are also handed to invData during a run, merged in
     * through setVMUpdatationDataToDO.
     */
    private DataObject invVMUpdateDO = new WritableDataObject();
    /**
     * Resource IDs whose full scan lacked computer-system data, filled during the computer-system
     * pass; later passes in the same run leave those resources out of their applicable list.
     */
    private ArrayList deleteList = new ArrayList();
    private static String sourceClass = "InvVirtualMachineBulkPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * The five passes run in this order because later ones depend on earlier ones. Memory,
     * processor and network rows find VMs that the computer-system pass just added through
     * invVMAddDO, and the OS pass writes IP_ADDRESS onto network rows that the network pass added.
     * In any other order those lookups would find nothing for new VMs.
     */
    public void populateVirtualMachineData(ArrayList<InventoryData> invDataList){
    
        populateVM(invDataList,InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID);
        populateVM(invDataList,InvSecurityConstants.VM_MEMORY_CLASS_ID);
        populateVM(invDataList,InvSecurityConstants.VM_PROCESSOR_CLASS_ID);
        populateVM(invDataList,InvSecurityConstants.VM_NETWORK_CLASS_ID);
        populateVM(invDataList,InvSecurityConstants.VM_OS_CLASS_ID);
        // Clearing the shared state lets the next call start empty; the passes above rely on it
        // only within one call.
        invVMAddDO = new WritableDataObject();
        invVMUpdateDO = new WritableDataObject();
        deleteList = new ArrayList();
    }
    
    /**
     * Handles one class across the batch in two loops. The first sorts resources into those to
     * process and those whose VMs are all to be deleted, and loads the stored rows once for the
     * whole batch. The second hands each resource to populateVMDetails and catches failures per
     * resource, so one bad resource does not stop the rest.
     */
    public void populateVM(ArrayList<InventoryData> invDataList,Integer classID){
        String sourceMethod = "populateVMDetails";
        // Resource IDs that carry data for this class and are to be processed in this pass.
        ArrayList applicableList = new ArrayList();
        // Resource IDs whose VMs are all to be deleted; this is filled only in the computer-system
        // pass.
        ArrayList deletionList = new ArrayList();
        // Stays null if the batch select below fails.
        DataObject vmOldDO = null;
        try {
            for (InventoryData invData : invDataList) {
                // Invalid entries go into neither list, so populateVMDetails does nothing for them
                // in the second loop.
                if (invData.isValidData()) {
                    JSONObject inventoryData = invData.agentData;
                    if (inventoryData.has(classID.toString())) {
                        // A full-scan resource already in deleteList is skipped, while a diff-scan
                        // resource is always taken. Because deleteList is filled only in the
                        // computer-system pass, this keeps the later passes away from full-scan
                        // resources that sent no computer-system data.
                        if (!(deleteList.contains(invData.resourceID) && !invData.isDiffScan)) {
                            applicableList.add(invData.resourceID);
                        }
                    } else {
                        // Only a full scan that omits the computer-system class marks the
                        // resource; a diff scan missing the key marks nothing. The ID goes into
                        // the pass-local deletionList, used by the second loop, and into the
                        // instance deleteList, read by the later passes.
                        if (!invData.isDiffScan && (classID == InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID && !invData.isDiffScan)) {
                            deletionList.add(invData.resourceID);
                            deleteList.add(invData.resourceID);
                        }
                    }
                }
            }
           // One select serves the whole batch; if it throws, the error is logged and the loop
           // below still runs with vmOldDO null.
           vmOldDO = getInvVMDO(invDataList, applicableList,classID);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing virtual machine Data and getting DO :", e);
        }
    
        // Runs over the whole batch rather than applicableList only, so that resources in
        // deletionList get their delete query too.
        for(InventoryData invData : invDataList)
        {
            try {
                populateVMDetails(applicableList, invData, vmOldDO,classID,deletionList);
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Virtual machine data for " + invData.computerName, e);
                // Error code 2000 with this message flags the resource as failed for VM data.
                invData.errorCode = 2000l;
                invData.failureMsg = "Problem in populating Virtual Machine data";
            }
        }
    }
    
    /**
     * Applies one class's data for one resource. A resource in applicableList gets its added,
     * removed and updated entries (diff scan) or its full array (full scan) turned into rows and
     * queries on invData. Any other resource gets an all-VM delete only when it is listed in
     * deletionList. vmOldDO is the batch snapshot from getInvVMDO; new rows go both to invData and
     * to invVMAddDO.
     */
    public void populateVMDetails(ArrayList<InventoryData> applicableList , InventoryData invData, DataObject vmOldDO,Integer class_ID,ArrayList deletionList){ 
        String sourceMethod = "populateVMDetails";
        
        try{
            if(applicableList.contains(invData.resourceID)){
                  // All four arrays start empty, so the branches below that do not apply are
                  // skipped by their length checks.
                  JSONArray addedVirtualMachineData = new JSONArray();
                  JSONArray removedVirtualMachineData = new JSONArray();
                  JSONArray updatedVirtualMachineData = new JSONArray();
                  JSONArray fullScanVirtualMachineData = new JSONArray();
         
                  if (invData.isDiffScan) {
                    // diff scan data: "0" added, "1" removed, "2" updated entries
                    JSONObject virtualMachineData = invData.agentData.optJSONObject(class_ID.toString());
                    // A missing value for the class, or one that is not an object, leaves all
                    // three arrays empty and nothing happens for this resource.
                    if(virtualMachineData!= null){
                                     
                        if(virtualMachineData.has("0")){
                            // optJSONArray returns null when the value is not an array; the null
                            // checks below treat that the same as an empty array.
                            addedVirtualMachineData = virtualMachineData.optJSONArray("0");  
                        }
                        if(virtualMachineData.has("1")){
                            removedVirtualMachineData = virtualMachineData.optJSONArray("1");           
                        }
                        if(virtualMachineData.has("2")){
                            updatedVirtualMachineData = virtualMachineData.optJSONArray("2");  
                        }
                    }
                }else{
                    // A full scan sends the class as a plain array of every current entry; this is
                    // null when the key holds no array, and the full-scan branch is then skipped.
                    fullScanVirtualMachineData = invData.agentData.optJSONArray(class_ID.toString());
                }
                // Added entries are gathered into one DataObject for this resource, which is
                // handed to invData and merged into invVMAddDO after the loop.
                if(addedVirtualMachineData != null && addedVirtualMachineData.length() > 0){
                    DataObject additionData = new WritableDataObject();
                    int noOfVirtualMachineData = addedVirtualMachineData.length();
                    for(int i=0;i<noOfVirtualMachineData;i++){
                        JSONObject addedObject = addedVirtualMachineData.getJSONObject(i);
                        // A VM whose GUID is already among the stored rows is not added again.
                        // When any resource in the batch has "2" entries, vmOldDO holds only the
                        // VMs named in those entries (see getInvVMDO), so this check sees only
                        // those.
                        if(class_ID == InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID){
                            Row row = vmOldDO.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "GUID"), addedObject.get(InvSecurityConstants.VM_GUID.toString()).toString(), QueryConstants.EQUAL));
                            if(row == null){
                                additionData = addVirtualMachine(addedObject,invData.resourceID,additionData,vmOldDO);
                            }
                        }else if( class_ID == InvSecurityConstants.VM_MEMORY_CLASS_ID){
                            String GUID= addedObject.get(InvSecurityConstants.VM_MEMORY_GUID.toString()).toString();
                            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
                            Row VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
                            // A component row is skipped only when the VM is stored and already
                            // has that component. A VM not found in vmOldDO still goes to
                            // addMemoryDetails, which also looks for VMs added earlier in this run
                            // through invVMAddDO.
                            if(VMDetailsRow != null){
                                Row memoryRow = vmOldDO.getRow("InvVMMemory",new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
                                if(memoryRow == null){
                                    additionData = addMemoryDetails(addedObject,invData.resourceID,additionData,vmOldDO);
                                }
                            }else{
                                additionData = addMemoryDetails(addedObject,invData.resourceID,additionData,vmOldDO);

                            }
                        }else if(class_ID == InvSecurityConstants.VM_PROCESSOR_CLASS_ID){
                            String GUID= addedObject.get(InvSecurityConstants.VM_PROCESSOR_GUID.toString()).toString();
                            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
                            Row VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
                            // Same rule as for memory: the entry is added unless the stored VM
                            // already has a processor row.
                            if( VMDetailsRow != null){
                                Row processorRow = vmOldDO.getRow("InvVMProcessor",new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
                                if(processorRow == null){
                                    additionData = addProcessorDetails(addedObject,invData.resourceID,additionData,vmOldDO);
                                }
                            }else{
                                additionData = addProcessorDetails(addedObject,invData.resourceID,additionData,vmOldDO);
                            }
                        }else if(class_ID == InvSecurityConstants.VM_NETWORK_CLASS_ID){
                            String GUID= addedObject.get(InvSecurityConstants.VM_NETWORK_GUID.toString()).toString();
                            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
                            Row VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
                            // Same rule again for the network row of the VM.
                            if( VMDetailsRow != null){
                                Row networkRow = vmOldDO.getRow("InvVMNetwork",new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
                                if(networkRow == null){
                                   additionData = addNetworkDetails(addedObject,invData.resourceID,additionData,vmOldDO);
                                }
                            }else{
                               additionData = addNetworkDetails(addedObject,invData.resourceID,additionData,vmOldDO);    
                            }
                        }else if(class_ID == InvSecurityConstants.VM_OS_CLASS_ID){
                            String GUID= addedObject.get(InvSecurityConstants.VM_OS_GUID.toString()).toString();
                            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
                            Row VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
                            if( VMDetailsRow != null){
                                Row osRow = vmOldDO.getRow("InvVMOSDetails", new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
                                if(osRow == null){
                                    // addOSDetails also receives invData because it may queue an
                                    // update of the VM's network IP alongside the new OS row.
                                    additionData = addOSDetails(addedObject,invData.resourceID,additionData,invData,vmOldDO);
                                }
                            }else{
                                additionData = addOSDetails(addedObject,invData.resourceID,additionData,invData,vmOldDO);
                            }
                        }
                    }
                    // This is pushed even when every entry was skipped, in which case additionData
                    // is empty.
                    invData.setAdditionDataToDO(additionData);
                    setVMAdditionDataToDO(additionData);
                }
                // Removals become one delete query whose criteria OR together one (computer, GUID)
                // pair per entry. For GUIDs g1 and g2 on resource 7 this gives (COMPUTER_ID=7 AND
                // GUID=g1) OR (COMPUTER_ID=7 AND GUID=g2).
                if(removedVirtualMachineData != null && removedVirtualMachineData.length() > 0){
                    int noOfVirtualMachineData = removedVirtualMachineData.length();
                    Criteria deleteCriteria = null;
                    DeleteQuery deleteQuery = null;
                    // For every class except OS, the query deletes the InvVirtualMachine row
                    // itself, joined to InvVMDetails for the GUID match. OS removals delete only
                    // the InvVMOSDetails row, joined to both tables so the query can reach GUID
                    // and COMPUTER_ID.
                    if(class_ID != InvSecurityConstants.VM_OS_CLASS_ID){
                        deleteQuery = new DeleteQueryImpl("InvVirtualMachine");
                        deleteQuery.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[]{"VM_ID"},new String[]{"VM_ID"}, Join.INNER_JOIN));
                    }else{
                        deleteQuery = new DeleteQueryImpl("InvVMOSDetails");
                        deleteQuery.addJoin(new Join("InvVMOSDetails", "InvVMDetails", new String[]{"VM_ID"},new String[]{"VM_ID"}, Join.INNER_JOIN));
                        deleteQuery.addJoin(new Join("InvVMOSDetails", "InvVirtualMachine", new String[]{"VM_ID"},new String[]{"VM_ID"}, Join.INNER_JOIN));

                    }
                    for(int i=0,n=noOfVirtualMachineData;i<n;i++){
                        JSONObject removedObject = removedVirtualMachineData.getJSONObject(i);
                        Criteria criteria = deleteVirtualMachine(removedObject, invData.resourceID, class_ID);
                        deleteCriteria = deleteCriteria == null ? criteria :deleteCriteria.or(criteria);
                    }
                    if(deleteCriteria != null){
                        deleteQuery.setCriteria(deleteCriteria);
                        invData.addDeleteQuery(deleteQuery);
                    }
                }
                // Each updated entry goes straight to its class's update method. That method looks
                // the VM up among this resource's stored VM IDs and falls back to adding when
                // nothing is stored.
                if(updatedVirtualMachineData != null && updatedVirtualMachineData.length() > 0){
                    int noOfVirtualMachineData = updatedVirtualMachineData.length();
                    for(int i=0;i<noOfVirtualMachineData;i++){
                        JSONObject updatedObj = updatedVirtualMachineData.getJSONObject(i);
                        if(class_ID == InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID){
                            updateVirtualMachine(updatedObj,invData,vmOldDO);
                        }else if(class_ID==InvSecurityConstants.VM_MEMORY_CLASS_ID){
                            updateMemoryDetails(updatedObj,invData,vmOldDO);
                        }else if(class_ID==InvSecurityConstants.VM_PROCESSOR_CLASS_ID){
                            updateProcessorDetails(updatedObj,invData,vmOldDO);
                        }else if(class_ID==InvSecurityConstants.VM_NETWORK_CLASS_ID){
                            updateNetworkDetails(updatedObj,invData,vmOldDO);
                        }else if(class_ID==InvSecurityConstants.VM_OS_CLASS_ID){
                            updateOSDetails(updatedObj,invData,vmOldDO);
                        }
                    }
                }
                // A full scan is the complete current list for the class: each entry found in the
                // stored rows is updated, and every other entry is added.
                if (fullScanVirtualMachineData != null && fullScanVirtualMachineData.length() > 0) {
                    DataObject additionData = new WritableDataObject();
                    int noOfVirtualMachineData = fullScanVirtualMachineData.length();
                    // Starts as every stored VM_ID of this resource; the computer-system branch
                    // removes each matched VM. For example, stored IDs 11, 12 and 13 with a scan
                    // matching 11 and 13 leave [12].
                    List vmIDs = getVMIDList(invData.resourceID, vmOldDO);
                    for(int i=0;i<noOfVirtualMachineData;i++){
                        JSONObject newObj = fullScanVirtualMachineData.getJSONObject(i);
                        if(class_ID==InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID){
                            Criteria criteria = new Criteria(Column.getColumn("InvVMDetails", "GUID"), newObj.get(InvSecurityConstants.VM_GUID.toString()).toString(), QueryConstants.EQUAL, false);
                            Row VMRow = vmOldDO.getRow("InvVMDetails", criteria);
                            if(VMRow != null){
                                updateVirtualMachine(newObj,invData,vmOldDO);
                                // remove(Object) drops the ID by equality rather than by index,
                                // because the row value is an object.
                                vmIDs.remove(VMRow.get("VM_ID"));
                            }else{
                                additionData = addVirtualMachine(newObj, invData.resourceID, additionData, vmOldDO);
                            }
                        }else if(class_ID==InvSecurityConstants.VM_MEMORY_CLASS_ID){
                            // When the lookup finds a row, the entry is updated; the update method
                            // still falls back to adding when the component row itself is not
                            // stored.
                            Criteria criteria = new Criteria(Column.getColumn("InvVMDetails", "GUID"), newObj.get(InvSecurityConstants.VM_MEMORY_GUID.toString()).toString(), QueryConstants.EQUAL, false);
                            Row VMRow = vmOldDO.getRow("InvVMDetails", criteria);
                            if( VMRow != null){
                                updateMemoryDetails(newObj,invData,vmOldDO);
                            }else{
                                additionData = addMemoryDetails(newObj,invData.resourceID,additionData,vmOldDO);
                            }
                        }else if(class_ID==InvSecurityConstants.VM_PROCESSOR_CLASS_ID){
                            Criteria criteria = new Criteria(Column.getColumn("InvVMDetails", "GUID"), newObj.get(InvSecurityConstants.VM_PROCESSOR_GUID.toString()).toString(), QueryConstants.EQUAL, false);
                            Row VMRow = vmOldDO.getRow("InvVMProcessor", criteria);
                            if( VMRow != null){
                                updateProcessorDetails(newObj,invData,vmOldDO);
                            }else{
                                additionData = addProcessorDetails(newObj,invData.resourceID,additionData,vmOldDO);
                            }
                        }else if(class_ID==InvSecurityConstants.VM_NETWORK_CLASS_ID){
                            Criteria criteria = new Criteria(Column.getColumn("InvVMDetails", "GUID"), newObj.get(InvSecurityConstants.VM_NETWORK_GUID.toString()).toString(), QueryConstants.EQUAL, false);
                            Row VMRow = vmOldDO.getRow("InvVMNetwork", criteria);
                            if( VMRow != null){
                                updateNetworkDetails(newObj,invData,vmOldDO);
                            }else{
                                additionData = addNetworkDetails(newObj,invData.resourceID,additionData,vmOldDO);    
                            }
                        }else if(class_ID==InvSecurityConstants.VM_OS_CLASS_ID){
                            Criteria criteria = new Criteria(Column.getColumn("InvVMDetails", "GUID"), newObj.get(InvSecurityConstants.VM_OS_GUID.toString()).toString(), QueryConstants.EQUAL, false);
                            Row VMRow = vmOldDO.getRow("InvVMOSDetails", criteria);
                            if(VMRow != null){
                                updateOSDetails(newObj,invData,vmOldDO);
                            }else{
                                additionData = addOSDetails(newObj,invData.resourceID,additionData,invData,vmOldDO);
                            }
                        }
                    }
                    // Unlike the diff-scan branch, this branch pushes the addition data only when
                    // something was actually added.
                    if(additionData != null && !additionData.isEmpty()){
                        invData.setAdditionDataToDO(additionData);
                        setVMAdditionDataToDO(additionData);
                    }
                    // Leftover VMs are deleted only in the computer-system pass and only when at
                    // least one is left.
                    if(class_ID==InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID){
                        if (vmIDs != null && !vmIDs.isEmpty()) {
                            deleteVirtualMachineData(invData, vmIDs);//No I18N
                            deleteVirtualMachineOSData(invData, vmIDs);//No I18N
                        }
                    }
                }
            }else{
                // Reached only for resources outside applicableList. deletionList is non-empty
                // only in the computer-system pass, where it queues removal of every
                // InvVirtualMachine row of a full-scan resource that sent no computer-system data.
                if(deletionList.contains(invData.resourceID)){
                    DeleteQuery deleteQuery = new DeleteQueryImpl("InvVirtualMachine");
                    Criteria deleteCriteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"),invData.resourceID, QueryConstants.EQUAL);
                    deleteQuery.setCriteria(deleteCriteria);
                    invData.addDeleteQuery(deleteQuery);
                }
            }
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating Virtual Machine data for " + invData.computerName , e);
            invData.errorCode = 2000l;
            invData.failureMsg = "Problem in populating Virtual Machine data";
        }
    }
    
    /**
     * Builds the three rows of a new VM (InvVirtualMachine, InvVMDetails and
     * InvVMAdditionalDetails) into additionData and returns it. A GUID already present in
     * additionData or in invVMAddDO is skipped and additionData is returned unchanged. Stored rows
     * are not checked here; the callers look in vmOldDO before calling.
     */
    private DataObject addVirtualMachine(JSONObject virtualMachineJSONObject, Long resourceID,DataObject additionData,DataObject vmOldDO) throws DataAccessException, JSONException {

        Row row = additionData.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(InvSecurityConstants.VM_GUID.toString()).toString(), QueryConstants.EQUAL));
        Row newAddedRow = invVMAddDO.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(InvSecurityConstants.VM_GUID.toString()).toString(), QueryConstants.EQUAL));
        if (row == null && newAddedRow == null) {
            Row VMRow = new Row("InvVirtualMachine");
            Long VMPlatformID = InvVMDataPopulator.setPlatformID(virtualMachineJSONObject.get(InvSecurityConstants.VM_PLATFORM.toString()).toString());
            VMRow.set("COMPUTER_ID", resourceID);
            VMRow.set("VM_PLATFORM", VMPlatformID);

            Row VMDetailsRow = new Row("InvVMDetails");
            // The details row and the additional-details row both take VM_ID from the new
            // InvVirtualMachine row, which ties the three rows of one VM together.
            VMDetailsRow.set("VM_ID", VMRow.get("VM_ID"));
            VMDetailsRow.set("VM_INSTANCE_ID", 123);
            VMDetailsRow.set("NAME", virtualMachineJSONObject.get(InvSecurityConstants.VM_NAME.toString()).toString());
            VMDetailsRow.set("CAPTION", virtualMachineJSONObject.get(InvSecurityConstants.VM_CAPTION.toString()).toString());
            VMDetailsRow.set("GUID", virtualMachineJSONObject.get(InvSecurityConstants.VM_GUID.toString()).toString());
            // Missing or non-numeric dates and uptimes are stored as 0 by checkValueLong.
            VMDetailsRow.set("INSTALLED_DATE", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_INSTALLED_DATE.toString())));

            Row VMAdditionalDetailsRow = new Row("InvVMAdditionalDetails");
            VMAdditionalDetailsRow.set("VM_ID", VMRow.get("VM_ID"));
            VMAdditionalDetailsRow.set("UP_TIME", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_UP_TIME.toString())));
            // Health state, enabled state and notes are stored as the reported text, with no
            // numeric check.
            VMAdditionalDetailsRow.set("HEALTH_STATUS_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_HEALTH_STATE.toString()).toString());
            VMAdditionalDetailsRow.set("ENABLED_STATUS_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_ENABLED_STATE.toString()).toString());
            VMAdditionalDetailsRow.set("SUB_TYPE_ID", InvVMDataPopulator.setSubTypeID(virtualMachineJSONObject.get(InvSecurityConstants.VM_SUB_TYPE.toString())));
            VMAdditionalDetailsRow.set("NOTES", virtualMachineJSONObject.get(InvSecurityConstants.VM_NOTES.toString()).toString());

            additionData.addRow(VMRow);
            additionData.addRow(VMDetailsRow);
            additionData.addRow(VMAdditionalDetailsRow);

        }
        return additionData;
    }
    
       /**
        * Updates a stored VM's three rows from a reported entry, found by GUID among this
        * resource's VM IDs. Each row is updated through its own DataObject taken from vmOldDO, and
        * each is handed to invData and merged into invVMUpdateDO. Any exception is caught inside,
        * so callers never see one.
        */
       private void updateVirtualMachine(JSONObject virtualMachineJSONObject,InventoryData invData,DataObject vmOldDO) throws JSONException, DataAccessException {  
        DataObject updateDO = null;
        String sourceMethod = "updateVirtualMachine";
        try {
            List vmID = getVMIDList(invData.resourceID, vmOldDO);
            String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_GUID.toString()).toString();
            Row VMDetailsRow = null;
            // With no stored VMs for this resource, the lookup is skipped and the entry is added
            // instead.
            if (vmID != null && !vmID.isEmpty()) {
                Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
                criteriaGUID = criteriaGUID.and(new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), vmID.toArray(), QueryConstants.IN));
                VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
            }
            if (VMDetailsRow != null) {
                Criteria crit = new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL);
                ArrayList list = new ArrayList();
                list.add("InvVirtualMachine");
                list.add("InvVMDetails");
                list.add("InvVMAdditionalDetails");
                updateDO = vmOldDO.getDataObject(list, VMDetailsRow);
                VMDetailsRow.set("VM_INSTANCE_ID", 123);
                VMDetailsRow.set("NAME", virtualMachineJSONObject.get(InvSecurityConstants.VM_NAME.toString()).toString());
                VMDetailsRow.set("CAPTION", virtualMachineJSONObject.get(InvSecurityConstants.VM_CAPTION.toString()).toString());
                VMDetailsRow.set("GUID", virtualMachineJSONObject.get(InvSecurityConstants.VM_GUID.toString()).toString());
                VMDetailsRow.set("INSTALLED_DATE", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_INSTALLED_DATE.toString())));
                updateDO.updateRow(VMDetailsRow);
                invData.setUpdatationDataToDO(updateDO);
                setVMUpdatationDataToDO(updateDO);

                // The platform is kept on InvVirtualMachine, so it is updated in a second step for
                // the same VM_ID.
                Row VMRow = vmOldDO.getRow("InvVirtualMachine", crit);
                updateDO = vmOldDO.getDataObject(list, VMRow);
                Long VMPlatformID = InvVMDataPopulator.setPlatformID(virtualMachineJSONObject.get(InvSecurityConstants.VM_PLATFORM.toString()).toString());
                VMRow.set("VM_PLATFORM", VMPlatformID);
                updateDO.updateRow(VMRow);
                invData.setUpdatationDataToDO(updateDO);
                setVMUpdatationDataToDO(updateDO);

                // Uptime, health, enabled state, sub type and notes are refreshed on the
                // additional-details row in a third step.
                Row VMAdditionalDetailsRow = vmOldDO.getRow("InvVMAdditionalDetails", crit);
                updateDO = vmOldDO.getDataObject(list, VMAdditionalDetailsRow);
                VMAdditionalDetailsRow.set("UP_TIME", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_UP_TIME.toString())));
                VMAdditionalDetailsRow.set("HEALTH_STATUS_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_HEALTH_STATE.toString()).toString());
                VMAdditionalDetailsRow.set("ENABLED_STATUS_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_ENABLED_STATE.toString()).toString());
                VMAdditionalDetailsRow.set("SUB_TYPE_ID", InvVMDataPopulator.setSubTypeID(virtualMachineJSONObject.get(InvSecurityConstants.VM_SUB_TYPE.toString())));
                VMAdditionalDetailsRow.set("NOTES", virtualMachineJSONObject.get(InvSecurityConstants.VM_NOTES.toString()).toString());
                updateDO.updateRow(VMAdditionalDetailsRow);
                invData.setUpdatationDataToDO(updateDO);
                setVMUpdatationDataToDO(updateDO);
            } else {
                // A GUID that is not stored for this resource, including one stored under another
                // computer, is added as a new VM of this resource.
                DataObject additionData = new WritableDataObject();
                additionData = addVirtualMachine(virtualMachineJSONObject, invData.resourceID, additionData, vmOldDO);
                invData.setAdditionDataToDO(additionData);
                setVMAdditionDataToDO(additionData);
            }
        } catch (Exception ex) {
            // Failures here are logged and flag the resource with errorCode 2000.
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while setting updateVirtualMachine : " + ex);
            invData.errorCode = 2000l;
            invData.failureMsg = "Problem in populating Virtual Machine data";
        }
    }
    
    /**
     * Builds the match for one removed entry: this resource's COMPUTER_ID together with the GUID
     * read under the class's own key from getGUID. The criteria refer to InvVirtualMachine and
     * InvVMDetails, so the caller's delete query must join both tables.
     */
    private static Criteria deleteVirtualMachine(JSONObject virtualMachineJSONObject, Long resourceID,Integer classID) throws JSONException, DataAccessException
    {
        Integer GUIDID = getGUID(classID);
   
        String GUID = virtualMachineJSONObject.get(GUIDID.toString()).toString();
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL));
	return deleteCriteria;
    }
    
    /**
     * Adds one InvVMMemory row for the VM whose GUID the entry carries. The VM is looked up first
     * among VMs added in this run, then among stored ones; if neither has it, nothing is added and
     * additionData is returned unchanged. A memory row for that VM already in additionData or
     * invVMAddDO also stops the add.
     */
    private DataObject addMemoryDetails(JSONObject virtualMachineJSONObject, Long resourceID,DataObject additionData,DataObject vmOldDO) throws DataAccessException, JSONException
    {
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_MEMORY_GUID.toString()).toString();
        Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
       
        // Checked first so that memory reported for a VM added earlier in this run attaches to
        // that VM's new VM_ID.
        Row VMDetailsRow = invVMAddDO.getRow("InvVMDetails",criteriaGUID);
        if(VMDetailsRow == null){
            VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
        }
        if(VMDetailsRow != null)
        {
            // Component rows are matched by VM_ID, in both the local and the run-wide addition
            // data.
            Row memoryRow = additionData.getRow("InvVMMemory",new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            Row memoryRowNew = invVMAddDO.getRow("InvVMMemory",new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            if(memoryRow == null && memoryRowNew == null){
                Row VMMemoryRow = new Row("InvVMMemory");
                VMMemoryRow.set("VM_ID",VMDetailsRow.get("VM_ID"));
                // Each MB value comes through checkValueLong, so a missing or non-numeric value
                // stores 0 MB and 0 GB.
                VMMemoryRow.set("ALLOCATED_MEMORY_MB", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_ALLOCATED_MEMORY.toString())));
                // The GB value is rounded to the nearest whole GB, so 1536 MB stores 2 GB.
                VMMemoryRow.set("ALLOCATED_MEMORY_GB",Math.round(((Long)VMMemoryRow.get("ALLOCATED_MEMORY_MB"))/1024f));
                VMMemoryRow.set("IS_DYNAMIC_MEMORY",virtualMachineJSONObject.get(InvSecurityConstants.VM_IS_DYNAMIC_MEMORY.toString()).toString());
                VMMemoryRow.set("MEMORY_LIMIT_MB", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_MEMORY_LIMIT.toString())));
                // Same rounding as above: 511 MB is about 0.499 GB and stores 0.
                VMMemoryRow.set("MEMORY_LIMIT_GB",Math.round(((Long)VMMemoryRow.get("MEMORY_LIMIT_MB"))/1024f));
                VMMemoryRow.set("RESERVATION_IN_MB", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_RESERVATION.toString())));
                VMMemoryRow.set("RESERVATION_IN_GB",Math.round(((Long)VMMemoryRow.get("RESERVATION_IN_MB"))/1024f));
                VMMemoryRow.set("WEIGHT", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_WEIGHT.toString())));
                VMMemoryRow.set("INSTANCE_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_MEMORY_INSTANCE_ID.toString()).toString());
                additionData.addRow(VMMemoryRow);
            } 
        }
        return additionData;
    }
    
    /**
     * Refreshes the stored memory row of a VM of this resource, or adds one through
     * addMemoryDetails when the VM or its memory row is not stored. Only InvVMMemory is listed for
     * the DataObject built for the update.
     */
    private void updateMemoryDetails(JSONObject virtualMachineJSONObject,InventoryData invData,DataObject vmOldDO) throws Exception
    {
        DataObject updateDO = null;
        
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_MEMORY_GUID.toString()).toString();
        List vmID = getVMIDList(invData.resourceID, vmOldDO);
        Row VMDetailsRow = null;
        if(vmID != null && !vmID.isEmpty()){
            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
            criteriaGUID = criteriaGUID.and(new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), vmID.toArray(), QueryConstants.IN));
            VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
        }
        // Both the VM and its memory row must be stored for an update; a stored VM without a
        // memory row takes the add path.
        if(VMDetailsRow != null && vmOldDO.getRow("InvVMMemory",new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL))!= null)
        {
            Row VMMemoryRow = vmOldDO.getRow("InvVMMemory",new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            ArrayList list = new ArrayList();
            list.add("InvVMMemory");
            updateDO = vmOldDO.getDataObject(list, VMMemoryRow);
            VMMemoryRow.set("ALLOCATED_MEMORY_MB", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_ALLOCATED_MEMORY.toString())));
            VMMemoryRow.set("ALLOCATED_MEMORY_GB",Math.round(((Long)VMMemoryRow.get("ALLOCATED_MEMORY_MB"))/1024f));
            VMMemoryRow.set("IS_DYNAMIC_MEMORY",virtualMachineJSONObject.get(InvSecurityConstants.VM_IS_DYNAMIC_MEMORY.toString()).toString());
            VMMemoryRow.set("MEMORY_LIMIT_MB", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_MEMORY_LIMIT.toString())));
            VMMemoryRow.set("MEMORY_LIMIT_GB",Math.round(((Long)VMMemoryRow.get("MEMORY_LIMIT_MB"))/1024f));
            VMMemoryRow.set("RESERVATION_IN_MB", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_RESERVATION.toString())));
            VMMemoryRow.set("RESERVATION_IN_GB",Math.round(((Long)VMMemoryRow.get("RESERVATION_IN_MB"))/1024f));
            VMMemoryRow.set("WEIGHT", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_WEIGHT.toString())));
            VMMemoryRow.set("INSTANCE_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_MEMORY_INSTANCE_ID.toString()).toString());
            updateDO.updateRow(VMMemoryRow);
            invData.setUpdatationDataToDO(updateDO);
            setVMUpdatationDataToDO(updateDO);
        } else {   
            DataObject additionData = new WritableDataObject();
            additionData = addMemoryDetails(virtualMachineJSONObject, invData.resourceID, additionData, vmOldDO);
            invData.setAdditionDataToDO(additionData);
            setVMAdditionDataToDO(additionData);
        }
    }
    
    /**
     * Follows the same lookup and duplicate rules as addMemoryDetails, for one InvVMProcessor row.
     * Limit and reserve percentages go through checkValueint, so a value such as "12.5" stores 0
     * because it is not all digits.
     */
    private DataObject addProcessorDetails(JSONObject virtualMachineJSONObject, Long resourceID,DataObject additionData,DataObject vmOldDO) throws DataAccessException, JSONException
    {
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_GUID.toString()).toString();
        Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
        
        Row VMDetailsRow = invVMAddDO.getRow("InvVMDetails",criteriaGUID);
        if(VMDetailsRow == null){
            VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
        }
        if(VMDetailsRow != null)
        {
            Row processorRow = additionData.getRow("InvVMProcessor",new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            Row processorRowNew = invVMAddDO.getRow("InvVMProcessor",new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            if(processorRow == null && processorRowNew == null) 
            { 
                Row VMProcessorRow = new Row("InvVMProcessor");
                VMProcessorRow.set("VM_ID",VMDetailsRow.get("VM_ID"));
                VMProcessorRow.set("INSTANCE_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_INSTANCE_ID.toString()).toString());
                VMProcessorRow.set("LOGICAL_PROCESSOR_COUNT", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_COUNT.toString())));
                VMProcessorRow.set("LIMIT_PERCENT", checkValueint(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_LIMIT.toString())));
                VMProcessorRow.set("RESERVE_PERCENT", checkValueint(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_RESERVATION.toString())));
                VMProcessorRow.set("RELATIVE_WEIGHT", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_WEIGHT.toString())));
                additionData.addRow(VMProcessorRow);
            }
        }
        return additionData;
    }
    
    /**
     * Same shape as updateMemoryDetails for the processor row: it updates when both the VM and its
     * processor row are stored for this resource, and adds otherwise.
     */
    private void updateProcessorDetails(JSONObject virtualMachineJSONObject,InventoryData invData,DataObject vmOldDO) throws Exception
    {
        DataObject updateDO = null;
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_GUID.toString()).toString();
        List vmID = getVMIDList(invData.resourceID, vmOldDO);
        Row VMDetailsRow = null;
        if(vmID != null && !vmID.isEmpty()){
            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
            criteriaGUID = criteriaGUID.and(new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), vmID.toArray(), QueryConstants.IN));
            VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
        }
        if(VMDetailsRow != null && vmOldDO.getRow("InvVMProcessor",new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL)) != null)
        {
            Row VMProcessorRow = vmOldDO.getRow("InvVMProcessor",new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            ArrayList list = new ArrayList();
            list.add("InvVMProcessor");
            updateDO = vmOldDO.getDataObject(list, VMProcessorRow);
            VMProcessorRow.set("INSTANCE_ID", virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_INSTANCE_ID.toString()).toString());
            VMProcessorRow.set("LOGICAL_PROCESSOR_COUNT", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_COUNT.toString())));
            VMProcessorRow.set("LIMIT_PERCENT", checkValueint(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_LIMIT.toString())));
            VMProcessorRow.set("RESERVE_PERCENT", checkValueint(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_RESERVATION.toString())));
            VMProcessorRow.set("RELATIVE_WEIGHT", checkValueLong(virtualMachineJSONObject.get(InvSecurityConstants.VM_PROCESSOR_WEIGHT.toString())));
            updateDO.updateRow(VMProcessorRow);
            invData.setUpdatationDataToDO(updateDO);
            setVMUpdatationDataToDO(updateDO);
        } else {
            DataObject additionData = new WritableDataObject();
            additionData = addProcessorDetails(virtualMachineJSONObject, invData.resourceID, additionData, vmOldDO);
            invData.setAdditionDataToDO(additionData);
            setVMAdditionDataToDO(additionData);
        }
    }
    
    /**
     * Follows the same lookup and duplicate rules as addMemoryDetails, for one InvVMNetwork row.
     */
    private DataObject addNetworkDetails(JSONObject virtualMachineJSONObject, Long resourceID,DataObject additionData,DataObject vmOldDO) throws DataAccessException, JSONException
    {
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_NETWORK_GUID.toString()).toString();
        Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
        Row VMDetailsRow = invVMAddDO.getRow("InvVMDetails",criteriaGUID);
        if(VMDetailsRow == null){
            VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
        }
        if(VMDetailsRow != null)
        {
            Row networkRow = additionData.getRow("InvVMNetwork", new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));            
            Row networkRowNew = invVMAddDO.getRow("InvVMNetwork",new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            if(networkRow == null && networkRowNew == null){
                Row VMNetworkRow = new Row("InvVMNetwork");
                VMNetworkRow.set("VM_ID",VMDetailsRow.get("VM_ID"));
                VMNetworkRow.set("MAC_ADDRESS", virtualMachineJSONObject.get(InvSecurityConstants.VM_MAC_ADDRESS.toString()).toString());
                VMNetworkRow.set("IS_STATIC_MAC_ENABLE", virtualMachineJSONObject.get(InvSecurityConstants.VM_IS_STATIC_MAC_ENABLE.toString()).toString());
                // IP_ADDRESS starts as "--"; the IP is read from OS entries, so the OS pass writes
                // it later.
                VMNetworkRow.set("IP_ADDRESS", "--");
                additionData.addRow(VMNetworkRow);
            }    
        }
        return additionData;
    }
    
    /**
     * Updates the MAC address and static-MAC flag of the stored network row and leaves IP_ADDRESS
     * to the OS pass; otherwise it falls back to addNetworkDetails.
     */
    private void updateNetworkDetails(JSONObject virtualMachineJSONObject,InventoryData invData,DataObject vmOldDO) throws Exception
    {
        DataObject updateDO = null;
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_NETWORK_GUID.toString()).toString();
        List vmID = getVMIDList(invData.resourceID, vmOldDO);
        Row VMDetailsRow = null;
        if(vmID != null && !vmID.isEmpty()){
            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
            criteriaGUID = criteriaGUID.and(new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), vmID.toArray(), QueryConstants.IN));
            VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
        }
        if(VMDetailsRow != null && vmOldDO.getRow("InvVMNetwork",new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL)) != null)
        {
            Row VMNetworkRow = vmOldDO.getRow("InvVMNetwork",new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            ArrayList list = new ArrayList();
            list.add("InvVMNetwork");
            updateDO = vmOldDO.getDataObject(list, VMNetworkRow);
            VMNetworkRow.set("MAC_ADDRESS", virtualMachineJSONObject.get(InvSecurityConstants.VM_MAC_ADDRESS.toString()).toString());
            VMNetworkRow.set("IS_STATIC_MAC_ENABLE", virtualMachineJSONObject.get(InvSecurityConstants.VM_IS_STATIC_MAC_ENABLE.toString()).toString());
            updateDO.updateRow(VMNetworkRow);
            invData.setUpdatationDataToDO(updateDO);
            setVMUpdatationDataToDO(updateDO);
        } else {
            DataObject additionData = new WritableDataObject();
            additionData = addNetworkDetails(virtualMachineJSONObject, invData.resourceID, additionData, vmOldDO);
            invData.setAdditionDataToDO(additionData);
            setVMAdditionDataToDO(additionData);
        }
    }
    
     /**
      * Adds an InvVMOSDetails row and writes the reported IP onto the VM's network row. A VM added
      * in this run is found in invVMAddDO, along with the network row the network pass added for
      * it, if any. A stored VM is handled in the else branch, and a VM found in neither place gets
      * nothing.
      */
     private DataObject addOSDetails(JSONObject virtualMachineJSONObject, Long resourceID,DataObject additionData,InventoryData invData,DataObject vmOldDO) throws Exception
    {
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_GUID.toString()).toString();
        Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
        Row VMDetailsRow = invVMAddDO.getRow("InvVMDetails",criteriaGUID);
        // Only VMs added in this run are searched here; a stored VM goes to the else branch.
        if(VMDetailsRow != null){
            Row OSRow = additionData.getRow("InvVMOSDetails", new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            Row newOSRow = invVMAddDO.getRow("InvVMOSDetails",new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
            if(OSRow == null && newOSRow == null){
                Row VMOSRow = new Row("InvVMOSDetails");
                // Looks for the network row the network pass added for this new VM; when none
                // exists, the OS row is still added but no IP is written.
                DataObject updateDO = getVMNewNetworkDetail(new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL));
                if(updateDO != null && !updateDO.isEmpty()){
                    Row VMNetworkRow = updateDO.getRow("InvVMNetwork");
                    VMNetworkRow.set("IP_ADDRESS",virtualMachineJSONObject.get(InvSecurityConstants.VM_IP_ADDRESS.toString()).toString());
                    updateDO.updateRow(VMNetworkRow);
                    invData.setUpdatationDataToDO(updateDO);
                    setVMUpdatationDataToDO(updateDO);
                }
                VMOSRow.set("VM_ID",VMDetailsRow.get("VM_ID"));
                VMOSRow.set("OPERATING_SYSTEM", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_NAME.toString()).toString());
                VMOSRow.set("OS_VERSION", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_VERSION.toString()).toString());
                additionData.addRow(VMOSRow);
            }
        } else {
            Criteria criteria = new Criteria(Column.getColumn("InvVMDetails", "GUID"), virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_GUID.toString()).toString(), QueryConstants.EQUAL, false);
            // For a stored VM, the OS row takes its VM_ID from the network row when one is found,
            // else from the stored details row.
            Row VMNetworkRow = vmOldDO.getRow("InvVMNetwork", criteria);
            Row storedVMRow = vmOldDO.getRow("InvVMDetails", criteria);
            if (VMNetworkRow != null) {
                DataObject updateDO = null;
                ArrayList list = new ArrayList();
                list.add("InvVMNetwork");
                updateDO = vmOldDO.getDataObject(list, VMNetworkRow);
                VMNetworkRow.set("IP_ADDRESS",virtualMachineJSONObject.get(InvSecurityConstants.VM_IP_ADDRESS.toString()).toString());
                Row VMOSRow = new Row("InvVMOSDetails");
                VMOSRow.set("VM_ID",VMNetworkRow.get("VM_ID"));
                VMOSRow.set("OPERATING_SYSTEM", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_NAME.toString()).toString());
                VMOSRow.set("OS_VERSION", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_VERSION.toString()).toString());
                additionData.addRow(VMOSRow);
                updateDO.updateRow(VMNetworkRow);
                invData.setUpdatationDataToDO(updateDO);
                setVMUpdatationDataToDO(updateDO);
            } else if (storedVMRow != null) {
                Row VMOSRow = new Row("InvVMOSDetails");
                VMOSRow.set("VM_ID",storedVMRow.get("VM_ID"));
                VMOSRow.set("OPERATING_SYSTEM", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_NAME.toString()).toString());
                VMOSRow.set("OS_VERSION", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_VERSION.toString()).toString());
                additionData.addRow(VMOSRow);
            }
        }
        return additionData;
     }
    
    /**
     * Updates the stored OS row, and the stored network row's IP when one exists, for a VM of this
     * resource. Without a stored OS row it falls back to addOSDetails, which also sets the IP.
     */
    private void updateOSDetails(JSONObject virtualMachineJSONObject,InventoryData invData,DataObject vmOldDO) throws Exception
    {
        DataObject updateDO = null;
        String GUID = virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_GUID.toString()).toString();
        List vmID = getVMIDList(invData.resourceID, vmOldDO);
        Row VMDetailsRow = null;
        if(vmID != null && !vmID.isEmpty()){
            Criteria criteriaGUID = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL);
            criteriaGUID = criteriaGUID.and(new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), vmID.toArray(), QueryConstants.IN));
            VMDetailsRow = vmOldDO.getRow("InvVMDetails", criteriaGUID);
        }
        Row VMOSRow = null,VMNetworkRow = null;
       
        if(VMDetailsRow != null)
        {
            // Both lookups use the stored VM's VM_ID, and either one can come back null on its
            // own.
            Criteria criteria = new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL, false);
            VMOSRow = vmOldDO.getRow("InvVMOSDetails", criteria);
            criteria = new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMDetailsRow.get("VM_ID"), QueryConstants.EQUAL, false);
            VMNetworkRow = vmOldDO.getRow("InvVMNetwork", criteria);
        }
        // A stored VM without an OS row, or a VM not stored for this resource, takes the add path.
        if(VMOSRow != null)
        {
            ArrayList list = new ArrayList();
            list.add("InvVMOSDetails");
            updateDO = vmOldDO.getDataObject(list, VMOSRow);
            VMOSRow.set("OPERATING_SYSTEM", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_NAME.toString()).toString());
            VMOSRow.set("OS_VERSION", virtualMachineJSONObject.get(InvSecurityConstants.VM_OS_VERSION.toString()).toString());
            updateDO.updateRow(VMOSRow);
            invData.setUpdatationDataToDO(updateDO);
            setVMUpdatationDataToDO(updateDO);
            
            if(VMNetworkRow != null){
                // The list now holds both InvVMOSDetails and InvVMNetwork when the DataObject for
                // the IP update is built.
                list.add("InvVMNetwork");
                DataObject ipUpdateDO = new WritableDataObject();
                ipUpdateDO = vmOldDO.getDataObject(list, VMNetworkRow);
                VMNetworkRow.set("IP_ADDRESS",virtualMachineJSONObject.get(InvSecurityConstants.VM_IP_ADDRESS.toString()).toString());
                ipUpdateDO.updateRow(VMNetworkRow);
                invData.setUpdatationDataToDO(ipUpdateDO);
                setVMUpdatationDataToDO(ipUpdateDO);
            }
        } else {
            DataObject additionData = new WritableDataObject();
            additionData = addOSDetails(virtualMachineJSONObject, invData.resourceID, additionData, invData,vmOldDO);
            invData.setAdditionDataToDO(additionData);
            setVMAdditionDataToDO(additionData);
        }
    }
    
    /**
     * Loads in one query the stored rows this class pass needs for the listed resources. Each VM
     * comes with its details and additional details through inner joins, so a VM missing either is
     * not loaded. Its memory, network, processor and OS rows come through left joins when present.
     * Failures are logged and rethrown as SyMException 1001.
     */
    private static DataObject getInvVMDO(ArrayList<InventoryData> invDataList, ArrayList rids,Integer classID) throws SyMException {
        try {

            // Each class reports its GUID under its own key, so "2" entries are read with the key
            // for this class.
            Integer GUIDID = getGUID(classID);
            Criteria selectCriteria = null;
            Criteria fullScanCriteria = null;
            Criteria ridCriteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), rids.toArray(), QueryConstants.IN);
            
            for (InventoryData invData : invDataList) {
                if (invData.isValidData() && invData.agentData.has(classID.toString())) {
                    // Full-scan resources need every stored VM, because the full-scan path decides
                    // update, add and delete against all of them.
                    if (!invData.isDiffScan) {
                        Criteria fullScanCrit = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), invData.resourceID, QueryConstants.EQUAL);
                        fullScanCriteria = fullScanCriteria == null ? fullScanCrit : fullScanCriteria.or(fullScanCrit);
                    }
                    // For a full scan the class value is an array, so optJSONObject returns null
                    // and no update pairs are added.
                    JSONObject virtualMachineJSONObject = invData.agentData.optJSONObject(classID.toString());
                    if (virtualMachineJSONObject != null && virtualMachineJSONObject.has("2")) {
                        JSONArray updatedObjArray = virtualMachineJSONObject.getJSONArray("2");
                        int n = updatedObjArray.length();
                        for (int i = 0; i < n; i++) {
                            JSONObject updatedObj = updatedObjArray.getJSONObject(i);
                            Long computerID = invData.resourceID;
                            String GUID = updatedObj.get(GUIDID.toString()).toString();
                            Criteria criteria = new Criteria(Column.getColumn("InvVMDetails", "GUID"), GUID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), computerID, QueryConstants.EQUAL));
                            selectCriteria = selectCriteria == null ? criteria : selectCriteria.or(criteria);
                        }
                    }

                }
            }
            // Updated ("2") entries narrow the fetch to their GUID and computer pairs plus every VM
            // of full-scan resources, ANDed with the resource filter. With no updated entries,
            // every VM of the listed resources is fetched.
            if (selectCriteria != null && fullScanCriteria != null) {
                selectCriteria = selectCriteria.or(fullScanCriteria);
            }
            // Example: resource 10 (diff scan, one update for GUID g1) and resource 20 (full scan)
            // give COMPUTER_ID IN (10,20) AND ((GUID=g1 AND COMPUTER_ID=10) OR COMPUTER_ID=20). A
            // diff-scan resource with no "2" entries then gets no rows, whereas it gets all of its
            // VMs when no resource in the batch has updates.
            ridCriteria = selectCriteria == null ? ridCriteria : ridCriteria.and(selectCriteria);
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvVirtualMachine"));
            query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMAdditionalDetails", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMMemory", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMNetwork", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMProcessor", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("InvVirtualMachine", "InvVMOSDetails", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
            // All columns are selected so that every joined table is present in the returned
            // DataObject.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(ridCriteria);
            DataObject dObj = DataAccess.get(query);
            return dObj;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting Virtual machine DataObject for : " + rids.toString(), ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Collects the VM_IDs of one resource's InvVirtualMachine rows in vmOldDO. Any failure,
     * including a null vmOldDO, is logged and returns the IDs gathered so far, possibly none,
     * which callers treat as having no stored VMs.
     */
    private static List getVMIDList(Long resourceID , DataObject vmOldDO){
        
        String sourceMethod = "getVMIDList";
        List vmIDs = new ArrayList();
        try{
            Criteria criteria = new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
            Iterator iter = vmOldDO.getRows("InvVirtualMachine", criteria);
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                vmIDs.add(row.get("VM_ID"));
            }
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while geting VM ID List for "+ resourceID, e);
        }
        return vmIDs;
    }
    
    /**
     * Queues on invData a delete of the listed VMs' InvVirtualMachine rows. The full-scan caller
     * passes the list only when it is non-empty. A failure is logged at FINEST and no query is
     * queued.
     */
    public static void deleteVirtualMachineData(InventoryData invData, List vmIDs) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("InvVirtualMachine");
            Criteria deleteCriteria = new Criteria(Column.getColumn("InvVirtualMachine", "VM_ID"), vmIDs.toArray(), QueryConstants.IN);
            deleteQuery.setCriteria(deleteCriteria);
            invData.addDeleteQuery(deleteQuery);

        } catch (Exception e) {
            logger.log(Level.FINEST, "Exception while deleting Virtual Machine data", e);
        }
    }
    
    /**
     * Queues a delete of the OS rows of the listed VMs, matched on InvVMOSDetails.VM_ID with joins
     * to InvVMDetails and InvVirtualMachine. The full-scan caller queues it right after the
     * InvVirtualMachine delete.
     */
    public static void deleteVirtualMachineOSData(InventoryData invData, List vmIDs) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("InvVMOSDetails");
            deleteQuery.addJoin(new Join("InvVMOSDetails", "InvVMDetails", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("InvVMOSDetails", "InvVirtualMachine", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
            Criteria deleteCriteria = new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), vmIDs.toArray(), QueryConstants.IN);
            deleteQuery.setCriteria(deleteCriteria);
            invData.addDeleteQuery(deleteQuery);

        } catch (Exception e) {
            logger.log(Level.FINEST, "Exception while deleting Virtual Machine data", e);
        }
    }
    
    /**
     * Parses a whole-number field and returns 0 for null or any text that is not all digits: "-5",
     * "1.5" and "" all give 0, because StringUtils.isNumeric rejects signs, decimal points and
     * empty text. A digit string past Long.MAX_VALUE passes the check, and parseLong then throws
     * NumberFormatException.
     */
    public static Long checkValueLong(Object temp){
        if (temp != null && StringUtils.isNumeric(temp.toString())) {
            return Long.parseLong(temp.toString());
        } else {
            return 0l;
        }
    }
    
    /**
     * Same rule as checkValueLong for int fields; here a digit string past Integer.MAX_VALUE, such
     * as "3000000000", makes parseInt throw NumberFormatException.
     */
    public static int checkValueint(Object temp){
        if (temp != null && StringUtils.isNumeric(temp.toString())) {
            return Integer.parseInt(temp.toString());
        } else {
            return 0;
        }
    }
    
    /**
     * Merges a resource's added rows into invVMAddDO, so that later lookups in this run, by later
     * passes or later resources, can see them.
     */
    public void setVMAdditionDataToDO(DataObject additionDataDO) throws Exception {
        invVMAddDO.merge(additionDataDO);
    }

    /**
     * Merges an update DataObject into invVMUpdateDO for the current run.
     */
    public void setVMUpdatationDataToDO(DataObject updateDO) throws Exception {
        invVMUpdateDO.merge(updateDO);
    }
    
    /**
     * Finds a network row added in this run (not a stored one) that matches the criteria and
     * returns a DataObject built around it. Returns null when nothing matches or the lookup fails.
     */
    public DataObject getVMNewNetworkDetail(Criteria criteriaGUID)
    {
        Row row = null;
        DataObject updateDO = null;
        try {
            ArrayList list = new ArrayList();
            list.add("InvVMNetwork");
            row = invVMAddDO.getRow("InvVMNetwork", criteriaGUID);
            if(row != null){
                updateDO = invVMAddDO.getDataObject(list, row);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return updateDO;
    }
    
    /**
     * Maps a class ID to the key under which that class reports its GUID; an unknown class falls
     * back to VM_GUID, the key used by the computer-system class.
     */
    public static Integer getGUID(Integer classID){
        Integer GUIDID = InvSecurityConstants.VM_GUID;
        if(classID == InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID){
            GUIDID = InvSecurityConstants.VM_GUID;
        }else if(classID == InvSecurityConstants.VM_MEMORY_CLASS_ID){
            GUIDID = InvSecurityConstants.VM_MEMORY_GUID;
        }else if(classID == InvSecurityConstants.VM_PROCESSOR_CLASS_ID){
            GUIDID = InvSecurityConstants.VM_PROCESSOR_GUID;
        }else if(classID == InvSecurityConstants.VM_NETWORK_CLASS_ID){
            GUIDID = InvSecurityConstants.VM_NETWORK_GUID;
        }else if(classID == InvSecurityConstants.VM_OS_CLASS_ID){
            GUIDID = InvSecurityConstants.VM_OS_GUID;
        }
        return GUIDID;
    }
}
