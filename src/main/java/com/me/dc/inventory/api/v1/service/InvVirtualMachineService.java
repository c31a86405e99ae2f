/*
 * Serves processor and memory settings of the virtual machines recorded for one computer. Each
 * public getter first asks InvComputerDetailsService whether the computer was scanned, and if not
 * returns its common properties instead. Otherwise it calls a static builder that joins
 * InvVirtualMachine with the VM detail tables and reads each VM into a string map inside a single
 * inner list. The getter flattens that nested list into Hashtables under API key names, under one
 * result key. It returns an empty Hashtable when database access fails.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * <code>InvVirtualMachineService</code> is the service implementation class for
 * fetching the Virtual Machine Information from the database.
 */
public class InvVirtualMachineService {

	/**
	 * Used by both getters to test whether the computer was scanned and to supply its fallback
	 * properties.
	 */
	InvComputerDetailsService computerDetailsService = new InvComputerDetailsService();
	Logger logger = Logger.getLogger("InvComputerHardwareDetailsService");
	private static String sourceClass = "Virtual Machine Services";


	/**
	 * Returns the processor details of the virtual machines of the given
	 * computer, or the common computer properties if it is not scanned yet.
	 *
	 * @param resourceID - Primary key of the resource
	 * @return Hashtable holding the list of VM processor details
	 */
	public Hashtable getVirtualMachineProcessorInfo(Long resourceID) throws DCAPIException {
		// For an unscanned computer no VM query runs at all.
		if(!computerDetailsService.isComputerScanned(resourceID)){
			return computerDetailsService.getCommonComputerProps(resourceID);
		}
		Hashtable virtualMachineProcessorInfo = new Hashtable();

		try {
			List<List> parentVMProcessorDetailsList = getParentVMProcessorDetailsList(resourceID);
			List<Hashtable> updatedList = new ArrayList();

			// The outer list holds at most one inner list, built only when the query found rows,
			// so no VMs yields an empty VMProcessorDetails list.
			for (int index = 0; index < parentVMProcessorDetailsList.size(); index++) {
                List virtualMachineDetails = parentVMProcessorDetailsList.get(index);

                for (int index1 = 0; index1 < virtualMachineDetails.size(); index1++) {
				HashMap hashtable = (HashMap) virtualMachineDetails.get(index1);
                Hashtable virtualMachinedetail = new Hashtable();
                // Keys are renamed for the API: os becomes operatingSystem, limit becomes
                // limitInPercentage and reservation becomes reservationInPercentage. Hashtable
                // rejects null values, and the builder fills every key for each VM, using "-" for
                // a missing OS.
                virtualMachinedetail.put("vmName", hashtable.get("vmName"));
                virtualMachinedetail.put("vmMachineName", hashtable.get("vmMachineName"));
				virtualMachinedetail.put("operatingSystem", hashtable.get("os"));
				virtualMachinedetail.put("ipAddress", hashtable.get("ipAddress"));
                virtualMachinedetail.put("limitInPercentage", hashtable.get("limit"));
			    virtualMachinedetail.put("reservationInPercentage", hashtable.get("reservation"));
				virtualMachinedetail.put("weight", hashtable.get("weight"));
				updatedList.add(virtualMachinedetail);
			}
			}
			virtualMachineProcessorInfo.put("VMProcessorDetails", updatedList);
			return virtualMachineProcessorInfo;
            }  catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, "getVMProcessorInfo", "Exception occurred while getting Virtual machine Processor Information for the resource "+resourceID, e);
			return new Hashtable();
		}
	}

	/**
	 * Fetches name, operating system, IP address and processor settings of
	 * each virtual machine of the given computer.
	 *
	 * @param resourceID - Primary key of the resource
	 * @return List holding the list of VM processor details
	 * @throws DataAccessException If thrown
	 */

	public static List<List> getParentVMProcessorDetailsList(Long resourceID) throws DataAccessException {
		// All joins are on VM_ID, rooted at InvVirtualMachine and filtered by its COMPUTER_ID.
		SelectQuery query = new SelectQueryImpl(new Table("InvVirtualMachine"));
		// The inner joins drop any VM lacking a details, network or processor row.
		query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
		// The left join keeps VMs without an OS row; they are reported with "-" as the operating
		// system.
		query.addJoin(new Join("InvVMDetails", "InvVMOSDetails", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("InvVMDetails", "InvVMNetwork", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("InvVMDetails", "InvVMProcessor", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
		// Selects all columns of every joined table so each related row can be read back from the
		// DataObject.
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);
		List<List> parentVirtualMachineDetailsList = new ArrayList();
		// When no VM matches, the outer list stays empty rather than holding an empty inner list.
		if (dataObject != null && !dataObject.isEmpty()) {
			List<HashMap<String, String>> virtualMachineDetailsList = new ArrayList();
			Iterator<Row> rowIterator = dataObject.getRows("InvVirtualMachine");

			while (rowIterator.hasNext()) {
				HashMap<String, String> virtualMachineDetails = new HashMap<>();
				Row row = rowIterator.next();
				Long VMId = (Long) row.get("VM_ID");
				// Each related table is looked up in the fetched DataObject by this VM's VM_ID,
				// taking one row.
				Row vmDetailsRow = dataObject.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), VMId, QueryConstants.EQUAL));
				virtualMachineDetails.put("vmName", vmDetailsRow.get("CAPTION").toString());
				virtualMachineDetails.put("vmMachineName", vmDetailsRow.get("NAME").toString());
				Row vmOSDetailsRow = dataObject.getRow("InvVMOSDetails", new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VMId, QueryConstants.EQUAL));
				if(vmOSDetailsRow!=null){
					virtualMachineDetails.put("os",vmOSDetailsRow.get("OPERATING_SYSTEM").toString());
				}else{
					virtualMachineDetails.put("os","-");
				}
				Row vmNetworkDetailsRow = dataObject.getRow("InvVMNetwork", new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMId, QueryConstants.EQUAL));
				// Values are stored as strings via toString, so numbers such as percentages and
				// weights come back as text.
				virtualMachineDetails.put("ipAddress", vmNetworkDetailsRow.get("IP_ADDRESS").toString());
				Row vmProcessorDetailsRow = dataObject.getRow("InvVMProcessor", new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMId, QueryConstants.EQUAL));
				virtualMachineDetails.put("limit", vmProcessorDetailsRow.get("LIMIT_PERCENT").toString());
				virtualMachineDetails.put("reservation", vmProcessorDetailsRow.get("RESERVE_PERCENT").toString());
				virtualMachineDetails.put("weight", vmProcessorDetailsRow.get("RELATIVE_WEIGHT").toString());
				virtualMachineDetailsList.add(virtualMachineDetails);
			}
			// All VMs go into one inner list, added once, so the outer list has exactly one
			// element here.
			parentVirtualMachineDetailsList.add(virtualMachineDetailsList);
		}

		return parentVirtualMachineDetailsList;
	}

	/**
	 * Returns the memory details of the virtual machines of the given
	 * computer, or the common computer properties if it is not scanned yet.
	 *
	 * @param resourceID - Primary key of the resource
	 * @return Hashtable holding the list of VM memory details
	 */
	public Hashtable getVirtualMachineMemoryInfo(Long resourceID) throws DCAPIException {
		// Same fallback as for processor info: an unscanned computer returns its common props and
		// no VM query runs.
		if(!computerDetailsService.isComputerScanned(resourceID)){
			return computerDetailsService.getCommonComputerProps(resourceID);
		}
		Hashtable virtualMachineMemoryInfo = new Hashtable();

		try {
			// Flattened the same way as the processor list. Here limit and reservation become
			// limitInMB and reservationInMB, and memoryInMB passes through unchanged.
			List<List> parentVMMemoryDetailsList = getParentVMMemoryDetailsList(resourceID);
			List<Hashtable> updatedList = new ArrayList();

			for (int index = 0; index < parentVMMemoryDetailsList.size(); index++) {
				List virtualMachineDetails = parentVMMemoryDetailsList.get(index);

				for (int index1 = 0; index1 < virtualMachineDetails.size(); index1++) {
					HashMap hashtable = (HashMap) virtualMachineDetails.get(index1);
					Hashtable virtualMachineDetail = new Hashtable();
					virtualMachineDetail.put("vmMachineName", hashtable.get("vmMachineName"));
					virtualMachineDetail.put("limitInMB", hashtable.get("limit"));
					virtualMachineDetail.put("reservationInMB", hashtable.get("reservation"));
					virtualMachineDetail.put("weight", hashtable.get("weight"));
					virtualMachineDetail.put("memoryInMB", hashtable.get("memoryInMB"));
					updatedList.add(virtualMachineDetail);
				}
			}
			virtualMachineMemoryInfo.put("VMMemoryDetails", updatedList);
			return virtualMachineMemoryInfo;
			}  catch (DataAccessException e) {
			// Failures are logged and an empty Hashtable is returned.
			SyMLogger.error(logger, sourceClass, "getVMProcessorInfo", "Exception occurred while getting Virtual machine Information for the resource "+resourceID, e);
			return new Hashtable();
		}
	}

	/**
	 * Fetches name and memory settings of each virtual machine of the given
	 * computer.
	 *
	 * @param resourceID - Primary key of the resource
	 * @return List holding the list of VM memory details
	 * @throws DataAccessException If thrown
	 */

	public static List<List> getParentVMMemoryDetailsList(Long resourceID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("InvVirtualMachine"));
		query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
		// Only VMs with both a details and a memory row are returned; nothing is reported for a VM
		// without a memory row.
		query.addJoin(new Join("InvVMDetails", "InvVMMemory", new String[]{"VM_ID"}, new String[]{"VM_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query);

		List<List> parentVirtualMachineDetailsList = new ArrayList();
		// An empty result gives an empty outer list; otherwise there is one inner list with one
		// map per VM.
		if (dataObject != null && !dataObject.isEmpty()) {
			List<HashMap<String, String>> virtualMachineDetailsList = new ArrayList();
			Iterator<Row> rowIterator = dataObject.getRows("InvVirtualMachine");

			while (rowIterator.hasNext()) {
				HashMap<String, String> virtualMachineDetails = new HashMap<>();
				Row row = rowIterator.next();
				Long VMId = (Long) row.get("VM_ID");
				Row vmDetailsRow = dataObject.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), VMId, QueryConstants.EQUAL));
				virtualMachineDetails.put("vmMachineName", vmDetailsRow.get("NAME").toString());
				Row vmMemoryDetailsRow = dataObject.getRow("InvVMMemory", new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMId, QueryConstants.EQUAL));
				// Memory limit, reservation, weight and allocated size are read from InvVMMemory
				// and stored as strings.
				virtualMachineDetails.put("limit", vmMemoryDetailsRow.get("MEMORY_LIMIT_MB").toString());
				virtualMachineDetails.put("reservation", vmMemoryDetailsRow.get("RESERVATION_IN_MB").toString());
				virtualMachineDetails.put("weight", vmMemoryDetailsRow.get("WEIGHT").toString());
				virtualMachineDetails.put("memoryInMB", vmMemoryDetailsRow.get("ALLOCATED_MEMORY_MB").toString());
				virtualMachineDetailsList.add(virtualMachineDetails);
			}
			parentVirtualMachineDetailsList.add(virtualMachineDetailsList);
		}
		return parentVirtualMachineDetailsList;
	}//End of getParentVMMemoryDetailsList()
}
